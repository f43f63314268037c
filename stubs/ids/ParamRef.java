// Stands in for the Live2D runtime: a parameter id, one shared instance per name (compared by reference).
package ids;

import java.util.HashMap;

public class ParamRef {
    private static final HashMap<String, ParamRef> ALL = new HashMap<>();
    private final String name;

    private ParamRef(String name) {
        this.name = name;
    }

    public static synchronized ParamRef get(String name) {
        ParamRef id = ALL.get(name);
        if (id == null) ALL.put(name, id = new ParamRef(name));
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
