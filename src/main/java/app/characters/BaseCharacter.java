package app.characters;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import animation.Animation;
import animation.Animator;
import app.wallpaper.core.ModelDownloader;
import app.wallpaper.core.ModelItem;
import framework.Live2DCallbacks;
import framework.ModelLoaderRegistry;
import model.ModelImpl;
import util.AssetLoader;

/**
 * One character of the wallpaper: a Live2D model placed in view coordinates (posX, posY is where
 * its feet stand), its motions and its touch reactions. States: 0 idle, 204 dragged, 205 falling;
 * AnimatedCharacter adds the others.
 */
public abstract class BaseCharacter {
    /**
     * Only this model loads from the assets; every other name loads from its downloaded folder.
     */
    static final String FALLBACK_MODEL = "miku_chibi";
    /** Motion groups; a group's files are shared_mtn/<name>_0.mtn, _1 and so on. */
    static final String[] MOTIONS = {"idle", "tap_head", "tap_body", "pat", "fall"};
    /** Frames a tap on the body stays remembered. */
    static final int TAP_FRAMES = 60;

    protected final Animator animator = new Animator();
    protected final Random random = new Random();
    protected final Body body = new Body();
    protected boolean inUpdate;
    protected int animState;
    protected int frame;
    protected float posX;
    protected float posY = -0.5f;
    /** Ground line: the y the character stands on; a fall ends there. */
    protected float groundY = posY;

    private final HashMap<String, Animation[]> motions = new HashMap<>();
    private ModelItem item;
    ModelImpl model;
    private boolean placed;
    private boolean held;
    private boolean sleeping;
    /**
     * Default bounds are the full view square, from -1 to 1 on both axes.
     */
    private float left = -1, right = 1, top = 1, bottom = -1;
    private float lastHitX;
    private int tapSide;
    private int tapFrames;

    public BaseCharacter(ModelItem item) {
        this.item = item;
    }

    /** Moves the character, kept inside the bounds. */
    public class Body {
        public void moveBy(float dx, float dy) {
            // Both axes are clamped. With the default bounds, posX 0.8 plus dx 0.5 ends at 1.
            posX = Math.max(left, Math.min(right, posX + dx));
            posY = Math.max(bottom, Math.min(top, posY + dy));
        }
    }

    public abstract void startFall(float velocity);

    /**
     * Loads the model and texture through the registered loader, from the assets for the fallback
     * model and from the downloaded files otherwise, then the shared motions.
     */
    public void loadAnimations(GL10 gl, String name) {
        String dir = FALLBACK_MODEL.equals(name) ? name + "/"
                : new File("data/data/com.example.wallpaperapp/characters/" + name).getAbsolutePath() + "/";
        String texture = FALLBACK_MODEL.equals(name) ? dir + "texture_00.png"
                : new File(ModelDownloader.texturePath(name, AssetLoader.getContext())).getAbsolutePath();
        Live2DCallbacks loader = ModelLoaderRegistry.getLoader();
        loader.setGl(gl);
        model = (ModelImpl) loader.loadModel(loader.loadBytes(dir + name + ".bin3"));
        loader.loadTexture(model, 0, texture);
        for (String motion : MOTIONS) {
            ArrayList<Animation> group = new ArrayList<>();
            try {
                // Reads name_0, name_1 and so on until the first file that fails to open. A group
                // with no file stays an empty array, which the play methods ignore.
                while (true) {
                    group.add(Animation.load(AssetLoader.open("shared_mtn/" + motion + "_" + group.size() + ".mtn")));
                }
            } catch (IOException end) {
                motions.put(motion, group.toArray(new Animation[0]));
            }
        }
    }

    /** Places the loaded character at a random x on its ground line and starts idling. */
    public void finishLoad() {
        // The target x lies within 80% of the bound width around 0; subtracting posX turns it into
        // a move. Bounds -1..1 with nextFloat 0.75 place it at x = 0.4.
        body.moveBy((random.nextFloat() - 0.5f) * (right - left) * 0.8f - posX, 0);
        groundY = posY;
        placed = true;
        playAnimation("idle", 0, 1);
    }

    public void setBounds(float left, float right, float top, float bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        // Moving by zero clamps the current position into the new bounds.
        body.moveBy(0, 0);
    }

    public void restoreState(ModelItem item, boolean sleeping) {
        this.item = item;
        this.sleeping = sleeping;
        // A sleeping character drops out of any other state into idle.
        if (sleeping) animState = 0;
    }

    /** Per-frame step before the state machine: a sleeping character keeps idling. */
    public void advance() {
        frame++;
        if (tapFrames > 0) tapFrames--;
        // frame picks the idle variant, wrapped by the group length.
        if (sleeping && animator.isFinished()) playAnimation("idle", frame, 1);
        animator.update(model);
    }

