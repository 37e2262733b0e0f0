package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A table of the data file: positional entries read from 1 and named entries. Values are Long,
 * String, Boolean or ConfigNode.
 */
public class ConfigNode {
    private final Vector list = new Vector();
    private final Hashtable named = new Hashtable();

    /** The positional entry i, counted from 1, or null. */
    public Object get(int i) {
        return i >= 1 && i <= list.size() ? list.elementAt(i - 1) : null;
    }

    public Object get(String name) {
        return named.get(name);
    }

    /** How many positional entries the table has. */
    public int size() {
        return list.size();
    }

    public void add(Object value) {
        list.addElement(value);
    }

    public void put(String name, Object value) {
        named.put(name, value);
    }
}
