/*
 * Draws the wallpaper each frame: first a background texture chosen from saved preferences, then
 * each ready, visible character in ModelManager's sorted order. A sleep can cap the frame rate.
 * onSurfaceCreated reads the fps setting, decides whether the background timer has run out,
 * uploads the background, and has ModelManager load the characters into the new GL context.
 * onSurfaceChanged sets the viewport and an orthographic projection from the model camera.
 * Background slots run from 0 to 13 and wrap around.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper.LiveWallpaper;

import framework.ModelCamera;

import util.AssetLoader;
import util.GlTexture;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.zenrevel.e1.livelyanimelive2dwallpaper.BgActivities.BgActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.characters.AnimatedCharacter;
import app.characters.BaseCharacter;
import app.wallpaper.core.ModelDownloader;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

import wallpaper.settings.WallpaperSettings;

public class WallpaperRenderer implements GLWallpaperService.Renderer {
    /**
     * Target milliseconds per frame, indexed by the fps setting 0 to 6. For example, setting 3
     * gives 58 ms, about 17 frames per second.
     */
    static final int[] FRAME_DELAYS = new int[]{100, 80, 66, 58, 50, 41, 33};
    /**
     * Background timer length in minutes per timer setting. Only setting 0 uses its entry as a
     * duration, while settings 1 and 2 compare hour and day instead.
     */
    static final int[] TIMER_INTERVALS = new int[]{10, 60, 1440};
    Context context;
    /**
     * False when the background must be uploaded again.
     */
    boolean bgLoaded;
    int bgIndex = 0;
    int timerSetting = 0;
    float screenWidth = 0.0F;
    float screenHeight = 0.0F;
    private GlTexture background;
    /**
     * End time of the previous frame, which the frame limiter measures from.
     */
    private long lastUpdate;
    private ModelManager models;
    private long frameStart;
    private int frameInterval;
    private long frameDelta;
    private float offsetX = 0.0F;
    private float offsetY = 0.0F;

    public WallpaperRenderer(Context context, ModelManager models) {
        this.context = context;
        this.lastUpdate = System.currentTimeMillis();
        this.models = models;
    }

    /**
     * Advances the background when its timer has run out. Setting 0 advances once 10 minutes have
     * passed since the stored stamp: a stamp of 9:00 checked at 9:11 advances. Setting 1 advances
     * when the hour of day differs, and setting 2 when the day of month differs. With no stored
     * stamp, the current time is used and nothing advances. The bgWasChanged flag, read as true
     * when absent, forces a reload and is then cleared.
     */
    private void loadBackgroundSettings(SharedPreferences preferences) {
        this.bgIndex = preferences.getInt("currBgNO", 0);
        long timestamp = preferences.getLong("timerTimeStamp", System.currentTimeMillis());
        this.timerSetting = preferences.getInt("timerSetting", 0);
        Calendar calendar = Calendar.getInstance();
        switch(this.timerSetting) {
            case 0:
                if(timestamp + (long)(TIMER_INTERVALS[this.timerSetting] * 60000) < System.currentTimeMillis()) {
                    this.advanceBackground(preferences);
                }
                break;
            case 1:
                calendar.setTimeInMillis(timestamp);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                calendar.setTimeInMillis(System.currentTimeMillis());
                if(hour != calendar.get(Calendar.HOUR_OF_DAY)) {
                    this.advanceBackground(preferences);
                }
                break;
            case 2:
                calendar.setTimeInMillis(timestamp);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                calendar.setTimeInMillis(System.currentTimeMillis());
                if(day != calendar.get(Calendar.DAY_OF_MONTH)) {
                    this.advanceBackground(preferences);
                }
        }

        if(preferences.getBoolean("bgWasChanged", true)) {
            this.bgLoaded = false;
            preferences.edit().putBoolean("bgWasChanged", false).apply();
        }

    }

    /**
     * Real metrics include system decoration areas, which gives the full display size.
     */
    private DisplayMetrics getScreenMetrics() {
        WindowManager windowManager = (WindowManager)this.context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /**
     * Moves to the next background slot, wrapping 13 to 0, marks it for upload, and restarts the
     * timer from now.
     */
    private void advanceBackground(SharedPreferences preferences) {
        this.bgLoaded = false;
        ++this.bgIndex;
        if(this.bgIndex >= 14) {
            this.bgIndex = 0;
        }

        preferences.edit().putLong("timerTimeStamp", System.currentTimeMillis()).apply();
    }

    /**
     * Posts a notification that opens BgActivity with the background number. That number is both
     * the request code and the notification id, so each number keeps one notification.
     */
    private void showBackgroundNotification(int bgNumber) {
        Intent clLauncher = new Intent(this.context, BgActivity.class);
        clLauncher.putExtra("bg_number", "" + bgNumber);
        PendingIntent contentIntent = PendingIntent.getActivity
                (this.context, bgNumber, clLauncher, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "com.zenrevel.e1.livelyanimelive2dwallpaper")
                .setSmallIcon(2131558400).setContentTitle(this.context.getResources()
                        .getString(2131689557) + " " + bgNumber).setPriority(NotificationCompat.PRIORITY_MAX).setContentIntent(contentIntent).setAutoCancel(true).setOnlyAlertOnce(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel
                    ("com.zenrevel.e1.livelyanimelive2dwallpaper", this.context.getResources().getString(2131689500), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = this.context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
            builder.setChannelId("com.zenrevel.e1.livelyanimelive2dwallpaper");
        }

        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(bgNumber, builder.build());
    }

    /**
     * Picks and uploads the background. Starting at bgIndex, it steps past slots with no multiBG_
     * entry. If none is found, it loads a built-in image chosen by orientation. A noncustom_<n>
     * entry loads built-in image n, and any other entry loads the custom_<bgIndex> file from app
     * storage. The final index is saved as currBgNO. An IOException leaves the background null,
     * and onDrawFrame then skips it.
     */
    private void loadBackgroundTexture(GL10 gl, SharedPreferences preferences) {
        try {
            boolean supportNPOT = preferences.getBoolean("suppNPOT", false);
            String customBgPath = preferences.getString("multiBG_" + this.bgIndex, null);

            // Skip empty background slots, giving up after one full round
            for(int skipped = 0; customBgPath == null; customBgPath = preferences.getString("multiBG_" + this.bgIndex, null)) {
                // For example, bgIndex 12 with only slot 1 set checks 13, then 0, then stops at 1.
                ++this.bgIndex;
                ++skipped;
                if(this.bgIndex >= 14) {
                    this.bgIndex = 0;
                }

                if(skipped >= 14) {
                    break;
                }
            }

            if(customBgPath == null) {
                try (InputStream inputStream = AssetLoader.open((!supportNPOT?this.screenWidth > this.screenHeight:this.screenWidth > this.screenHeight)?"images/bg6.jpg":"images/bg5.jpg")) {
                    this.background = new GlTexture(gl, inputStream);
                }
            } else if(customBgPath.contains("noncustom_")) {
                // The text after noncustom_ must be an integer, or parseInt throws.
                int index = Integer.parseInt(customBgPath.replace("noncustom_", ""));
                // A built-in image that is not allowed is swapped for image 6 in landscape or 5
                // otherwise, and a notification is posted.
                if(!ModelDownloader.isAllowed(index)) {
                    if(this.screenWidth > this.screenHeight) {
                        index = 6;
                    } else {
                        index = 5;
                    }

                    this.showBackgroundNotification(index);
                }

                try (InputStream inputStream = AssetLoader.open(!supportNPOT?"images/bg" + index + ".jpg":"images/bg" + index + ".jpg")) {
                    this.background = new GlTexture(gl, inputStream);
                }
            } else {
                File customFile = new File(this.context.getFilesDir(), "custom_" + this.bgIndex);
                try (FileInputStream fileInputStream = new FileInputStream(customFile)) {
                    this.background = new GlTexture(gl, fileInputStream);
                }
            }

            preferences.edit().putInt("currBgNO", this.bgIndex).apply();
            // The quad spans -2..2 on both axes with the whole texture mapped onto it. onDrawFrame
            // scales it to the screen.
            this.background.setVertexRect(-2.0F, 2.0F, -2.0F, 2.0F);
            this.background.setUvRect(0.0F, 1.0F, 0.0F, 1.0F);
        } catch (IOException exception) {
            exception.printStackTrace();
            this.background = null;
        }
    }

    /**
     * Releases every character. ModelManager.clearRenderer calls this.
     */
    protected void releaseResources() {
        this.models.releaseModels();
        System.gc();
    }

    /**
     * Each frame applies the optional frame cap, re-sorts and updates the characters, sets the GL
     * state, draws the background, then updates and draws each ready, non-hidden character in
     * modelOrder.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        try {
            // Fps setting 6 means no frame cap.
            if(WallpaperSettings.getFpsSetting() != 6) {
                // Frame limiter: wait out the rest of the frame interval
                this.frameStart = System.currentTimeMillis();
                this.frameDelta = this.frameStart - this.lastUpdate;
                // When the frame comes early, each animated character still gets applyWalkStep and
                // applyFallStep with true, then the thread sleeps out the rest. For example, a 58
                // ms interval with 20 ms elapsed sleeps 38 ms.
                if(this.frameDelta < (long)this.frameInterval) {
                    for(int slot = 0; slot < this.models.modelCount; ++slot) {
                        BaseCharacter character = this.models.getModel(slot);
                        if(character != null && character instanceof AnimatedCharacter) {
                            ((AnimatedCharacter)character).applyWalkStep(true);
                            ((AnimatedCharacter)character).applyFallStep(true);
                        }
                    }

                    Thread.sleep((long)this.frameInterval - this.frameDelta);
                }

                // The stamp is taken after the sleep, so the next delta is measured from the end
                // of this wait.
                this.lastUpdate = System.currentTimeMillis();
            }

            // Sorting every frame keeps the draw order current as depth and state change.
            this.models.sortModels();
            this.models.update();
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
            gl.glDisable(GL10.GL_DEPTH_TEST);
            gl.glDisable(GL10.GL_CULL_FACE);
            gl.glEnable(GL10.GL_BLEND);
            // GL_ONE with GL_ONE_MINUS_SRC_ALPHA is the blend for textures whose colour is
            // premultiplied by alpha.
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            gl.glPushMatrix();
            // Half of the height-to-width ratio. For example, 1080x1920 gives 0.889, so the -2..2
            // quad covers x -1..1 and y about -1.778..1.778, which matches the view rect resize
            // sets for that size.
            float aspectScale = this.screenHeight / this.screenWidth * 0.5F;
            gl.glPushMatrix();
            gl.glScalef(0.5F, aspectScale, 2.0F);
            gl.glTranslatef(this.offsetX * 0.5F, this.offsetY * aspectScale, 0.0F);
            // A background that failed to load is skipped, and the characters are still drawn.
            if(this.background != null) {
                this.background.draw(gl);
            }
            gl.glScalef(2.0F, (float)(1.0D / (double)aspectScale), 2.0F);
            // Restores the matrix from before the background scaling, so characters are drawn
            // without it. The outer push is popped after the characters.
            gl.glPopMatrix();

            // Empty, unready and hidden slots are skipped. Each drawn character is updated just
            // before drawing.
            for(int order = 0; order < this.models.modelOrder.length; ++order) {
                int id = this.models.modelOrder[order];
                if(this.models.getModel(id) != null) {
                    BaseCharacter container = this.models.getModel(id);
                    if(container.isReady() && !container.isHidden()) {
                        container.update();
                        container.draw(gl);
                    }
                }
            }

            gl.glPopMatrix();
        } catch (NullPointerException exception) {
            exception.getMessage();
            this.onDrawFrame(gl);
            exception.printStackTrace();
        } catch (InterruptedException exception) {
            exception.printStackTrace();
            this.onDrawFrame(gl);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        new StringBuilder().append("i'm here 3.1: width: ").append(width).append(" | height: ").append(height);
        // The viewport is updated first, because resize sets the camera view rect that the
        // projection below reads.
        this.models.updateViewport(width, height);
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        ModelCamera camera = this.models.getProjection();
        gl.glOrthof(camera.getLeft(), camera.getRight(), camera.getBottom(), camera.getTop(), 0.5F, -0.5F);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        SharedPreferences preferences = this.context.getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE);
        // fpsSetting indexes FRAME_DELAYS, so it must lie in 0 to 6.
        int frameRate = preferences.getInt("fpsSetting", 3);
        WallpaperSettings.setFpsSetting(frameRate);
        this.frameInterval = FRAME_DELAYS[frameRate];
        // A new surface comes with a new GL context, so the background is uploaded again.
        this.bgLoaded = false;
        this.loadBackgroundSettings(preferences);
        if(!this.bgLoaded) {
            // bgLoaded was cleared above and loadBackgroundSettings only clears it, so this branch
            // runs on every surface creation.
            DisplayMetrics metrics = this.getScreenMetrics();
            this.screenWidth = (float)metrics.widthPixels;
            this.screenHeight = (float)metrics.heightPixels;
            this.loadBackgroundTexture(gl, preferences);
            this.bgLoaded = true;
        }

        new StringBuilder()
                .append("width: ")
                .append((int)this.screenWidth)
                .append(" height: ")
                .append((int)this.screenHeight);
        // Characters load after the background. loadModels stores the display size, which
        // updateViewport later uses for character bounds.
        this.models.loadModels(gl, (int)this.screenWidth, (int)this.screenHeight);
    }
}
