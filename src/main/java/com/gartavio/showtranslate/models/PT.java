/*
 * Mutable pair of public integer coordinates with no behaviour.
 */
package com.gartavio.showtranslate.models;

/**
 * A corner of the box that holds all recognized lines.
 */
public class PT {
    public int x;
    public int y;
}
