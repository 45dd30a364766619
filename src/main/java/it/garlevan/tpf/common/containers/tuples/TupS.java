/*
 * Immutable pair of strings, fixed by the constructor and read through two public final fields.
 */
package it.garlevan.tpf.common.containers.tuples;

/***
 * Coppia di stringhe.
 */
public class TupS {
    public final String first;
    public final String last;

    public TupS(String first, String last) {
        this.first = first;
        this.last = last;
    }
}
