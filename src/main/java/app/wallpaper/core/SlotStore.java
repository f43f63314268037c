package app.wallpaper.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import com.google.android.material.snackbar.Snackbar;
import com.zenrevel.e1.livelyanimelive2dwallpaper.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Handles slot storage (save, toggle) and value retrieval in the shared preferences,
 * and the AES/CBC decryption of bundled data.
 *
 * Stored values are checked against hashes built per application and per device.
 *
 * @see CipherUtil
 */
public abstract class SlotStore {
    /**
     * Reads the stored coin slot.
     * @return the coin slot, or 0 when it is missing or its hash does not match
     */
    private static final int readCoinSlot(Context ac){
        // Returns 0 when the value is missing, the hash is missing, or neither the device seed nor
        // the app seed matches the stored hash.
        SharedPreferences prefs = ac.getSharedPreferences("com.example.wallpaperapp" , Context.MODE_PRIVATE);
        String prefKey = "coinSlot";
        String val = prefs.getString(encodePrefKey(prefKey), null);
        if(val == null) return 0;
        String device = buildDeviceSeed(val, ac);
        String application = buildAppSeed(val, ac);
        String hack = prefs.getString(encodePrefKey("coinHack"), null);
        if (hack == null){
            return 0;
        } else if (!CipherUtil.matchesHash(device, hack) && !CipherUtil.matchesHash(application, hack)){
            return 0;
        }

        // Integer.parseInt throws NumberFormatException if the decoded text is not a number.
        return Integer.parseInt(decodeValue(val));
    }

    /**
     * Saves the coin slot and stores a hashed free key for the model.
     * @param shortModelName the short model name.
     * @param slotPos the coin slot to save
     * @param ac the context used to reach the preferences
     */
    public static final void grantFreeModel(String shortModelName, int slotPos, Context ac){
        // The coin slot is committed synchronously. The free key below is written with apply.
        saveCoinSlot(slotPos, ac);
        // free model
        SharedPreferences prefs = ac.getSharedPreferences("com.example.wallpaperapp", Context.MODE_PRIVATE);
        SharedPreferences.Editor pe = prefs.edit();

        String key = shortModelName + "_FreeKey";
        // The salt is new on every call, so saved hashes differ each time. Compare them with
        // CipherUtil.matchesHash, not equality.
        String value = computeKeyHash(shortModelName, ac);
        pe.putString(encodePrefKey(key), value).apply();
    }

    public static void saveModelKey(String deviceModelKey, Context ac){
        SharedPreferences prefs = ac.getSharedPreferences("com.example.wallpaperapp", Context.MODE_PRIVATE);
        SharedPreferences.Editor pe = prefs.edit();

        String key = deviceModelKey + "_key";
        String value = computeKeyHash(deviceModelKey, ac);
        // "_key" entries are stored under the plain name, unlike "_FreeKey" entries. clearModelKey
        // uses the same plain name.
        pe.putString(key, value);
        pe.apply();
    }

    public static boolean isModelAllowed(String sModel, Context context){
        return true;
    }

    public static final void setUpgradeUnlocked(int l, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.example.wallpaperapp", Context.MODE_PRIVATE);
        SharedPreferences.Editor pe = prefs.edit();

        String key = null;
        // Only 4, 6 and 62 map to a key.
        if(l == 62)
            key = encodePrefKey("upgradeto6slots_2");
        if(l == 4) // unlock 4 slots
            key = encodePrefKey("upgradeto4slots");
        if(l == 6) // unlock 6 slots
            key = encodePrefKey("upgradeto6slots");

        // Stores "abc" plus Base64 of "true", which isUpgradeUnlocked decodes back to "true".
        pe.putString(key, encodePrefKey("true"));

        pe.commit();
    }

