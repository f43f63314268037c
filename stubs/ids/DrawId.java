// Stands in for the Live2D runtime: a draw data id, one shared instance per name (compared by reference).
package ids;

import java.util.HashMap;

public class DrawId {
    private static final HashMap<String, DrawId> ALL = new HashMap<>();
    private final String name;

    private DrawId(String name) {
        this.name = name;
    }

    public static synchronized DrawId get(String name) {
        DrawId id = ALL.get(name);
        if (id == null) ALL.put(name, id = new DrawId(name));
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
