// Stand-in for Firebase ML Vision's FirebaseVisionTextRecognizer: runs Debian's tesseract on the photo
// (in the language hint's language when tesseract has it) and builds blocks and lines from its TSV.
package com.google.firebase.ml.vision.text;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import cloudtranslate.Apertium;

public class FirebaseVisionTextRecognizer {
    private final FirebaseVisionCloudTextRecognizerOptions options;

    public FirebaseVisionTextRecognizer(FirebaseVisionCloudTextRecognizerOptions options) {
        this.options = options;
    }

    public Task<FirebaseVisionText> processImage(final FirebaseVisionImage image) {
        return Tasks.call(Apertium.WORKER, new Callable<FirebaseVisionText>() {
            @Override
            public FirebaseVisionText call() throws Exception {
                List<String> command = new ArrayList<>(Arrays.asList("tesseract", image.getFile().getPath(), "stdout"));
                if (options != null && options.languageHints != null && !options.languageHints.isEmpty()
                        && Arrays.asList(Locale.getISOLanguages()).contains(options.languageHints.get(0))) {
                    String lang = Apertium.code3(options.languageHints.get(0));
                    if (Arrays.asList(Apertium.run(null, "tesseract", "--list-langs").split("\n")).contains(lang)) {
                        command.addAll(Arrays.asList("-l", lang));
                    }
                }
                command.add("tsv");
                return parse(Apertium.run(null, command.toArray(new String[0])));
            }
        });
    }

    // TSV columns: level page block par line word left top width height conf text.
    // Level 2 starts a block, 4 a line, 5 is a word; lines and blocks are kept once they get a word.
    private static FirebaseVisionText parse(String tsv) {
        List<FirebaseVisionText.TextBlock> blocks = new ArrayList<>();
        FirebaseVisionText.TextBlock block = null;
        FirebaseVisionText.Line line = null;
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !c[0].matches("\\d+")) {
                continue;
            }
            String word = c[11].trim();
            if (c[0].equals("2")) {
                block = new FirebaseVisionText.TextBlock();
                line = null;
            } else if (c[0].equals("4") && block != null) {
                int left = Integer.parseInt(c[6]);
                int top = Integer.parseInt(c[7]);
                line = new FirebaseVisionText.Line(new Rect(left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9])));
            } else if (c[0].equals("5") && line != null && !c[10].isEmpty() && !word.isEmpty()) {
                if (line.text.isEmpty()) {
                    if (block.lines.isEmpty()) {
                        blocks.add(block);
                    }
                    block.lines.add(line);
                    line.text = word;
                } else {
                    line.text += " " + word;
                }
            }
        }
        return new FirebaseVisionText(blocks);
    }
}
