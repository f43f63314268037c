/*
 * Blends values stored at the corners of a grid of parameter axes into one result by multilinear
 * interpolation, for float scalars, int scalars and arrays of x/y points. All three methods share
 * one preamble: countBindings yields the axis count, modelContext supplies a short array and a
 * float array, and computeWeights is called with them before either is read. After that, the
 * shorts are read as indices of corner samples and the floats as one fraction per axis. Axis
 * counts 0 through 4 have unrolled code, larger counts use a generic loop over 1 << count corners,
 * and in every branch bit k of a corner index selects the upper side of axis k.
 */
package app.deform;

import java.util.ArrayList;
import jp.telvifen.ModelContext;
import jp.telvifen.param.ParamBinding;

public abstract class Interpolator {
    /**
     * Returns the float blend of dataArray at the listed corners. With an axis count of length
     * there are 1 << length corners, so intArray must hold that many valid indices into dataArray
     * and floatArray must hold length fractions.
     */
    public static float interpolateFloats(ModelContext modelContext, ParamBinding paramBinding, boolean[] paramArray, float[] dataArray) {
        // countBindings receives paramArray together with the context, and its result is used as
        // the axis count, which fixes how many corners and fractions are read below.
        int length = paramBinding.countBindings(modelContext, paramArray);
        short[] intArray = modelContext.getFlags();
        float[] floatArray = modelContext.getBuffer();
        // This call must come before the reads below, which take the corner indices and fractions
        // from these same two arrays.
        paramBinding.computeWeights(intArray, floatArray, length);

        // A count of zero or less means no axis varies, so the sample at the first listed corner
        // is returned unblended.
        if (0 >= length) {
            return dataArray[intArray[0]];
        }
        if (1 == length) {
            float value0 = dataArray[intArray[0]];
            float value1 = dataArray[intArray[1]];
            return value0 + (value1 - value0) * floatArray[0];
        }
        // Bilinear case: corners 0–1 and 2–3 are blended along axis 0, then those two results
        // along axis 1. Example: values 0, 4, 8, 12 with t0 = 0.25 and t1 = 0.5 give 1 and 9, then
        // 5.
        if (2 == length) {
            float value0 = dataArray[intArray[0]];
            float value1 = dataArray[intArray[1]];
            float value2 = dataArray[intArray[2]];
            float value3 = dataArray[intArray[3]];

            float t0 = floatArray[0];
            float t1 = floatArray[1];

            return (1.0F - t1) * (value0 + (value1 - value0) * t0) + t1 * (value2 + (value3 - value2) * t0);
        }
        // Trilinear case: the bilinear faces of corners 0–3 and 4–7 are blended along axis 2 with
        // t2.
        if (3 == length) {
            float value0 = dataArray[intArray[0]];
            float value1 = dataArray[intArray[1]];
            float value2 = dataArray[intArray[2]];
            float value3 = dataArray[intArray[3]];
            float value4 = dataArray[intArray[4]];
            float value5 = dataArray[intArray[5]];
            float value6 = dataArray[intArray[6]];
            float value7 = dataArray[intArray[7]];

            float t0 = floatArray[0];
            float t1 = floatArray[1];
            float t2 = floatArray[2];

            return (1.0F - t2) * ((value0 + (value1 - value0) * t0) * (1.0F - t1) + (value2 + (value3 - value2) * t0) * t1) + t2 * ((1.0F - t1) * (value4 + (value5 - value4) * t0) + t1 * (value6 + (value7 - value6) * t0));
        }
        // Four axes: the trilinear halves for corners 0–7 and 8–15 are blended along axis 3 with
        // t3.
        if (4 == length) {
            float value0 = dataArray[intArray[0]];
            float value1 = dataArray[intArray[1]];
            float value2 = dataArray[intArray[2]];
            float value3 = dataArray[intArray[3]];
            float value4 = dataArray[intArray[4]];
            float value5 = dataArray[intArray[5]];
            float value6 = dataArray[intArray[6]];
            float value7 = dataArray[intArray[7]];
            float value8 = dataArray[intArray[8]];
            float value9 = dataArray[intArray[9]];
            float value10 = dataArray[intArray[10]];
            float value11 = dataArray[intArray[11]];
            float value12 = dataArray[intArray[12]];
            float value13 = dataArray[intArray[13]];
            float value14 = dataArray[intArray[14]];
            float value15 = dataArray[intArray[15]];

            float t0 = floatArray[0];
            float t1 = floatArray[1];
            float t2 = floatArray[2];
            float t3 = floatArray[3];

            return (1.0F - t3) * ((1.0F - t2) * ((value0 + (value1 - value0) * t0) * (1.0F - t1) + (value2 + (value3 - value2) * t0) * t1) + t2 * ((value4 + (value5 - value4) * t0) * (1.0F - t1) + (value6 + (value7 - value6) * t0) * t1)) + t3 * ((1.0F - t2) * ((value8 + (value9 - value8) * t0) * (1.0F - t1) + (value10 + (value11 - value10) * t0) * t1) + t2 * ((1.0F - t1) * (value12 + (value13 - value12) * t0) + t1 * (value14 + (value15 - value14) * t0)));
        }
        // General case: weighted sum over all 2^length corners
        int n = 1 << length;

        float[] weights = new float[n];
        // A corner's weight is the product over axes of t_k where bit k of the corner is set and 1
        // - t_k where it is clear. The m % 2 and m /= 2 steps peel the bits off from axis 0
        // upward. Example with 5 axes, corner 6 (binary 00110): (1-t0) * t1 * t2 * (1-t3) *
        // (1-t4). Across all corners the weights add up to 1, since each axis contributes (1 - t)
        // + t.
        for (int count = 0; count < n; count++) {
            int m = count;
            float weight = 1.0F;
            for (int index = 0; index < length; index++) {
                weight *= m % 2 == 0 ? 1.0F - floatArray[index] : floatArray[index];
                m /= 2;
            }
            weights[count] = weight;
        }

        float[] values = new float[n];
        for (int count = 0; count < n; count++) {
            // Samples are gathered in corner order so that values[c] lines up with weights[c].
            values[count] = dataArray[intArray[count]];
        }

        float sum = 0.0F;
        for (int index = 0; index < n; index++) {
            sum += weights[index] * values[index];
        }
        return sum;
    }

