/*
 * Boxed constants of -1, 0 and 1 for each numeric wrapper type, plus static compare and parse
 * helpers. The class is abstract and has only static members, so it is used without creating an
 * instance.
 */
package app.numeric;

/**
 * Shared boxed numeric constants and comparison/parsing helpers.
 */
public abstract class NumericConstants {

    public static final Long LONG_ZERO = 0L;
    public static final Long LONG_ONE = 1L;
    public static final Long LONG_MINUS_ONE = -1L;

    public static final Integer INTEGER_ZERO = 0;
    public static final Integer INTEGER_ONE = 1;
    public static final Integer INTEGER_MINUS_ONE = -1;

    public static final Short SHORT_ZERO = (short) 0;
    public static final Short SHORT_ONE = (short) 1;
    public static final Short SHORT_MINUS_ONE = (short) -1;

    public static final Byte BYTE_ZERO = (byte) 0;
    public static final Byte BYTE_ONE = (byte) 1;
    public static final Byte BYTE_MINUS_ONE = (byte) -1;

    public static final Double DOUBLE_ZERO = 0.0D;
    public static final Double DOUBLE_ONE = 1.0D;
    public static final Double DOUBLE_MINUS_ONE = -1.0D;

    public static final Float FLOAT_ZERO = 0.0F;
    public static final Float FLOAT_ONE = 1.0F;
    public static final Float FLOAT_MINUS_ONE = -1.0F;

    /**
     * Returns the raw difference, not just -1, 0 or 1: for example, 5 and 2 give 3. Byte values
     * lie between -128 and 127, so the result ranges from -255 to 255 and cannot overflow.
     */
    public static int compareBytes(byte left, byte right) {
        return left - right;
    }

    /**
     * Returns exactly -1, 0 or 1, which avoids the overflow that subtracting ints would risk.
     */
    public static int compareInts(int left, int right) {
        if (left == right) {
            return 0;
        }
        return left < right ? -1 : 1;
    }

    public static int compareLongs(long left, long right) {
        if (left == right) {
            return 0;
        }
        return left < right ? -1 : 1;
    }

    public static int compareShorts(short left, short right) {
        if (left == right) {
            return 0;
        }
        return left < right ? -1 : 1;
    }

    /**
     * Null or unparsable text gives defaultValue. For example, "abc" yields the default, while "
     * 1.5 " parses to 1.5 because Float.parseFloat trims surrounding whitespace.
     */
    public static float parseFloatOrDefault(String value, float defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }
}
