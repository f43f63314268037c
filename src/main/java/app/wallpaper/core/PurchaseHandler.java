package app.wallpaper.core;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Utility functions that apply billing results to the stored unlocks.
 */
public abstract class PurchaseHandler {
    /**
     * Resets the stored unlock of a sku that is offered in the store but not purchased.
     *
     * @param sku the sku to reset
     * @param context the context used to reach the preferences
     */
    private static void restoreSku(String sku, Context context) {
        // Any sku not matched below is treated as a model key. The default branch strips the
        // prefix only when the sku carries one of the two known prefixes.
        sku = sku.replace("com.zenrevel.e1.livelyanimelive2dwallpaper.", "com.example.wallpaperapp."); // the store sells them under the app id
        switch(sku) {
            case "com.example.wallpaperapp.upgradeto4slots":
                SlotStore.setUpgradeLocked(4, context);
                break;
            case "com.example.wallpaperapp.upgradeto6slots":
                SlotStore.setUpgradeLocked(6, context);
                break;
            case "com.example.wallpaperapp.upgradeto6slots_2":
                SlotStore.setUpgradeLocked(62, context);
                break;
            default:
                // Clearing writes an empty string under the key rather than removing it.
                SlotStore.clearModelKey(sku.replace("com.example.wallpaperapp.", ""), context);
                break;
        }
    }

    /**
     * Apply the related settings for the purchased {@code sku}.
     *
     * @param sku the purchased sku
     * @param context the context used to reach the preferences
     * @param activity the calling activity
     */
    private static void applyPurchasedSku(String sku, Context context, Activity activity) {
        sku = sku.replace("com.zenrevel.e1.livelyanimelive2dwallpaper.", "com.example.wallpaperapp."); // the store sells them under the app id
        new StringBuilder().append("sku. ").append(sku);
        switch (sku){
            case "com.example.wallpaperapp.upgradeto4slots":
                SlotStore.setUpgradeUnlocked(4, context);
                break;
            case "com.example.wallpaperapp.upgradeto6slots":
                SlotStore.setUpgradeUnlocked(6, context);
                break;
            case "com.example.wallpaperapp.upgradeto6slots_2":
                SlotStore.setUpgradeUnlocked(62, context);
                break;
            default:
                SlotStore.saveModelKey(sku.replace("com.example.wallpaperapp.", ""), context);

                // This flag goes to a different preference file than SlotStore uses. commit writes
                // it synchronously.
                context.getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("boughtModelWithMoney", true)
                        .commit();
                break;
        }
    }

    /**
     * Applies the user's purchases and resets every other sku offered in the store.
     * @param availSkus the skus available in the store; purchased skus are removed from it
     * @param allPurchases the purchases the user made
     * @param context the context used to reach the preferences
     * @param activity the calling activity
     */
    public static void processPurchases(List availSkus, List<Purchase> allPurchases, Context context, Activity activity){
        // Only purchases in the PURCHASED state are applied. Skus of pending purchases stay in
        // availSkus and are reset below.
        for(Purchase p : allPurchases){
            new StringBuilder().append("IAP Purchased: ").append(p.getProducts());
            new StringBuilder().append("IAP JSON: ").append(p.getOriginalJson());
            if(p.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                for(String s : p.getProducts()) {
                    applyPurchasedSku(s, context, activity); // apply purchased settings and unlocks.
                    // Removal uses the sku exactly as the store reports it, before any prefix
                    // rewrite. availSkus must therefore hold the same form. The caller's list is
                    // changed.
                    availSkus.remove(s);
                }
            }
        }

        // skus that are not purchased go back to their unpurchased state.
        for(Object s : availSkus){
            restoreSku((String) s, context);
        }
    }
}
