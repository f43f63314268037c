package codec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.model.Extent;
import app.model.Header;
import app.model.Message;
import app.model.Span;

/**
 * Writes a Message as big-endian binary: a presence byte and two longs for the header span, the item
 * count and each item's name with its entries as strings, a presence byte and two longs for the
 * trailer checksum, then the title. Strings are modified UTF-8 with a two-byte length.
 */
public abstract class MessageCodec {

    public static byte[] encode(Message message) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            Span header = message.getHeader();
            // The presence byte lets a reader know whether the two longs follow.
            out.writeBoolean(header != null);
            if (header != null) {
                out.writeLong(header.getStart());
                out.writeLong(header.getEnd());
            }
            // The count is a four-byte int ahead of the items.
            out.writeInt(message.getItems().size());
            for (Object o : message.getItems()) {
                // Every item must be a Header, or the cast throws ClassCastException.
                Header item = (Header) o;
                // Names and the title must not be null. Over 65535 encoded bytes makes writeUTF
                // throw.
                out.writeUTF(item.getName());
                out.writeInt(item.getEntries().size());
                for (Object entry : item.getEntries()) {
                    // A null entry is written as the text "null".
                    out.writeUTF(String.valueOf(entry));
                }
            }
            Extent checksum = message.getTrailer() == null ? null : message.getTrailer().getChecksum();
            out.writeBoolean(checksum != null);
            if (checksum != null) {
                out.writeLong(checksum.getStart());
                out.writeLong(checksum.getEnd());
            }
            out.writeUTF(message.getTitle());
        } catch (IOException e) {
            // The byte stream itself never fails; this catches writeUTF's length error.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
