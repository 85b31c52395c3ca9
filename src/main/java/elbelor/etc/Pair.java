/*
 * A mutable pair: setK and setV replace either value after construction, and either value may be
 * null.
 */
package elbelor.etc;

/**
 * Two values held together.
 */
public class Pair<K, V> {
    private K k;
    private V v;

    public Pair(K k, V v) {
        this.k = k;
        this.v = v;
    }

    public K getK() {
        return k;
    }

    public V getV() {
        return v;
    }

    public void setK(K k) {
        this.k = k;
    }

    public void setV(V v) {
        this.v = v;
    }
}
