/*
 * Robolectric tests of ad behaviour. A history list shows a native ad slot that collapses to zero
 * height once the user is premium, and finishing a translation shows an interstitial only for
 * non-premium users. Premium is switched on through AdsManager's purchase callback, which saves
 * the flag in preferences.
 */
package com.gartavio.showtranslate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartavio.showtranslate.adapter.MainAdapter;
import com.gartavio.showtranslate.models.ImageTranslate;
import com.gartavio.showtranslate.utils.AdsManager;
import com.gartavio.showtranslate.utils.DataUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // listType is static and survives from earlier tests in the same JVM, so it is reset to
        // recent before each run.
        MainActivity.listType = MainAdapter.RECENT;
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void historyAdSlotShowsNativeAdAndCollapsesForPremium() throws Exception {
        TestUtil.saveImage(app, TestUtil.makePhoto(app, "Hello world"), "en", "en", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.rec_images);
        // One saved entry makes loadImages build an ad slot followed by the entry, so two rows are
        // expected.
        TestUtil.waitFor(() -> list.getChildCount() == 2);
        assertEquals("Ad", ((TextView) list.getChildAt(0).findViewById(R.id.ad_headline)).getText().toString());
        assertNotEquals(0, list.getChildAt(0).getLayoutParams().height);
        premium();
        // Clicking the tab reruns loadImages, so rows are rebound with the new premium flag.
        main.findViewById(R.id.btn_recent).performClick();
        TestUtil.waitFor(() -> true);
        assertEquals(0, list.getChildAt(0).getLayoutParams().height);
    }

    @Test
    public void interstitialAfterTranslationUnlessPremium() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        translate(main);
        assertNotNull(adClose());
        premium();
        translate(main);
        assertNull(adClose());
    }

    /** A user becomes premium only through the billing handler's purchase callback. */
    private static void premium() {
        // The details argument can be null because onProductPurchased never reads it.
        AdsManager.getInstance().onProductPurchased("com.gartavio.showtranslate.lifetime", null);
    }

    private void translate(MainActivity main) throws Exception {
        ImageTranslate image = TestUtil.saveImage(app, TestUtil.makePhoto(app, "Hello world"), "en", "en", false);
        Robolectric.buildActivity(RecognizeActivity.class, new Intent(main, RecognizeActivity.class).putExtra("image", image)).setup();
        // The run counts as finished once an entry under "cache_" plus the image id appears in
        // DataUtil's store.
        TestUtil.waitFor(() -> DataUtil.getAnyModelCache(Object.class, "cache_" + image.id, app) != null);
    }

    /** The "Close" button of the interstitial when it is the dialog in front, else null. */
    private static View adClose() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Also null when the latest dialog has already been dismissed.
        return d.isShowing() ? ResultActionsTest.find(d.getWindow().getDecorView(), "Close") : null;
    }
}
