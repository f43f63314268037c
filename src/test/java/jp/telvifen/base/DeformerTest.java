/*
 * Tests the deformers and the parameter interpolator, using objects read back from ModelBytes
 * output through DataReader.readObject or a model-less ModelContext holding hand-added parameters
 * A and B. They cover one- and two-parameter blending of affine keys, an affine's flip, rotation
 * and offset of a point, and a child affine placed through its parent. They also cover the child
 * losing availability when its parent is unavailable, the inverse-offset probe, box-grid mapping
 * inside and beyond the grid, and float and int interpolation with the out-of-range flag.
 */
package jp.telvifen.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.deform.Interpolator;
import binary.DataReader;
import datastate.DataState;
import ids.ParamId;
import ids.ParamRef;
import jp.telvifen.ModelBytes;
import jp.telvifen.ModelContext;
import jp.telvifen.param.ParamBinding;

public class DeformerTest {
    /**
     * Two parameter names, and a pivot array {0, 1} used for both axes of two-parameter bindings.
     */
    static final String[] AB = {"A", "B"};
    static final float[] UNIT = {0, 1};

    /**
     * One transform key in the order transforms() writes it: offsetX, offsetY 0, uniform scale,
     * rotation, and no flips.
     */
    static float[] t(float offsetX, float scale, float rotation) {
        return new float[]{offsetX, 0, scale, scale, rotation, 0, 0};
    }

    /**
     * The DataReader constructor consumes the version int first, so readObject starts at the first
     * tag.
     */
    static Object read(ModelBytes b) throws Exception {
        return new DataReader(b.toBytes()).readObject();
    }

    /**
     * A sits at index 0 and B at index 1, both ranged -10..10.
     */
    static ModelContext context(float a, float b) {
        ModelContext ctx = new ModelContext(null);
        ctx.addParam(ParamRef.get("A"), a, -10, 10);
        ctx.addParam(ParamRef.get("B"), b, -10, 10);
        return ctx;
    }

    @Test
    public void affineBlendsOneAndTwoParameters() throws Exception {
        BDAffineData one = (BDAffineData) read(new ModelBytes(11).base(12, "ONE", null)
                .binding(new String[]{"A"}, new float[]{0, 10}).transforms(t(0, 1, 0), t(8, 3, 40)));
        // A=2.5 is a quarter of the way from pivot 0 to 10, so each field moves a quarter from key
        // 0 to key 1: offset 0 + 0.25 * 8 = 2, scale 1 + 0.25 * 2 = 1.5, rotation 0 + 0.25 * 40 =
        // 10.
        ModelContext ctx = context(2.5f, 0);
        BDAffineData.BDAffineState s = (BDAffineData.BDAffineState) one.createState(ctx);
        one.prepare(ctx, s);
        assertEquals(2f, s.basePoints.offsetX, 1e-5);
        assertEquals(1.5f, s.basePoints.scaleX, 1e-5);
        assertEquals(10f, s.basePoints.rotation, 1e-5);

        // Corners are stored with A varying fastest: (A0,B0), (A1,B0), (A0,B1), (A1,B1).
        BDAffineData two = (BDAffineData) read(new ModelBytes(11).base(12, "TWO", null).binding(AB, UNIT, UNIT)
                .transforms(t(0, 1, 0), t(10, 1, 0), t(20, 1, 0), t(30, 1, 0)));
        // At A=0.5 the B0 row blends 0 and 10 to 5 and the B1 row blends 20 and 30 to 25; B=0.25
        // then gives 5 + 0.25 * 20 = 10.
        ctx = context(0.5f, 0.25f);
        s = (BDAffineData.BDAffineState) two.createState(ctx);
        two.prepare(ctx, s);
        assertEquals(10f, s.basePoints.offsetX, 1e-5);
    }

    @Test
    public void affineTransformRotatesAndFlips() throws Exception {
        BDAffineData d = (BDAffineData) read(new ModelBytes(11).base(12, "R", null)
                .binding(new String[0]).transforms(new float[]{1, 2, 1, 1, 90, 1, 0}));
        ModelContext ctx = new ModelContext(null);
        DataState s = d.createState(ctx);
        d.prepare(ctx, s);
        d.update(ctx, s);
        float[] p = {1, 2};
        // The same array serves as input and output, with one point at offset 0 and step 2; adding
        // offset (1, 2) after the rotation turns (-2, -1) into (-1, 1).
        d.transform(ctx, s, p, p, 1, 0, 2);
        // flipX mirrors the input x, then 90 degrees maps (x, y) to (-y, x): (-1, 2) -> (-2, -1).
        assertArrayEquals(new float[]{-1, 1}, p, 1e-5f);
    }

