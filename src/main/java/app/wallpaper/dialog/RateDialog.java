/*
 * A rating prompt with two buttons, where each button click is forwarded to a Listener that the
 * caller supplies.
 */
package app.wallpaper.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zenrevel.e1.livelyanimelive2dwallpaper.R;

/**
 * Asks the user to rate the app; "Rate now" and "Remind me later" are passed to the listener.
 */
public class RateDialog extends AlertDialog {

    public interface Listener {
        void onRemindLater();

        void onRateNow();
    }

    /**
     * Must be set through setListener before either button is clicked, because both click handlers
     * call it without checking for null.
     */
    private Listener listener;

    public RateDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.rate_message));
        // The dialog is not told to close here; the positive and negative buttons are handled by
        // the platform's default behaviour, which dismisses it after the click.
        setButton(BUTTON_POSITIVE, context.getString(R.string.rate_now), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onRateNow();
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(R.string.rate_later), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onRemindLater();
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
