/*
 * Keeps one character per wallpaper slot, builds those characters from saved preferences when a
 * surface is created, and sends touch gestures to the character at a slot. loadModels reads the
 * slot count and the settings for each slot. It keeps characters whose model name is unchanged and
 * loads the others through loadModel, which can fall back to a default model and picks a character
 * class from name sets in preferences. activeIndex carries the dragged slot from onDrag to
 * releaseDrag. modelOrder is the draw order that the renderer reads after sortModels has reordered
 * it.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper.LiveWallpaper;

import framework.ModelCamera;
import framework.ModelLoaderRegistry;
import framework.TouchInput;

import util.KeyStore;
import util.Live2DHost;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.characters.AnimatedCharacter;
import app.characters.BaseCharacter;
import app.characters.EnemyCharacter;
import app.characters.NpcCharacter;
import app.characters.PlayerCharacter;
import app.wallpaper.core.ModelDownloader;
import app.wallpaper.core.ModelItem;
import app.wallpaper.core.SlotStore;
import app.wallpaper.core.UiTints;

import com.zenrevel.e1.livelyanimelive2dwallpaper.CharacterActivities.CharacterActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import jp.telvifen.Live2D;

import wallpaper.settings.WallpaperSettings;

public class ModelManager
{
    /**
     * Slot being dragged, or -1 when no drag is active. onDrag sets it and releaseDrag clears it.
     */
    int activeIndex = -1;
    /**
     * Slot count read in loadModels. It sizes modelOrder and bounds the renderer's loop over slots
     * each frame.
     */
    public int modelCount;
    /**
     * Time in milliseconds of the first head hit of a pat. A value of 0 means no pat has started.
     */
    public long patTimestamp;
    /**
     * Slot indexes in draw order. loadModels rebuilds it as 0 to modelCount-1 and sortModels
     * reorders it.
     */
    public Integer[] modelOrder;
    /**
     * Untyped list of BaseCharacter indexed by slot. An empty slot holds null, and the list grows
     * but is never shrunk here except by releaseModels.
     */
    private ArrayList models;
    private WallpaperRenderer renderer;
    private Context context;

    /**
     * Point where the current drag started on a character. Both values are reset to 0 on release.
     */
    float touchX;
    float touchY;

    private Live2DHost host;
    private TouchInput input;
    private ViewportState viewport;

    /**
     * Size passed to loadModels. updateViewport uses it to compute character bounds, while the
     * camera itself is resized to the surface size.
     */
    private int viewHeight;
    private int viewWidth;
    /**
     * True while loadModel is retrying itself, so a second failure is rethrown instead of being
     * retried again.
     */
    private boolean retrying;

    public ModelManager(Live2DHost host, TouchInput input, Context context)
    {
        // The runtime is initialised and the loader registered before any model can be created.
        Live2D.init();
        ModelLoaderRegistry.setLoader(new ModelLoader());

        this.host = host;
        this.input = input;
        this.context = context;
        this.models = new ArrayList();

        this.viewport = new ViewportState();
        WallpaperSettings.initDefaults();
    }

    /**
     * Pads the list with null entries so that index becomes a valid slot. For example, size 1 with
     * index 2 adds two nulls and gives size 3. It never removes entries.
     */
    private void ensureCapacity(int index)
    {
        int requiredCapacity = index + 1;
        if (requiredCapacity > models.size())
        {
            for (int i = models.size(); i < requiredCapacity; i++)
            {
                models.add(null);
            }
        }
    }

    /**
     * Replaces the character at a slot with a new one for item. If the model file or its texture
     * is missing, a notification is posted for that name and the item is renamed to the fallback
     * model. If the fallback's texture is also missing, quality is set to 1024.
     */
    private void loadModel(ModelItem item, int slot, GL10 gl, SharedPreferences preferences)
    {
        ensureCapacity(slot);
        // The old character's resources are released before the slot is overwritten.
        this.releaseModel(slot);
        String modelName = item.getName();
        if (!ModelDownloader.modelExists(modelName)
                || !ModelDownloader.textureExists(modelName, this.context)) {
            this.showModelNotification(modelName, slot);
            modelName = "miku_chibi";
            item.setName(modelName);
            if (!ModelDownloader.textureExists(modelName, this.context)) {
                WallpaperSettings.setQuality(1024);
            }
        }

        // The first set that lists the name picks the character; a name found in no set ends as
        // NpcCharacter.
        Set<String> npcFaceonly = preferences.getStringSet(
                "chibi2", new HashSet<>());
        if (npcFaceonly.contains(modelName)) {
            this.models.set(slot, new NpcCharacter(item));
        } else if (preferences.getStringSet("chibi1", new HashSet<>()).contains(modelName)) {
            this.models.set(slot, new PlayerCharacter(item));
        } else if (preferences.getStringSet(
                    "headmodel", new HashSet<>()).contains(modelName)) {
            this.models.set(slot, new EnemyCharacter(item));
        } else {
            this.models.set(slot, new NpcCharacter(item));
        }

        // On failure the whole load is retried once through recursion. A retry that fails as well
        // hands its exception back, and the slot is released.
        try {
            ((BaseCharacter) this.models.get(slot)).loadAnimations(gl, item.getName());
            ((BaseCharacter) this.models.get(slot)).finishLoad();
        } catch (IllegalArgumentException | NullPointerException exception) {
            exception.printStackTrace();
            if (this.retrying) {
                throw exception;
            }
            // The flag is cleared in finally, so the next load starts with a retry allowed again.
            this.retrying = true;
            try {
                this.loadModel(item, slot, gl, preferences);
            } catch (Exception exception1) {
                exception1.printStackTrace();
                this.releaseModel(slot);
            } finally {
                this.retrying = false;
            }
        }

    }

    /**
     * Posts a notification that opens CharacterActivity with the model name. The slot serves as
     * both the PendingIntent request code and the notification id, so each slot has one
     * notification, and a later call replaces it and updates its extras.
     */
    private void showModelNotification(String modelName, int slot) {
        Intent clLauncher = new Intent(this.context, CharacterActivity.class);
        clLauncher.putExtra("model_name", modelName);
        clLauncher.putExtra("model_id", modelName);
        PendingIntent contentIntent = PendingIntent.getActivity
                (this.context, slot, clLauncher, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "com.zenrevel.e1.livelyanimelive2dwallpaper")
                .setSmallIcon(2131558400).setContentTitle(this.context.getResources()
                .getString(2131689557) + " " + modelName)
                .setPriority(NotificationCompat.PRIORITY_MAX).setContentIntent(contentIntent).setContentText(modelName).setAutoCancel(true).setOnlyAlertOnce(true);
        // Notification channels exist only from Android O, so the channel is created and attached
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel
                    ("com.zenrevel.e1.livelyanimelive2dwallpaper", this.context.getResources().getString(2131689500), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = this.context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
            builder.setChannelId("com.zenrevel.e1.livelyanimelive2dwallpaper");
        }

        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(slot, builder.build());
    }

    /**
     * Copies four saved settings into WallpaperSettings, using the given default when a key is
     * absent.
     */
    private void applyPreferences(SharedPreferences preferences) {
        WallpaperSettings.setWalkSpeed(preferences.getInt("walkspeed", 2));
        WallpaperSettings.setFpsSetting(preferences.getInt("fpsSetting", 3));
        WallpaperSettings.setQuality(preferences.getInt("model_quality", 1));
        WallpaperSettings.setVolume(preferences.getInt("volume", 4));
    }

    /**
     * Ends a drag. The dragged character, if it is an AnimatedCharacter, receives the release x,
     * and then the drag state is cleared. With no drag active, only the touch point is reset.
     */
    public void releaseDrag(float releaseX) {
        BaseCharacter activeModel;
        if (this.activeIndex != -1) {
            activeModel = (BaseCharacter) this.models.get(this.activeIndex);
            if (activeModel != null && activeModel instanceof AnimatedCharacter) {
                ((AnimatedCharacter)activeModel).onDragReleased(releaseX);
            }
        }

        this.activeIndex = -1;
        this.touchX = 0.0f;
        this.touchY = 0.0f;
    }

    /**
     * A head hit plays tap_head and takes precedence over a body hit. A body hit calls onBodyTap.
     * Returns whether either part was hit. The slot must hold a character.
     */
    public boolean onDoubleTap(float x, float y, int slot) {
        if (UiTints.legacyMode) {
            new StringBuilder()
                    .append("Double Tap event test.")
                    .append(((BaseCharacter) this.models.get(slot)).hitTest("head", x, y));
        }

        if (((BaseCharacter) this.models.get(slot)).hitTest("head", x, y)) {
            ((BaseCharacter) this.models.get(slot)).playMotion(
                    "tap_head", 1, 3);
            return true;
        }

        if (((BaseCharacter) this.models.get(slot)).hitTest("body", x, y)) {
            ((BaseCharacter) this.models.get(slot)).onBodyTap();
            return true;
        }

        return false;
    }

    /**
     * While a drag is active, every move goes to the dragged character whatever slot is passed,
     * and false is returned. Otherwise a model hit at slot starts a drag there, moves that
     * character and returns true.
     */
    public boolean onDrag(float x, float y, float dx, float dy, int slot) {
        if (this.activeIndex != -1) {
            ((BaseCharacter) this.models.get(this.activeIndex)).drag(dx, dy);
        } else if (((BaseCharacter) this.models.get(slot)).hitTest("model", x, y)) {
            this.touchX = x;
            this.touchY = y;
            this.activeIndex = slot;
            ((BaseCharacter) this.models.get(slot)).drag(dx, dy);
            return true;
        }

        return false;
    }

    public void onFlick(float x, float y, int slot) {
        if (UiTints.legacyMode) {
            new StringBuilder().append("flick x:").append(x).append(" y:").append(y);
        }

        ((BaseCharacter) this.models.get(slot)).hitTest("head", x, y);
    }

    /**
     * Returns null for a slot past the end of the list or an empty slot. A negative slot throws.
     */
    public BaseCharacter getModel(int slot) {
        return slot >= this.models.size()? null
                : (BaseCharacter) this.models.get(slot);
    }

    /**
     * Counts list entries including empty slots. This can exceed modelCount, because loadModels
     * only grows the list.
     */
    public int getModelCount() {
        return this.models.size();
    }

    public ViewportState getViewport()
    {
        return viewport;
    }

    public ModelCamera getProjection()
    {
        return viewport.getCamera();
    }

    /**
     * Resizes the camera to the new surface, recomputes the static screen bounds from the size
     * stored by loadModels, and passes those bounds to every character that exists.
     */
    public void updateViewport(int width, int height)
    {
        viewport.resize(width, height);
        // Must follow resize, because the bounds are converted through the matrix and view rect
        // that resize sets.
        viewport.computeBounds(this.viewWidth, this.viewHeight);

        for (BaseCharacter character : (ArrayList<BaseCharacter>) this.models)
        {
            if (character == null)
                continue;

            character.setBounds(ViewportState.maxLeft, ViewportState.maxRight, ViewportState.maxTop, ViewportState.maxBottom);
        }
    }

    /**
     * Rebuilds every slot from saved preferences. A slot whose model name is unchanged keeps its
     * character, reloaded into the new GL context, unless the texture-changed flag forces a new one.
     */
    public void loadModels(GL10 gl, int width, int height) {
        // The key store is set up once. Later calls find it initialised and skip this step.
        if (!KeyStore.isInitialized()) {
            KeyStore.init(this.context);
            KeyStore.register("PLACEHOLDER_KEY1");
            KeyStore.register("PLACEHOLDER_KEY2");
        }

        this.viewWidth = width;
        this.viewHeight = height;
        this.modelCount = SlotStore.getSlotCount(this.context);
        // Grows the list to at least modelCount slots. For example, a count of 3 on an empty list
        // gives three null slots.
        if (models.size() < this.modelCount) {
            this.ensureCapacity(this.modelCount - 1);
        }
        // Draw order starts as the identity order 0 to modelCount-1, and sortModels reorders it
        // later.
        this.modelOrder = new Integer[this.modelCount];
        for(int i = 0; i < modelCount; ++i) {
            this.modelOrder[i] = i;
        }

        SharedPreferences preferences = this.context.getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE);
        this.applyPreferences(preferences);
        boolean modelsUpdated = false;

        ModelItem[] modelItems = new ModelItem[this.modelCount];
        boolean changedTexture = preferences.getBoolean("textureChanged", false);
        boolean sleepMode = preferences.getBoolean("sleep_mode", false);

        // Builds one item per slot from model<i>, sizeSetting<i> (default 3) and
        // randomXYSetting<i> (default true). A slot with no saved name gets an item with a null
        // name.
        for(int i = 0; i < this.modelCount; ++i) {
            String name = preferences.getString("model" + i, null);
            int size = preferences.getInt("sizeSetting" + i, 3);
            boolean isRandom = preferences.getBoolean("randomXYSetting" + i, true);
            modelItems[i] = new ModelItem(name, size, isRandom);
            modelItems[i].setState(1);
        }

        for(int i = 0; i < modelCount; i++) {
            String modelName = modelItems[i].getName();
            // A slot with no saved name is emptied.
            if(modelName == null) {
                this.releaseModel(i);
            } else {
                // Reuse requires three things: a character already in the slot, the same model
                // name, and no pending texture change.
                if(this.models.get(i) != null && modelName.equals(((BaseCharacter) this.models.get(i)).getModelName()) && !changedTexture) {
                    boolean sleeping = sleepMode;
                    if(sleepMode) {
                        Calendar calendar = Calendar.getInstance();
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        // Only hours outside 8..20 count as sleep time
                        sleeping = !(hour < 21 && hour > 7);
                    }

                    new StringBuilder().append("UPDATING MODEL: ").append(sleeping);
                    // The new surface's GL context has none of the old textures, so the kept
                    // character loads its model and texture into it again.
                    ((BaseCharacter) this.models.get(i)).loadAnimations(gl, modelName);
                    ((BaseCharacter) this.models.get(i)).restoreState(modelItems[i], sleeping);
                    new StringBuilder().append("UPDATING MODEL: ").append(modelName);
                } else {
                    this.loadModel(modelItems[i], i, gl, preferences);
                    new StringBuilder().append("CREATING MODEL: ").append(modelName);
                }

                // Set for any named slot, so the fallback below runs only when every slot is
                // unnamed.
                modelsUpdated = true;
            }
        }

        // When no slot is named, slot 0 gets the fallback model. This needs modelCount of at least
        // 1.
        if(!modelsUpdated) {
            modelItems[0].setName("miku_chibi");
            this.loadModel(modelItems[0], 0, gl, preferences);
        }

        // The flag is cleared after use, so the next surface creation can reuse unchanged
        // characters.
        if(changedTexture) {
            preferences.edit().putBoolean("textureChanged", false).apply();
        }

    }

    /**
     * The first head hit stores the time. A head hit more than 750 ms later plays the pat
     * reaction, resets the timer and returns true. Misses and earlier hits return false and leave
     * the timer alone. For example, hits at 0, 500 and 900 ms return false, false, true.
     */
    public boolean checkHeadPat(float x, float y, int slot) {
        BaseCharacter character = this.getModel(slot);
        if(character.hitTest("head", x, y)) {
            if(this.patTimestamp == 0L) {
                this.patTimestamp = System.currentTimeMillis();
            } else if(System.currentTimeMillis() - this.patTimestamp > 750L) {
                ((BaseCharacter) this.models.get(slot)).playReaction("pat", 3);
                this.patTimestamp = 0L;
                return true;
            }
        }

        return false;
    }

    /**
     * Releases the key store, then each character, then empties the list, so the next loadModels
     * re-creates the store and starts from zero slots.
     */
    public void releaseModels() {
        if(KeyStore.isInitialized()) {
            KeyStore.release();
        }

        for(int i = 0; i < this.models.size(); ++i) {
            this.releaseModel(i);
        }

        this.models.clear();
    }

    /**
     * The slot must be inside the list. ensureCapacity makes sure of this for the calls in
     * loadModel and loadModels.
     */
    public void releaseModel(int slot) {
        if(this.models.get(slot) != null) {
            ((BaseCharacter) this.models.get(slot)).release();
        }

        this.models.set(slot, null);
    }

    /**
     * Releasing the renderer also releases every model through releaseModels.
     */
    public void clearRenderer() {
        if(this.renderer != null) {
            this.renderer.releaseResources();
        }

        this.renderer = null;
    }

    public void resetPatTimer() {
        this.patTimestamp = 0L;
    }

    /**
     * Every character follows the point except those in state 204. Empty slots are skipped.
     */
    public void lookAt(float x, float y) {
        for(int i = 0; i < this.models.size(); ++i) {
            if(this.models.get(i) != null) {
                if(((BaseCharacter) this.models.get(i)).getState() != 204) {
                    ((BaseCharacter) this.models.get(i)).lookAt(x, y);
                }
            }
        }

    }

    public void setRenderer(WallpaperRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Sorts slot indexes so that filled slots come before empty ones and characters in state 204
     * or 205 come after the others. Among the rest, higher depth comes first. For example, depth 1
     * in slot 0 and depth 3 in slot 1 give the order [1, 0].
     */
    public void sortModels() {
        Arrays.sort(this.modelOrder, new Comparator() {
            public int compareModels(Integer a, Integer b) {
                if(models.get(a) == null && models.get(b) == null) {
                    return 0;
                } else if(models.get(a) != null && models.get(b) == null) {
                    return -1;
                } else if(models.get(a) == null && models.get(b) != null) {
                    return 1;
                } else if(((BaseCharacter) models.get(a)).getState() == 204) {
                    return 1;
                } else if(((BaseCharacter) models.get(a)).getState() == 205) {
                    return 1;
                } else if(((BaseCharacter) models.get(b)).getState() == 204) {
                    return -1;
                } else if(((BaseCharacter) models.get(b)).getState() == 205) {
                    return -1;
                } else if(((BaseCharacter) models.get(a)).getDepth() < ((BaseCharacter) models.get(b)).getDepth()) {
                    return 1;
                } else {
                    return ((BaseCharacter) models.get(a)).getDepth() > ((BaseCharacter) models.get(b)).getDepth() ? -1 : 0;
                }
            }

            // The comparator is raw, so compare casts both arguments and delegates to the typed
            // method.
            @Override
            public int compare(Object first, Object second) {
                return this.compareModels((Integer)first, (Integer)second);
            }
        });
    }

    /**
     * Uses the same hit order as onDoubleTap, but passes 0 in place of 1 and plays tap_body on a
     * body hit. Returns whether a part was hit.
     */
    public boolean onTap(float x, float y, int slot) {
        if (UiTints.legacyMode) {
            new StringBuilder()
                    .append("Tap event test.")
                    .append(((BaseCharacter) this.models.get(slot)).hitTest("head", x, y));
        }

        if (((BaseCharacter) this.models.get(slot)).hitTest("head", x, y)) {
            ((BaseCharacter) this.models.get(slot)).playMotion("tap_head", 0, 3);
            return true;
        }

        if (((BaseCharacter) this.models.get(slot)).hitTest("body", x, y)) {
            ((BaseCharacter) this.models.get(slot)).playMotion("tap_body", 0, 3);
            return true;
        }

        return false;
    }

    /**
     * Runs once per frame from the renderer. It advances touch input, then points every character
     * at the new position.
     */
    public void update() {
        this.input.update();
        this.lookAt(this.input.getX(), this.input.getY());
    }

}
