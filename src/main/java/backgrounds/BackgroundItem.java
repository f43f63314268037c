package backgrounds;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.io.File;

/**
 * One background slot: its stored name (the icon key), a stable list id and the thumbnail once
 * loaded. A null key is an empty slot, a key holding "noncustom_" a bundled background, and any
 * other key ("custom_<n>") a user image kept in the files custom_<n> and custom_icon_<n>.
 */
public class BackgroundItem {

    private String iconKey;
    /**
     * Set once and never changed, so a slot keeps its list id when its key is replaced.
     */
    private final long stableId;
    private Bitmap cachedBitmap;

    public BackgroundItem(String iconKey, long stableId, Bitmap cachedBitmap) {
        this.iconKey = iconKey;
        this.stableId = stableId;
        this.cachedBitmap = cachedBitmap;
    }

    public String getIconKey() {
        return iconKey;
    }

    public void setIconKey(String iconKey) {
        this.iconKey = iconKey;
    }

    public long getStableId() {
        return stableId;
    }

    public Bitmap getCachedBitmap() {
        return cachedBitmap;
    }

    public void setCachedBitmap(Bitmap cachedBitmap) {
        this.cachedBitmap = cachedBitmap;
    }

    /**
     * Drops the cached thumbnail, so the next bind loads it again.
     */
    public void reset() {
        cachedBitmap = null;
    }

    /**
     * Writes this item as multiBG_<slot>. A user image takes its files along: custom_<n> and
     * custom_icon_<n> are renamed to the new slot and the key becomes custom_<slot>. Slot -1
     * parks an item while the others are written over its old slot.
     */
    public void saveToPrefs(int slot, SharedPreferences.Editor editor, Context context) {
        if (iconKey != null && !iconKey.contains("noncustom_")) {
            // "custom_3" gives oldSlot "3", so the files custom_3 and custom_icon_3 move.
            String oldSlot = iconKey.replace("custom_", "");
            File dir = context.getFilesDir();
            // The files are renamed before iconKey changes, because oldSlot comes from the old
            // key.
            new File(dir, "custom_" + oldSlot).renameTo(new File(dir, "custom_" + slot));
            new File(dir, "custom_icon_" + oldSlot).renameTo(new File(dir, "custom_icon_" + slot));
            // A parked item becomes "custom_-1" until it is written to its real slot.
            iconKey = "custom_" + slot;
        }
        // A null key removes multiBG_<slot>, so the slot reads back as empty.
        editor.putString("multiBG_" + slot, iconKey);
    }
}