    /** Per-frame step after the state machine: a fall ends on the ground line, then the model updates. */
    public void update() {
        // The fall stops on reaching or passing the ground line, and the character snaps onto it.
        if (animState == 205 && posY <= groundY) {
            body.moveBy(0, groundY - posY);
            animState = 0;
        } else if (animState != 204 && animState != 205) {
            // The ground line follows the character only while it is neither dragged nor falling,
            // so a fall lands on the y it stood on before the drag.
            groundY = posY;
        }
        if (animator.isFinished()) playAnimation("idle", frame, 1);
        model.update();
    }

    public void draw(GL10 gl) {
        float s = scale();
        gl.glPushMatrix();
        // Translating before scaling scales the model around its feet at posX, posY.
        gl.glTranslatef(posX, posY, 0);
        gl.glScalef(s, s, 1);
        model.draw(gl);
        gl.glPopMatrix();
    }

    /** View units per model unit: 0.25 at size 0, a twentieth more per size step. */
    float scale() {
        // Item id 3 gives 0.25 + 0.15 = 0.40.
        return 0.25f + 0.05f * item.getId();
    }

    /** Whether a view point lies in the model's named hit area. */
    public boolean hitTest(String area, float x, float y) {
        float[] r = model.getHitArea(area);
        // Recorded even on a miss; onBodyTap takes the side from the last call.
        lastHitX = x;
        float lx = (x - posX) / scale();
        float ly = (y - posY) / scale();
        // r holds the area as x from r[0] to r[2] and y from r[1] to r[3], in model units. An
        // unknown area never hits.
        return r != null && lx >= r[0] && lx <= r[2] && ly >= r[1] && ly <= r[3];
    }

    /** Plays variant no (wrapping) of a motion group at the given priority. */
    public void playAnimation(String name, int no, int priority) {
        Animation[] group = motions.get(name);
        if (group == null || group.length == 0) return;
        animator.setLayer(priority);
        // Wraps with %: variant 17 of a four-motion group plays variant 1.
        animator.play(group[no % group.length], true);
    }

    /** Plays the group's first motion after the running one ends. */
    public void queueAnimation(String name, int priority) {
        Animation[] group = motions.get(name);
        if (group == null || group.length == 0) return;
        animator.setLayer(priority);
        animator.play(group[0], false);
    }

    /** A touch reaction; none while dragged or falling. */
    public void playMotion(String name, int no, int priority) {
        if (animState != 204 && animState != 205) playAnimation(name, no, priority);
    }

    public void playReaction(String name, int priority) {
        playMotion(name, random.nextInt(16), priority);
    }

    /** A double tap on the body: remembers which side of the character was tapped. */
    public void onBodyTap() {
        // Relies on a hitTest having run for this tap.
        tapSide = lastHitX < posX ? -1 : 1;
        tapFrames = TAP_FRAMES;
        playMotion("tap_body", 1, 3);
    }

    public boolean isTappedLeft() {
        // True for the 60 frames after the tap.
        return tapFrames > 0 && tapSide < 0;
    }

    public boolean isTappedRight() {
        return tapFrames > 0 && tapSide > 0;
    }

    /** Moves the character to the dragged point (view coordinates). */
    public void drag(float x, float y) {
        held = true;
        // A character grabbed mid-fall stays in state 205.
        if (animState != 205) animState = 204;
        body.moveBy(x - posX, y - posY);
    }

    public void onDragReleased(float velocity) {
        held = false;
        startFall(velocity);
    }

    public boolean isHeld() {
        return held;
    }

    public boolean isMovingLeft() {
        // 261 and 262 are states set by AnimatedCharacter.
        return animState == 261 || animState == 262;
    }

    public boolean isFemale() {
        return model.isFemale();
    }

    /** Turns the head toward a view point; the model clamps the angles to its ranges. */
    public void lookAt(float x, float y) {
        model.setParamFloat("PARAM_ANGLE_X", 30 * (x - posX));
        // 30 degrees per view unit. y is measured from a point scale() above the feet.
        model.setParamFloat("PARAM_ANGLE_Y", 30 * (y - posY - scale()));
    }

    public String getModelName() {
        return item.getName();
    }

    public int getState() {
        return animState;
    }

    /** Higher on the screen is further away. */
    public float getDepth() {
        return posY;
    }

    public boolean isReady() {
        return model != null;
    }

    /** Not shown until finishLoad has placed it. */
    public boolean isHidden() {
        return !placed;
    }

    public void release() {
        // isReady then returns false and isHidden returns true until the next load and finishLoad.
        model = null;
        placed = false;
    }
}
