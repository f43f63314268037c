/*
 * Immutable pair of long start and end values, created only through builder() because the
 * constructor is package-private. Any bound left unset is 0, and build can be called repeatedly to
 * produce separate instances from the current builder values.
 */
package app.model;

public final class Extent {
    /**
     * Holds start 0 and end 0.
     */
    private static final Extent DEFAULT_EXTENT = builder().build();
    private final long start;
    private final long end;

    public static final class Builder {
        private long start = 0;
        private long end = 0;

        Builder() {}

        public Extent build() {
            return new Extent(start, end);
        }

        public Builder setStart(long v) {
            this.start = v;
            return this;
        }

        public Builder setEnd(long v) {
            this.end = v;
            return this;
        }
    }

    Extent(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public static Builder builder() {
        return new Builder();
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}
