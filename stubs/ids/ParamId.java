// Stands in for the Live2D runtime: a base data (deformer) id, one shared instance per name (compared by reference).
package ids;

import java.util.HashMap;

public class ParamId {
    private static final HashMap<String, ParamId> ALL = new HashMap<>();
    private final String name;

    private ParamId(String name) {
        this.name = name;
    }

    public static synchronized ParamId get(String name) {
        ParamId id = ALL.get(name);
        if (id == null) ALL.put(name, id = new ParamId(name));
        return id;
    }

    /** The id that marks a top-level base data. */
    public static ParamId root() {
        return get("root");
    }

    @Override
    public String toString() {
        return name;
    }
}
