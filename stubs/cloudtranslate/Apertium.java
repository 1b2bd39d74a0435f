// Helper for the stand-ins (not a vendor class): runs Debian's apertium (and other commands such as tesseract)
// and holds the one worker thread that all the Firebase ML stand-ins run their work on.
package cloudtranslate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Apertium {

    public static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    // Runs the command with input on its stdin (none when null) and returns its stdout.
    public static String run(String input, String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).start();
        OutputStream in = p.getOutputStream();
        if (input != null) {
            in.write(input.getBytes("UTF-8"));
        }
        in.close();
        String out = read(p.getInputStream());
        String err = read(p.getErrorStream());
        int code = p.waitFor();
        if (code != 0) {
            throw new IOException(Arrays.asList(command) + " exited with " + code + ": " + err.trim());
        }
        return out;
    }

    public static String read(InputStream is) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    // pair is apertium's mode, e.g. "eng-spa"; markUnknown keeps apertium's '*' before unknown words.
    public static String translate(String pair, String text, boolean markUnknown) throws IOException, InterruptedException {
        return markUnknown ? run(text, "apertium", pair) : run(text, "apertium", "-u", pair);
    }

    public static List<String> pairs() throws IOException, InterruptedException {
        List<String> pairs = new ArrayList<>();
        for (String line : run(null, "apertium", "-l").split("\n")) {
            if (!line.trim().isEmpty()) {
                pairs.add(line.trim());
            }
        }
        return pairs;
    }

    // "en" -> "eng"; throws MissingResourceException for a code that is not a language.
    public static String code3(String code2) {
        return new Locale(code2).getISO3Language();
    }

    // "spa" -> "es"
    public static String code2(String code3) {
        for (String code : Locale.getISOLanguages()) {
            if (new Locale(code).getISO3Language().equals(code3)) {
                return code;
            }
        }
        return code3;
    }
}
