/*
 * Backs a list of numbered character slots, giving each row a 1-based number and a lock icon whose
 * state comes from the upgrades and free slots that SlotStore keeps in preferences. Rows are
 * inflated from character_item once and then reused through a ViewHolder kept in the view's tag.
 * The Integer array sets the row count and the getItem values, and the ImageLoader draws the coin
 * icon.
 */
package app.wallpaper.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrevel.e1.livelyanimelive2dwallpaper.R;

import com.nostra13.universalimageloader.core.ImageLoader;

public class CharacterAdapter extends BaseAdapter {
    private Context context;
    private ImageLoader imageLoader;
    private Integer[] items;
    private SharedPreferences prefs;

    public CharacterAdapter(Context context, ImageLoader loaderInstance, SharedPreferences preference, Integer[] data) {
        this.context = context;
        imageLoader = loaderInstance;
        items = data;
        prefs = preference;
    }

    @Override
    public Integer getItem(int index) {
        return items[index];
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        View resultView;
        if (view == null) {
            // Build the row view
            view = LayoutInflater.from(context).inflate(R.layout.character_item, null);
            // Find the UI elements, and bind the view holder instance to the view.
            viewHolder = new ViewHolder();
            resultView = view;
            viewHolder.numberLabel = resultView.findViewById(R.id.numberLabel);
            viewHolder.lockIcon = resultView.findViewById(R.id.lockIcon);
            resultView.setTag(viewHolder);
        } else {
            // A recycled view already carries the ViewHolder set in the inflate branch, so the
            // views are not looked up again.
            viewHolder = (ViewHolder) view.getTag();
            resultView = view;
        }
        viewHolder.numberLabel.setText("" + (position + 1) + "");
        // Visibility and icon are reset on every bind because a recycled row may still be hidden,
        // or showing a coin, from its previous position.
        viewHolder.lockIcon.setVisibility(View.VISIBLE);
        viewHolder.lockIcon.setImageResource(R.drawable.ic_lock);
        if (position < 2) {
            // The first two slots are never locked.
            viewHolder.lockIcon.setVisibility(View.GONE);
        } else {
            // Free slots are keyed by row position, so position 3 checks freeSlot3; the coin
            // drawable id is found by field name and loaded through the ImageLoader.
            if (SlotStore.isFreeSlotUnlocked(position, context)) {
                // An unlocked free slot shows the coin icon.
                imageLoader.displayImage("drawable://" + UiTints.getStaticIntField("ic_coin", R.drawable.class), viewHolder.lockIcon);
            }
            boolean isUpgradeUnlocked = SlotStore.isUpgradeUnlocked(4, context);
            // Without the 6 or 62 upgrade, the 4-slot upgrade hides the lock only for positions 2
            // and 3; with either 6-slot upgrade, positions 2 to 5 are open. For example, position
            // 4 with only the 4-slot upgrade keeps its lock or coin.
            if (!SlotStore.isUpgradeUnlocked(6, context) && !SlotStore.isUpgradeUnlocked(62, context)) {
                if (isUpgradeUnlocked) {
                    if (position < 4) {
                        viewHolder.lockIcon.setVisibility(View.GONE);
                    }
                }
                return resultView;
            } else if (position < 6) {
                viewHolder.lockIcon.setVisibility(View.GONE);
            }
        }
        return resultView;
    }

    private static class ViewHolder {
        public TextView numberLabel;
        public ImageView lockIcon;
    }
}
