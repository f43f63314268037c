// Stands in for GLWallpaperService: a wallpaper whose engine holds a renderer and calls it on
// surface creation and change and once per frame, with a RecordingGL as the GL device. In render
// mode 1 (continuous) a frame is drawn every 16 ms on the main looper while the engine is resumed;
// in mode 0 only when the surface needs a redraw.
package net.rbgrn.android.glwallpaperservice;

import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);
    }

    public class GLEngine extends Engine {
        private final RecordingGL device = new RecordingGL();
        /**
         * Frames run on the main looper here, while GLWallpaperService draws on its own GL thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable frame = new Runnable() {
            @Override
            public void run() {
                drawFrame();
            }
        };
        private Renderer renderer;
        private int renderMode = 1;
        private boolean resumed;

        public void setRenderer(Renderer renderer) {
            this.renderer = renderer;
        }

        public void setRenderMode(int mode) {
            renderMode = mode;
        }

        public void onResume() {
            resumed = true;
            handler.removeCallbacks(frame);
            if (renderMode == 1) handler.post(frame);
        }

        public void onPause() {
            resumed = false;
            handler.removeCallbacks(frame);
        }

        private void drawFrame() {
            renderer.onDrawFrame(device.gl);
            if (resumed && renderMode == 1) handler.postDelayed(frame, 16);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) onResume();
            else onPause();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            // Null config here; the library passes its chosen EGLConfig.
            renderer.onSurfaceCreated(device.gl, null);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            renderer.onSurfaceChanged(device.gl, width, height);
        }

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            drawFrame();
        }

        @Override
        public void onDestroy() {
            onPause();
        }
    }
}
