/*
 * End-to-end Robolectric tests of recognition. Each test walks from MainActivity through
 * LangActivity into RecognizeActivity, then waits for the stored cache of translations and checks
 * a pixel of the drawn result. Online translations come from a TranslateServer started once for
 * the class; the offline test stops it and starts it again. The storage permission is granted in
 * setUp so RecognizeActivity goes straight to work. cachedTexts is the point every test waits on,
 * because recognition and translation run on background threads.
 */
package com.gartavio.showtranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavio.showtranslate.adapter.MainAdapter;
import com.gartavio.showtranslate.models.ImageTranslate;
import com.gartavio.showtranslate.utils.AdsManager;
import com.gartavio.showtranslate.utils.AppPreferences;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import cloudtranslate.TranslateServer;

/** Jobs 9 and 10: the photo is recognized, each line translated online or offline, drawn and cached. */
@RunWith(RobolectricTestRunner.class)
public class RecognizeTest {
    /**
     * Static so the whole class shares one server; the offline test reassigns it after a restart
     * so that stopServer stops the live one.
     */
    private static HttpServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TranslateServer.start(18089);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MainActivity.listType = MainAdapter.RECENT;
        // With the permission granted, RecognizeActivity makes no request and shows no rationale.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** As the app goes: MainActivity, LangActivity with the photo and the pair, its translate button. */
    private RecognizeActivity open(String code1, String code2, String photo) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppPreferences.getInstance(app).saveData("code1", code1);
        AppPreferences.getInstance(app).saveData("code2", code2);
        // The pair is saved before LangActivity is built, so its translate button passes these
        // codes on.
        LangActivity lang = Robolectric.buildActivity(LangActivity.class,
                new Intent(main, LangActivity.class).putExtra("uri_image", photo)).setup().get();
        lang.findViewById(R.id.btn_translate).performClick();
        // Robolectric records the started Intent without launching it, so the Intent is replayed
        // into a new RecognizeActivity by hand.
        return Robolectric.buildActivity(RecognizeActivity.class, shadowOf(lang).getNextStartedActivity()).setup().get();
    }

    private static String id(RecognizeActivity activity) {
        // The image extra's id is the key suffix for both the cache_ and cachepts_ entries.
        return ((ImageTranslate) activity.getIntent().getSerializableExtra("image")).id;
    }

    /** Waits for the drawn result's cache; the progress dialog is gone by then. */
    private List<String> cachedTexts(RecognizeActivity activity) throws Exception {
        TestUtil.waitFor(() -> TestUtil.cache(app, id(activity)) != null);
        assertFalse(progressShowing());
        // Translations come back in cache order, one per recognized line.
        return TestUtil.cache(app, id(activity)).stream().map(c -> c.translation).collect(Collectors.toList());
    }

    private static boolean progressShowing() {
        // Counts only a ProgressDialog still on screen among every dialog shown so far.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    @Test
    public void onlineTranslatesEachLineAndDrawsIt() throws Exception {
        RecognizeActivity activity = open("en", "es", TestUtil.makePhoto(app, "Hello world", "The red house"));
        // Two lines on the photo give two translations in the same order. A non-white pixel in the
        // box's left padding shows the result was drawn.
        assertEquals(Arrays.asList("Hola Mundo", "La casa roja"), cachedTexts(activity));
        assertNotEquals(Color.WHITE, TestUtil.boxPixel(activity, id(activity)));
        // at the paint's default size "Reino Unido" is wider than the box of "UK"
        RecognizeActivity uk = open("en", "es", TestUtil.makePhoto(app, "UK"));
        assertEquals(Arrays.asList("Reino Unido"), cachedTexts(uk));
        // The check only bounds the fitted size from below: shrinking the text to fit must leave
        // it above 1.
        assertTrue(TestUtil.cache(app, id(uk)).get(0).textSize > 1);
    }

    @Test
    public void onlineSameLanguageAutoSourceAndFailingPair() throws Exception {
        String photo = TestUtil.makePhoto(app, "Hello world");
        // A same-language pair returns the line unchanged, and auto as the source still yields
        // Spanish.
        assertEquals(Arrays.asList("Hello world"), cachedTexts(open("en", "en", photo)));
        assertEquals(Arrays.asList("Hola Mundo"), cachedTexts(open("auto", "es", photo)));
        // apertium has no eng-fra: the server answers an error and the original line is drawn
        assertEquals(Arrays.asList("Hello world"), cachedTexts(open("en", "fr", photo)));
    }

    @Test
    public void offlineTranslatesOnDeviceForPremiumUser() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The lifetime purchase makes the user premium. With no active network and the server
        // stopped, any translation must come from the device.
        AdsManager.getInstance().onProductPurchased("com.gartavio.showtranslate.lifetime", null);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        server.stop(0);
        try {
            RecognizeActivity activity = open("en", "es", TestUtil.makePhoto(app, "Hello world", "The red house"));
            assertEquals(Arrays.asList("Hola Mundo", "La casa roja"), cachedTexts(activity));
            // apertium has no eng-fra: the model download fails and the dialog closes
            open("en", "fr", TestUtil.makePhoto(app, "Hello world"));
            TestUtil.waitFor(() -> !progressShowing());
        } finally {
            // Restarted in finally so that later tests and stopServer find a running server even
            // if an assertion fails.
            server = TranslateServer.start(18089);
        }
    }

    @Test
    public void failedRecognitionClosesProgressAndDrawsNothing() throws Exception {
        String photo = TestUtil.makePhoto(app, "Hello world");
        RecognizeActivity activity = open("en", "es", photo);
        CountDownLatch decoded = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so once this latch counts down, the
        // decode task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(decoded::countDown);
        decoded.await();
        assertTrue(new File(photo).delete()); // after decoding, before recognition
        TestUtil.waitFor(() -> !progressShowing());
        // With the file gone, recognition fails: the progress dialog closes and no cache is
        // written.
        assertNull(TestUtil.cache(app, id(activity)));
        open("en", "es", photo); // nothing left to decode
        TestUtil.waitFor(() -> !progressShowing());
    }

    @Test
    public void storedTranslationIsRedrawnFromCacheWithoutRecognition() throws Exception {
        String photo = TestUtil.makePhoto(app, "Hello world");
        List<String> texts = cachedTexts(open("en", "en", photo));
        // recognition would find nothing now
        Files.copy(Paths.get(TestUtil.makePhoto(app)), Paths.get(photo), StandardCopyOption.REPLACE_EXISTING);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.rec_images);
        list.layout(0, 0, 1080, 1920);
        // Position 1 is the stored entry, past the slot at position 0; clicking it starts
        // RecognizeActivity from the history.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        RecognizeActivity activity = Robolectric.buildActivity(RecognizeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestUtil.waitFor(() -> !progressShowing());
        assertNotEquals(Color.WHITE, TestUtil.boxPixel(activity, id(activity)));
        // The same texts and a drawn box over a blank photo mean the result was read from the
        // cache, not recognized again.
        assertEquals(texts, cachedTexts(activity));
    }
}