    /**
     * Re-locks the upgrade.
     *
     * @param len the upgrade to relock (4, 6 or 62).
     * @param context the context used to reach the preferences
     */
    public static final void setUpgradeLocked(int len, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.example.wallpaperapp", Context.MODE_PRIVATE);
        SharedPreferences.Editor pe = prefs.edit();

        String key = null;
        if(len == 62)
            key = encodePrefKey("upgradeto6slots_2");
        if(len == 4) // lock 4 slots
            key = encodePrefKey("upgradeto4slots");
        if(len == 6) // lock 6 slots
            key = encodePrefKey("upgradeto6slots");

        // A relocked upgrade keeps an entry whose decoded value is "false".
        pe.putString(key, encodePrefKey("false"));

        pe.commit();
    }

    /**
     * Clears the stored key of a model.
     * @param deviceModelKey the model whose key is cleared.
     * @param context the context used to reach the preferences
     */
    public static void clearModelKey(String deviceModelKey, Context context) {

        SharedPreferences prefs = context.getSharedPreferences("com.example.wallpaperapp", Context.MODE_PRIVATE);
        SharedPreferences.Editor pe = prefs.edit();

        String key = deviceModelKey + "_key";
        pe.putString(key, "");
        pe.apply();
    }

    /**
     * Checks whether a valid free key is stored for the model.
     * @param key the short model name
     * @param ac the context used to reach the preferences
     */
    public static final boolean hasFreeModel(String key, Context ac){
        SharedPreferences prefs = ac.getSharedPreferences("com.example.wallpaperapp", Context.MODE_PRIVATE);
        String val = prefs.getString(encodePrefKey(key + "_FreeKey"), null);

        if(val == null) return false;

        // A free key counts as valid if it matches either the device seed or the app seed.
        String device = buildDeviceSeed(key, ac);
        String application = buildAppSeed(key, ac);

        return (CipherUtil.matchesHash(device, val)
                || CipherUtil.matchesHash(application, val));
    }


    /**
     * Checks if the free slot <code>l</code> is unlocked or not.
     */
    public static final boolean isFreeSlotUnlocked(int l, Context ac){
        SharedPreferences prefs = ac.getSharedPreferences("com.example.wallpaperapp", Context.MODE_PRIVATE);
        String buffer = prefs.getString(encodePrefKey("freeSlot" + l), "false");
        String bufs = decodeValue(buffer);

        if(bufs.equals("true")){
            return true;
        }
        return false;
    }

    /**
     * Checks if the upgrade <code>l</code> (4, 6 or 62) is unlocked or not.
     */
    public static final boolean isUpgradeUnlocked(int l, Context ac){
        SharedPreferences prefs = ac.getSharedPreferences("com.example.wallpaperapp", Context.MODE_PRIVATE);
        String key = null;
        if(l == 62)
            key = encodePrefKey("upgradeto6slots_2");
        if(l == 4)
            key = encodePrefKey("upgradeto4slots");
        if(l == 6)
            key = encodePrefKey("upgradeto6slots");

        String buffer = prefs.getString(key, "false");

        String bufs = decodeValue(buffer);

        if(bufs.equals("true")){
            return true;
        } else
            return false;
    }

    /**
     * Drops the three-character prefix of <code>val</code> and Base64 decodes the rest
     * (using <code>Base64.DEFAULT</code>) as UTF-8.
     */
    private static final String decodeValue(String val) {
        // val must be at least 3 characters long, or substring throws.
        byte[] data = Base64.decode(val.substring(3), Base64.DEFAULT);
        try {
            return new String(data, "UTF-8");
        } catch ( UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return null; // unlikely to happen
        }
    }

    /**
     * Joins the key parts, moving the first characters of each part to its end
     * (as many as there are parts).
     */
    private static String buildKeyMaterial(int len){
        // Only len 64 selects longKeyParts. getAesKey passes 0, so shortKeyParts is used. With 2
        // parts, each part has its first 2 characters moved to the end, so "abcdef" becomes
        // "cdefab". Every part must be at least as long as the part count.
        String[] parts = (len == 64) ? UiTints.longKeyParts : UiTints.shortKeyParts;
        String ac = "";
        for(String a : parts){
            ac += a.substring(parts.length) + a.substring(0, parts.length);
        }

        return ac;
    }


