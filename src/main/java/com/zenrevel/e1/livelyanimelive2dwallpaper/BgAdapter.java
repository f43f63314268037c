/*
 * Grid adapter that shows a thumbnail for each bundled background. It reads the list of background
 * numbers from ModelCatalog.slotNumbers every time, so the grid length and its contents always
 * follow that array.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import app.wallpaper.core.ModelCatalog;

/**
 * Grid of the bundled backgrounds: one thumbnail, assets/images/icon_bg<N>.jpg, for each number
 * N in ModelCatalog.slotNumbers.
 */
public class BgAdapter extends BaseAdapter {

    private final Context context;
    private final ImageLoader imageLoader;

    public BgAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    /**
     * The background number at this grid position, e.g. "1" at position 0.
     */
    public String getBgName(int position) {
        // The position has to fall within slotNumbers; any other position throws
        // ArrayIndexOutOfBoundsException.
        return ModelCatalog.slotNumbers[position];
    }

    @Override
    public int getCount() {
        return ModelCatalog.slotNumbers.length;
    }

    @Override
    public String getItem(int position) {
        return getBgName(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so the ids are stable only as long as slotNumbers keeps
        // its order.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled cell is reused, and only a new cell is inflated.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.bg_grid_item, parent, false);
        }
        imageLoader.displayImage("assets://images/icon_bg" + getBgName(position) + ".jpg", (ImageView) view.findViewById(R.id.bg_thumb));
        return view;
    }
}
