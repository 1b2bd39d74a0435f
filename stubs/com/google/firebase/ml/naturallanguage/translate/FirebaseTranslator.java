// Stand-in for Firebase ML's on-device FirebaseTranslator: translates with Debian's apertium; the model
// "download" succeeds only where apertium has the language pair installed.
package com.google.firebase.ml.naturallanguage.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.common.modeldownload.FirebaseModelDownloadConditions;

import java.util.Locale;
import java.util.concurrent.Callable;

import cloudtranslate.Apertium;

public class FirebaseTranslator {
    private final String source;
    private final String target;

    public FirebaseTranslator(FirebaseTranslatorOptions options) {
        source = Apertium.code3(Locale.getISOLanguages()[options.source]);
        target = Apertium.code3(Locale.getISOLanguages()[options.target]);
    }

    public Task<Void> downloadModelIfNeeded(FirebaseModelDownloadConditions conditions) {
        return Tasks.call(Apertium.WORKER, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (!source.equals(target) && !Apertium.pairs().contains(source + "-" + target)) {
                    throw new Exception("No translation model for " + source + "-" + target);
                }
                return null;
            }
        });
    }

    public Task<String> translate(final String text) {
        return Tasks.call(Apertium.WORKER, new Callable<String>() {
            @Override
            public String call() throws Exception {
                if (source.equals(target)) {
                    return text;
                }
                return Apertium.translate(source + "-" + target, text, false);
            }
        });
    }
}
