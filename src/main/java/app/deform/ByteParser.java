/*
 * Reads numbers and fixed ASCII tokens straight from a byte buffer without building strings.
 * parseDouble consumes an optional minus sign, digits and an optional fraction, and reports where
 * it stopped through a one-element array so a caller can keep scanning from that index. matchesAt
 * tests for a literal token at a given position.
 */
package app.deform;

public abstract class ByteParser {
    // Parses a decimal number starting at offset; stores the index after the last consumed byte in resultArray[0]
    public static double parseDouble(byte[] dataArray, int dataLength, int offset, int[] resultArray) {
        double term;
        boolean isNegative = false;
        double result = 0.0;
        double fractionFactor = 0.1;
        // Masking with 255 maps each byte to a char from 0 to 255. Only one leading '-' is taken.
        // A '+' ends the parse at once, returning 0.0 with the index unchanged.
        char currentChar = (char) (dataArray[offset] & 255);
        if (currentChar == '-') {
            offset++;
            isNegative = true;
        }
        boolean hasDecimal = false;
        // Each digit shifts the value one decimal place, so "305" gives 3, then 30, then 305. A
        // '.' leaves through the label with hasDecimal set. Any other byte, or the end of data,
        // reaches the reset below.
        integerPart:
        while (true) {
            if (offset < dataLength) {
                switch ((char) (dataArray[offset] & 255)) {
                    case '.': {
                        offset++;
                        hasDecimal = true;
                        break integerPart;
                    }
                    case '0': {
                        offset++;
                        term = 10.0 * result;
                        result = term + 0.0;
                        continue;
                    }
                    case '1': {
                        offset++;
                        term = 10.0 * result;
                        result = term + 1.0;
                        continue;
                    }
                    case '2': {
                        offset++;
                        term = 10.0 * result;
                        result = term + 2.0;
                        continue;
                    }
                    case '3': {
                        offset++;
                        term = 10.0 * result;
                        result = term + 3.0;
                        continue;
                    }
                    case '4': {
                        offset++;
                        term = 10.0 * result;
                        result = term + 4.0;
                        continue;
                    }
                    case '5': {
                        offset++;
                        term = 10.0 * result;
                        result = term + 5.0;
                        continue;
                    }
                    case '6': {
                        offset++;
                        term = 10.0 * result;
                        result = term + 6.0;
                        continue;
                    }
                    case '7': {
                        offset++;
                        term = 10.0 * result;
                        result = term + 7.0;
                        continue;
                    }
                    case '8': {
                        offset++;
                        term = 10.0 * result;
                        result = term + 8.0;
                        continue;
                    }
                    case '9': {
                        offset++;
                        term = 10.0 * result;
                        result = term + 9.0;
                        continue;
                    }
                    default:
                        break;
                }
            }
            hasDecimal = false;
            break;
        }
        if (hasDecimal) {
            // Example "-12.5": the integer loop gives 12, '5' adds 5 * 0.1, and the sign flip
            // gives -12.5, with resultArray[0] pointing past the '5'. An exponent such as "e5" is
            // never consumed.
            double p = 1.0 * fractionFactor;
            while ((offset < dataLength) && ('0' <= (currentChar=(char)(dataArray[offset] & 0xFF)) && (currentChar <= '9'))) {
                term = (double)( currentChar - '0' )* p;
                result += term;
                fractionFactor *= 0.1;
                offset += 1;
                p = 1.0 * fractionFactor;
            }
        }
        double value;
        // A lone '-' yields -0.0.
        if (isNegative) {
            value = -result;
        } else {
            value = result;
        }
        resultArray[0] = offset;
        return value;
    }

    // Also requires at least one byte to follow the match
    public static boolean matchesAt(byte[] dataArray, int offset, String comparisons) {
        // Bytes widen to signed ints, so a byte at or above 0x80 matches no char. Example: with 5
        // bytes, offset 2 and "abc", stopIndex is 5 and the result is false before any comparison.
        // An empty token matches whenever offset is below the length.
        int stopIndex = offset + comparisons.length();
        if (stopIndex >= dataArray.length) {
            return false;
        }

        for (int k = offset; k < stopIndex; k++) {
            if (dataArray[k] != comparisons.charAt(k - offset)) {
                return false;
            }
        }

        return true;
    }
}
