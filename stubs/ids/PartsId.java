// Stands in for the Live2D runtime: a parts id, one shared instance per name (compared by reference).
package ids;

import java.util.HashMap;

public class PartsId {
    private static final HashMap<String, PartsId> ALL = new HashMap<>();
    private final String name;

    private PartsId(String name) {
        this.name = name;
    }

    public static synchronized PartsId get(String name) {
        PartsId id = ALL.get(name);
        if (id == null) ALL.put(name, id = new PartsId(name));
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