    /**
     * Integer variant of interpolateFloats. Unlike the float version, each pairwise blend is truncated
     * toward zero before the next axis, so results can differ from an exact multilinear blend by
     * the accumulated truncations.
     */
    public static int interpolateInts(ModelContext modelContext, ParamBinding paramBinding, boolean[] paramArray, int[] dataArray) {
        // Uses the same preamble and corner layout as interpolateFloats. Only the arithmetic and
        // the rounding differ.
        int length = paramBinding.countBindings(modelContext, paramArray);
        short[] intArray = modelContext.getFlags();
        float[] floatArray = modelContext.getBuffer();
        paramBinding.computeWeights(intArray, floatArray, length);

        // As in the float version, a zero or negative count returns the first corner's sample.
        if (0 >= length) {
            return dataArray[intArray[0]];
        }
        if (1 == length) {
            int value0 = dataArray[intArray[0]];
            int value1 = dataArray[intArray[1]];
            // The product is a float, and the cast truncates toward zero: blending 0 to 3 at t0 =
            // 0.5 gives 1.5, which is returned as 1.
            return (int) (value0 + (value1 - value0) * floatArray[0]);
        }
        if (2 == length) {
            int value0 = dataArray[intArray[0]];
            int value1 = dataArray[intArray[1]];
            int value2 = dataArray[intArray[2]];
            int value3 = dataArray[intArray[3]];

            float factor1 = floatArray[0];
            float factor2 = floatArray[1];

            // Intermediate results are truncated to int at every step
            int interp1 = (int) (value0 + (value1 - value0) * factor1);
            int interp2 = (int) (value2 + (value3 - value2) * factor1);
            return (int) (interp1 + (interp2 - interp1) * factor2);
        }
        if (3 == length) {
            int value0 = dataArray[intArray[0]];
            int value1 = dataArray[intArray[1]];
            int value2 = dataArray[intArray[2]];
            int value3 = dataArray[intArray[3]];
            int value4 = dataArray[intArray[4]];
            int value5 = dataArray[intArray[5]];
            int value6 = dataArray[intArray[6]];
            int value7 = dataArray[intArray[7]];

            float factor1 = floatArray[0];
            float factor2 = floatArray[1];
            float factor3 = floatArray[2];

            // Axis 0 is blended first on the pairs (0,1), (2,3), (4,5) and (6,7), each result
            // truncated. The pairs 2–3 and 6–7 are formed inline inside the axis 1 blends, which
            // are truncated again before the axis 2 blend.
            int interp01 = (int) (value0 + (value1 - value0) * factor1);
            int interp45 = (int) (value4 + (value5 - value4) * factor1);

            int interp0to3 = (int) (interp01 + ((int) (value2 + (value3 - value2) * factor1) - interp01) * factor2);

            return (int) (interp0to3 + ((int) (interp45 + ((int) (value6 + (value7 - value6) * factor1) - interp45) * factor2) - interp0to3) * factor3);
        }

        if (4 == length) {
            int value0 = dataArray[intArray[0]];
            int value1 = dataArray[intArray[1]];
            int value2 = dataArray[intArray[2]];
            int value3 = dataArray[intArray[3]];
            int value4 = dataArray[intArray[4]];
            int value5 = dataArray[intArray[5]];
            int value6 = dataArray[intArray[6]];
            int value7 = dataArray[intArray[7]];
            int value8 = dataArray[intArray[8]];
            int value9 = dataArray[intArray[9]];
            int value10 = dataArray[intArray[10]];
            int value11 = dataArray[intArray[11]];
            int value12 = dataArray[intArray[12]];
            int value13 = dataArray[intArray[13]];
            int value14 = dataArray[intArray[14]];
            int value15 = dataArray[intArray[15]];

            float factor1 = floatArray[0];
            float factor2 = floatArray[1];
            float factor3 = floatArray[2];
            float factor4 = floatArray[3];

            // Same nesting as the three-axis case plus a fourth level: corners 0–7 and 8–15 each
            // reduce to one truncated value, and factor4 then blends the two.
            int interp01 = (int) (value0 + (value1 - value0) * factor1);
            int interp45 = (int) (value4 + (value5 - value4) * factor1);
            int interp89 = (int) (value8 + (value9 - value8) * factor1);
            int interp1213 = (int) (value12 + (value13 - value12) * factor1);

            int interp0to3 = (int) (interp01 + ((int) (value2 + (value3 - value2) * factor1) - interp01) * factor2);
            int interp8to11 = (int) (interp89 + ((int) (value10 + (value11 - value10) * factor1) - interp89) * factor2);

            int interp0to7 = (int) (interp0to3 + ((int) (interp45 + ((int) (value6 + (value7 - value6) * factor1) - interp45) * factor2) - interp0to3) * factor3);

            return (int) (interp0to7 + ((int) (interp8to11 + ((int) (interp1213 + ((int) (value14 + (value15 - value14) * factor1) - interp1213) * factor2) - interp8to11) * factor3) - interp0to7) * factor4);
        }
        // General case: weighted sum over all 2^length corners, rounded
        int size = 1 << length;
        // Weights are formed as in interpolateFloats. This branch therefore blends in float and
        // rounds once at the end, instead of truncating per axis like the unrolled cases.
        float[] factors = new float[size];
        for (int corner = 0; corner < size; corner++) {
            float factor = 1.0F;
            int index = corner;
            for (int axis = 0; axis < length; axis++) {
                float weight = (index % 2 == 0 ? (1.0F - floatArray[axis]) : floatArray[axis]);
                factor *= weight;
                index /= 2;
            }
            factors[corner] = factor;
        }
        float[] values = new float[size];
        for (int corner = 0; corner < size; corner++) {
            int index = intArray[corner];
            values[corner] = dataArray[index];
        }
        float sum = 0.0F;
        for (int corner = 0; corner < size; corner++) {
            sum += factors[corner] * values[corner];
        }
        // Adding 0.5 before the truncating cast rounds a non-negative sum to nearest, so 2.6
        // becomes 3.1 and then 3. For a negative sum the cast still truncates toward zero, so -2.7
        // becomes -2.2 and then -2.
        int result = (int) ((sum + 0.5F));
        return result;
    }

