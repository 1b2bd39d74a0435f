/*
 * Robolectric tests of what the user can do with a photo and its result. The user can crop it from
 * LangActivity, or pick crop, favourite, change language, hide, show or share from the sheet that
 * RecognizeActivity's more button opens. save stores an en to en entry, so each line's translation
 * is its own text, and open waits until the first translation is cached. crop drives
 * CropImageActivity and hands its result back, and sheet clicks an item by its label. Results are
 * checked through the stored lists, the cache and the pixel beside the first drawn box.
 */
package com.gartavio.showtranslate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.*;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.*;

import com.gartavio.showtranslate.adapter.MainAdapter;
import com.gartavio.showtranslate.models.*;
import com.sun.net.httpserver.HttpServer;
import com.theartofdev.edmodo.cropper.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ResultActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by save or openLang and used as the context of the Intents that later steps build.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        MainActivity.listType = MainAdapter.RECENT;
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void cropFromLangActivityIsSavedOnTranslate() throws Exception {
        Activity lang = openLang(TestUtil.makePhoto(app, "Hello world", "The red house"));
        String path = CropImage.getActivityResult(shadowOf(crop(lang)).getResultIntent()).getUri().getPath();
        // The photo is 120 + 100 × 2 = 320 pixels high, so cropping the top half leaves 160,
        // within 2.
        assertEquals(160, BitmapFactory.decodeFile(path).getHeight(), 2);
        lang.findViewById(R.id.btn_translate).performClick();
        ArrayList<ImageTranslate> images = TestUtil.getImages(app, "images");
        // The newest entry is last in images, and it keeps the cropped file's path.
        assertEquals(path, images.get(images.size() - 1).img_url);
    }

    @Test
    public void unreadablePhotoGivesCropErrorAndKeepsPath() throws Exception {
        String gone = new File(app.getFilesDir(), "gone.png").getPath();
        Activity lang = openLang(gone);
        Activity c = crop(lang);
        // The missing file makes the crop screen finish at once with the error code and an error
        // in its result.
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, shadowOf(c).getResultCode());
        assertNotNull(CropImage.getActivityResult(shadowOf(c).getResultIntent()).getError());
        lang.findViewById(R.id.btn_translate).performClick();
        // After a failed crop, the translate button stores the original path unchanged.
        assertEquals(gone, TestUtil.getImages(app, "images").get(0).img_url);
    }

    @Test
    public void sheetCropStoresCroppedPhotoAndRecognizesAgain() throws Exception {
        ImageTranslate image = save();
        RecognizeActivity rec = open(image);
        sheet(rec, "Crop Image");
        String path = CropImage.getActivityResult(shadowOf(crop(rec)).getResultIntent()).getUri().getPath();
        // The sheet's crop replaces the stored entry's path with the cropped file.
        assertEquals(path, stored("images", image).img_url);
        // Baselines sit at 110 and 210, so the cut at 160 keeps only the first line, and the fresh
        // recognition yields one entry.
        TestUtil.waitFor(() -> cache(image).size() == 1);
        assertEquals("Hello world", cache(image).get(0).translation);
    }

    @Test
    public void favouriteIsAddedToAndRemovedFromBothLists() throws Exception {
        ImageTranslate image = save();
        RecognizeActivity rec = open(image);
        sheet(rec, "Add to Favorites");
        // Adding sets fav on the entry in both lists; removing drops it from images_fav and clears
        // fav in images.
        assertTrue(stored("images_fav", image).fav && stored("images", image).fav);
        sheet(rec, "Remove from Favorites");
        assertNull(stored("images_fav", image));
        assertFalse(stored("images", image).fav);
    }

    @Test
    public void changeLanguageRedrawsOverFreshPhoto() throws Exception {
        ImageTranslate image = save();
        RecognizeActivity rec = open(image);
        int drawn = pixel(rec, image);
        assertNotEquals(Color.WHITE, drawn);
        sheet(rec, "Change Language");
        IntentForResult r = shadowOf(rec).getNextStartedActivityForResult();
        // One assertion checks the request code, that LanguagesActivity was started, and that
        // select_lang1 is false, so the second language is being chosen.
        assertEquals(12345 + LanguagesActivity.class.getName() + false,
                r.requestCode + r.intent.getComponent().getClassName() + r.intent.getBooleanExtra("select_lang1", true));
        // The server runs only while the new pair is translated; es becomes the new second
        // language.
        HttpServer server = cloudtranslate.TranslateServer.start(18089);
        try {
            shadowOf(rec).receiveResult(r.intent, 12345, new Intent().putExtra("code", "es").putExtra("lang", "Spanish"));
            TestUtil.waitFor(() -> "Hola Mundo".equals(cache(image).get(0).translation));
        } finally {
            server.stop(0);
        }
        assertEquals("es", stored("images", image).lang_2_code);
        // The pixel matches the one before the change, so the new text is drawn over a fresh copy
        // of the photo, not over the old drawing.
        assertEquals(drawn, pixel(rec, image));
    }

    @Test
    public void hideShowAndShare() throws Exception {
        ImageTranslate image = save();
        RecognizeActivity rec = open(image);
        int drawn = pixel(rec, image);
        sheet(rec, "Hide Translation");
        // Hiding puts the plain photo back, which is white at that point; showing restores the
        // drawn pixel.
        TestUtil.waitFor(() -> pixel(rec, image) == Color.WHITE);
        sheet(rec, "Show Translation");
        assertEquals(drawn, pixel(rec, image));
        // Registers Media under the media authority, so the share step's insert and write land in
        // the cache directory.
        Robolectric.setupContentProvider(Media.class, "media");
        sheet(rec, "Share Image");
        Intent chooser = shadowOf(rec).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + Intent.ACTION_SEND + "image/jpeg", chooser.getAction() + send.getAction() + send.getType());
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The shared JPEG is as wide as the 900-pixel photo.
        assertEquals(900, BitmapFactory.decodeFile(Media.file(app, send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath(), o).getWidth());
        assertEquals("image/jpeg", o.outMimeType);
    }

    /** MediaStore, the host's part: each insert gets a Uri backed by a file in the cache. */
    public static class Media extends ContentProvider {
        /**
         * Maps a Uri to media_ plus its last path segment in the cache directory.
         */
        static File file(Context c, Uri uri) { return new File(c.getCacheDir(), "media_" + uri.getLastPathSegment()); }
        @Override public boolean onCreate() { return true; }
        /**
         * Every insert returns id 1 on the given Uri, so all inserts share the file media_1.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return ContentUris.withAppendedId(uri, 1); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens that file in the mode the caller asks for; the rest of the provider answers
            // with null or 0.
            return ParcelFileDescriptor.open(file(getContext(), uri), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private ImageTranslate save() throws Exception {
        ImageTranslate image = TestUtil.saveImage(app, TestUtil.makePhoto(app, "Hello world", "The red house"), "en", "en", false);
        // MainActivity is built after the save, and its instance becomes the Intent context for
        // open.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return image;
    }

    private Activity openLang(String path) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity lang = Robolectric.buildActivity(LangActivity.class, new Intent(main, LangActivity.class).putExtra("uri_image", path)).setup().get();
        // The crop button starts the crop screen for a result, which crop then picks up.
        lang.findViewById(R.id.btn_crop).performClick();
        return lang;
    }

    /** Opened with the history's Intent, once the first translation is cached. */
    private RecognizeActivity open(ImageTranslate image) throws Exception {
        RecognizeActivity rec = Robolectric.buildActivity(RecognizeActivity.class,
                new Intent(main, RecognizeActivity.class).putExtra("image", image)).setup().get();
        TestUtil.waitFor(() -> cache(image) != null);
        return rec;
    }

    /** The crop screen from started: drags over the top half, taps Crop, hands back the result. */
    private Activity crop(Activity from) throws Exception {
        IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
        // Both LangActivity and the sheet start cropping with request code 203.
        assertEquals(203, r.requestCode);
        Activity c = Robolectric.buildActivity(CropImageActivity.class, r.intent).setup().get();
        // A failed load finishes the activity at once; otherwise the window must be laid out
        // before the crop area has a size to drag over.
        TestUtil.waitFor(() -> c.isFinishing() || c.getWindow().getDecorView().getHeight() > 0);
        if (!c.isFinishing()) {
            View area = ((ViewGroup) ((ViewGroup) c.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            // A press at the top-left corner and a release at full width and half height select
            // the top half.
            area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, area.getWidth(), area.getHeight() / 2f, 0));
            find(c.getWindow().getDecorView(), "Crop").performClick();
        }
        // The result goes back to from whether the crop succeeded or failed.
        shadowOf(from).receiveResult(r.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        return c;
    }

    private void sheet(Activity rec, String item) throws Exception {
        rec.findViewById(R.id.btn_more).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item).performClick();
        // A condition that always holds just idles the main looper once after the click.
        TestUtil.waitFor(() -> true);
    }

    static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text that contains the string, ignoring case. The first match
        // is taken, and null is returned when nothing matches.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    private int pixel(Activity rec, ImageTranslate image) {
        return TestUtil.boxPixel(rec, image.id);
    }

    private ArrayList<TranslateCache> cache(ImageTranslate image) {
        return TestUtil.cache(app, image.id);
    }

    private ImageTranslate stored(String key, ImageTranslate image) {
        // Returns null when the stored list under key has no entry with the image's id.
        return TestUtil.getImages(app, key).stream().filter(i -> i.id.equals(image.id)).findFirst().orElse(null);
    }
}