    @Test
    public void affineParentChain() throws Exception {
        // PARENT comes after CHILD in the list, so the child only resolves if loading orders the
        // parent first.
        ModelBytes b = new ModelBytes(11).model().list(1).tag(11).id(4, "PARTS").list(2)
                .base(12, "CHILD", "PARENT").binding(new String[0]).transforms(t(1, 3, 10))
                .base(12, "PARENT", null).binding(new String[0]).transforms(new float[]{5, 0, 2, 2, 90, 0, 0})
                .list(0).list(0).bool(false);
        ModelContext ctx = b.load();
        ctx.updateContexts();
        int child = ctx.findDataIndex(ParamId.get("CHILD"));
        BDAffineData.BDAffineState s = (BDAffineData.BDAffineState) ctx.getDataState(child);
        assertTrue(s.isAvailable());
        // 6 is the child's scale 3 times the parent's scale 2.
        assertEquals(6f, s.getRatioX(), 1e-5);
        // The parent turns (1, 0) by 90 degrees, doubles it and adds (5, 0); its rotation adds to the child's.
        assertEquals(5f, s.transformedPoints.offsetX, 1e-4);
        assertEquals(2f, s.transformedPoints.offsetY, 1e-4);
        assertEquals(100f, s.transformedPoints.rotation, 1e-3);

        // Marking the parent unavailable and updating the child again must leave the child
        // unavailable too.
        ctx.getDataState(ctx.findDataIndex(ParamId.get("PARENT"))).setAvailable(false);
        ctx.getData(child).update(ctx, s);
        assertFalse(s.isAvailable());
    }

    @Test
    public void inverseOffsetNegatesTheReversedProbe() {
        // A parent that clamps x at 0 does not move a step forward from the origin, only one backward.
        BDAffineData pivot = new BDAffineData() {
            @Override
            public void transform(ModelContext mdc, DataState state, float[] points, float[] out, int numPoint, int ptOff, int ptStep) {
                out[0] = Math.min(points[0], 0);
                out[1] = points[1];
            }
        };
        ModelContext ctx = new ModelContext(null);
        float[] out = new float[2];
        // The expected (1, 0) is the negated image of a unit step back from the origin, (-1, 0); a
        // step forward would land on (0, 0) and give no offset.
        new BDAffineData().calcInverseOffset(ctx, pivot, pivot.createState(ctx), new float[]{0, 0}, new float[]{1, 0}, out);
        assertArrayEquals(new float[]{1, 0}, out, 1e-6f);
    }

    @Test
    public void boxGridMapsInsideCellsAndInTheBand() {
        // A 2x2-cell grid whose 3x3 points sit evenly on the unit square, an identity mapping.
        float[] unwarped = {0, 0, 0.5f, 0, 1, 0, 0, 0.5f, 0.5f, 0.5f, 1, 0.5f, 0, 1, 0.5f, 1, 1, 1};
        // Five points: (0.3, 0.6) inside the square, and four outside it on different sides.
        float[] points = {0.3f, 0.6f, -1, 0.5f, 2.5f, -1.5f, 1.5f, 2, 5, 0.5f};
        float[] out = new float[points.length];
        BDBoxGridData.mapPointsExtrapolated(points, out, 5, 0, 2, unwarped, 2, 2);
        // With the identity grid, points inside and outside the square must come back unchanged.
        assertArrayEquals(points, out, 1e-5f);

        // One cell whose corners are the unit square scaled by 2 must double every coordinate,
        // even far outside, so (5, 0.5) becomes (10, 1).
        float[] doubled = {0, 0, 2, 0, 0, 2, 2, 2};
        BDBoxGridData.mapPointsExtrapolated(points, out, 5, 0, 2, doubled, 1, 1);
        for (int i = 0; i < points.length; i++) assertEquals(2 * points[i], out[i], 1e-5);
    }

    @Test
    public void interpolatorFloatAndIntBlends() throws Exception {
        ParamBinding two = (ParamBinding) read(new ModelBytes(11).binding(AB, UNIT, UNIT));
        boolean[] outside = {false};
        // A=B=0.5 is the centre, so the result is the mean of 0, 10, 20 and 30, which is 15.
        assertEquals(15f, Interpolator.interpolateFloats(context(0.5f, 0.5f), two, outside, new float[]{0, 10, 20, 30}), 1e-5);
        assertFalse(outside[0]);
        // A=2 lies past the last pivot: it is flagged and blended as A=1.
        assertEquals(20f, Interpolator.interpolateFloats(context(2, 0.5f), two, outside, new float[]{0, 10, 20, 30}), 1e-5);
        // The 20 above is the B=0.5 mean of the A=1 values 10 and 30.
        assertTrue(outside[0]);

        ParamBinding one = (ParamBinding) read(new ModelBytes(11).binding(new String[]{"A"}, UNIT));
        // A=0.5 between the values 0 and 3 gives 1.5, truncated to 1.
        assertEquals(1, Interpolator.interpolateInts(context(0.5f, 0), one, outside, new int[]{0, 3}));
        // Each axis is truncated before the next: (int) 1.5 = 1 and (int) 5.5 = 5, then (int) 3 = 3.
        assertEquals(3, Interpolator.interpolateInts(context(0.5f, 0.5f), two, outside, new int[]{0, 3, 4, 7}));
    }
}
