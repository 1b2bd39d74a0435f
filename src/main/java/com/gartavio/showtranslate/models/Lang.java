/*
 * Gson-filled language entry from the bundled list, cached under "langs".
 */
package com.gartavio.showtranslate.models;

public class Lang {
    public String code;
    public String lang;
    public boolean offline;
}
