// Stands in for the Live2D framework's renderer host: tied to a display, paused and resumed
// with the wallpaper engine.
package live2d;

import android.content.Context;
import android.view.Display;

import util.Live2DHost;

public class Live2DRenderer implements Live2DHost {
    private final Display display;
    private final Context context;
    private boolean paused;

    public Live2DRenderer(Display display, Context context) {
        this.display = display;
        this.context = context;
    }

    public void resume() {
        paused = false;
    }

    public void pause() {
        paused = true;
    }
}
