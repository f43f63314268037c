/*
 * Checks NpcCharacter against a RecordingGL that logs each GL call. setUp prepares asset access,
 * registers the model loader and resets the settings before it loads miku_chibi at size 3. The
 * tests cover drawing and head turning, head and body hit tests, motion values reaching the model,
 * and the idle state choices with walk step scaling. They also cover taps, and drag, release and
 * fall. Time is advanced through ShadowSystemClock and the character's Random is seeded, so each
 * state change comes out the same on every run.
 */
package app.characters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenrevel.e1.livelyanimelive2dwallpaper.LiveWallpaper.ModelLoader;

import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import app.wallpaper.core.ModelItem;
import framework.ModelLoaderRegistry;
import net.rbgrn.android.glwallpaperservice.RecordingGL;
import util.AssetLoader;
import wallpaper.settings.WallpaperSettings;

@RunWith(RobolectricTestRunner.class)
public class CharacterTest {
    RecordingGL gl = new RecordingGL();
    NpcCharacter chibi;

    /**
     * Both loadAnimations and finishLoad run before the character is used; the premium flag goes
     * in through the ModelItem.
     */
    NpcCharacter load(boolean premium) {
        NpcCharacter c = new NpcCharacter(new ModelItem("miku_chibi", 3, premium));
        c.loadAnimations(gl.gl, "miku_chibi");
        c.finishLoad();
        return c;
    }

    @Before
    public void setUp() {
        AssetLoader.init(RuntimeEnvironment.getApplication());
        ModelLoaderRegistry.setLoader(new ModelLoader());
        WallpaperSettings.initDefaults();
        chibi = load(true);
    }

    /**
     * Copies the buffer passed to the most recent glVertexPointer (argument 4). It reads through
     * duplicate() so the recorded buffer's position is left as it was.
     */
    float[] drawnPoints() {
        List<Object[]> draws = gl.calls("glVertexPointer");
        FloatBuffer b = (FloatBuffer) draws.get(draws.size() - 1)[4];
        float[] f = new float[b.remaining()];
        b.duplicate().get(f);
        return f;
    }

    @Test
    public void loadedCharacterDrawsAndLooksAtAPoint() {
        assertTrue(chibi.isReady() && !chibi.isHidden());
        assertTrue(chibi.isFemale());
        chibi.update();
        chibi.draw(gl.gl);
        assertEquals(1, gl.calls("glTexImage2D").size());
        // The second recorded bind uses texture name 1, the single texture uploaded.
        assertEquals(1, gl.calls("glBindTexture").get(1)[2]);
        // Corners of the quad: x at ±0.4 (size 3 scale) and y from 0 to 1, bottom pair first, then
        // top pair.
        assertArrayEquals(new float[]{-0.4f, 0, 0.4f, 0, -0.4f, 1, 0.4f, 1}, drawnPoints(), 1e-6f);

        // Looking far right turns the head fully: offset 0.1 and rotation -10 degrees.
        chibi.lookAt(chibi.posX + 2, chibi.posY);
        chibi.update();
        chibi.draw(gl.gl);
        // The top-right corner (0.4, 1) turned by -10 degrees and shifted by 0.1 gives x ≈ 0.394 +
        // 0.174 + 0.1 = 0.668 and y ≈ -0.069 + 0.985 = 0.915.
        float cos = (float) Math.cos(Math.toRadians(10)), sin = (float) Math.sin(Math.toRadians(10));
        float[] p = drawnPoints();
        assertEquals(0.4f * cos + sin + 0.1f, p[6], 1e-5);
        assertEquals(-0.4f * sin + cos, p[7], 1e-5);
    }

    @Test
    public void hitTestFindsHeadAndBody() {
        // Size 3 draws 0.4 view units per model unit; the head is the top 0.4 of the model.
        float x = chibi.posX, y = chibi.posY;
        // 0.3 above the base is in the head band and 0.1 is below it, in the body; moving 0.2
        // sideways at head height misses the head.
        assertTrue(chibi.hitTest("head", x, y + 0.3f));
        assertFalse(chibi.hitTest("head", x, y + 0.1f));
        assertTrue(chibi.hitTest("body", x, y + 0.1f));
        assertFalse(chibi.hitTest("head", x + 0.2f, y + 0.3f));
    }

