/*
 * Calls the library routines directly with hand-built inputs. The message test serialises a
 * Message that has a header span, one item, a trailer and a title. It reads the bytes back with
 * DataInputStream, so the assertions spell out the layout: a flag before each span, longs for span
 * ends, an int count before lists, and modified-UTF strings. The other tests cover comparisons,
 * float parsing with a fallback, the whitespace matcher and the byte-level number parser.
 */
package app.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;

import app.deform.ByteParser;
import app.numeric.NumericConstants;
import textmatch.CharMatcher;

/** The library calls that nothing in the app calls. */
public class LibraryCallsTest {

    @Test
    public void messageEncodesEveryField() throws Exception {
        Message message = Message.builder()
                .setHeader(Span.builder().setStart(3).setEnd(9).build())
                .addItem(Header.builder().setName("a").setEntries(Arrays.asList("x", 7)).build())
                .setTrailer(Footer.builder().setChecksum(Extent.builder().setStart(1).setEnd(2).build()).build())
                .setTitle("t").build();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message.toBytes()));
        assertEquals(true, in.readBoolean());
        assertEquals(3, in.readLong());
        assertEquals(9, in.readLong());
        assertEquals(1, in.readInt());
        assertEquals("a", in.readUTF());
        assertEquals(2, in.readInt());
        assertEquals("x", in.readUTF());
        // The non-string entry 7 is written as its text.
        assertEquals("7", in.readUTF());
        assertEquals(true, in.readBoolean());
        assertEquals(1, in.readLong());
        assertEquals(2, in.readLong());
        assertEquals("t", in.readUTF());
        // -1 shows that nothing follows the title.
        assertEquals(-1, in.read());
        // The smallest message is 8 zero bytes: a false header flag (1), an item count of 0 (4), a
        // false trailer flag (1) and an empty UTF title length (2).
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0}, Message.builder().setTitle("").build().toBytes());
    }

    @Test
    public void numericConstantsCompareAndParse() {
        // compareBytes returns the difference, 3 - 10 = -7, not just its sign.
        assertEquals(-7, NumericConstants.compareBytes((byte) 3, (byte) 10));
        // The result is 1 even though MAX_VALUE - MIN_VALUE would overflow to -1.
        assertEquals(1, NumericConstants.compareInts(Integer.MAX_VALUE, Integer.MIN_VALUE));
        assertEquals(-1, NumericConstants.compareLongs(Long.MIN_VALUE, 0));
        assertEquals(0, NumericConstants.compareShorts((short) 4, (short) 4));
        assertEquals(2.5f, NumericConstants.parseFloatOrDefault("2.5", 9f), 0f);
        // A comma decimal and null both fall back to the default.
        assertEquals(9f, NumericConstants.parseFloatOrDefault("2,5", 9f), 0f);
        assertEquals(9f, NumericConstants.parseFloatOrDefault(null, 9f), 0f);
    }

    @Test
    public void whitespaceMatchesSpaceAndTabOnly() {
        char[] text = " \ta".toCharArray();
        // matchAt returns the length of the match: 1 for the space, 1 for the tab, 0 for 'a'.
        assertEquals(1, CharMatcher.whitespace().matchAt(text, 0));
        assertEquals(1, CharMatcher.whitespace().matchAt(text, 1));
        assertEquals(0, CharMatcher.whitespace().matchAt(text, 2));
    }

    @Test
    public void byteParserReadsSignFractionAndEnd() {
        byte[] data = "x-12.25;".getBytes();
        int[] end = new int[1];
        // Parsing starts at index 1, past 'x', and reads "-12.25"; end[0] is set to 7, the index
        // of ';'.
        assertEquals(-12.25, ByteParser.parseDouble(data, data.length, 1, end), 1e-9);
        assertEquals(7, end[0]);
        // The second argument bounds the scan at one byte, so the parse ends at index 1.
        assertEquals(3.0, ByteParser.parseDouble("3".getBytes(), 1, 0, end), 0);
        assertEquals(1, end[0]);
        // matchesAt is false when the pattern reaches the end of the buffer and true when another
        // byte follows it.
        assertFalse(ByteParser.matchesAt("ab".getBytes(), 0, "ab"));
        assertEquals(true, ByteParser.matchesAt("abc".getBytes(), 0, "ab"));
    }
}
