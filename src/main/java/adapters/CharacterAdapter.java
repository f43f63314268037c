/*
 * Builds the character store grid: a row list with one banner ad first, followed by the given
 * store items, shown in a RecyclerView. The constructor creates and starts loading the banner, and
 * getItemViewType tells the two row kinds apart by the element's class. The caller is expected to
 * give the banner row the full width of the grid, which isFullSpanItem reports. A tap on an item
 * cell calls back into the hosting CharactersListActivity with the cell's adapter position, and
 * release destroys the banner once the grid is no longer used.
 */
package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenrevel.e1.livelyanimelive2dwallpaper.BaseMenuActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.CharacterActivities.CharactersListActivity;
import com.zenrevel.e1.livelyanimelive2dwallpaper.R;

import java.util.ArrayList;
import java.util.List;

import store.StoreItem;

/**
 * The character store grid: a banner first (this screen has no banner of its own), spanning the
 * whole row, then one cell per store item. A tap on an item opens its detail screen through
 * CharactersListActivity.
 */
public class CharacterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The view types returned by getItemViewType; onCreateViewHolder inflates a store cell for
     * TYPE_ITEM and wraps the banner for any other type.
     */
    private static final int TYPE_ITEM = 0, TYPE_BANNER = 1;

    static class ItemHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        TextView name;

        ItemHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.store_thumb);
            name = itemView.findViewById(R.id.store_name);
        }
    }

    private final Activity activity;
    private final ImageLoader imageLoader;
    /**
     * One AdView for the adapter's whole life, created here rather than in the layout, and moved
     * into each new banner holder.
     */
    private final AdView banner;
    // In grid order: the banner, then the StoreItems.
    private final List<Object> rows = new ArrayList<>();

    public CharacterAdapter(Activity activity, ImageLoader imageLoader, List<StoreItem> items, AdRequest adRequest, int colNo) {
        this.activity = activity;
        this.imageLoader = imageLoader;
        banner = new AdView(activity);
        banner.setAdUnitId(activity.getString(R.string.banner_ad_unit_id));
        // Anchored adaptive size for the current orientation, computed from the screen width in
        // dp, so the ad fits the full row.
        banner.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, BaseMenuActivity.screenWidthDp(activity)));
        banner.loadAd(adRequest);
        // The banner occupies row 0, so the first store item is at position 1 and each item's
        // position is its index in items plus one.
        rows.add(banner);
        rows.addAll(items);
    }

    /**
     * The position must point at a store item row; the banner row at position 0 is not a StoreItem
     * and cannot be cast.
     */
    public StoreItem getItem(int position) {
        return (StoreItem) rows.get(position);
    }

    /**
     * True only for the banner row; a grid layout can use it to give that row every column.
     */
    public boolean isFullSpanItem(int position) {
        return getItemViewType(position) != TYPE_ITEM;
    }

    /**
     * Destroys the banner; the adapter is not used afterwards.
     */
    public void release() {
        banner.destroy();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row that is not a StoreItem is treated as the banner.
        return rows.get(position) instanceof StoreItem ? TYPE_ITEM : TYPE_BANNER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.store_item, parent, false));
        }
        // A View can have only one parent, so the banner is detached from a previous holder's
        // frame before it is added to the new one.
        if (banner.getParent() != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        FrameLayout view = new FrameLayout(parent.getContext());
        view.addView(banner);
        // Full width and only as tall as the ad, so the banner spans the row without stretching.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        Object row = rows.get(position);
        // The banner row needs nothing bound; its content comes from the ad load.
        if (row instanceof StoreItem) {
            ItemHolder itemHolder = (ItemHolder) holder;
            imageLoader.displayImage(((StoreItem) row).getThumb() + ".png", itemHolder.thumb);
            itemHolder.name.setText(((StoreItem) row).getName());
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((CharactersListActivity) activity).openCharacterDetail(position);
                }
            });
        }
    }
}
