// Stand-in for Firebase ML's FirebaseTranslatorOptions: holds the source and target languages.
package com.google.firebase.ml.naturallanguage.translate;

public class FirebaseTranslatorOptions {
    final int source;
    final int target;

    private FirebaseTranslatorOptions(int source, int target) {
        this.source = source;
        this.target = target;
    }

    public static class Builder {
        private int source;
        private int target;

        public Builder setSourceLanguage(int source) {
            this.source = source;
            return this;
        }

        public Builder setTargetLanguage(int target) {
            this.target = target;
            return this;
        }

        public FirebaseTranslatorOptions build() {
            return new FirebaseTranslatorOptions(source, target);
        }
    }
}