    /**
     * Writes pointCount blended points into resultArray, with x at offset and y at offset + 1,
     * then moves offset by stride, so each point can sit inside a larger interleaved record. Each
     * used element of dataArray is read as a float[] holding at least 2 * pointCount values in x,
     * y order, one array per corner. With pointCount 0 nothing is written, but the corner arrays
     * are still fetched.
     */
    public static void blendPoints(ModelContext modelContext, ParamBinding paramBinding, boolean[] paramArray, int pointCount, ArrayList dataArray, float[] resultArray, int offset, int stride) {
        int length = paramBinding.countBindings(modelContext, paramArray);
        short[] intArray = modelContext.getFlags();
        float[] floatArray = modelContext.getBuffer();
        paramBinding.computeWeights(intArray, floatArray, length);

        // Points are stored as interleaved x/y pairs
        int totalPoints = 2 * pointCount;

        // With no varying axis, the first corner's points are copied unchanged.
        if (0 >= length) {
            // The list is raw, so each element is cast to float[], and any other element type
            // throws ClassCastException.
            float[] points = (float[]) dataArray.get(intArray[0]);
            // A stride of 2 from offset 0 means the output is packed exactly like the input, so
            // one bulk copy replaces the loop.
            if (2 == stride && 0 == offset) {
                System.arraycopy(points, 0, resultArray, 0, totalPoints);
                return;
            }
            // i walks the source pairs in steps of 2 while offset walks the destination in steps
            // of stride. For example, stride 5 from offset 1 places points at 1, 6 and 11.
            for (int i = 0; i < totalPoints; ) {
                int index = i + 1;
                resultArray[offset] = points[i];
                i += 2;
                resultArray[offset + 1] = points[index];
                offset += stride;
            }
            return;
        }
        if (1 == length) {
            float[] points0 = (float[]) dataArray.get(intArray[0]);
            float[] points1 = (float[]) dataArray.get(intArray[1]);
            float t0 = floatArray[0];
            // s0 weights corner 0 and t0 weights corner 1: x0 = 10, x1 = 20 and t0 = 0.25 give 7.5
            // + 5 = 12.5.
            float s0 = 1.0F - t0;
            for (int i = 0; i < totalPoints; ) {
                resultArray[offset] = points0[i] * s0 + points1[i] * t0;
                int index = i + 1;
                resultArray[offset + 1] = points0[index] * s0 + points1[index] * t0;
                i += 2;
                offset += stride;
            }
            return;
        }
        if (2 == length) {
            float[] points0 = (float[]) dataArray.get(intArray[0]);
            float[] points1 = (float[]) dataArray.get(intArray[1]);
            float[] points2 = (float[]) dataArray.get(intArray[2]);
            float[] points3 = (float[]) dataArray.get(intArray[3]);
            float t0 = floatArray[0];
            float t1 = floatArray[1];
            float s0 = 1.0F - t0;
            float s1 = 1.0F - t1;
            // Corner weights are computed once, outside the point loop, and weightK is the product
            // for corner K. For example, weight2 = t1 * (1 - t0) because corner 2 has only axis
            // 1's bit set.
            float weight0 = s1 * s0;
            float weight1 = s1 * t0;
            float weight2 = t1 * s0;
            float weight3 = t1 * t0;

            for (int i = 0; i < totalPoints; ) {
                // x and y use the same four weights, so each output point is a weighted average of
                // the four corner points.
                resultArray[offset] = points0[i] * weight0 + points1[i] * weight1 + points2[i] * weight2 + points3[i] * weight3;
                int index = i + 1;
                resultArray[offset + 1] = points0[index] * weight0 + points1[index] * weight1 + points2[index] * weight2 + points3[index] * weight3;
                i += 2;
                offset += stride;
            }
            return;
        }
        if (3 == length) {
            float[] points0 = (float[]) dataArray.get(intArray[0]);
            float[] points1 = (float[]) dataArray.get(intArray[1]);
            float[] points2 = (float[]) dataArray.get(intArray[2]);
            float[] points3 = (float[]) dataArray.get(intArray[3]);
            float[] points4 = (float[]) dataArray.get(intArray[4]);
            float[] points5 = (float[]) dataArray.get(intArray[5]);
            float[] points6 = (float[]) dataArray.get(intArray[6]);
            float[] points7 = (float[]) dataArray.get(intArray[7]);

            float t0 = floatArray[0];
            float t1 = floatArray[1];
            float t2 = floatArray[2];
            float s0 = 1.0F - t0;
            float s1 = 1.0F - t1;
            float s2 = 1.0F - t2;
            // Shared partial products save multiplications. For example, weight5 = (1 - t1) * t2 *
            // t0 matches corner 5, binary 101.
            float s2s1 = s2 * s1;
            float weight0 = s2s1 * s0;
            float weight1 = s2s1 * t0;
            float s2t1 = s2 * t1;
            float weight2 = s2t1 * s0;
            float weight3 = s2t1 * t0;
            float s1t2 = s1 * t2;
            float weight4 = s1t2 * s0;
            float weight5 = s1t2 * t0;
            float t2t1 = t2 * t1;
            float weight6 = t2t1 * s0;
            float weight7 = t2t1 * t0;
            for (int i = 0; i < totalPoints; ) {
                resultArray[offset] = points0[i] * weight0 + points1[i] * weight1 + points2[i] * weight2 + points3[i] * weight3 + points4[i] * weight4 + points5[i] * weight5 + points6[i] * weight6 + points7[i] * weight7;
                int index = i + 1;
                resultArray[offset + 1] = points0[index] * weight0 + points1[index] * weight1 + points2[index] * weight2 + points3[index] * weight3 + points4[index] * weight4 + points5[index] * weight5 + points6[index] * weight6 + points7[index] * weight7;
                i += 2;
                offset += stride;
            }
            return;
        }
        if (length == 4) {
            float[] points0 = (float[]) dataArray.get(intArray[0]);
            float[] points1 = (float[]) dataArray.get(intArray[1]);
            float[] points2 = (float[]) dataArray.get(intArray[2]);
            float[] points3 = (float[]) dataArray.get(intArray[3]);
            float[] points4 = (float[]) dataArray.get(intArray[4]);
            float[] points5 = (float[]) dataArray.get(intArray[5]);
            float[] points6 = (float[]) dataArray.get(intArray[6]);
            float[] points7 = (float[]) dataArray.get(intArray[7]);
            float[] points8 = (float[]) dataArray.get(intArray[8]);
            float[] points9 = (float[]) dataArray.get(intArray[9]);
            float[] points10 = (float[]) dataArray.get(intArray[10]);
            float[] points11 = (float[]) dataArray.get(intArray[11]);
            float[] points12 = (float[]) dataArray.get(intArray[12]);
            float[] points13 = (float[]) dataArray.get(intArray[13]);
            float[] points14 = (float[]) dataArray.get(intArray[14]);
            float[] points15 = (float[]) dataArray.get(intArray[15]);

            float t0 = floatArray[0];
            float t1 = floatArray[1];
            float t2 = floatArray[2];
            float t3 = floatArray[3];
            float s0 = 1.0F - t0;
            float s1 = 1.0F - t1;
            float s2 = 1.0F - t2;
            float s3 = 1.0F - t3;
            // Same scheme over four axes; for example, weight9 = (1 - t2) * t3 * (1 - t1) * t0 for
            // corner 9, binary 1001. All 16 weights add up to 1.
            float s3s2 = s3 * s2;
            float s3s2s1 = s3s2 * s1;
            float weight0 = s3s2s1 * s0;
            float weight1 = s3s2s1 * t0;
            float s3s2t1 = s3s2 * t1;
            float weight2 = s3s2t1 * s0;
            float weight3 = s3s2t1 * t0;
            float s3t2 = s3 * t2;
            float s3t2s1 = s3t2 * s1;
            float weight4 = s3t2s1 * s0;
            float weight5 = s3t2s1 * t0;
            float s3t2t1 = s3t2 * t1;
            float weight6 = s3t2t1 * s0;
            float weight7 = s3t2t1 * t0;
            float s2t3 = s2 * t3;
            float s2t3s1 = s2t3 * s1;
            float weight8 = s2t3s1 * s0;
            float weight9 = s2t3s1 * t0;
            float s2t3t1 = s2t3 * t1;
            float weight10 = s2t3t1 * s0;
            float weight11 = s2t3t1 * t0;
            float t2t3 = t2 * t3;
            float s1t2t3 = s1 * t2t3;
            float weight12 = s1t2t3 * s0;
            float weight13 = s1t2t3 * t0;
            float t2t3t1 = t2t3 * t1;
            float weight14 = t2t3t1 * s0;
            float weight15 = t2t3t1 * t0;
            for (int i = 0; i < totalPoints; ) {
                resultArray[offset] = points0[i] * weight0 + points1[i] * weight1 + points2[i] * weight2 + points3[i] * weight3 + points4[i] * weight4 + points5[i] * weight5 + points6[i] * weight6 + points7[i] * weight7 + points8[i] * weight8 + points9[i] * weight9 + points10[i] * weight10 + points11[i] * weight11 + points12[i] * weight12 + points13[i] * weight13 + points14[i] * weight14 + points15[i] * weight15;
                int index = i + 1;
                resultArray[offset + 1] = points0[index] * weight0 + points1[index] * weight1 + points2[index] * weight2 + points3[index] * weight3 + points4[index] * weight4 + points5[index] * weight5 + points6[index] * weight6 + points7[index] * weight7 + points8[index] * weight8 + points9[index] * weight9 + points10[index] * weight10 + points11[index] * weight11 + points12[index] * weight12 + points13[index] * weight13 + points14[index] * weight14 + points15[index] * weight15;
                i += 2;
                offset += stride;
            }
            return;
        }
        // General case: weighted sum over all 2^length corners
        int cornerCount = 1 << length;
        // Each weight is the product over axes, as in interpolateFloats. The corner arrays are
        // fetched once into cornerPoints, so the point loop does not touch the list.
        float[] weights = new float[cornerCount];
        for (int corner = 0; corner < cornerCount; corner++) {
            float weight = 1.0F;
            int bits = corner;
            for (int axis = 0; axis < length; axis++) {
                weight *= ((bits % 2 == 0) ? (1.0F - floatArray[axis]) : floatArray[axis]);
                bits /= 2;
            }
            weights[corner] = weight;
        }
        float[][] cornerPoints = new float[cornerCount][];
        for (int corner = 0; corner < cornerCount; corner++) {
            float[] points = (float[]) dataArray.get(intArray[corner]);
            cornerPoints[corner] = points;
        }
        // i is advanced twice per point: index keeps the x position, and the first increment turns
        // i into the y position. Each corner array is therefore read at both coordinates in one
        // pass over the corners.
        for (int i = 0; i < totalPoints; ) {
            int index = i;
            i++;
            float sumX = 0.0F;
            float sumY = 0.0F;
            for (int corner = 0; corner < cornerCount; corner++) {
                float weight = weights[corner];
                float[] points = cornerPoints[corner];
                sumX += weight * points[index];
                sumY += weight * points[i];
            }
            i++;
            resultArray[offset] = sumX;
            resultArray[offset + 1] = sumY;
            offset += stride;
        }
    }
}
