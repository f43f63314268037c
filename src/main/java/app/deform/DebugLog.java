package app.deform;

/**
 * Debug output of the deformation code: a printf-style line on standard output.
 */
public abstract class DebugLog {
    public static void log(String format, Object... args) {
        // The line uses the default locale, and a format that needs more args than given throws.
        System.out.println(String.format(format, args));
    }
}
