/*
 * Immutable pair of long start and end values, created only through builder() because the
 * constructor is package-private. Any bound left unset is 0.
 */
package app.model;

public final class Span {
    /**
     * Holds start 0 and end 0.
     */
    private static final Span DEFAULT_SPAN = builder().build();
    private final long start;
    private final long end;

    public static final class Builder {
        private long start = 0;
        private long end = 0;

        Builder() {}

        public Span build() {
            return new Span(start, end);
        }

        public Builder setEnd(long v) {
            this.end = v;
            return this;
        }

        public Builder setStart(long v) {
            this.start = v;
            return this;
        }
    }

    Span(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public static Builder builder() {
        return new Builder();
    }

    public long getEnd() {
        return end;
    }

    public long getStart() {
        return start;
    }
}
