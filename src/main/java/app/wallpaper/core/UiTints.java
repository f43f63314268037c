/*
 * Tints button and spinner backgrounds on API 21 and below, disables buttons after tinting them
 * with the ddk color, and looks up static int fields by name. It also holds string parts that
 * SlotStore joins into key material. The tint helpers do nothing on newer versions, so
 * disableTintedButton uses a color filter there instead. getStaticIntField lets callers resolve
 * resource ids, such as R.drawable entries, from a name at runtime.
 */
package app.wallpaper.core;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.Button;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zenrevel.e1.livelyanimelive2dwallpaper.R;

import java.lang.reflect.Field;

/**
 * Tinting helpers for buttons and spinners, and key material parts.
 */
public abstract class UiTints {
    // key material parts, joined by SlotStore
    final static String[] longKeyParts = {"CAQEAg/MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgK",
            "576IhY/ZyRz3zbLOAY5dH9wUcCcNb",
            "cYFZTA/hnH+D3HBnJdmX7szLWcjQQGtlwu0hzSmwEJwow5BRYVhpfWvhTMrae7q83",
            "3WrQe1/ykwpgvbne8g4SuguBTVa",
            "cjelNs/LRzsBuVUYbWk76lt0EMxkPlcWJ0ya1cpLIn7pLGl7HQWd",
            "yR+48F/qYqUi3NNKS4lWhM62RssMBLHFCmYksivB5AIjE43cuCd7EMAjMmko70qD0MP6pg+6leViiU+0swrNq",
            "QIDAQABzF7ofYs0zIiCQQ78m8hPElmvzZZJR3h9ure5z4J2Qqrumrfkf0g3qrjGjCCTdX3VYO/Y5ues0eH2lq3vj",
    };

    /**
     * SlotStore.buildKeyMaterial uses this set for any length other than 64, and the longer set
     * for 64.
     */
    final static String[] shortKeyParts = {"RfF)J@Nc", "5uUjXn2r"};
    public static boolean debugMode, trialMode, premiumMode, legacyMode;

    public static final void tintButton(Context context, Button button, int colorResource) {
        // Only API 21 and below are tinted here; later versions keep the background unchanged.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = DrawableCompat.wrap(button.getBackground());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorResource));
            button.setBackground(DrawableCompat.unwrap(drawable));
        }
    }

    public static final void tintSpinner(Context context, Spinner button, int colorResource) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = DrawableCompat.wrap(button.getBackground());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorResource));
            button.setBackground(DrawableCompat.unwrap(drawable));
        }
    }

    public static final void disableTintedButton(Context context, Button button) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            tintButton(context, button, R.color.ddk);
        } else {
            // SRC_IN replaces the drawable's colors with the ddk color while keeping its alpha
            // shape.
            button.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.ddk), PorterDuff.Mode.SRC_IN);
        }
        // The button is disabled on every API level, after the tint is applied.
        button.setEnabled(false);
    }

    public static int getStaticIntField(String name, Class<?> c) {
        try {
            Field f = c.getDeclaredField(name);
            // For a static field the object argument is ignored, so passing the Field itself
            // works; any failure, such as a missing name, returns -1.
            return f.getInt(f);
        } catch (Exception x) { x.printStackTrace(); return -1; }
    }
}