    @Test
    public void motionValuesReachTheModelParameter() {
        // 100 ms of clock at 30 fps reaches frame 3 of the motion, and advance() applies it to the
        // model.
        chibi.playAnimation("tap_head", 0, 3);
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        chibi.advance();
        // Frame 3 of shared_mtn/tap_head_0.mtn at 30 fps.
        assertEquals(5.3f, chibi.model.getParamFloat("PARAM_BODY_ANGLE_Y"), 1e-6);
    }

    @Test
    public void idleCharacterRotatesThenWalksByWalkSpeedAndWarp() {
        // Seed 1 fixes the idle choices. After 2 s the character picks state 261, and one more
        // second moves it into the left walk, 262.
        chibi.random.setSeed(1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        chibi.update();
        // Seed 1: a rotation (nextInt(10) = 5), step scales 1.03 and 1.30, then rotate left.
        assertEquals(261, chibi.getState());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        chibi.update();
        assertEquals(262, chibi.getState());

        WallpaperSettings.setWalkSpeed(0);
        WallpaperSettings.setFpsSetting(3);
        float x = chibi.posX, y = chibi.posY;
        // Walk speed 0 gives a base of 0.095, so dx = -0.095 × 0.012 × 1.03 ≈ -0.00117 and dy =
        // -0.095 × 0.016 × 1.30 ≈ -0.00198.
        chibi.applyWalkStep(false);
        assertEquals(-0.095f * 0.012f * 1.03f, chibi.posX - x, 1e-6);
        assertEquals(-0.095f * 0.016f * 1.30f, chibi.posY - y, 1e-6);
        x = chibi.posX;
        // Passing true multiplies the step by 1.8.
        chibi.applyWalkStep(true);
        assertEquals(-0.095f * 0.012f * 1.03f * 1.8f, chibi.posX - x, 1e-6);
        // Walk speed 1 doubles the base to 0.19.
        WallpaperSettings.setWalkSpeed(1);
        x = chibi.posX;
        chibi.applyWalkStep(false);
        assertEquals(-0.19f * 0.012f * 1.03f, chibi.posX - x, 1e-6);
    }

    @Test
    public void tapOnTheLeftStopsALeftWalkAndTurnsRight() {
        // The hit is left of the centre, so the tap is recorded as a left tap.
        assertTrue(chibi.hitTest("body", chibi.posX - 0.1f, chibi.posY + 0.1f));
        chibi.onBodyTap();
        assertTrue(chibi.isTappedLeft());
        chibi.animState = 262;
        // A left walk step after a left tap ends the walk at state 0.
        chibi.applyWalkStep(false);
        assertEquals(0, chibi.getState());

        // The same seed and delay as before now yield 263 instead of 261, because the tap came
        // from the left.
        chibi.random.setSeed(1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        chibi.update();
        assertEquals(263, chibi.getState());
    }

    @Test
    public void releasedCharacterFallsUnlessHeld() {
        float ground = chibi.posY;
        // Lifting the character 0.5 above its resting height puts it in held state 204; releasing
        // it starts fall state 205.
        chibi.drag(chibi.posX, ground + 0.5f);
        assertEquals(204, chibi.getState());
        chibi.onDragReleased(0);
        assertEquals(205, chibi.getState());
        // One fall step lowers it by 0.06, from ground + 0.5 to ground + 0.44.
        chibi.applyFallStep(false);
        assertEquals(ground + 0.44f, chibi.posY, 1e-5);

        // Caught while falling: the head-tap reaction, then back on the ground and idle.
        chibi.drag(chibi.posX, chibi.posY);
        // Grabbed in mid-fall, the next fall step plays reaction 301; update then puts it back on
        // the ground at state 0.
        chibi.applyFallStep(false);
        assertEquals(301, chibi.getState());
        chibi.update();
        assertEquals(0, chibi.getState());
        assertEquals(ground, chibi.posY, 1e-5);

        // The non-premium character stays at state 0 after release and does not fall.
        NpcCharacter still = load(false);
        still.drag(still.posX, still.posY + 0.5f);
        still.onDragReleased(0);
        assertEquals(0, still.getState());
    }
}
