/*
 * Adapter for the model slot list, showing one ModelItem per row and keeping the on-screen order
 * in step with the per-slot SharedPreferences keys model<i> and thumbKeyBase<i>. Each bind reads
 * the thumbnail key for the row's position from preferences, draws the selected row with a green
 * highlight, and sets a click action whose effect depends on whether the host is MainActivity.
 * Drag and drop goes through the advrecyclerview DraggableItemAdapter callbacks: locked slots can
 * neither be picked up nor dropped on, and onMoveItem swaps both the list entries and their stored
 * keys so a slot index always matches its preferences.
 */
package models;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenrevel.e1.livelyanimelive2dwallpaper.AppUtils;
import com.zenrevel.e1.livelyanimelive2dwallpaper.MainActivity.MainActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.R;

import java.util.Collections;
import java.util.List;

import app.wallpaper.core.ModelItem;

/**
 * The six model slots over ModelItem: each cell shows the slot's thumbnail (the stored
 * thumbKeyBase<i> plus ".png"), its model title and a lock when the slot is locked. On the home
 * screen a tap opens the slot; elsewhere a tap selects an unlocked slot. A drag swaps two unlocked
 * slots together with their stored model<i> and thumbKeyBase<i>.
 */
public class ModelListAdapter extends RecyclerView.Adapter<ModelListAdapter.SlotViewHolder>
        implements DraggableItemAdapter<ModelListAdapter.SlotViewHolder> {

    public static class SlotViewHolder extends AbstractDraggableItemViewHolder {
        ImageView thumb;
        ImageView lock;
        TextView name;

        SlotViewHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.slot_thumb);
            lock = itemView.findViewById(R.id.slot_lock);
            // The lock icon is set once when the holder is created; binding only toggles whether
            // it is visible.
            lock.setImageResource(R.drawable.ic_lock);
            name = itemView.findViewById(R.id.slot_name);
        }
    }

    private final Context context;
    private final ImageLoader imageLoader;
    private final SharedPreferences prefs;
    private List models;
    /**
     * Index of the highlighted slot; it changes only when an unlocked slot is tapped outside
     * MainActivity.
     */
    private int selectedPosition;

    public ModelListAdapter(Context context, List models, ImageLoader imageLoader, int selectedPosition) {
        this.context = context;
        this.models = models;
        this.imageLoader = imageLoader;
        this.selectedPosition = selectedPosition;
        // The same preferences file holds the model<i> and thumbKeyBase<i> keys, where i is the
        // slot position.
        prefs = context.getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE);
        // RecyclerViewDragDropManager needs stable ids.
        setHasStableIds(true);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Replaces the whole list and redraws every row; the selected position is left unchanged.
     */
    public void setModels(List models) {
        this.models = models;
        notifyDataSetChanged();
    }

    private ModelItem item(int position) {
        return (ModelItem) models.get(position);
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    @Override
    public long getItemId(int position) {
        // The model item's own id, not its position, so a row keeps its id when slots are swapped
        // during a drag.
        return item(position).getId();
    }

    @Override
    public SlotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SlotViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.model_slot_item, parent, false));
    }

    @Override
    public void onBindViewHolder(SlotViewHolder holder, final int position) {
        String name = item(position).getName();
        // An empty slot has a null name and gets an empty title; any other name is formatted, e.g.
        // "yandere_chan_chibi" becomes "Yandere Chan Chibi".
        holder.name.setText(name == null ? "" : AppUtils.formatModelName(name));
        // The thumbnail key is read by position, so it has to match what onMoveItem last wrote for
        // this slot; an empty slot passes a null URI.
        imageLoader.displayImage(name == null ? null : prefs.getString("thumbKeyBase" + position, null) + ".png", holder.thumb);
        holder.lock.setVisibility(item(position).isUnlocked() ? View.GONE : View.VISIBLE);
        holder.itemView.setBackgroundColor(position == selectedPosition
                ? ContextCompat.getColor(context, R.color.highlight_green) : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host activity decides what a tap does: MainActivity opens the slot whether
                // it is locked or not, while any other host only moves the selection.
                if (context instanceof MainActivity) {
                    ((MainActivity) context).openSlot(position);
                } else if (item(position).isUnlocked()) {
                    selectedPosition = position;
                    // Rebinds every row, so the old selection loses its highlight and the new one
                    // gains it.
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public boolean onCheckCanStartDrag(SlotViewHolder holder, int position, int x, int y) {
        // Only unlocked slots can be picked up.
        return item(position).isUnlocked();
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(SlotViewHolder holder, int position) {
        // Null sets no range, so a drag may travel over the whole list, subject to onCheckCanDrop.
        return null;
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        // The target decides: a drag onto a locked slot is refused, whatever is being dragged.
        return item(dropPosition).isUnlocked();
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }

    /**
     * Swaps the two slots and their stored model and thumbnail; the drag manager refreshes the
     * list afterwards.
     */
    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // Dropping a slot on itself changes nothing and writes nothing.
        if (fromPosition == toPosition) {
            return;
        }
        // Swaps rather than moves, so the slots in between stay where they are; for example, a
        // move from 1 to 3 exchanges entries 1 and 3 and leaves 2 in place.
        Collections.swap(models, fromPosition, toPosition);
        // The source values are read before the edit because the same edit overwrites those keys.
        String model = prefs.getString("model" + fromPosition, null);
        String thumb = prefs.getString("thumbKeyBase" + fromPosition, null);
        // All four keys are written in one editor, so a single apply stores both sides of the swap
        // together.
        prefs.edit()
                .putString("model" + fromPosition, prefs.getString("model" + toPosition, null))
                .putString("thumbKeyBase" + fromPosition, prefs.getString("thumbKeyBase" + toPosition, null))
                .putString("model" + toPosition, model)
                .putString("thumbKeyBase" + toPosition, thumb)
                .apply();
    }
}
