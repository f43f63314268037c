/*
 * Tests single characters in a char array: each matcher looks only at buffer[offset] and returns 1
 * on a match, 0 otherwise. Shared instances are built once as static fields, and whitespace() is
 * the only public way to reach one. matchAt passes 0 and the buffer length as limit and capacity,
 * but no subclass here reads either value.
 */
package textmatch;

import java.util.Arrays;

public abstract class CharMatcher {

    private static final CharMatcher COMMA = new SingleCharMatcher(',');
    private static final CharMatcher TAB = new SingleCharMatcher('\t');
    private static final CharMatcher SPACE = new SingleCharMatcher(' ');
    private static final CharMatcher WHITESPACE = new AnyOfMatcher(" \t\n\r\f".toCharArray());

    static private final CharMatcher CONTROL = new ControlMatcher();
    private static final CharMatcher SINGLE_QUOTE = new SingleCharMatcher('\'');
    private static final CharMatcher DOUBLE_QUOTE = new SingleCharMatcher('"');
    private static final CharMatcher QUOTES = new AnyOfMatcher( "'\"".toCharArray() );
    private static final CharMatcher NONE = new NoneMatcher();

    protected CharMatcher() {
    }

    public static CharMatcher whitespace() { return WHITESPACE; }

    /**
     * offset is not checked; a value outside the buffer makes every subclass except NoneMatcher
     * throw ArrayIndexOutOfBoundsException.
     */
    public int matchAt(char[] buffer, int offset) {
        return matchRange( buffer, offset, 0, buffer.length );
    }

    // Returns the number of characters matched at offset, 0 if none.
    public abstract int matchRange(char[] buffer, int offset, int limit, int capacity);

    static final class ControlMatcher extends CharMatcher {

        @Override
        public int matchRange(char[] buffer, int offset, int limit, int capacity) {
            // Matches every char with code 0 through 32, so space, tab, newline and other control
            // characters all count.
            return buffer[offset] <= ' ' ? 1 : 0;
        }
    }

    static final class NoneMatcher extends CharMatcher {

        @Override
        public int matchRange(char[] buffer, int offset, int limit, int capacity) {
            return 0;
        }

    }

    static final class SingleCharMatcher extends CharMatcher {
        private final char c;
        SingleCharMatcher( char c1) {
            c = c1;
        }

        @Override
        public int matchRange(char[] buffer, int offset, int limit, int capacity) {
            return c == buffer[offset] ? 1 : 0;
        }

    }

    static final class AnyOfMatcher extends CharMatcher {
        private final char[] chars;

        AnyOfMatcher(char[] matchers) {
            // The clone keeps the caller's array from being reordered; the sort is what lets
            // binarySearch below work.
            chars = matchers.clone();
            Arrays.sort( chars );
        }

        @Override
        public int matchRange(char[] buffer, int offset, int limit, int capacity) {
            // WHITESPACE sorts to codes 9, 10, 12, 13, 32: '\r' is found at index 3 and returns 1,
            // while 'a' yields a negative insertion point and returns 0.
            return Arrays.binarySearch(chars, buffer[offset]) >= 0 ? 1 : 0;
        }
    }
}
