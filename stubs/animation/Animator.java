// Stands in for the Live2D framework's motion player: plays one motion at a time on a model's
// parameters, by elapsed time and the motion's fps. A play at a higher layer, or a forced one,
// replaces the running motion; otherwise the motion waits until the running one ends.
package animation;

import android.os.SystemClock;

import jp.telvifen.ALive2DModel;

public class Animator {
    private Animation current;
    private Animation next;
    private long start;
    private int layer;
    private int priority;

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void play(Animation motion, boolean force) {
        if (force || isFinished() || layer > priority) {
            current = motion;
            next = null;
            priority = layer;
            start = SystemClock.uptimeMillis();
        } else {
            next = motion;
        }
    }

    public boolean isFinished() {
        return current == null || (next == null && frame() >= current.frames);
    }

    /** Moves on to a waiting motion when due, then sets the current frame's values on the model. */
    public void update(ALive2DModel model) {
        if (current == null) return;
        if (next != null && frame() >= current.frames) {
            current = next;
            next = null;
            start = SystemClock.uptimeMillis();
        }
        int f = frame();
        for (int i = 0; i < current.ids.size(); i++) {
            float[] track = current.tracks.get(i);
            // Values are set outright here, with none of the Live2D fade-in, fade-out or weight
            // blending.
            if (track.length > 0) model.setParamFloat(current.ids.get(i), track[Math.min(f, track.length - 1)]);
        }
    }

    private int frame() {
        return (int) ((SystemClock.uptimeMillis() - start) * current.fps / 1000);
    }
}
