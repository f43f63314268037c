/*
 * Runs a GL live wallpaper that draws Live2D characters and lets the user touch them. The service
 * hands out a LiveWallpaperEngine, which builds the renderer, camera and ModelManager scene once
 * and pauses and resumes Live2D rendering along with the engine. Raw touches go both to a
 * GestureDetectorCompat, whose tap, double-tap and scroll callbacks ask the models in turn to
 * react, and to the engine's own touch methods, which track the finger through TouchTracker, point
 * the camera at it and detect drags and flicks. Positions handed to the scene are first converted
 * through its viewport.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper.LiveWallpaper;

import live2d.Live2DRenderer;
import live2d.TouchTracker;
import motion.ViewCamera;
import util.AssetLoader;
import app.wallpaper.core.UiTints;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.core.view.GestureDetectorCompat;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class LiveWallpaperService extends GLWallpaperService {
    /**
     * Besides returning a new engine, this starts the service by intent; onStartCommand stops that
     * start request straight away.
     */
    @Override
    public WallpaperService.Engine onCreateEngine() {
        LiveWallpaperService.LiveWallpaperEngine engine =
                new LiveWallpaperService.LiveWallpaperEngine();
        Intent startService = new Intent(getApplicationContext(),
                LiveWallpaperService.class);
        startService(startService);
        return engine;
    }

    @Override
    public void onDestroy() {
        // Broadcasts an intent with action IWillStartAuto when the service goes away;
        // onTaskRemoved sends the same one.
        super.onDestroy();
        sendBroadcast(new Intent
                ("IWillStartAuto"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags,
                              int startId) {
        // stopSelf with this startId ends the start only if no newer start request has arrived
        // since, and START_STICKY asks the system to recreate the service if its process is
        // killed.
        stopSelf(startId);
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        sendBroadcast(new Intent
                ("IWillStartAuto"));
    }


    class LiveWallpaperEngine extends GLWallpaperService.GLEngine implements
            GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
        private WallpaperRenderer renderer;
        /**
         * Holds the models, their order and the viewport used to map touch coordinates into view
         * coordinates.
         */
        private ModelManager scene;
        private ViewCamera camera;
        private Live2DRenderer live2dRenderer;
        /**
         * Keeps the current and starting touch positions; the gesture callbacks below read their
         * point from here, not from their MotionEvent.
         */
        private TouchTracker touchTracker;
        private GestureDetectorCompat gestureDetector;

        /**
         * Creation order matters. The renderer, camera and Live2D renderer must exist before
         * ModelManager, which the wallpaper renderer wraps. setRenderer must run before the
         * render-mode call and the scene's renderer hookup.
         */
        public LiveWallpaperEngine() {
            super();
            Display display = ((WindowManager) getApplicationContext().getSystemService
                    ("window")).getDefaultDisplay();
            touchTracker = new TouchTracker();
            camera = new ViewCamera();
            live2dRenderer = new Live2DRenderer(display,
                    getApplicationContext());
            scene = new ModelManager(live2dRenderer, camera,
                    getApplicationContext());
            renderer = new WallpaperRenderer(getApplicationContext(),
                    scene);
            setRenderer(renderer);
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            AssetLoader.init(getApplicationContext());
            scene.setRenderer(renderer);
            gestureDetector = new GestureDetectorCompat(getApplicationContext(),
                    this);
            gestureDetector.setOnDoubleTapListener(this);
        }

        /**
         * Resumes Live2D rendering together with the engine. The onPause() override below pauses it the
         * same way.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (live2dRenderer != null) {
                if (UiTints.legacyMode) {
                }
                live2dRenderer.resume();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (live2dRenderer != null) {
                if (UiTints.legacyMode) {
                }
                live2dRenderer.pause();
            }

        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Every event goes to the gesture detector first, whatever the renderer state; its
            // return value is not used, so onDown's result changes nothing.
            gestureDetector.onTouchEvent(event);
            // Only down, move and up are handled; any other action value leaves the tracked touch
            // as it was.
            if (renderer != null) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        int pointerCount = event.getPointerCount();
                        if (pointerCount == 1) {
                            touchBegan(event.getX(), -event.getY());
                        }
                        else if (pointerCount == 2) {
                            twoFingerTouchBegan(event.getX(0), event.getY(0),
                                    event.getX(1), event.getY(1));
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int count = event.getPointerCount();
                        if (count == 1) {
                            touchMoved(event.getX(), -event.getY());
                        }
                        else if (count == 2) {
                            twoFingerTouchMoved(event.getX(0), event.getY(0),
                                    event.getX(1), event.getY(1));
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        touchEnded();
                        break;
                }
            }
        }

        /**
         * Records the first touch point and turns the camera toward it in view coordinates.
         */
        public void touchBegan(float x, float y) {
            if (UiTints.debugMode) {
                StringBuilder sb = new StringBuilder();
                sb.append("touchesBegan x:").append(x)
                        .append(" y:").append(y);
            }
            touchTracker.begin(x, y);
            // Touches are in screen pixels (y negated on entry, since ViewportState counts y upward)
            // and are converted to view coordinates before they reach the camera or models.
            float viewX = scene.getViewport().toViewX
                    (touchTracker.getX());
            float viewY = scene.getViewport().toViewY
                    (touchTracker.getY());
            camera.setTarget(viewX, viewY);
        }

        public void twoFingerTouchBegan(float x1, float y1, float x2, float y2) {
            if (UiTints.debugMode) {
                StringBuilder sb = new StringBuilder();
                sb.append("touchesBegan x1:").append(x1)
                        .append(" y1:").append(y1).append(" x2:")
                        .append(x2).append(" y2:")
                        .append(y2);
            }
            touchTracker.beginTwoFinger(x1, y1, x2, y2);
            float viewX = this.scene.getViewport().toViewX
                    (touchTracker.getX());
            float viewY = this.scene.getViewport().toViewY
                    (touchTracker.getY());
            camera.setTarget(viewX, viewY);
        }

        /**
         * Updates the tracker and camera target, then checks for a drag and then a flick on the
         * same move event.
         */
        public void touchMoved(float x, float y) {
            if (UiTints.debugMode) {
                StringBuilder sb = new StringBuilder();
                sb.append("touchesMoved1").append("x:").append(x).
                        append(" y:").append(y);
            }
            touchTracker.move(x, y);
            float viewX = this.scene.getViewport().toViewX
                    (touchTracker.getX());
            float viewY = this.scene.getViewport().toViewY
                    (touchTracker.getY());
            camera.setTarget(viewX, viewY);
            if (renderer == null) {
                return;
            }
            boolean handled = false;
            // A drag needs the finger to have travelled more than 150 units from its start on
            // either axis; for example start (100, -200) and now (300, -210) gives dx = 200, so
            // the drag check runs. The for loop below is the body of this if.
            if (Math.abs
                    (touchTracker.getX() - touchTracker.getStartX()) > 150.0f
                    ||
                    Math.abs(touchTracker.getY() - touchTracker.getStartY()) > 150.0f)
                for (int i = scene.getModelCount() - 1; i >= 0; i--) {
                    int modelID = scene.modelOrder[i];
                    if (this.scene.getModel(modelID) != null) {
                        float startX = scene.getViewport().toViewX
                                (touchTracker.getStartX());
                        float startY = scene.getViewport().toViewY
                                (touchTracker.getStartY());
                        float currentX = scene.getViewport().toViewX
                                (touchTracker.getX());
                        float currentY = scene.getViewport().toViewY
                                (touchTracker.getY());
                        handled = scene.onDrag(startX, startY, currentX, currentY, modelID);
                        if (handled) {
                            break;
                        }
                    }
                }
            // A flick needs the tracker to report a fast swipe longer than 100 units. Unlike the
            // drag loop, this one goes over slots 0 to count - 1 directly, not through modelOrder,
            // and does not stop early: every non-null model gets onFlick with the start point.
            if (touchTracker.isSwipe() &&
                    touchTracker.isFastSwipe() && touchTracker.getSwipeDistance() > 100.0f) {
                if (UiTints.debugMode) {
                    StringBuilder fling = new StringBuilder();
                    fling.append("fling eventx:").append(x).append(" y:").append(y);
                }
                for (int index = 0; index < scene.getModelCount(); index++) {
                    if (scene.getModel(index) != null) {
                        float startX = scene.getViewport().toViewX
                                (touchTracker.getStartX());
                        float startY = scene.getViewport().toViewY
                                (touchTracker.getStartY());
                        scene.onFlick(startX, startY, index);
                    }
                }
                // Resetting once every model has had the flick stops one swipe from firing again on
                // later move events.
                touchTracker.reset();
            }
        }

        public void twoFingerTouchMoved(float x1, float y1, float x2, float y2) {
        }

        /**
         * Called on finger lift: recenters the camera, resets the pat timer and lets the scene end
         * any drag at the last tracked x.
         */
        public void touchEnded() {
            if (UiTints.legacyMode) {
            }
            camera.setTarget(0.0f, 0.0f);
            scene.resetPatTimer();
            scene.releaseDrag(scene.getViewport().toViewX(touchTracker.getX()));
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Detaches the scene's renderer before it is released, so the scene no longer calls
            // into a renderer being torn down.
            scene.clearRenderer();
            if (renderer != null) {
                renderer.releaseResources();
            }
            // With renderer null, onTouchEvent skips its touch handling and the tap, double-tap
            // and scroll handlers return false at once.
            renderer = null;
        }

        /**
         * Asks models from the last entry of modelOrder to the first, using the tracker's last
         * point; the first model that handles the double tap ends the search.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (renderer == null) {
                return false;
            }
            boolean handled = false;
            for (int index = scene.getModelCount() - 1; index >= 0; index--) {
                int id = scene.modelOrder[index];
                if (scene.getModel(id) != null) {
                    float doubletapxPosition = scene.getViewport().toViewX(touchTracker.getX());
                    float doubletapyPosition = scene.getViewport().toViewY(touchTracker.getY());
                    handled = scene.onDoubleTap(doubletapxPosition, doubletapyPosition, id);
                    if (handled) {
                        return handled;
                    }
                }
            }
            return handled;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * Flicks are recognised in touchMoved from the tracker instead of here.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        /**
         * Every scroll step re-runs checkHeadPat at the tracker's point, so a continuous stroke
         * over a model calls it once per step; the first model that accepts ends the search.
         */
        @Override
        public boolean onScroll(MotionEvent event, MotionEvent e2, float distanceX, float distanceY) {
            if (UiTints.legacyMode) {
            }
            if (renderer == null) {
                return false;
            }
            boolean handled = false;
            for (int index = scene.getModelCount() - 1; index >= 0; index--) {
                int id = scene.modelOrder[index];
                if (scene.getModel(id) != null) {
                    float xPosition = scene.getViewport().toViewX(touchTracker.getX());
                    float yPosition = scene.getViewport().toViewY(touchTracker.getY());
                    handled = scene.checkHeadPat
                            (xPosition, yPosition, id);
                    if (handled) {
                        return handled;
                    }
                }
            }
            return handled;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        /**
         * With the double-tap listener set, GestureDetector calls this only after the double-tap
         * timeout passes without a second tap, so a double tap never also counts as a single tap.
         * The point used is the tracker's last position.
         */
        @Override
        public boolean onSingleTapConfirmed
                (MotionEvent tap) {
            new StringBuilder().append(tap.getX())
                    .append(" : ").append(tap.getY());
            if (renderer == null) {
                return false;
            }
            boolean handled = false;
            for (int index = scene.getModelCount() - 1; index >= 0; index--) {
                int id = scene.modelOrder[index];
                if (scene.getModel(id) != null) {
                    float xPosition = scene.getViewport().toViewX
                            (touchTracker.getX());
                    float yPosition = scene.getViewport().toViewY
                            (touchTracker.getY());
                    handled = scene.onTap(xPosition, yPosition, id);
                    if (handled) {
                        return handled;
                    }
                }
            }
            return handled;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }
}