    /**
     * AES-CBC stream decipher module; the first 16 bytes of the stream are the IV.
     */
    public static byte[] decryptStream(InputStream is) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // The key bytes use the platform charset and must form a valid AES key length.
            // Otherwise cipher.init throws and null is returned.
            final byte[] key = getAesKey().getBytes();

            final byte[] buffer = readAllBytesAndroidStyle(is);

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

            // The first 16 bytes of the stream are the IV. The rest is the ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(Arrays.copyOfRange(buffer, 0, 16)));

            byte[] finalStream = cipher.doFinal(Arrays.copyOfRange(buffer, 16, buffer.length));
            return finalStream;
        } catch (NoSuchAlgorithmException
                | NoSuchPaddingException
                | InvalidKeyException
                | InvalidAlgorithmParameterException
                | IllegalBlockSizeException
                | BadPaddingException ex) {
            ex.printStackTrace();
            return null;
        } catch (IllegalArgumentException ex){
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Encode {@code pref} with {@link Base64#DEFAULT} and prefix it with "abc"
     */
    private static final String encodePrefKey(String pref) {
        String prek = null;
        try {
            byte[] data = pref.getBytes("UTF-8");
            // Base64.DEFAULT appends a line break, so every encoded key and value ends with "\n".
            prek = Base64.encodeToString(data, Base64.DEFAULT);
            prek = "abc" + prek;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return prek;
    }

    /**
     * Hashes the app seed of {@code devicemodel} with a new salt.
     */
    public static String computeKeyHash(String devicemodel, Context ac) {
        // Hashes the app seed only. Checks also accept the device seed.
        return CipherUtil.saltedHash(buildAppSeed(devicemodel, ac), CipherUtil.randomSalt(5));
    }

    /**
     * Builds the device seed,
     * formatted as {android_id}{p} without whitespace
     */
    private static String buildDeviceSeed(String p, Context ac) {
        // The device seed depends on ANDROID_ID, so a hash made against it does not match on
        // another device. The app seed is the fallback match.
        String android_id = Settings.Secure.getString(ac.getApplicationContext().getContentResolver(), "android_id");

        final String db = (android_id + p)
                .trim().replace(" ", "").replace("\n", "");

        return db;
    }

    /**
     * The app seed consists of the application id and {@code deviceModelKey},
     * formatted as {applicationId}{deviceModelKey} without whitespace
     */
    private static final String buildAppSeed(String deviceModelKey, Context ac) {
        final String key = ("com.example.wallpaperapp" + deviceModelKey).trim().replaceAll(" ", "").replaceAll("\n", "");
        return key;
    }

    /**
     * AES-CBC decrypter module for the bundled secret
     */
    public static String decryptSecret() {
        // the content server a run or test starts on this machine, when one is named
        if (System.getProperty("wallpaper.content.server") != null) return System.getProperty("wallpaper.content.server");
        String algorithm = "AES/CBC/PKCS5Padding";
        byte[] ciphertext = Base64.decode("BMq6TiGEgyS0NuzBxayJLceUrw0ui+hlonmEF8tFPJQx1i67x9xNtPHUDodUHn9NpOvE8bLWbiJud+YKixWTsw==".getBytes(), Base64.DEFAULT);

        try {
            Cipher cipher = Cipher.getInstance(algorithm);

            // The same layout as decryptStream is used here: a 16-byte IV, then the ciphertext.
            byte[] iv = Arrays.copyOfRange(ciphertext, 0, 16);

            byte[] key = getAesKey().getBytes();
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));

            byte[] finalStream = cipher.doFinal(Arrays.copyOfRange(ciphertext, 16, ciphertext.length));
            return new String(finalStream);
        } catch (NoSuchAlgorithmException
                | NoSuchPaddingException
                | BadPaddingException
                | IllegalBlockSizeException
                | InvalidAlgorithmParameterException
                | InvalidKeyException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    /**
     * @return an integer denoting how many slots you should use, at most 6
     */
    public static final int getSlotCount(Context ac){
        SharedPreferences prefs = ac.getSharedPreferences("com.example.wallpaperapp", Context.MODE_PRIVATE);

        // Starts from 2 slots. Upgrade 62 or 6 returns 6 at once. Upgrade 4 raises the base to 4,
        // and each unlocked free slot from 2 to 5 adds one, capped at 6. Example: upgrade 4 with
        // free slots 2 and 3 gives 6. Free slot 5 alone gives 3.
        int bought = 2;

        if(isUpgradeUnlocked(62, ac)){

            return 6;
        }
        if (isUpgradeUnlocked(6, ac)) {
            return 6; // you bought 6 slots
        }

        if (isUpgradeUnlocked(4, ac)) {
            bought = 4;
        }

        for(int m=2; m<6;m++) {
            if (isFreeSlotUnlocked(m, ac)) {
                bought++;
            }
        }

        if(bought < 6)
            return bought;
        else
            return 6;
    }

    /**
     * Pops up the error snackbar.
     */
    public static final void showErrorSnackbar(Activity ac){
        Snackbar.make(ac.findViewById(android.R.id.content), ac.getString(R.string.whoops), Snackbar.LENGTH_LONG)
                .show();
    }



    /**
     * Reads the coin slot, retrying up to 10 times while it reads -1,
     * and shows the error snackbar if it still reads -1.
     *
     * @see #readCoinSlot(Context) the call delegate.
     */
    public static final int loadCoinSlotWithRetry(Activity ac){
        int mSlotCoin = readCoinSlot(ac); // init

        int n = 0; // try, try
        // Loops only while the decoded stored value is -1. A missing or mismatched entry reads as
        // 0 and ends the loop at once.
        while(mSlotCoin == -1 && n < 10){
            mSlotCoin = readCoinSlot(ac);
            ++n;
        }

        if(mSlotCoin == -1) { // error handling
            showErrorSnackbar(ac);
        }

        return mSlotCoin;
    }

    /**
     * Gets the AES decryption key
     * @return a string
     * @see #decryptSecret() where the decryption module starts
     */
    private static String getAesKey(){
        return buildKeyMaterial(0);
    }

    /**
     * Reads the whole stream into a byte array.
     * @param inputStream the stream to read
     * @return the bytes read, or null on an I/O error.
     */
    public static byte[] readAllBytesAndroidStyle(InputStream inputStream) {
        ByteArrayOutputStream dos = null;
        try {
            byte[] data = new byte[8192];
            dos = new ByteArrayOutputStream();

            int clip;
            // Reads in 8192-byte chunks until the end of the stream. The input stream is not
            // closed here, so the caller keeps ownership of it.
            while((clip = inputStream.read(data)) != -1)
                dos.write(data, 0, clip);
            return dos.toByteArray();
        }
        catch(IOException x)
        {
            x.printStackTrace();
            return null;
        }
        finally {
            try {
                if(dos != null)
                    dos.close();
            } catch (IOException iex){ iex.printStackTrace(); }
        }
    }

    /**
     * Saves the encoded coin slot and its hash to the preference file.
     *
     * @param coin the coin slot to save
     * @param ac the context used to reach the preferences
     */
    public static final void saveCoinSlot(int coin, Context ac){
        SharedPreferences prefs = ac.getSharedPreferences("com.example.wallpaperapp", Context.MODE_PRIVATE);
        String k = encodePrefKey("coinSlot");
        String v = encodePrefKey("" + coin);
        prefs.edit().putString(k, v).commit();

        // The hash is built from the encoded string v, not the raw number. readCoinSlot seeds its
        // check with that same stored string. If the process stops between the two commits, the
        // old hash no longer matches and readCoinSlot returns 0.
        String hack = computeKeyHash(v, ac);

        prefs.edit().putString(encodePrefKey("coinHack"), hack).commit();
    }
}
