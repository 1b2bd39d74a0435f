package com.gartavio.showtranslate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;


import com.gartavio.showtranslate.models.ImageTranslate;
import com.gartavio.showtranslate.models.TranslateCache;
import com.gartavio.showtranslate.utils.DataUtil;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import cloudtranslate.TranslateServer;

@RunWith(RobolectricTestRunner.class)
public class RecognizeOnlineTest {
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TranslateServer.start(18089);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void translatesEnglishToSpanish() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageTranslate image = TestUtil.saveImage(app, TestUtil.makePhoto(app, "Hello world", "The red house"), "en", "es", false);
        Robolectric.buildActivity(RecognizeActivity.class, new Intent(app, RecognizeActivity.class).putExtra("image", image)).setup();
        TestUtil.waitFor(() -> DataUtil.getAnyModelCache(Object.class, "cache_" + image.id, app) != null);
        ArrayList<TranslateCache> caches = DataUtil.getAnyModelCache(new TypeToken<ArrayList<TranslateCache>>() {}.getType(), "cache_" + image.id, app);
        assertEquals("Hola Mundo", caches.get(0).translation);
        assertEquals("La casa roja", caches.get(1).translation);
    }
}
