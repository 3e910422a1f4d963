package collection;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A map that keeps its entries in insertion order and reads them back by position.
 */
public class KeyValueMap<K, V> extends LinkedHashMap<K, V> {

    public V valueAt(int index) {
        return new ArrayList<V>(values()).get(index);
    }
}
