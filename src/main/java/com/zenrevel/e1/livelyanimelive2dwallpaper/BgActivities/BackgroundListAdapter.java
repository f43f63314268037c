/*
 * Drives a reorderable list of background slots whose order is persisted to the host activity's
 * preferences. A drag library calls the adapter's callbacks: onMoveItem reorders the in-memory
 * list and then rewrites slot data through each BackgroundItem's saveToPrefs, using either a range
 * rewrite (shiftRange) or a two-slot swap (swapBackgrounds). Binding shows each slot's thumbnail
 * from assets, a per-item cached bitmap or a private file. Each row's buttons either open the host
 * activity's slot picker or clear the slot's files and stored key. The Context given to the
 * adapter is cast to CurrBgListActivity for its prefs and openSlotPicker, so it must be that
 * activity.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper.BgActivities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenrevel.e1.livelyanimelive2dwallpaper.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.wallpaper.core.UiTints;

import backgrounds.BackgroundItem;

public class BackgroundListAdapter extends RecyclerView.Adapter implements DraggableItemAdapter {

    /**
     * Holds one row's views; the drag library stores the row's drag state flags on it, which
     * applyHighlight reads.
     */
    public static class BackgroundViewHolder extends AbstractDraggableItemViewHolder {

        public Button deleteButton;
        public Button selectButton;
        public ImageView thumbnailView;
        public RelativeLayout itemContainer;
        public TextView positionText;

        public BackgroundViewHolder(final View itemView) {
            super(itemView);
            this.positionText = itemView.findViewById(R.id.position);
            this.deleteButton = itemView.findViewById(R.id.remove_select_btn);
            // Clearing the transformation method turns off the button's default all-caps text, so
            // the label shows as written.
            this.deleteButton.setTransformationMethod(null);
            this.selectButton = itemView.findViewById(R.id.select_btn);
            this.selectButton.setTransformationMethod(null);
            this.thumbnailView = itemView.findViewById(R.id.bg_icon);
            this.itemContainer = itemView.findViewById(R.id.item);
        }
    }

    private Context context;
    /**
     * Indexed directly by position in binding, moves and item ids, so it must hold at least as
     * many BackgroundItem entries as getItemCount reports.
     */
    private List backgrounds;
    private ImageLoader imageLoader;
    /**
     * 0 makes onMoveItem perform a true move (remove and reinsert); any other value swaps the two
     * items, and 1 also forces the two-slot persistence path.
     */
    private int mode = 0;

    public BackgroundListAdapter(Context context, List backgrounds, ImageLoader imageLoader) {
        this.context = context;
        this.backgrounds = backgrounds;
        this.imageLoader = imageLoader;
        mode = 0;
        // Stable ids come from getItemId, so each BackgroundItem's getStableId must be unique for
        // the drag animations to track rows.
        setHasStableIds(true);
        for (int i = 0; i < 5; i++) {
            new StringBuilder().append("position: ").append(i).append(" | bgName: ").append(((CurrBgListActivity) this.context).prefs.getString("multiBG_" + i, "")).toString();
        }
    }

    // Rewrites the stored slot of every item between the two positions; a custom item is parked at -1 while the others are written.
    private void shiftRange(int fromPosition, int toPosition, SharedPreferences.Editor editor) {
        // By the time this runs the list is already reordered, so the item checked here is the one
        // now sitting at fromPosition.
        BackgroundItem moved = null;
        // Only a custom item gets the park-and-restore treatment; its slot is skipped in the loop
        // by stepping fromPosition one place toward toPosition.
        if (hasCustomBackground(fromPosition)) {
            moved = (BackgroundItem) this.backgrounds.get(fromPosition);
            moved.saveToPrefs(-1, editor, this.context);
            if (fromPosition < toPosition) {
                fromPosition++;
            } else {
                fromPosition--;
            }
        }
        // Each item in the range is saved under its current index. Example: after moving 1 to 3
        // the list reads A,C,D,B; if C is custom it is parked, D is written to 2 and B to 3.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i <= toPosition; i++) {
                ((BackgroundItem) this.backgrounds.get(i)).saveToPrefs(i, editor, this.context);
            }
            // Steps back to the first index of the range so the parked item lands in its own slot;
            // in the example this restores 1, and C is written there.
            fromPosition--;
        } else {
            for (int i = fromPosition; i >= toPosition; i--) {
                ((BackgroundItem) this.backgrounds.get(i)).saveToPrefs(i, editor, this.context);
            }
            fromPosition++;
        }
        // Written last, after the other slots in the range are settled.
        if (moved != null) {
            moved.saveToPrefs(fromPosition, editor, this.context);
        }
        // This commits only the slot writes; onMoveItem commits again after adding its flag.
        editor.commit();
    }

    /**
     * A null key means an empty slot and counts as not custom; any key lacking the "noncustom_"
     * marker counts as custom.
     */
    private boolean hasCustomBackground(int position) {
        String iconKey = ((BackgroundItem) this.backgrounds.get(position)).getIconKey();
        return iconKey != null && !iconKey.contains("noncustom_");
    }

    private void applyHighlight(BackgroundViewHolder holder) {
        int flags = holder.getDragStateFlags();
        // Highlight is applied only when the drag state was updated; during a drag the dragged
        // item itself takes precedence over the others, and purple is the fallback.
        if ((DraggableItemConstants.STATE_FLAG_IS_UPDATED & flags) != 0) {
            if ((flags & DraggableItemConstants.STATE_FLAG_IS_ACTIVE) != 0) {
                holder.itemContainer.setBackgroundColor(ResourcesCompat.getColor(this.context.getResources(), R.color.highlight_green, null));
            } else if ((flags & DraggableItemConstants.STATE_FLAG_DRAGGING) != 0) {
                holder.itemContainer.setBackgroundColor(ResourcesCompat.getColor(this.context.getResources(), R.color.highlight_red, null));
            } else {
                holder.itemContainer.setBackgroundColor(ResourcesCompat.getColor(this.context.getResources(), R.color.highlight_purple, null));
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The library wraps this adapter, so every holder passed here was created by
        // onCreateViewHolder and the cast holds.
        bindBackground((BackgroundViewHolder) holder, position);
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean isDrag) {
    }

    @Override
    public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int fromPosition, int toPosition, int action) {
        // Always allows a drag to start, since canDropOverHolder returns true for every input.
        return canDropOverHolder((BackgroundViewHolder) holder, fromPosition, toPosition, action);
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // Same-slot drops change nothing, so no preferences are written and no refresh is
        // triggered.
        if (fromPosition == toPosition) {
            return;
        }
        // One editor is shared by the list reorder, the persistence helper and the change flag
        // below.
        SharedPreferences.Editor editor = ((CurrBgListActivity) this.context).prefs.edit();
        if (mode == 0) {
            // The RecyclerView is told about the move at once in this mode; the swap branches rely
            // on the full refresh at the end.
            backgrounds.add(toPosition, backgrounds.remove(fromPosition));
            notifyItemMoved(fromPosition, toPosition);
        } else if (fromPosition < toPosition) {
            backgrounds.add(toPosition, backgrounds.remove(fromPosition));
            backgrounds.add(fromPosition, backgrounds.remove(toPosition - 1));
        } else {
            // Swap when moving up. Example: A,B,C,D with 3 to 1: removing D then B leaves A,C;
            // inserting D at 1 and B at 3 gives A,D,C,B.
            BackgroundItem itemToMove = (BackgroundItem) backgrounds.remove(fromPosition);
            BackgroundItem itemToStay = (BackgroundItem) backgrounds.remove(toPosition);
            backgrounds.add(toPosition, itemToMove);
            backgrounds.add(fromPosition, itemToStay);
        }
        // A move of one place is the same as a swap, so only longer moves outside mode 1 go
        // through the range rewrite.
        if (Math.abs(fromPosition - toPosition) != 1 && mode != 1) {
            shiftRange(fromPosition, toPosition, editor);
        } else {
            swapBackgrounds(fromPosition, toPosition, editor);
        }
        // Raised after every move that changes order.
        editor.putBoolean("bgWasChanged", true);
        editor.commit();
        // A full refresh rebinds all rows, so each row's position label and click handlers pick up
        // its new index.
        notifyDataSetChanged();
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int fromPosition) {
        // Delegates to buildDragAction, which returns null, so the drag library applies no range
        // limit.
        return buildDragAction((BackgroundViewHolder) holder, fromPosition);
    }

    @Override
    public boolean onCheckCanDrop(int fromPosition, int toPosition) {
        // Any target position is accepted as a drop.
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    /**
     * Called after the list is already swapped, so item1 is the item now at fromPosition and item2
     * the one now at toPosition.
     */
    private void swapBackgrounds(int fromPosition, int toPosition, SharedPreferences.Editor editor) {
        new StringBuilder().append("START SWAP BG: fromPosition: ").append(fromPosition).append(" | toPosition: ").append(toPosition).toString();
        new StringBuilder().append("position: ").append(fromPosition).append(" | bg_name: ").append(((CurrBgListActivity) this.context).prefs.getString("multiBG_" + fromPosition, "")).toString();
        BackgroundItem item1 = (BackgroundItem) this.backgrounds.get(fromPosition);
        BackgroundItem item2 = (BackgroundItem) this.backgrounds.get(toPosition);
        // item1 is parked at -1 first, so its slot is written only after item2 has taken its new
        // slot.
        item1.saveToPrefs(-1, editor, this.context);
        item2.saveToPrefs(toPosition, editor, this.context);
        item1.saveToPrefs(fromPosition, editor, this.context);
        new StringBuilder().append("position: ").append(fromPosition).append(" | bg_name: ").append(((CurrBgListActivity) this.context).prefs.getString("multiBG_" + fromPosition, "")).toString();
    }

    public boolean canDropOverHolder(BackgroundViewHolder holder, int fromPosition, int toPosition, int action) {
        return true;
    }

    /**
     * Read on the next onMoveItem; it does not refresh the list.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public BackgroundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BackgroundViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.background_card, parent, false));
    }

    /**
     * Reads a thumbnail from app-private storage and returns null if opening or reading it fails,
     * including when the file is missing.
     */
    public Bitmap loadCustomBitmap(String iconKey) {
        // Example: key "custom_5" maps to the file name "custom_icon_5"; every "custom_"
        // occurrence in the key is removed.
        String fileName = "custom_icon_" + iconKey.replace("custom_", "");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        try (InputStream in = this.context.openFileInput(fileName)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void bindBackground(final BackgroundViewHolder holder, final int position) {
        UiTints.tintButton(this.context, holder.selectButton, R.color.btn_light_green);
        UiTints.tintButton(this.context, holder.deleteButton, R.color.btn_tint_red);
        // Runs on every bind, so listeners are replaced each time and capture this bind's
        // position.
        final BackgroundItem backgroundItem = (BackgroundItem) this.backgrounds.get(position);
        // Positions are shown one-based, so slot 0 reads "1".
        holder.positionText.setText(String.valueOf(position + 1));
        String iconKey = backgroundItem.getIconKey();
        // Empty slot: passing a null URI makes the image loader clear or default the image view.
        if (iconKey == null) {
            this.imageLoader.displayImage(null, holder.thumbnailView);
        } else if (iconKey.contains("noncustom_")) {
            this.imageLoader.displayImage("assets://images/icon_bg" + iconKey.replace("noncustom_", "") + ".jpg", holder.thumbnailView);
        } else {
            // Custom background: a bitmap cached on the item skips the file read on later binds.
            Bitmap cached = backgroundItem.getCachedBitmap();
            if (cached != null) {
                holder.thumbnailView.setImageBitmap(cached);
            } else {
                // Caches the decoded file on the item; this bind shows the thumbnail through the
                // image loader from the file URI.
                backgroundItem.setCachedBitmap(loadCustomBitmap(iconKey));
                this.imageLoader.displayImage(Uri.fromFile(new File(this.context.getFilesDir(), "custom_icon_" + position)).toString(), holder.thumbnailView);
            }
        }
        holder.deleteButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing to clear on an empty slot.
                if (backgroundItem.getIconKey() == null) {
                    return;
                }
                File customWallpaper = new File(BackgroundListAdapter.this.context.getFilesDir(), "custom_" + position);
                File customThumb = new File(BackgroundListAdapter.this.context.getFilesDir(), "custom_icon_" + position);
                // The thumbnail is deleted only when the full image file exists.
                if (customWallpaper.exists()) {
                    customWallpaper.delete();
                    customThumb.delete();
                }
                SharedPreferences.Editor editor = BackgroundListAdapter.this.context.getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE).edit();
                // Storing null for a key removes it from SharedPreferences, so this slot reads as
                // empty afterwards.
                editor.putString("multiBG_" + position, null);
                // Records the current time alongside the change flag.
                editor.putLong("timerTimeStamp", System.currentTimeMillis());
                editor.putBoolean("bgWasChanged", true);
                editor.commit();
                // Clears the in-memory item to match the stored state, so the next bind takes the
                // empty-slot branch.
                backgroundItem.setIconKey(null);
                backgroundItem.reset();
                BackgroundListAdapter.this.notifyDataSetChanged();
                BackgroundListAdapter.this.imageLoader.displayImage(null, holder.thumbnailView);
            }
        });
        // The select button and the whole row open the same picker for this slot.
        holder.selectButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CurrBgListActivity) BackgroundListAdapter.this.context).openSlotPicker(position);
            }
        });
        holder.itemContainer.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CurrBgListActivity) BackgroundListAdapter.this.context).openSlotPicker(position);
            }
        });
        // Runs last so the drag highlight overrides the container's state for this bind.
        applyHighlight(holder);
    }

    public ItemDraggableRange buildDragAction(BackgroundViewHolder holder, int fromPosition) {
        // Returning null places no restriction on where an item may be dragged.
        return null;
    }

    public void setBackgrounds(List backgrounds) {
        // Swaps in a new list reference; the old list is not changed.
        this.backgrounds = backgrounds;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Always 14 rows no matter how long the list is, so the list must hold 14 items.
        return 14;
    }

    @Override
    public long getItemId(int position) {
        // Row identity comes from the item, not its position, so ids follow items as they move.
        return ((BackgroundItem) backgrounds.get(position)).getStableId();
    }
}
