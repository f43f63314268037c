/*
 * Builds log tags by prefixing "TRuntime." to a caller-supplied name and gates message formatting
 * on Log.isLoggable for that tag at the method's level. Every public method resolves its tag
 * through tag() first; info then writes the formatted text with Log.i.
 */
package logging;

import android.os.Build;
import android.util.Log;

public abstract class RuntimeLog {

    // Tags longer than 23 characters are cut before API 26.
    private static String truncateTag(String prefix, String tag) {
        // The prefix is added before measuring, so the 23-character cap also covers the
        // 9-character "TRuntime.", leaving 14 characters of the name: "SettingsAdapterView"
        // becomes "TRuntime.SettingsAdapte".
        tag = prefix + tag;
        if (tag.length() > 23) {
            tag = tag.substring(0, 23);
        }
        return tag;
    }

    public static void debugFormat(String tag, String message, Object arg) {
        final String fullTag = tag(tag);

        if( Log.isLoggable(fullTag, Log.DEBUG)) {
            String.format(message, arg);
        }
    }

    public static void debugFormatArgs(String tag, String message, Object... args) {
        final String fullTag = tag(tag);

        if( Log.isLoggable(fullTag, Log.DEBUG)) {
            String.format(message, args);
        }

    }
    public static void checkError(String name, String msg, Throwable t) {
        final String tag = tag(name);

        Log.isLoggable(tag, Log.ERROR);
    }

    private static String tag(String name) {
        String tag = null;

        // Below API 26, Log.isLoggable throws IllegalArgumentException for tags over 23
        // characters, so the tag is cut there and kept whole from Android O on.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            tag = truncateTag("TRuntime.", name);
        } else {
            tag = "TRuntime." + name;
        }
        return tag;
    }

    public static void info(String tag, String message, Object arg) {
       final String fullTag = tag(tag);

        // Formatting runs only when INFO is enabled for the tag.
        if( Log.isLoggable(fullTag, Log.INFO)) {
            Log.i( fullTag, String.format(message, arg) );
        }
    }

    public static void warn(String tag, String message, Object arg) {
        final String fullTag = tag(tag);

        if( Log.isLoggable(fullTag, Log.WARN)) {
            String.format(message, arg);
        }
    }
}
