/*
 * Test helpers that build the app's stored history and photos and let tests wait for its
 * background work. makePhoto draws lines of text into a PNG, and saveImage appends an entry to the
 * stored lists that MainActivity and RecognizeActivity read. getImages, cache and boxPixel read
 * back, through DataUtil with Gson types, what the app stored. waitFor ties these together by
 * idling the main looper until such a stored value appears.
 */
package com.gartavio.showtranslate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.gartavio.showtranslate.models.ImageTranslate;
import com.gartavio.showtranslate.models.PT;
import com.gartavio.showtranslate.models.TranslateCache;
import com.gartavio.showtranslate.utils.DataUtil;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Shared steps of the tests: a photo with text, stored translations, waiting for the app's work. */
public class TestUtil {
    /** Runs the main looper until the condition holds; background work runs on real threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 90 seconds; on timeout the test fails with an AssertionError.
        long end = System.currentTimeMillis() + 90000;
        // Idling before the first check lets already-posted work run even when the condition holds
        // at once.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Between checks it sleeps 20 ms, then runs what background threads have posted in the
            // meantime.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Dark text on a light ground, one line of text per argument, saved as PNG. */
    public static String makePhoto(Context context, String... lines) throws Exception {
        // Each line adds 100 pixels to a 120-pixel base: two lines make 900 by 320, and no lines
        // give a blank 900 by 120 photo.
        Bitmap bitmap = Bitmap.createBitmap(900, 120 + 100 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(48);
        for (int i = 0; i < lines.length; i++) {
            // Baselines fall at 110 + 100 × i, so 110 and 210 for two lines, starting 60 pixels
            // in.
            canvas.drawText(lines[i], 60, 110 + 100 * i, paint);
        }
        // A random name keeps every photo a separate file, so overwriting one never affects
        // another.
        File file = new File(context.getFilesDir(), UUID.randomUUID() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Appends a translation of the photo to "images", and to "images_fav" when fav. */
    public static ImageTranslate saveImage(Context context, String path, String code1, String code2, boolean fav) {
        ImageTranslate image = new ImageTranslate();
        image.id = UUID.randomUUID().toString();
        image.img_url = path;
        image.lang_1 = code1;
        image.lang_2 = code2;
        image.lang_1_code = code1;
        image.lang_2_code = code2;
        image.time = System.currentTimeMillis();
        image.fav = fav;
        // A pinned entry goes into both lists with fav true, and the same object is saved under
        // each key.
        for (String key : fav ? new String[]{"images", "images_fav"} : new String[]{"images"}) {
            ArrayList<ImageTranslate> images = getImages(context, key);
            // A null read starts a new list.
            if (images == null) {
                images = new ArrayList<>();
            }
            images.add(image);
            DataUtil.saveAnyModelCache(images, key, context);
        }
        return image;
    }

    public static ArrayList<ImageTranslate> getImages(Context context, String key) {
        return DataUtil.getAnyModelCache(new TypeToken<ArrayList<ImageTranslate>>() {
        }.getType(), key, context);
    }

    public static ArrayList<TranslateCache> cache(Context context, String id) {
        return DataUtil.getAnyModelCache(new TypeToken<ArrayList<TranslateCache>>() {
        }.getType(), "cache_" + id, context);
    }

    /** The shown photo's pixel in the drawn box's left padding, halfway down; white on the plain photo. */
    public static int boxPixel(Activity activity, String id) {
        ArrayList<PT> pts = DataUtil.getAnyModelCache(new TypeToken<ArrayList<PT>>() {
        }.getType(), "cachepts_" + id, activity);
        // Needs at least two stored points. x sits 12 pixels left of the first point and y halfway
        // between the first two, so points at (100, 50) and (100, 90) give (88, 70).
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.preview)).getDrawable()).getBitmap()
                .getPixel(pts.get(0).x - 12, (pts.get(0).y + pts.get(1).y) / 2);
    }
}
