// Stand-in for Firebase ML Vision's FirebaseVisionText: the recognized blocks and lines with their boxes.
package com.google.firebase.ml.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionText {
    private final List<TextBlock> blocks;

    FirebaseVisionText(List<TextBlock> blocks) {
        this.blocks = blocks;
    }

    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (TextBlock block : blocks) {
            for (Line line : block.lines) {
                sb.append(sb.length() > 0 ? "\n" : "").append(line.text);
            }
        }
        return sb.toString();
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static class TextBlock {
        final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        String text = "";
        private final Rect box;

        Line(Rect box) {
            this.box = box;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return box;
        }
    }
}
