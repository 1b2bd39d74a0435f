/*
 * Robolectric tests of how RecognizeActivity asks for storage access before recognizing a stored
 * photo. When no rationale is due, it requests the permission with code 1 right at setup and
 * recognizes only after an answer arrives. When a rationale is due, it shows a dialog fragment
 * tagged permission instead, whose buttons either request again or show a toast. setUp saves one
 * en to en entry and builds the Intent that carries it as the image extra.
 */
package com.gartavio.showtranslate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.gartavio.showtranslate.models.ImageTranslate;
import com.gartavio.showtranslate.utils.DataUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    /**
     * Compared as a whole array with what the activity requested, so any extra permission would
     * fail the checks.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE};
    private Application app;
    private ImageTranslate image;
    private Intent intent;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Built before the entry is saved; its instance serves only as the context of the Intent
        // below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        image = TestUtil.saveImage(app, TestUtil.makePhoto(app, "Hello world"), "en", "en", false);
        intent = new Intent(main, RecognizeActivity.class).putExtra("image", image);
    }

    @Test
    public void requestsPermissionAndRecognizesAfterTheAnswer() throws Exception {
        RecognizeActivity activity = Robolectric.buildActivity(RecognizeActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // Waits for the last shown dialog to close, then lets the worker and the main looper run
        // what they hold, so the null check shows nothing is cached while the request is
        // unanswered.
        TestUtil.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        cloudtranslate.Apertium.WORKER.submit(() -> null).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(DataUtil.getAnyModelCache(Object.class, "cache_" + image.id, app));

        // Even a denial lets recognition go ahead, and the cache under cache_ plus the id appears.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        TestUtil.waitFor(() -> DataUtil.getAnyModelCache(Object.class, "cache_" + image.id, app) != null);
    }

    private AlertDialog rationale(RecognizeActivity activity) {
        // Idling first lets the fragment transaction that adds the rationale commit, so
        // findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("permission")).getDialog();
    }

    @Test
    public void rationaleAsksAgainOnOkAndTellsNotGrantedOnCancel() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        ActivityController<RecognizeActivity> controller = Robolectric.buildActivity(RecognizeActivity.class, intent).setup();
        RecognizeActivity activity = controller.get();
        // With the rationale flag set, no request is made at setup and the dialog comes first.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = rationale(activity);
        assertEquals(app.getString(R.string.camera_permission_confirmation), ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.camera_permission_not_granted), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Pausing and resuming shows the rationale again, and its positive button now makes the
        // request with code 1.
        controller.pause().resume();
        rationale(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
