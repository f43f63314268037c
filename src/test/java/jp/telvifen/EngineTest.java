/*
 * Builds small models byte by byte with ModelBytes, loads them into a ModelContext, and checks the
 * calls that updateContexts and draw make on a RecordingGL through a Renderer. One test moves a
 * mesh through a box grid under a parameter-bound affine and compares the vertex arrays drawn
 * before and after a parameter change. Another covers parameter indexing, NaN and range clamping,
 * and save and restore. The last checks that meshes with equal draw orders keep their file order.
 */
package jp.telvifen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.FloatBuffer;
import java.util.List;

import org.junit.Test;

import ids.ParamId;
import ids.ParamRef;
import net.rbgrn.android.glwallpaperservice.RecordingGL;
import render.Renderer;

public class EngineTest {

    /**
     * Reads element 4 of a recorded glVertexPointer call as a FloatBuffer; the duplicate has its
     * own position, so reading it leaves the recorded buffer readable again.
     */
    static float[] drawnPoints(Object[] vertexPointerCall) {
        FloatBuffer b = (FloatBuffer) vertexPointerCall[4];
        float[] f = new float[b.remaining()];
        b.duplicate().get(f);
        return f;
    }

    @Test
    public void meshFollowsParameterThroughAffineAndBoxGrid() throws Exception {
        // Three x, y points inside the grid's unit square; at the parameter's default 0, halfway
        // between the pivots, the affine's offset is 0, so the first draw must match these
        // exactly.
        float[] mesh = {0.25f, 0.25f, 0.75f, 0.25f, 0.25f, 0.75f};
        // The box grid is listed before its affine parent; update() must still order the parent first.
        ModelBytes b = new ModelBytes(11).model("PARAM_ANGLE_X", -30f, 30f, 0f)
                .list(1).tag(11).id(4, "PARTS").list(2)
                .base(13, "GRID", "HEAD").num(1).num(1).binding(new String[0]).list(1).tag(7)
                .floats(0, 0, 1, 0, 0, 1, 1, 1).ones(1)
                .base(12, "HEAD", null).binding(new String[]{"PARAM_ANGLE_X"}, new float[]{-30, 30})
                .transforms(new float[]{-1, 0, 1, 1, 0, 0, 0}, new float[]{1, 0, 1, 1, 0, 0, 0})
                .list(1).mesh("MESH", "GRID", 500, mesh, 0, 1, 2)
                .list(0).bool(false);
        ModelContext ctx = b.load();
        // Index 0 holding HEAD, although GRID was read first, shows the reorder took place.
        assertSame(ParamId.get("HEAD"), ctx.getData(0).getId());

        RecordingGL gl = new RecordingGL();
        ctx.updateContexts();
        // The 7 in this int array is what glBindTexture is later expected to receive.
        ctx.draw(new Renderer(gl.gl, new int[]{7}));
        // Value 15 is three quarters of the way from pivot -30 to 30: offsetX -1 + 0.75 * 2 = 0.5.
        ctx.setValue(ctx.getOrAddParam(ParamRef.get("PARAM_ANGLE_X")), 15);
        ctx.updateContexts();
        ctx.draw(new Renderer(gl.gl, new int[]{7}));

        List<Object[]> draws = gl.calls("glVertexPointer");
        assertEquals(2, draws.size());
        assertArrayEquals(mesh, drawnPoints(draws.get(0)), 1e-5f);
        // Every x moves by 0.5 and every y stays: 0.25 becomes 0.75 and 0.75 becomes 1.25.
        assertArrayEquals(new float[]{0.75f, 0.25f, 1.25f, 0.25f, 0.75f, 0.75f}, drawnPoints(draws.get(1)), 1e-5f);
        assertEquals(7, gl.calls("glBindTexture").get(0)[2]);
        // Element 2 of the first glDrawElements call must be 3, the index count of the one
        // triangle.
        assertEquals(3, gl.calls("glDrawElements").get(0)[2]);
    }

    @Test
    public void parametersGrowClampAndRestore() {
        // A context with no model, used only for its parameter table.
        ModelContext ctx = new ModelContext(null);
        // Forty adds check that each add returns the next index and that storage keeps growing.
        for (int i = 0; i < 40; i++) {
            assertEquals(i, ctx.addParam(ParamRef.get("P" + i), i, -100, 100));
        }
        // An existing name returns its index instead of adding a forty-first parameter.
        assertEquals(35, ctx.getOrAddParam(ParamRef.get("P35")));
        assertEquals(35f, ctx.getValue(35), 0);
        ctx.setValue(35, Float.NaN);
        assertEquals(0f, ctx.getValue(35), 0);
        int p = ctx.addParam(ParamRef.get("RANGE"), 5, 1, 9);
        // NaN acts as 0 clamped into 1..9, which gives the minimum 1; above, with range -100..100,
        // the 0 stood.
        ctx.setValue(p, Float.NaN);
        assertEquals(1f, ctx.getValue(p), 0);
        // 99 clamps to the maximum 9.
        ctx.setValue(p, 99);
        assertEquals(9f, ctx.getValue(p), 0);

        // The snapshot holds P0 at 0 and RANGE at 9, and restoreValues brings both back after the
        // later sets.
        ctx.saveValues();
        ctx.setValue(0, 50);
        ctx.setValue(p, 2);
        ctx.restoreValues();
        assertEquals(0f, ctx.getValue(0), 0);
        assertEquals(9f, ctx.getValue(p), 0);
    }

    @Test
    public void drawOrderKeepsFileOrderForTies() throws Exception {
        // No parameters and no deformers, only three meshes with draw orders 500, 100 and 500,
        // each told apart by its first x value (1, 2 or 3).
        ModelBytes b = new ModelBytes(11).model().list(1).tag(11).id(4, "PARTS").list(0).list(3)
                .mesh("A", null, 500, new float[]{1, 0, 0, 0, 0, 1}, 0, 1, 2)
                .mesh("B", null, 100, new float[]{2, 0, 0, 0, 0, 1}, 0, 1, 2)
                .mesh("C", null, 500, new float[]{3, 0, 0, 0, 0, 1}, 0, 1, 2)
                .list(0).bool(false);
        ModelContext ctx = b.load();
        RecordingGL gl = new RecordingGL();
        ctx.updateContexts();
        ctx.draw(new Renderer(gl.gl, new int[1]));
        List<Object[]> draws = gl.calls("glVertexPointer");
        assertEquals(3, draws.size());
        // B, with order 100, is drawn first; A and C tie at 500 and keep their file order.
        assertEquals(2f, drawnPoints(draws.get(0))[0], 0);
        assertEquals(1f, drawnPoints(draws.get(1))[0], 0);
        assertEquals(3f, drawnPoints(draws.get(2))[0], 0);
    }
}
