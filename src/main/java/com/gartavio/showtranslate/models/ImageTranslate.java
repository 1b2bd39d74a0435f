/*
 * Serializable so one entry can travel in an Intent extra, as MainActivity sends it to
 * RecognizeActivity; lists of it are stored as Gson JSON.
 */
package com.gartavio.showtranslate.models;

import java.io.Serializable;

/**
 * One saved translation: the photo's path, the language pair and when it was made.
 */
public class ImageTranslate implements Serializable {
    public String id;
    public String img_url;
    public String lang_1;
    public String lang_2;
    public String lang_1_code;
    public String lang_2_code;
    public long time;
    public boolean fav;
}
