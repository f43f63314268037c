// Stands in for the Live2D runtime: binds keyed data to parameters. Each bound parameter has
// ascending pivot values; keyed data is stored with the first parameter's pivot index varying
// fastest. countBindings locates the current values between pivots, computeWeights then gives
// the corners and blend factors of the axes whose value lies strictly between two pivots.
package jp.telvifen.param;

import java.io.IOException;
import java.util.ArrayList;

import binary.DataReader;
import ids.ParamRef;
import jp.telvifen.ModelContext;
import jp.telvifen.io.DataLoadable;

public class ParamBinding implements DataLoadable {
    ArrayList params;
    ArrayList pivots;
    int base;
    int[] axisStride;
    float[] axisWeight;

    @Override
    public void read(DataReader reader) throws IOException {
        params = (ArrayList) reader.readObject();
        pivots = (ArrayList) reader.readObject();
        axisStride = new int[params.size()];
        axisWeight = new float[params.size()];
    }

    /** True when the data must be recomputed: after ModelContext.update or a bound value change. */
    public boolean isValid(ModelContext context) {
        if (context.isDirty()) return true;
        for (int k = 0; k < params.size(); k++) {
            if (context.isChanged(context.getOrAddParam((ParamRef) params.get(k)))) return true;
        }
        return false;
    }

    /** Returns the number of axes to blend; sets outside[0] when a value is clamped to the pivots. */
    public int countBindings(ModelContext context, boolean[] outside) {
        int axes = 0;
        int stride = 1;
        base = 0;
        for (int k = 0; k < params.size(); k++) {
            float v = context.getValue(context.getOrAddParam((ParamRef) params.get(k)));
            float[] pv = (float[]) pivots.get(k);
            int n = pv.length;
            if (v < pv[0] || v > pv[n - 1]) {
                outside[0] = true;
                v = v < pv[0] ? pv[0] : pv[n - 1];
            }
            int i = 0;
            while (i < n - 1 && v >= pv[i + 1]) i++;
            if (i < n - 1 && v > pv[i]) {
                axisStride[axes] = stride;
                axisWeight[axes++] = (v - pv[i]) / (pv[i + 1] - pv[i]);
            }
            base += i * stride;
            stride *= n;
        }
        return axes;
    }

    /** Fills 2^count corner indices (bit k set = high side of axis k) and count blend factors. */
    public void computeWeights(short[] indices, float[] weights, int count) {
        for (int c = 0; c < (1 << count); c++) {
            int index = base;
            for (int k = 0; k < count; k++) {
                if ((c >> k & 1) != 0) index += axisStride[k];
            }
            indices[c] = (short) index;
        }
        System.arraycopy(axisWeight, 0, weights, 0, count);
    }
}
