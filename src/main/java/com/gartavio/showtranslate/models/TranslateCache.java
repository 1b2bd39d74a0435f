/*
 * Plain mutable holder; all four fields are public and there are no methods.
 */
package com.gartavio.showtranslate.models;

/**
 * One drawn translation: its text, where its baseline starts and its text size.
 */
public class TranslateCache {
    public String translation;
    public float xPos;
    public float yPos;
    public float textSize;
}
