/*
 * Immutable name plus list of entries, created through builder(). By default the name is "" and
 * the list is empty.
 */
package app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Header {
    private static final Header DEFAULT_HEADER = builder().build();
    private final String name;
    private final List entries;

    public static final class Builder {
        private String name = "";
        private List entries = new ArrayList();

        Builder() {}

        public Header build() {
            // unmodifiableList wraps the builder's list without copying it. A list passed to
            // setEntries and changed afterwards shows through in every Header built from it, and
            // getEntries callers cannot modify it.
            return new Header(name, Collections.unmodifiableList(entries));
        }

        public Builder setEntries(List v) {
            this.entries = v;
            return this;
        }

        public Builder setName(String v) {
            this.name = v;
            return this;
        }
    }

    Header(String name, List entries) {
        this.name = name;
        this.entries = entries;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List getEntries() {
        return entries;
    }

    public String getName() {
        return name;
    }
}
