// Stand-in for Firebase ML's FirebaseTranslateLanguage: a language is its index in Locale.getISOLanguages().
package com.google.firebase.ml.naturallanguage.translate;

import java.util.Arrays;
import java.util.Locale;

public class FirebaseTranslateLanguage {

    public static Integer languageForLanguageCode(String code) {
        int index = Arrays.asList(Locale.getISOLanguages()).indexOf(code);
        return index < 0 ? null : index;
    }
}
