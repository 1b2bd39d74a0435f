/*
 * Each task carries one request in final fields and, like any AsyncTask, runs once. doInBackground
 * picks one of two call shapes by source and stores any failure in error; onPostExecute then calls
 * exactly one Callback method.
 */
package com.gartavio.showtranslate.utils;

import android.os.AsyncTask;

import com.google.cloud.translate.Translate;

/**
 * Translates one text with the Cloud Translation client off the main thread and reports the
 * result, or the failure, on the main thread. A source of "auto" lets the service detect it.
 */
public class TranslateTask extends AsyncTask<Void, Void, String> {
    private final String text;
    private final String source;
    private final String target;
    private final Translate translate;
    private final Callback callback;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask makes that write
     * visible on the main thread.
     */
    private Exception error;

    public interface Callback {
        void onTranslated(String translation);

        void onError(Exception ex);
    }

    public TranslateTask(String text, String source, String target, Translate translate, Callback callback) {
        this.text = text;
        this.source = source;
        this.target = target;
        this.translate = translate;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // A null source throws inside the try and is reported through onError.
            if (source.equals("auto")) {
                return translate.translate(text, Translate.TranslateOption.targetLanguage(target)).getTranslatedText();
            }
            return translate.translate(text, Translate.TranslateOption.sourceLanguage(source),
                    Translate.TranslateOption.targetLanguage(target)).getTranslatedText();
        } catch (Exception e) {
            // Any exception, runtime ones included, is kept rather than thrown, and the result
            // becomes null.
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String translation) {
        // The error decides the branch, so a null translation without an error still goes to
        // onTranslated.
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onTranslated(translation);
        }
    }
}
