// Stand-in for the host platform (kd.bos): two values together.
package kd.bos.util;

public class Pair<K, V> implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
