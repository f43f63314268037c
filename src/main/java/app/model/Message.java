/*
 * Immutable message made of a Span header, an ordered list of Header items, a Footer trailer and a
 * title, assembled through Builder. Header and trailer default to null, the title to "" and the
 * items to an empty list. toBytes hands the whole message to MessageCodec.encode, so the codec
 * defines the byte layout.
 */
package app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import codec.MessageCodec;

public final class Message {
    private static final Message EMPTY_MESSAGE = builder().build();
    private final Span header;
    private final List items;
    private final Footer trailer;
    private final String title;

    public static final class Builder {
        private Span header = null;
        private List items = new ArrayList();
        private Footer trailer = null;
        private String title = "";

        Builder() {}

        /**
         * Items are kept in call order; adding the same Header twice keeps both entries.
         */
        public Builder addItem(Header item) {
            items.add(item);
            return this;
        }

        public Message build() {
            // Items are copied and wrapped unmodifiable, so later addItem calls on the same
            // builder leave messages already built unchanged.
            return new Message(header, Collections.unmodifiableList(new ArrayList(items)), trailer, title);
        }

        public Builder setTitle(String v) {
            this.title = v;
            return this;
        }

        public Builder setTrailer(Footer v) {
            this.trailer = v;
            return this;
        }

        public Builder setHeader(Span v) {
            this.header = v;
            return this;
        }
    }

    Message(Span header, List items, Footer trailer, String title) {
        this.header = header;
        this.items = items;
        this.trailer = trailer;
        this.title = title;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getTitle() {
        return title;
    }

    public Footer getTrailer() {
        return trailer;
    }

    public List getItems() {
        return items;
    }

    public Span getHeader() {
        return header;
    }

    /**
     * Calls the codec each time, so every call encodes the message again.
     */
    public byte[] toBytes() {
        return MessageCodec.encode(this);
    }
}
