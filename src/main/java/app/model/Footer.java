/*
 * Immutable holder of one Extent checksum, created through builder(). The checksum stays null
 * unless setChecksum is called, so getChecksum can return null.
 */
package app.model;

public final class Footer {
    private static final Footer EMPTY_FOOTER = builder().build();
    private final Extent checksum;

    public static final class Builder {
        private Extent checksum = null;

        Builder() {}

        public Footer build() {
            return new Footer(checksum);
        }

        public Builder setChecksum(Extent v) {
            this.checksum = v;
            return this;
        }
    }

    Footer(Extent checksum) {
        this.checksum = checksum;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Extent getChecksum() {
        return checksum;
    }
}
