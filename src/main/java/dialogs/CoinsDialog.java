package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zenrevel.e1.livelyanimelive2dwallpaper.R;

/**
 * Confirms paying a model with coins: shows the balance, the cost and what would be left.
 * "Unlock" passes the balance left to the listener; cancel just closes.
 */
public class CoinsDialog extends AlertDialog {

    public interface OnCoinsSelectedListener {
        void onCoinsSelected(int balanceLeft);
    }

    private OnCoinsSelectedListener listener;

    public CoinsDialog(Context context, int balance, int cost, final int balanceLeft) {
        super(context);
        // The message string takes three arguments in this order; balanceLeft comes from the
        // caller and is not computed here.
        setMessage(context.getString(R.string.coins_message, balance, cost, balanceLeft));
        setButton(BUTTON_POSITIVE, context.getString(R.string.coins_unlock), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is called without a null check, so setOnCoinsSelectedListener must
                // run before "Unlock" can be pressed.
                listener.onCoinsSelected(balanceLeft);
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    public void setOnCoinsSelectedListener(OnCoinsSelectedListener listener) {
        this.listener = listener;
    }
}
