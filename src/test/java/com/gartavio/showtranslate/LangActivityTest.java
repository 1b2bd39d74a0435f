/*
 * Robolectric tests of the language screen and its picker: choosing and searching languages,
 * saving an entry and opening the recognizer, the offline checks, and premium-gated offline
 * downloads. setUp builds a MainActivity first, which runs AdsManager.init and stores the language
 * list in fresh preferences. Every test starts LangActivity with its codes saved as code1 and
 * code2 and a generated photo path. Offline is simulated by clearing the active network, which
 * makes AdsManager.isOnline return false.
 */
package com.gartavio.showtranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavio.showtranslate.adapter.LangAdapter;
import com.gartavio.showtranslate.models.ImageTranslate;
import com.gartavio.showtranslate.utils.AdsManager;
import com.gartavio.showtranslate.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class LangActivityTest {
    private Application app;
    private MainActivity main;
    private String photo;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        photo = TestUtil.makePhoto(app, "Hello world");
    }

    private LangActivity startLang(String code1, String code2) {
        // The codes are saved before LangActivity is built, so they are in place when its onCreate
        // runs.
        AppPreferences.getInstance(app).saveData("code1", code1);
        AppPreferences.getInstance(app).saveData("code2", code2);
        return Robolectric.buildActivity(LangActivity.class, new Intent(main, LangActivity.class).putExtra("uri_image", photo)).setup().get();
    }

    private void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private LanguagesActivity openPicker(LangActivity lang, int side) {
        lang.findViewById(side).performClick();
        // The picker must be launched for a result with request code 12345.
        ShadowActivity.IntentForResult request = shadowOf(lang).getNextStartedActivityForResult();
        assertEquals(12345, request.requestCode);
        // Drops the same launch from the plain started-activity queue, so later
        // getNextStartedActivity checks see only what follows.
        shadowOf(lang).getNextStartedActivity();
        LanguagesActivity picker = Robolectric.buildActivity(LanguagesActivity.class, request.intent).setup().get();
        RecyclerView list = picker.findViewById(R.id.rec_lang);
        // Robolectric does no layout on its own; a pass 4000 pixels high binds enough rows for
        // findViewHolderForAdapterPosition to return them.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return picker;
    }

    private RecyclerView.ViewHolder row(LanguagesActivity picker, int position) {
        return ((RecyclerView) picker.findViewById(R.id.rec_lang)).findViewHolderForAdapterPosition(position);
    }

    @Test
    public void pickerSearchesAndReturnsChosenLanguage() throws Exception {
        LangActivity lang = startLang("en", "es");
        LanguagesActivity source = openPicker(lang, R.id.constr_in);
        assertEquals("Translate From", source.getTitle().toString());
        assertEquals("English", ((TextView) source.findViewById(R.id.tv_lang_recently)).getText().toString());
        // The source list has six rows; the target list below has five and starts with en.
        assertEquals(6, ((RecyclerView) source.findViewById(R.id.rec_lang)).getAdapter().getItemCount());

        LanguagesActivity target = openPicker(lang, R.id.constr_out);
        LangAdapter adapter = (LangAdapter) ((RecyclerView) target.findViewById(R.id.rec_lang)).getAdapter();
        assertEquals("Translate To", target.getTitle().toString());
        assertEquals(5, adapter.getItemCount());
        assertEquals("en", adapter.getItem(0).code);

        ((SearchView) target.findViewById(R.id.searchView)).setQuery("  PORT", false);
        // The query set above has leading spaces and capitals; expecting one row means the filter
        // ignores both and leaves only Portuguese.
        TestUtil.waitFor(() -> adapter.getItemCount() == 1);
        ((RecyclerView) target.findViewById(R.id.rec_lang)).layout(0, 0, 1080, 4000);
        // performClick returns false when no click listener is set, so the Portuguese row's action
        // icon must have none.
        assertFalse(row(target, 0).itemView.findViewById(R.id.image_action).performClick());
        // Tapping the row itself returns the choice: the picker sets 12345 as its result code and
        // finishes.
        row(target, 0).itemView.performClick();
        assertEquals(12345, shadowOf(target).getResultCode());
        assertTrue(target.isFinishing());
        // The result is delivered by hand, since Robolectric does not route it between the two
        // activities.
        shadowOf(lang).receiveResult(new Intent(lang, LanguagesActivity.class), 12345, shadowOf(target).getResultIntent());
        assertEquals("Portuguese", ((TextView) lang.findViewById(R.id.tv_lang_out)).getText().toString());
        assertEquals("English", ((TextView) lang.findViewById(R.id.tv_lang_in)).getText().toString());
    }

    @Test
    public void translateSavesImageAndOpensRecognizer() {
        LangActivity lang = startLang("en", "es");
        // With an online pair, the button saves the entry first and then starts the recognizer.
        lang.findViewById(R.id.btn_translate).performClick();
        ImageTranslate saved = TestUtil.getImages(app, "images").get(0);
        assertEquals(photo, saved.img_url);
        assertEquals("English", saved.lang_1);
        assertEquals("es", saved.lang_2_code);
        Intent intent = shadowOf(lang).getNextStartedActivity();
        assertEquals(RecognizeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(saved.id, ((ImageTranslate) intent.getSerializableExtra("image")).id);
        // Exactly this flag and no other, so the recognizer is kept out of the back stack, and the
        // language screen finishes too.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, intent.getFlags());
        assertTrue(lang.isFinishing());
    }

    @Test
    public void offlineGuardRefusesAutoAndOnlineOnlyTargets() {
        goOffline();
        LangActivity lang = startLang("auto", "es");
        // The warning appears as soon as the screen starts offline with auto as the source, and
        // clicking translate then starts nothing.
        assertEquals("Detect Language is not supported in offline mode", ShadowToast.getTextOfLatestToast());
        lang.findViewById(R.id.btn_translate).performClick();
        assertNull(shadowOf(lang).getNextStartedActivity());

        lang = startLang("en", "pt");
        // pt is refused offline in the same way, named in the message; neither refused attempt
        // stores an entry.
        assertEquals("Portuguese is not supported in offline mode", ShadowToast.getTextOfLatestToast());
        lang.findViewById(R.id.btn_translate).performClick();
        assertNull(shadowOf(lang).getNextStartedActivity());
        assertNull(TestUtil.getImages(app, "images"));
    }

    @Test
    public void offlineTranslationNeedsPremium() {
        goOffline();
        LangActivity lang = startLang("en", "es");
        lang.findViewById(R.id.btn_translate).performClick();
        // Offline with a supported pair, a non-premium user is sent to the store and nothing is
        // saved.
        assertEquals(StoreActivity.class.getName(), shadowOf(lang).getNextStartedActivity().getComponent().getClassName());
        assertNull(TestUtil.getImages(app, "images"));

        // Becoming premium mid-test lets the same click reach the recognizer.
        AdsManager.getInstance().onProductPurchased("com.gartavio.showtranslate.lifetime", null);
        lang.findViewById(R.id.btn_translate).performClick();
        assertEquals(RecognizeActivity.class.getName(), shadowOf(lang).getNextStartedActivity().getComponent().getClassName());
    }

    private void download(LanguagesActivity picker, int position) {
        // Taps the row's action icon, confirms the dialog's positive button, then runs pending
        // main-thread work.
        row(picker, position).itemView.findViewById(R.id.image_action).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int icon(LanguagesActivity picker, int position) {
        RecyclerView list = picker.findViewById(R.id.rec_lang);
        // Lays the list out again first so the row holder and its icon reflect the latest state.
        list.layout(0, 0, 1080, 4000);
        return shadowOf(((ImageView) row(picker, position).itemView.findViewById(R.id.image_action)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void offlineLanguageDownloadIsPremiumOnly() throws Exception {
        LanguagesActivity picker = openPicker(startLang("pt", "es"), R.id.constr_in);
        // With pt as the source, row 5 shows the check icon and row 2, Spanish, the download icon.
        assertEquals(R.drawable.language_i_check, icon(picker, 5));
        assertEquals(R.drawable.language_b_download, icon(picker, 2));
        download(picker, 2);
        // Without premium the download opens the store and leaves es_en_downloaded false.
        assertEquals(StoreActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppPreferences.getInstance(app).getBoolean("es_en_downloaded", false));

        AdsManager.getInstance().onProductPurchased("com.gartavio.showtranslate.lifetime", null);
        download(picker, 3);
        // Waiting on a no-op submitted after the download lets that download finish first; the
        // test relies on WORKER running tasks one at a time in order.
        cloudtranslate.Apertium.WORKER.submit(() -> null).get();
        shadowOf(Looper.getMainLooper()).idle();
        // The test expects this download of row 3 to fail: its flag stays false and the icon stays
        // on download.
        assertFalse(AppPreferences.getInstance(app).getBoolean("fr_en_downloaded", false));
        assertEquals(R.drawable.language_b_download, icon(picker, 3));

        CountDownLatch typed = new CountDownLatch(1);
        // This task blocks WORKER until the latch opens, holding back the Spanish download queued
        // next.
        cloudtranslate.Apertium.WORKER.submit(() -> { typed.await(); return 0; });
        download(picker, 2);
        ((SearchView) picker.findViewById(R.id.searchView)).setQuery("an", false); // Spanish moves to 1
        // The filter runs while the download is held, so the list now has three rows.
        TestUtil.waitFor(() -> ((RecyclerView) picker.findViewById(R.id.rec_lang)).getAdapter().getItemCount() == 3);
        typed.countDown();
        TestUtil.waitFor(() -> AppPreferences.getInstance(app).getBoolean("es_en_downloaded", false));
        // The checkmark must land on Spanish's new position 1, so the finished download has to
        // find its row after the list changed.
        assertEquals(R.drawable.language_b_checkmark, icon(picker, 1));
    }
}
