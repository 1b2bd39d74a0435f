/*
 * Robolectric tests of the main screen's history list, its delete dialog and its new-photo button.
 * Each test stores entries through TestUtil.saveImage before building MainActivity, so the list
 * already holds them at setup. The list is forced through a layout before rows are looked up by
 * adapter position. Position 0 holds an extra item of view type 1 ahead of the stored entries.
 */
package com.gartavio.showtranslate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavio.showtranslate.adapter.MainAdapter;
import com.gartavio.showtranslate.models.ImageTranslate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    /**
     * Path of a one-line PNG made fresh for each test; every entry saved in a test points at it.
     */
    private String photo;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // listType is static, so a test that switched to the pinned list would otherwise start the
        // next test there.
        MainActivity.listType = MainAdapter.RECENT;
        photo = TestUtil.makePhoto(app, "Hello world");
    }

    private RecyclerView list(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.rec_images);
        // Without a measure and layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void listsRecentNewestFirstOrPinnedWithAdSlots() {
        TestUtil.saveImage(app, photo, "en", "es", false);
        TestUtil.saveImage(app, photo, "es", "en", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = list(main);
        // Two stored entries plus the slot at position 0 make 3. The entry saved last sits at
        // position 1, so the list runs newest first. The pinned entry shows here too because
        // saveImage puts it in both lists.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(1, list.getAdapter().getItemViewType(0));
        TextView lang = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_lang_1);
        assertEquals("es     en", lang.getText().toString());
        lang = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tv_lang_1);
        assertEquals("en     es", lang.getText().toString());

        main.findViewById(R.id.btn_pinned).performClick();
        assertEquals(MainAdapter.PINNED, MainActivity.listType);
        // Only the pinned entry and the slot remain, giving 2.
        assertEquals(2, list.getAdapter().getItemCount());
        main.findViewById(R.id.btn_recent).performClick();
        assertEquals(3, list.getAdapter().getItemCount());
    }

    private void deleteRow(MainActivity main, int position, boolean confirm) {
        // The row's more button opens an AlertDialog whose positive button deletes and whose
        // negative button keeps the entry; idling the main looper runs whatever the click posted.
        list(main).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btn_more).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(confirm ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteRemovesEntryFromStoredListOfItsType() {
        ImageTranslate kept = TestUtil.saveImage(app, photo, "en", "es", false);
        TestUtil.saveImage(app, photo, "en", "es", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row 1 is the newer, pinned entry; cancelling keeps both entries in images.
        deleteRow(main, 1, false);
        assertEquals(2, TestUtil.getImages(app, "images").size());

        deleteRow(main, 1, true);
        assertEquals(1, TestUtil.getImages(app, "images").size());
        assertEquals(kept.id, TestUtil.getImages(app, "images").get(0).id);
        // Deleting from the recent list removes the entry only from images; images_fav keeps its
        // copy.
        assertEquals(1, TestUtil.getImages(app, "images_fav").size());

        main.findViewById(R.id.btn_pinned).performClick();
        // In the pinned list row 1 is that copy, and deleting it empties images_fav without
        // touching images.
        deleteRow(main, 1, true);
        assertTrue(TestUtil.getImages(app, "images_fav").isEmpty());
        assertEquals(kept.id, TestUtil.getImages(app, "images").get(0).id);
    }

    @Test
    public void pickedPhotoIsCopiedAndOpensLanguages() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_new).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        // The picked file's Uri comes back as the result; the activity copies the bytes into its
        // files directory and starts LangActivity with the copy's path as uri_image.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo))));
        Intent lang = shadowOf(main).getNextStartedActivity();
        assertEquals(LangActivity.class.getName(), lang.getComponent().getClassName());
        File copy = new File(lang.getStringExtra("uri_image"));
        assertEquals(main.getFilesDir(), copy.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File(photo).toPath()), Files.readAllBytes(copy.toPath()));
    }
}
