/*
 * Live wallpaper service whose engine draws through LiveRenderer on the GL wallpaper base class
 * and turns touches into per-model state codes stored in the renderer's arrays. Each engine
 * creates its own renderer and gesture detector and reads the display size once, and every hit
 * test uses that size. Raw down and up events move or release the renderer's touch point. The
 * detector callbacks test each model's hit areas 101, 102 and 103 and write codes into majorStates
 * or minorStates at that model's index.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper;

import android.content.Context;
import android.graphics.Point;
import android.service.wallpaper.WallpaperService;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class LiveWallpaperService extends GLWallpaperService  {

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new LiveEngine();
    }

    class LiveEngine extends GLWallpaperService.GLEngine  implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
        LiveRenderer renderer;
        private GestureDetectorCompat gestureDetector;
        int screenWidth;
        int screenHeight;

        /**
         * Time at which a scroll first entered hit area 101 for each model, or null while outside
         * it; indexed like renderer.models.
         */
        Long[] tapTimes = new Long[6];


        public LiveEngine() {
            super();
            Log.d("VISIBLE: ", "i'm here 1");
            renderer = new LiveRenderer(getApplicationContext());
            setRenderer(renderer);
            setRenderMode(1);
            jp.telvifen.j.a.b.a(getApplicationContext());

            gestureDetector = new GestureDetectorCompat(getApplicationContext(), this);
            gestureDetector.setOnDoubleTapListener(this);

            // The size is read once here, so later changes to the display do not change the values
            // passed to isHit.
            WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            screenWidth = size.x;
            screenHeight = size.y;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // The renderer is released and cleared, so touch callbacks that arrive afterwards see
            // null and do nothing.
            if (renderer != null) {
                renderer.destroy();
            }

            renderer = null;
        }


        @Override
        public void onTouchEvent(MotionEvent event) {
            // Every event goes to the detector first; down and up are then also handled directly,
            // so a press moves the touch point before any gesture is recognised.
            gestureDetector.onTouchEvent(event);

            if (renderer != null) {
                if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
                    renderer.setTouchPoint(event.getX(),event.getY());
                }else if(event.getActionMasked() == MotionEvent.ACTION_UP){
                    renderer.releaseTouch();
                }
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            if(renderer != null) {
                // One tap can set several codes for the same model when hit areas overlap; area
                // 103 counts only while randomTapEnabled and is checked last, so it replaces a 202
                // set through area 101.
                for (int i = 0; i < renderer.modelCount; i++) {
                    if (renderer.models[i] != null) {
                        if (renderer.models[i].isHit(motionEvent.getX(), motionEvent.getY(), screenHeight, screenWidth, 101)) {
                            renderer.majorStates[i] = 202;
                        }

                        if (renderer.models[i].isHit(motionEvent.getX(), motionEvent.getY(), screenHeight, screenWidth, 102)) {
                            renderer.minorStates[i] = 221;
                        }
                        if(renderer.randomTapEnabled && renderer.models[i].isHit(motionEvent.getX(), motionEvent.getY(), screenHeight, screenWidth, 103)){
                            renderer.majorStates[i] = 271;
                        }
                    }

                }

                // Returns true whenever a renderer exists, whether or not any model was hit.
                return true;
            }

            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            if(renderer != null) {
                for (int i = 0; i < renderer.modelCount; i++) {
                    if (renderer.models[i] != null) {
                        // Pressing down on area 101 writes 201; a confirmed single tap there later
                        // writes 202.
                        if (renderer.models[i].isHit(motionEvent.getX(), motionEvent.getY(), screenHeight, screenWidth, 101)) {
                            renderer.majorStates[i] = 201;
                        }
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            if(renderer != null) {
                for (int i = 0; i < renderer.modelCount; i++) {
                    if (renderer.models[i] != null) {
                        // Tests the current point of the scroll, not where it started.
                        if (renderer.models[i].isHit(motionEvent1.getX(), motionEvent1.getY(), screenHeight, screenWidth, 101)) {

                            //keep track of the time held down on the touch surface
                            if(tapTimes[i] == null) {
                                tapTimes[i] = System.currentTimeMillis();
                            }else if(System.currentTimeMillis() - tapTimes[i] > 5){
                                renderer.majorStates[i] = 251;
                            }

                        }else{
                            tapTimes[i] = null;
                        }
                    }
                }

                // The touch point follows the finger for the whole scroll, whether or not a model
                // is hit.
                renderer.setTouchPoint(motionEvent1.getX(), motionEvent1.getY());

            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }
    }
}
