/*
 * Mutable holder of two public strings; the no-arg constructor leaves both null.
 */
package com.evbevia.etmusicplayer.model;

public class StringPair {
    public String first;
    public String second;

    public StringPair() {

    }

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
