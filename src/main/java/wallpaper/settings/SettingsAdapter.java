/*
 * Backs a list of wallpaper slots, one row per entry in items, where each row shows a thumbnail
 * plus size, position, random-placement and show-button controls. Their values live in private
 * SharedPreferences under keys ending in the row index, such as sizeSetting2 for the third row.
 * getView builds or recycles a row through ViewHolder, loads the stored values into the controls,
 * then attaches listeners that write changes back through the save helpers. Toggle and seek-bar
 * listeners are detached before their values are restored, and every listener captures the index
 * it was bound for.
 */
package wallpaper.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenrevel.e1.livelyanimelive2dwallpaper.R;

import java.util.Arrays;
import java.util.List;

import app.wallpaper.core.ModelCatalog;
import app.wallpaper.core.UiTints;

public class SettingsAdapter extends BaseAdapter {

    private Context context;
    private ImageLoader imageLoader;
    private SharedPreferences prefs;
    private List items;

    public SettingsAdapter(Context context, ImageLoader imageLoader, List items) {

        this.context = context;
        this.imageLoader = imageLoader;
        this.items = items;
        // The file name is the app's package name; every key in this class is read from and
        // written to this one file.
        prefs = context.getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE);

    }

    /**
     * The defaults 3, 1 and 1 match what the reset button writes, so an untouched slot and a reset
     * slot look the same.
     */
    private void loadSeekValues(final ViewHolder rowHolder, final int localPos) {

        rowHolder.size = prefs.getInt("sizeSetting" + localPos, 3);
        rowHolder.posX = prefs.getInt("posXSetting" + localPos, 1);
        rowHolder.posY = prefs.getInt("posYSetting" + localPos, 1);

        rowHolder.sizeSeek.setProgress(rowHolder.size);
        rowHolder.posXSeek.setProgress(rowHolder.posX);
        rowHolder.posYSeek.setProgress(rowHolder.posY);

    }

    private void setupShowButton(final ViewHolder holder, final int position) {
        // The same layout resource serves the closed spinner and its dropdown; index 0 holds FALSE
        // and index 1 holds TRUE.
        ArrayAdapter<Boolean> adapter = new ArrayAdapter<>(context, 2131427409, new Boolean[]{Boolean.FALSE, Boolean.TRUE});
        adapter.setDropDownViewResource(2131427409);
        holder.showButtonSpinner.setAdapter(adapter);
        boolean show = prefs.getBoolean("showButtonSetting" + position, false);
        // A stored true selects index 1, which holds TRUE in the adapter.
        if(show) {
            holder.showButtonSpinner.setSelection(1);
        } else {
            holder.showButtonSpinner.setSelection(0);
            UiTints.tintSpinner(context, holder.showButtonSpinner, 2131034175);
        }
    }

    /**
     * Each save helper writes the key with apply, which updates the in-memory preferences at once
     * and the disk later, then moves the control and the holder field to the same value so all
     * three agree.
     */
    private void savePosX(int value, final ViewHolder rowHolder, final int localPos) {
        prefs.edit().putInt("posXSetting" + localPos, value).apply();
        rowHolder.posXSeek.setProgress(value);
        rowHolder.posX = value;
    }

    private void savePosY(int value, final ViewHolder rowHolder, final int localPos) {

        prefs.edit().putInt("posYSetting" + localPos, value).apply();
        rowHolder.posYSeek.setProgress(value);
        rowHolder.posY = value;

    }

    /**
     * If the toggle's state changes here while its listener is attached, onCheckedChanged calls
     * this method again with the same value; setChecked then sees no change, and the chain stops
     * after one repeat.
     */
    private void saveRandomXY(boolean value, final ViewHolder rowHolder, final int localPos) {
        prefs.edit().putBoolean("randomXYSetting" + localPos, value).apply();
        rowHolder.randomToggle.setChecked(value);
        rowHolder.randomXY = value;
    }

    private void saveSize(int value, final ViewHolder rowHolder, final int localPos) {
        prefs.edit().putInt("sizeSetting" + localPos, value).apply();
        rowHolder.sizeSeek.setProgress(value);
        rowHolder.size = value;
    }


    @Override
    public String getItem(int position) {
        // items is a raw List; a non-String element throws ClassCastException here.
        return (String) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {

        ViewHolder rowHolder;

        // Only a fresh row looks up its views and hides the spinner and hidden text; a recycled
        // row reuses the holder kept as the view's tag.
        if(view == null) {

            LayoutInflater inflater = LayoutInflater.from(context);

            view = inflater.inflate(R.layout.holder_wallpaper_settings, null);

            rowHolder = new ViewHolder();

            rowHolder.thumbnail = view.findViewById(R.id.thumb);
            rowHolder.indexText = view.findViewById(R.id.index);
            rowHolder.sizeSeek = view.findViewById(R.id.sizeSeekBar);
            // Caps size at 9, so stored sizes run 0 to 9; the position bars keep their own
            // maximum.
            rowHolder.sizeSeek.setMax(9);
            rowHolder.posXSeek = view.findViewById(R.id.posXSeekBar);
            rowHolder.posYSeek = view.findViewById(R.id.posYSeekBar);
            rowHolder.titleText = view.findViewById(R.id.title);
            rowHolder.subtitleText = view.findViewById(R.id.subtitle);
            rowHolder.randomToggle = view.findViewById(R.id.toggleRandom);
            rowHolder.resetButton = view.findViewById(R.id.reset);
            rowHolder.showButtonSpinner = view.findViewById(R.id.show_button);
            rowHolder.hiddenText = view.findViewById(R.id.hidden);
            rowHolder.hiddenText.setVisibility(View.GONE);
            rowHolder.showButtonSpinner.setVisibility(View.GONE);

            view.setTag(rowHolder);

        } else {

            rowHolder = (ViewHolder) view.getTag();

        }

        // Rows are shown 1-based: index 0 displays "1".
        rowHolder.indexText.setText("" + (index + 1));

        String model = prefs.getString("model" + index, null);

        if(model == null) {
            imageLoader.displayImage(null, rowHolder.thumbnail);
        } else {
            String bName = prefs.getString("thumbKeyBase" + index, null);
            // The thumbnail URI is the stored base with ".png" appended.
            imageLoader.displayImage(bName + ".png", rowHolder.thumbnail);
        }

        List models = Arrays.asList(ModelCatalog.allNames);

        // A null or unknown model hides the show-button spinner and detaches the listener that a
        // recycled row kept, so reset cannot save into another slot.
        if(!models.contains(model)) {
            rowHolder.showButtonSpinner.setOnItemSelectedListener(null);
            rowHolder.showButtonSpinner.setVisibility(View.GONE);
            rowHolder.hiddenText.setVisibility(View.GONE);
        } else {

            setupShowButton(rowHolder, index);

            final int localPos = index;
            final ViewHolder spinnerHolder = rowHolder;

            rowHolder.showButtonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Saves the item now selected rather than the index position.
                    prefs.edit().putBoolean("showButtonSetting" + localPos, (Boolean)spinnerHolder.showButtonSpinner.getSelectedItem()).apply();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        final int localPos = index;

        // An unset slot starts with random placement on, the same value reset writes.
        rowHolder.randomXY = prefs.getBoolean("randomXYSetting" + localPos, true);

        // Without this, setChecked would fire the listener from the row's previous binding: a view
        // first bound to index 2 and reused for index 5 would write index 5's value into
        // randomXYSetting2.
        rowHolder.randomToggle.setOnCheckedChangeListener(null);

        rowHolder.randomToggle.setChecked(rowHolder.randomXY);

        final ViewHolder finalRowHolder = rowHolder;
        rowHolder.randomToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                saveRandomXY(isChecked, finalRowHolder, localPos);
            }
        });

        // Detached for the same reason, so the setProgress calls in loadSeekValues don't run
        // listeners tied to the old index.
        rowHolder.sizeSeek.setOnSeekBarChangeListener(null);
        rowHolder.posXSeek.setOnSeekBarChangeListener(null);
        rowHolder.posYSeek.setOnSeekBarChangeListener(null);

        loadSeekValues(rowHolder, localPos);

        final ViewHolder rowHolder2 = rowHolder;

        rowHolder.sizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only the holder field changes while dragging; the value is written once, when
                // the touch ends.
                rowHolder2.size = progress;

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Persists the last progress that onProgressChanged recorded in the holder.
                saveSize(rowHolder2.size, rowHolder2, localPos);

            }
        });

        rowHolder.posXSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                rowHolder2.posX = progress;

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                savePosX(rowHolder2.posX, rowHolder2, localPos);

            }
        });

        rowHolder.posYSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                rowHolder2.posY = progress;

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                savePosY(rowHolder2.posY, rowHolder2, localPos);

            }
        });

        // Removes the button's text transformation, such as all caps, so the label shows as
        // written.
        rowHolder.resetButton.setTransformationMethod(null);
        UiTints.tintButton(context, rowHolder.resetButton, 2131034165);

        rowHolder.resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each call saves and updates its control at once; a size change also runs the
                // seek listener, which only records the same value in the holder.
                saveSize(3, finalRowHolder, localPos);
                savePosX(1, finalRowHolder, localPos);
                savePosY(1, finalRowHolder, localPos);
                saveRandomXY(true, finalRowHolder, localPos);
                // Selecting index 0 chooses FALSE; if the show-button listener is attached, the
                // change lets it store false for this slot.
                finalRowHolder.showButtonSpinner.setSelection(0);
            }
        });
        return view;
    }

    /**
     * Caches one row's views and the last size, position and random values; it is stored as the
     * view's tag so recycling skips findViewById.
     */
    private static class ViewHolder {

        public TextView subtitleText;
        public TextView titleText;
        public SeekBar posYSeek;
        public SeekBar posXSeek;
        public SeekBar sizeSeek;
        public TextView indexText;
        public ImageView thumbnail;
        public int size;
        public int posX;
        public int posY;
        public boolean randomXY;
        public SwitchCompat randomToggle;
        public Button resetButton;
        public Spinner showButtonSpinner;
        public TextView hiddenText;

    }
}
