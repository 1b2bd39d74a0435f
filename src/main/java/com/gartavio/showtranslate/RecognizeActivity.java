/*
 * Shows a saved photo, finds the text in it and paints a translation over that text, reusing a
 * stored drawing when one exists. The loadImage task decodes the photo and turns it upright by its
 * EXIF orientation off the main thread. When needImage asks for it, the task's onPostExecute then
 * calls checkCacheOrRecognize, which either replays the cached backdrop and text or sends the file
 * to textRecon. Recognition results reach drawTextResult. It darkens the area spanning all
 * recognized lines, then translates each line and draws it in white into bImage. It uses the cloud
 * client when AdsManager reports a connection and an on-device model otherwise. Each drawn line is
 * saved under keys built from the image id, and a bottom sheet offers crop, favourite, language,
 * hide/show and share actions.
 */
package com.gartavio.showtranslate;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.translate.Translate;
import com.google.cloud.translate.TranslateOptions;
import com.google.firebase.ml.common.modeldownload.FirebaseModelDownloadConditions;
import com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslator;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslatorOptions;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionCloudTextRecognizerOptions;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;
import com.google.gson.reflect.TypeToken;
import com.jsibbold.zoomage.ZoomageView;
import com.gartavio.showtranslate.models.ImageTranslate;
import com.gartavio.showtranslate.models.Lang;
import com.gartavio.showtranslate.models.PT;
import com.gartavio.showtranslate.models.TranslateCache;
import com.gartavio.showtranslate.utils.AdsManager;
import com.gartavio.showtranslate.utils.AppPreferences;
import com.gartavio.showtranslate.utils.DataUtil;
import com.gartavio.showtranslate.utils.TranslateTask;
import com.gartavio.showtranslate.utils.cameraUtils.ConfirmationDialogFragment;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.michaelbel.bottomsheet.BottomSheet;
import org.michaelbel.bottomsheet.BottomSheetCallback;

/**
 * Requires a serialized ImageTranslate under the intent extra "image". onCreate reads its language
 * codes at once, and the cache keys, file path and translator setup all come from that record. The
 * fields below are shared by the decode task, the recognition and translation callbacks, and the
 * menu actions.
 */
public class RecognizeActivity extends AppCompatActivity {

    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    private static final String TAG = "RecognizeActivity";
    /**
     * Used both as the request code for the language picker and as the result code
     * onActivityResult expects back from it. The picker must finish with this same value for a
     * chosen language to be applied.
     */
    private static final int LANG_REQUEST = 12345;
    /**
     * Request code for the storage permission. When a result with this code arrives,
     * onRequestPermissionsResult starts the cache check or recognition.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 1;
    /**
     * Fragment tag for the permission rationale dialog shown from onResume.
     */
    private static final String FRAGMENT_PERMISSION = "permission";

    static {
        ORIENTATIONS.append(0, 90);
        ORIENTATIONS.append(1, 0);
        ORIENTATIONS.append(2, 270);
        ORIENTATIONS.append(3, 180);
    }

    /**
     * Zoomable view that shows bImage; the drawing paths hand the bitmap to it again once they
     * finish.
     */
    private ZoomageView preview;
    private Button btn_more;
    /**
     * The bitmap on screen and the canvas target for the backdrop and text, which are drawn into
     * it in place. It is null until the decode task finishes and again while the hide-translation
     * action reloads the plain photo. checkCacheOrRecognize defers its work when it finds null.
     */
    private Bitmap bImage;
    private ImageButton btn_close;
    /**
     * The record being shown. Its id keys the caches, img_url is the file that is decoded and
     * recognized, and lang_1_code and lang_2_code are the source and target languages.
     */
    private ImageTranslate image;
    /**
     * Holds only the most recently shown progress dialog; hideProgress dismisses it and sets this
     * back to null.
     */
    private ProgressDialog progressDialog;
    /**
     * True while the translation is hidden and the plain photo is on screen. It picks the
     * Show/Hide label and decides what menu item 3 does.
     */
    private boolean clear;
    /**
     * Set when recognition was asked for before bImage existed. The decode task's onPostExecute
     * reads it, runs the deferred step and resets it to false.
     */
    private boolean needImage = false;
    /**
     * Language list read from the cache at creation; it is used to find the code of the current
     * target language for the picker.
     */
    private ArrayList<Lang> langs;
    /**
     * Cloud translation client built by getTranslateService and handed to each TranslateTask. It
     * keeps its earlier value, null at first, whenever building it hits an IOException.
     */
    private Translate translate;


    /**
     * Static helper that needs no activity state. It hides the soft keyboard for the window the
     * given view is attached to, found through the view's window token.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Grows the text size in half steps from 1 until the text reaches maxWidth; maxHeight is not used.
    private float calculateMaxTextSize(String text, Paint textPainter, int maxWidth, int maxHeight) {
        if (text == null || textPainter == null) {
            return 0;
        }

        final int INITIAL_TEXT_SIZE = 1;
        final float TEXT_SIZE_INCREMENT = 0.5f;
        // Starts tiny so the loop can only grow the size; each step measures the glyph bounds
        // again at the new size.
        float textSize = INITIAL_TEXT_SIZE;
        Rect bounds = new Rect();

        // measure the width
        textPainter.setTextSize(textSize);
        textPainter.getTextBounds(text, 0, text.length(), bounds);
        // Only the width is compared. If maxWidth is 0 or less, or the text already reaches it at
        // size 1, the loop never runs and the result is 0.5.
        while (bounds.width() < maxWidth) {
            textSize += TEXT_SIZE_INCREMENT;
            textPainter.setTextSize(textSize);
            textPainter.getTextBounds(text, 0, text.length(), bounds);
        }

        // Steps back one increment, because the last size tried is the first one that reached
        // maxWidth. Example: with text 80 px wide at size 10 and 84 px at 10.5 and a box 82 px
        // wide, the loop stops at 10.5 and returns 10. The paint is left at the overshooting size
        // 10.5, which the translation callbacks use for their ascent comparison.
        return textSize - TEXT_SIZE_INCREMENT;
    }

    /**
     * Scales dp by densityDpi over the 160 dpi baseline. For example, 50 dp at 480 dpi gives 50 ×
     * 3 = 150 px; here it sets the bottom sheet's cell height.
     */
    public static float convertDpToPixel(float dp, Context context) {
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    private void loadImage() {
        bImage = BitmapFactory.decodeFile(image.img_url);

        Bitmap copy = bImage.copy(Bitmap.Config.ARGB_8888, true);
        try {
            ExifInterface exif = new ExifInterface(image.img_url);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }

            bImage = Bitmap.createBitmap(copy, 0, 0, bImage.getWidth(), bImage.getHeight(), matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a favourite toggle. The caller flips image.fav first, so true means add and false
     * means remove. Both branches also overwrite the entry with the same id in the main "images"
     * list, so that list carries the new fav flag too.
     */
    public void addFav(ImageTranslate image) {
        if (image.fav) {
            ArrayList<ImageTranslate> imagesFav = getImagesFav();

            // A missing favourites list is treated as empty, so the first favourite can still be
            // stored.
            if (imagesFav == null) {
                imagesFav = new ArrayList<>();
            }
            // Appended without checking for an existing entry with this id.
            imagesFav.add(image);
            DataUtil.saveAnyModelCache(imagesFav, "images_fav", this);

            ArrayList<ImageTranslate> images = getImages();
            int c = 0;
            // The manual counter c gives set an index inside the for-each loop. set is not a
            // structural change, so the iteration keeps running over the same list.
            for (ImageTranslate img : images) {
                if (img.id.equals(image.id)) {
                    images.set(c, image);
                }
                c++;
            }
            DataUtil.saveAnyModelCache(images, "images", this);

        } else {

            ArrayList<ImageTranslate> imagesFav = getImagesFav();

            // Drops the favourites entries whose id matches the toggled image; the favourites list
            // has to exist on this branch.
            for (int i = 0; i < imagesFav.size(); i++) {
                ImageTranslate imageTranslate = imagesFav.get(i);
                if (imageTranslate.id.equals(image.id)) {
                    imagesFav.remove(i);
                }
            }
            DataUtil.saveAnyModelCache(imagesFav, "images_fav", this);

            ArrayList<ImageTranslate> images = getImages();
            int c = 0;
            for (ImageTranslate img : images) {
                if (img.id.equals(image.id)) {
                    images.set(c, image);
                }
                c++;
            }
            DataUtil.saveAnyModelCache(images, "images", this);


        }
    }

    /**
     * Runs after decoding and after the permission result. With no bitmap yet it only raises
     * needImage, so the decode task calls back here once bImage is set.
     */
    public void checkCacheOrRecognize() {
        if (bImage == null) {
            needImage = true;
            return;
        }
        ArrayList<TranslateCache> caches = getCache();
        ArrayList<PT> pts = getCachePTS();
        // Replay needs both a non-empty text list and the two backdrop corners. drawTextResult
        // saves the two together, and only when its list of drawn lines is non-empty.
        if (caches != null && caches.size() > 0 && pts != null && pts.size() > 0) {
            // Replays onto the freshly decoded photo: first the backdrop from the stored corners,
            // then each line with its saved text, baseline position and size, in white as when
            // first drawn. No recognition or translation runs on this path.
            bImage = drawBack(bImage, pts);
            Canvas canvas = new Canvas(bImage);
            for (TranslateCache c : caches) {
                Paint tempTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                tempTextPaint.setColor(Color.WHITE);
                tempTextPaint.setTextSize(c.textSize);
                canvas.drawText(c.translation, c.xPos, c.yPos, tempTextPaint);
            }
            preview.setImageBitmap(bImage);
            showAds();
        } else {
            // With no usable cache, text is recognized from the file on disk rather than from
            // bImage; the result arrives later in drawTextResult.
            textRecon(Uri.fromFile(new File(image.img_url)));
        }
    }

    /**
     * Starts the cache check or recognition once the storage request comes back. This covers the
     * case where onCreate skipped it because the permission was not yet held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            checkCacheOrRecognize();
        }
    }

    /**
     * Runs on every resume, so the storage permission is asked for again until it is held; once it
     * is granted, nothing happens here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The rationale dialog is given REQUEST_STORAGE_PERMISSION along with the permission to
        // ask for and the messages to show.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ConfirmationDialogFragment
                    .newInstance(R.string.camera_permission_confirmation,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_STORAGE_PERMISSION, R.string.camera_permission_not_granted)
                    .show(getSupportFragmentManager(), FRAGMENT_PERMISSION);

        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // System permission prompt; its answer arrives at onRequestPermissionsResult under
            // REQUEST_STORAGE_PERMISSION.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_STORAGE_PERMISSION);
        }

    }

    /**
     * Reads the translated lines saved for this image under "cache_" plus its id. The anonymous
     * TypeToken subclass keeps the generic type ArrayList<TranslateCache>, so Gson can rebuild
     * typed elements. Callers check the result for null.
     */
    public ArrayList<TranslateCache> getCache() {
        Type type = new TypeToken<ArrayList<TranslateCache>>() {
        }.getType();
        return DataUtil.getAnyModelCache(type, "cache_" + image.id, getApplicationContext());
    }

    /**
     * Reads the two backdrop corners saved under "cachepts_" plus the image id, using the same
     * TypeToken approach.
     */
    public ArrayList<PT> getCachePTS() {
        Type type = new TypeToken<ArrayList<PT>>() {
        }.getType();
        return DataUtil.getAnyModelCache(type, "cachepts_" + image.id, getApplicationContext());
    }

    /**
     * Paints a rounded, half-transparent black box into the given bitmap in place and returns that
     * same object. pts must hold at least two points: index 0 is the top-left and index 1 the
     * bottom-right of the text area. Canvas can only draw on a mutable bitmap.
     */
    public Bitmap drawBack(Bitmap bitmap, ArrayList<PT> pts) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#80000000")); // Make sure this has an alpha channel!
        paint.setStyle(Paint.Style.FILL);
        // Pads the area by 24 px on each side and rounds the corners with a 44 px radius. Example:
        // corners (10, 20) and (200, 70) give a box from (-14, -4) to (224, 94), and the parts
        // outside the bitmap are clipped.
        canvas.drawRoundRect(new RectF(pts.get(0).x - 24, pts.get(0).y - 24, pts.get(1).x + 24, pts.get(1).y + 24), 44, 44, paint);
        return bitmap;
    }


    /**
     * Receives the recognizer's result. It lays a backdrop over the area spanning every recognized
     * line, then draws each line's translation in that line's box, picking a cloud or on-device
     * translator by connectivity. Each line's text, baseline and size go into translateCaches.
     * When the last line's translation step completes, its callback shows the result, saves the
     * caches, closes the dialog and may show an ad.
     */
    public void drawTextResult(FirebaseVisionText visionText) {
        // For an empty result nothing is drawn or cached and the plain photo stays on screen;
        // textRecon had already closed the recognizing dialog.
        if (visionText.getText().length() > 0) {
            List<Integer> lefts = new ArrayList<>();
            List<Integer> tops = new ArrayList<>();
            List<Integer> rights = new ArrayList<>();
            List<Integer> bottoms = new ArrayList<>();
            ArrayList<PT> pts = new ArrayList<>();
            List<FirebaseVisionText.Line> combinedLines = new ArrayList<>();


            // Flattens the blocks into one list of lines in block order and records each line's
            // box edges. A line's position in combinedLines is the index used later to spot the
            // last line.
            for (FirebaseVisionText.TextBlock block : visionText.getTextBlocks()) {
                List<FirebaseVisionText.Line> lines = block.getLines();
                for (FirebaseVisionText.Line l : lines) {
                    Rect boundingBox = l.getBoundingBox();
                    lefts.add(boundingBox.left);
                    tops.add(boundingBox.top);
                    rights.add(boundingBox.right);
                    bottoms.add(boundingBox.bottom);
                    combinedLines.add(l);
                }
            }


            // Corner a takes the smallest left and top over all lines and corner b the largest
            // right and bottom, so the pair spans every line box. Example: boxes (10, 20, 110, 40)
            // and (30, 50, 200, 70) give a = (10, 20) and b = (200, 70).
            PT a = new PT();
            a.x = Collections.min(lefts);
            a.y = Collections.min(tops);
            pts.add(a);


            PT b = new PT();
            b.x = Collections.max(rights);
            b.y = Collections.max(bottoms);
            pts.add(b);
            try {
                // The backdrop goes in before any text, so the white lines are drawn over it.
                bImage = drawBack(bImage, pts);
                // A new dialog for the translation phase; textRecon's success callback closed the
                // recognition dialog before this method ran.
                showProgress("Translating...");

                if (AdsManager.getInstance().isOnline()) {
                    // Builds a fresh cloud client on each call; all the TranslateTask instances
                    // below share the one it produces.
                    getTranslateService();

                    Canvas canvas = new Canvas(bImage);
                    ArrayList<TranslateCache> translateCaches = new ArrayList<>();
                    int index = 0;

                    for (final FirebaseVisionText.Line line : combinedLines) {
                        if (!image.lang_1_code.equals(image.lang_2_code)) {
                            // Each asynchronous callback needs its own copy of the loop index,
                            // because index keeps changing after the task starts.
                            final int finalIndex = index;

                            // Starts one asynchronous request per line. Both callbacks draw onto
                            // the shared canvas and append to the shared translateCaches list.
                            final TranslateTask task = new TranslateTask(line.getText(), image.lang_1_code, image.lang_2_code, translate, new TranslateTask.Callback() {
                                @Override
                                public void onError(Exception ex) {
                                    // When a request fails, the original line is drawn in its box
                                    // at the bottom-left, so the line still shows and the cache
                                    // still gets an entry for it.
                                    ex.printStackTrace();
                                    Paint tempTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                    tempTextPaint.setColor(Color.WHITE);
                                    tempTextPaint.setTextSize(calculateMaxTextSize(line.getText(), tempTextPaint, line.getBoundingBox().width(), line.getBoundingBox().height()));
                                    RectF r = new RectF(line.getBoundingBox());
                                    canvas.drawText(line.getText(), r.left, r.bottom, tempTextPaint);

                                    TranslateCache c = new TranslateCache();
                                    c.translation = line.getText();
                                    c.xPos = r.left;
                                    c.yPos = r.bottom;
                                    c.textSize = tempTextPaint.getTextSize();
                                    translateCaches.add(c);

                                    // Completion is tied to the callback of the last line's task.
                                    // That callback puts bImage on screen, saves both caches,
                                    // closes the dialog and may show an ad.
                                    if (finalIndex == combinedLines.size() - 1) {
                                        preview.setImageBitmap(bImage);
                                        if (translateCaches.size() > 0) {
                                            DataUtil.saveAnyModelCache(translateCaches, "cache_" + image.id, RecognizeActivity.this);
                                            DataUtil.saveAnyModelCache(pts, "cachepts_" + image.id, RecognizeActivity.this);
                                        }
                                        hideProgress();
                                        showAds();
                                    }
                                }

                                @Override
                                public void onTranslated(String translation) {
                                    Paint oldTextPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
                                    Paint tempTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                    // The returned size is discarded. This call only leaves
                                    // oldTextPainter at the size where the original text first
                                    // reached the box width, for the ascent comparison below.
                                    calculateMaxTextSize(line.getText(), oldTextPainter, line.getBoundingBox().width(), line.getBoundingBox().height());

                                    tempTextPaint.setColor(Color.WHITE);
                                    // The translation is sized on its own to fill the same width,
                                    // so a shorter translation gets a larger size than the
                                    // original and a longer one a smaller size.
                                    tempTextPaint.setTextSize(calculateMaxTextSize(translation, tempTextPaint, line.getBoundingBox().width(), line.getBoundingBox().height()));

                                    RectF r = new RectF(line.getBoundingBox());
                                    // Ascent is negative, so a larger translation gives a negative
                                    // offset and the baseline moves down by half the difference.
                                    // Example: with an original ascent of -20 and a translation
                                    // ascent of -30, offsetY = -10 and the text is drawn 5 px
                                    // below the box bottom.
                                    float offsetY = tempTextPaint.ascent() - oldTextPainter.ascent();
                                    canvas.drawText(translation, r.left, r.bottom - (offsetY / 2), tempTextPaint);

                                    TranslateCache c = new TranslateCache();
                                    c.translation = translation;
                                    c.xPos = r.left;
                                    // The adjusted baseline is what gets cached, so a replay draws
                                    // the line at the same spot.
                                    c.yPos = r.bottom - (offsetY / 2);
                                    c.textSize = tempTextPaint.getTextSize();
                                    translateCaches.add(c);


                                    if (finalIndex == combinedLines.size() - 1) {
                                        preview.setImageBitmap(bImage);
                                        if (translateCaches.size() > 0) {
                                            DataUtil.saveAnyModelCache(translateCaches, "cache_" + image.id, RecognizeActivity.this);
                                            DataUtil.saveAnyModelCache(pts, "cachepts_" + image.id, RecognizeActivity.this);
                                        }
                                        hideProgress();
                                        showAds();
                                    }
                                }
                            });
                            task.execute();
                        } else {
                            // When source and target codes are identical there is no translation.
                            // The original line text is sized to fill the box width, drawn with
                            // its baseline on the box bottom and cached as is.
                            Paint tempTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            tempTextPaint.setColor(Color.WHITE);
                            tempTextPaint.setTextSize(calculateMaxTextSize(line.getText(), tempTextPaint, line.getBoundingBox().width(), line.getBoundingBox().height()));
                            RectF r = new RectF(line.getBoundingBox());
                            canvas.drawText(line.getText(), r.left, r.bottom, tempTextPaint);

                            TranslateCache c = new TranslateCache();
                            c.translation = line.getText();
                            c.xPos = r.left;
                            c.yPos = r.bottom;
                            c.textSize = tempTextPaint.getTextSize();
                            translateCaches.add(c);

                            // Same completion step as in the callbacks, run inline when this
                            // branch reaches the last line.
                            if (index == combinedLines.size() - 1) {
                                preview.setImageBitmap(bImage);
                                if (translateCaches.size() > 0) {
                                    DataUtil.saveAnyModelCache(translateCaches, "cache_" + image.id, RecognizeActivity.this);
                                    DataUtil.saveAnyModelCache(pts, "cachepts_" + image.id, RecognizeActivity.this);
                                }
                                hideProgress();
                                showAds();
                            }
                        }
                        index++;
                    }


                } else {
                    // Offline path: the source and target codes are mapped to on-device translator
                    // languages.
                    FirebaseTranslatorOptions options =
                            new FirebaseTranslatorOptions.Builder()
                                    .setSourceLanguage(FirebaseTranslateLanguage.languageForLanguageCode(image.lang_1_code))
                                    .setTargetLanguage(FirebaseTranslateLanguage.languageForLanguageCode(image.lang_2_code))
                                    .build();

                    // One translator serves all lines. Each line below calls downloadModelIfNeeded
                    // on it and translates only after that task succeeds.
                    final FirebaseTranslator translatorOffline = FirebaseNaturalLanguage.getInstance().getTranslator(options);

                    // Built with no download constraints set.
                    FirebaseModelDownloadConditions conditions = new FirebaseModelDownloadConditions.Builder()
                            .build();

                    Canvas canvas = new Canvas(bImage);
                    int index = 0;
                    ArrayList<TranslateCache> translateCaches = new ArrayList<>();
                    for (final FirebaseVisionText.Line line : combinedLines) {
                        // A download request is issued for each line, and each line goes on
                        // independently once its own request succeeds.
                        Task<Void> downloadTask = translatorOffline.downloadModelIfNeeded(conditions);
                        final int finalIndex = index;
                        downloadTask.addOnSuccessListener(
                                new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void v) {
                                        // The model is present, so this line is translated.
                                        // Success draws the translation the same way as the online
                                        // path, and failure draws the original text.
                                        translatorOffline.translate(line.getText())
                                                .addOnSuccessListener(new OnSuccessListener<String>() {
                                                    @Override
                                                    public void onSuccess(String s) {

                                                        Paint oldTextPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
                                                        Paint tempTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                                        calculateMaxTextSize(line.getText(), oldTextPainter, line.getBoundingBox().width(), line.getBoundingBox().height());

                                                        tempTextPaint.setColor(Color.WHITE);
                                                        tempTextPaint.setTextSize(calculateMaxTextSize(s, tempTextPaint, line.getBoundingBox().width(), line.getBoundingBox().height()));

                                                        RectF r = new RectF(line.getBoundingBox());
                                                        // Same baseline shift as the online path: half the
                                                        // ascent difference between the translation's size
                                                        // and the original's overshooting fit size.
                                                        float offsetY = tempTextPaint.ascent() - oldTextPainter.ascent();
                                                        canvas.drawText(s, r.left, r.bottom - (offsetY / 2), tempTextPaint);
                                                        TranslateCache c = new TranslateCache();
                                                        c.translation = s;
                                                        c.xPos = r.left;
                                                        c.yPos = r.bottom - (offsetY / 2);
                                                        c.textSize = tempTextPaint.getTextSize();
                                                        translateCaches.add(c);

                                                        if (finalIndex == combinedLines.size() - 1) {
                                                            preview.setImageBitmap(bImage);
                                                            if (translateCaches.size() > 0) {
                                                                DataUtil.saveAnyModelCache(translateCaches, "cache_" + image.id, RecognizeActivity.this);
                                                                DataUtil.saveAnyModelCache(pts, "cachepts_" + image.id, RecognizeActivity.this);
                                                            }

                                                            hideProgress();
                                                            showAds();
                                                        }
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {
                                                        // Translation failed for this line, so the original
                                                        // text is drawn and cached in its place.
                                                        Paint tempTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                                        tempTextPaint.setColor(Color.WHITE);
                                                        tempTextPaint.setTextSize(calculateMaxTextSize(line.getText(), tempTextPaint, line.getBoundingBox().width(), line.getBoundingBox().height()));
                                                        RectF r = new RectF(line.getBoundingBox());
                                                        canvas.drawText(line.getText(), r.left, r.bottom, tempTextPaint);

                                                        TranslateCache c = new TranslateCache();
                                                        c.translation = line.getText();
                                                        c.xPos = r.left;
                                                        c.yPos = r.bottom;
                                                        c.textSize = tempTextPaint.getTextSize();
                                                        translateCaches.add(c);

                                                        if (finalIndex == combinedLines.size() - 1) {
                                                            preview.setImageBitmap(bImage);
                                                            if (translateCaches.size() > 0) {
                                                                DataUtil.saveAnyModelCache(translateCaches, "cache_" + image.id, RecognizeActivity.this);
                                                                DataUtil.saveAnyModelCache(pts, "cachepts_" + image.id, RecognizeActivity.this);
                                                            }
                                                            hideProgress();
                                                            showAds();
                                                        }
                                                    }
                                                });
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        // Without a model nothing is translated; only the dialog is closed.
                                        hideProgress();
                                    }
                                });
                        index++;
                    }
                }
            } catch (Exception e) {
                // Errors thrown while the drawing is set up or the translators are started end up
                // here; the dialog is closed and an ad may show.
                e.printStackTrace();
                hideProgress();
                showAds();
            }
        }
    }

    /**
     * Loads the full saved image list stored under "images".
     */
    public ArrayList<ImageTranslate> getImages() {
        Type type = new TypeToken<ArrayList<ImageTranslate>>() {
        }.getType();
        return DataUtil.getAnyModelCache(type, "images", getApplicationContext());
    }

    /**
     * Loads the favourites list stored under "images_fav"; addFav and replaceImage both use it.
     */
    public ArrayList<ImageTranslate> getImagesFav() {
        Type type = new TypeToken<ArrayList<ImageTranslate>>() {
        }.getType();
        return DataUtil.getAnyModelCache(type, "images_fav", getApplicationContext());
    }

    /**
     * Loads the cached language list stored under "langs".
     */
    public ArrayList<Lang> getLang() {
        Type type = new TypeToken<ArrayList<Lang>>() {
        }.getType();
        return DataUtil.getAnyModelCache(type, "langs", getApplicationContext());
    }

    /**
     * Builds the cloud translation client into translate. Credentials come from a raw resource and
     * the host from a string resource. An IOException is only printed, which leaves translate as
     * it was.
     */
    public void getTranslateService() {
        // Lifts every StrictMode thread check for the calling thread, so disk or network work done
        // on that thread is not flagged.
        StrictMode.ThreadPolicy policy =
                new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            InputStream is = getResources().openRawResource(R.raw.credentials);
            GoogleCredentials myCredentials = GoogleCredentials.fromStream(is);
            is.close();
            TranslateOptions translateOptions = TranslateOptions.newBuilder().setCredentials(myCredentials).setHost(getString(R.string.translate_host)).build();
            translate =
                    translateOptions.getService();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Dismisses only the dialog that is still referenced and showing; clearing the field makes a
     * second call do nothing.
     */
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

    /**
     * Handles the crop screen and the language picker. Both update the record's time, store it
     * through replaceImage and reload the photo with forceRecognize set, so the new state is
     * recognized again rather than replayed from the cache.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            // A cancelled or failed crop changes nothing.
            if (resultCode == Activity.RESULT_OK) {
                clear = false;
                image.time = System.currentTimeMillis();
                // The record now points at the cropped file, so later decodes, recognition and
                // crops use that file.
                image.img_url = result.getUri().getPath();
                replaceImage(image);
                // Set before the reload so that onPostExecute runs recognition. With
                // forceRecognize true it calls textRecon directly and skips the cache, which still
                // holds the uncropped drawing until the new run saves its own entries.
                needImage = true;
                new loadImage().execute(true);
            }
        } else if (requestCode == LANG_REQUEST && resultCode == LANG_REQUEST) {
            clear = false;
            image.time = System.currentTimeMillis();
            // The target language name and code come back as the "lang" and "code" extras.
            image.lang_2 = data.getStringExtra("lang");
            image.lang_2_code = data.getStringExtra("code");
            replaceImage(image);
            // Reloads the plain photo and recognizes it again instead of checkCacheOrRecognize,
            // because both the shown bitmap and the cached drawing hold the previous translation.
            needImage = true;
            new loadImage().execute(true);
        }
    }

    /**
     * Reads the record from the intent, starts decoding in the background and wires the more and
     * close buttons. It also stores both language codes in preferences under "code1" and "code2".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recognize);
        langs = getLang();
        image = (ImageTranslate) getIntent().getSerializableExtra("image");
        preview = findViewById(R.id.preview);

        // The decode task's onPostExecute closes this dialog.
        showProgress("Preparing Image...");
        new loadImage().execute(false);

        btn_more = findViewById(R.id.btn_more);
        btn_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomSheet();
            }
        });

        btn_close = findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        AppPreferences.getInstance(this).saveData("code1", image.lang_1_code);
        AppPreferences.getInstance(this).saveData("code2", image.lang_2_code);

        // loadImage runs in the background, so bImage is still null here. needImage is set, and
        // recognition starts from onPostExecute after decoding.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            checkCacheOrRecognize();
        }


    }

    /**
     * Writes image over the stored entry with the same id. For a favourite it updates both the
     * favourites list and the main list, otherwise only the main list, so the favourites list has
     * to exist when image.fav is true.
     */
    public void replaceImage(ImageTranslate image) {
        if (image.fav) {

            ArrayList<ImageTranslate> imagesFav = getImagesFav();

            for (int i = 0; i < imagesFav.size(); i++) {
                ImageTranslate imageTranslate = imagesFav.get(i);
                if (imageTranslate.id.equals(image.id)) {
                    imagesFav.set(i, image);
                }
            }
            DataUtil.saveAnyModelCache(imagesFav, "images_fav", this);

            ArrayList<ImageTranslate> images = getImages();

            for (int i = 0; i < images.size(); i++) {
                ImageTranslate imageTranslate = images.get(i);
                if (imageTranslate.id.equals(image.id)) {
                    images.set(i, image);
                }
            }
            DataUtil.saveAnyModelCache(images, "images", this);


        } else {
            ArrayList<ImageTranslate> images = getImages();

            for (int i = 0; i < images.size(); i++) {
                ImageTranslate imageTranslate = images.get(i);
                if (imageTranslate.id.equals(image.id)) {
                    images.set(i, image);
                }
            }
            DataUtil.saveAnyModelCache(images, "images", this);


        }
    }

    /**
     * Writes the bitmap as a JPEG into a new entry in the shared image collection and offers it
     * through a share chooser. It shares whatever bitmap is passed in, so from the menu this is
     * the translated image or the plain photo, depending on the hide state.
     */
    public void shareBitmap(Bitmap bitmap) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");


        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "Show Translate");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The content Uri of the new entry is both the target of the write and the stream handed
        // to the receiving app.
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        try {
            OutputStream outstream = getContentResolver().openOutputStream(uri);
            // Quality 100 is the highest JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
            outstream.close();
        } catch (Exception e) {
            // nothing is shared if the image could not be written
            return;
        }


        share.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(share, "Share Image"));

    }

    /**
     * Users that AdsManager reports as premium see no ads.
     */
    public void showAds() {
        if (!AdsManager.getInstance().isPremium(this)) {
            AdsManager.getInstance().showAds();
        }
    }

    /**
     * Builds and shows the action sheet. Item positions stay fixed whatever the labels say: 0
     * crop, 1 favourite toggle, 2 target language, 3 hide or show translation, 4 share. The labels
     * of items 1 and 3 follow image.fav and clear.
     */
    public void showBottomSheet() {
        String[] items;
        if (!image.fav) {
            items = clear ? new String[]{"Crop Image", "Add to Favorites", "Change Language", "Show Translation", "Share Image"} : new String[]{"Crop Image", "Add to Favorites", "Change Language", "Hide Translation", "Share Image"};
        } else {
            items = clear ? new String[]{"Crop Image", "Remove from Favorites", "Change Language", "Show Translation", "Share Image"} : new String[]{"Crop Image", "Remove from Favorites", "Change Language", "Hide Translation", "Share Image"};
        }
        BottomSheet.Builder builder = new BottomSheet.Builder(this);
        builder.setTitle("Actions")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // The crop result comes back through onActivityResult under
                            // CropImage's request code.
                            CropImage.activity(Uri.fromFile(new File(image.img_url))).start(RecognizeActivity.this);
                            builder.dismiss();
                        } else if (which == 1) {
                            // The flag is flipped first because addFav reads the new value to
                            // decide between adding and removing.
                            image.fav = !image.fav;
                            addFav(image);
                            builder.dismiss();
                        } else if (which == 2) {
                            String code = "";
                            // Finds the code for the current target language name. If several
                            // entries match, the last one wins, and if none does, the code stays
                            // empty.
                            for (Lang lang : langs) {
                                if (lang.lang.equals(image.lang_2)) {
                                    code = lang.code;
                                }
                            }
                            Intent intent = new Intent(RecognizeActivity.this, LanguagesActivity.class);
                            intent.putExtra("code", code);
                            intent.putExtra("lang", image.lang_2);
                            // Tells the picker it is choosing the second, target, language;
                            // onActivityResult handles its answer under LANG_REQUEST.
                            intent.putExtra("select_lang1", false);
                            startActivityForResult(intent, LANG_REQUEST);
                            builder.dismiss();
                        } else if (which == 3) {
                            // When the translation is hidden, it is drawn again onto the plain
                            // bitmap already shown, from the cache or through recognition if there
                            // is no cache.
                            if (clear) {
                                checkCacheOrRecognize();
                            } else {
                                // Clearing bImage first makes any cache check started during the
                                // reload defer itself. With forceRecognize false, the reload only
                                // shows the plain photo unless needImage was set in the meantime.
                                bImage = null;
                                new loadImage().execute(false);
                            }
                            // Toggled after the action starts, so the next menu shows the opposite
                            // label.
                            clear = !clear;
                        } else if (which == 4) {
                            // Shares the bitmap as it is held right now, translated or plain.
                            shareBitmap(bImage);
                        }
                    }
                })
                .setContentType(1)
                .setDarkTheme(false)
                .setFullWidth(false)
                .setCellHeight((int) RecognizeActivity.convertDpToPixel(50, this))
                .setDividers(false)
                .setWindowDimming(50)
                .setTitleMultiline(false)
                .setBackgroundColor(Color.WHITE)
                .setTitleTextColor(Color.BLACK)
                .setItemTextColor(Color.BLACK)
                .setCallback(new BottomSheetCallback() {
                    @Override
                    public void onShown() {

                    }

                    @Override
                    public void onDismissed() {

                    }
                })
                .show();

    }


    /**
     * Creates and shows a new dialog on each call that the user cannot cancel, replacing the
     * reference in progressDialog.
     */
    public void showProgress(String m) {
        progressDialog = new ProgressDialog(this, R.style.AlertDialogTheme);
        progressDialog.setMessage(m);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Recognizes text in the file at uri and hands the result to drawTextResult. It uses the cloud
     * recognizer when there is a connection and the on-device one otherwise. A recognition failure
     * or an IOException while reading the file closes the dialog and draws nothing.
     */
    public void textRecon(Uri uri) {
        try {
            showProgress("Recognizing...");
            FirebaseVisionImage visionImage = FirebaseVisionImage.fromFilePath(this, uri);
            if (AdsManager.getInstance().isOnline()) {
                FirebaseVisionTextRecognizer detector;
                // A specific source code is passed as a language hint; null or "auto" lets the
                // cloud recognizer run without hints.
                if (image.lang_1_code != null && !image.lang_1_code.equals("auto")) {
                    FirebaseVisionCloudTextRecognizerOptions options =
                            new FirebaseVisionCloudTextRecognizerOptions.Builder()
                                    .setLanguageHints(Arrays.asList(image.lang_1_code))
                                    .build();

                    detector = FirebaseVision.getInstance().getCloudTextRecognizer(options);

                } else {
                    detector = FirebaseVision.getInstance().getCloudTextRecognizer();

                }


                detector.processImage(visionImage)
                        .addOnSuccessListener(
                                new OnSuccessListener<FirebaseVisionText>() {
                                    @Override
                                    public void onSuccess(FirebaseVisionText visionText) {
                                        // The recognizing dialog is closed before drawTextResult
                                        // opens its translating dialog, so progressDialog never
                                        // has to track two at once.
                                        hideProgress();
                                        drawTextResult(visionText);
                                    }
                                })
                        .addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        hideProgress();
                                    }
                                });
            } else {
                // The on-device recognizer takes no language hints.
                FirebaseVision.getInstance().getOnDeviceTextRecognizer().processImage(visionImage)
                        .addOnSuccessListener(
                                new OnSuccessListener<FirebaseVisionText>() {
                                    @Override
                                    public void onSuccess(FirebaseVisionText visionText) {
                                        hideProgress();
                                        drawTextResult(visionText);
                                    }
                                })
                        .addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        hideProgress();
                                    }
                                });
            }
        } catch (IOException e) {
            hideProgress();
            e.printStackTrace();
        }
    }

    /**
     * Decodes image.img_url off the main thread, rotates it by its EXIF orientation and then
     * installs it as bImage. The boolean argument decides what a pending request in needImage does
     * afterwards: false checks the cache first, true recognizes from scratch.
     */
    public class loadImage extends AsyncTask<Boolean, Void, Bitmap> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes writes from the
         * background step visible to onPostExecute.
         */
        private boolean forceRecognize = false;


        @Override
        protected Bitmap doInBackground(Boolean... booleans) {
            forceRecognize = booleans[0];
            // A local bitmap: the field is set in onPostExecute, on the main thread, so onCreate's
            // check always finds it null while decoding runs.
            Bitmap bImage = BitmapFactory.decodeFile(image.img_url);

            try {
                // A file that can't be decoded gives null, which is returned as it is.
                Bitmap copy = bImage.copy(Bitmap.Config.ARGB_8888, true);
                // Only the three plain rotations are handled; any other orientation value,
                // including the normal default, leaves the matrix as the identity.
                ExifInterface exif = new ExifInterface(image.img_url);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                Matrix matrix = new Matrix();
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                }

                // The rotation is applied to the mutable ARGB_8888 copy over its full size with
                // filtering, and for 90 or 270 the result has its width and height swapped. If
                // reading EXIF fails, the unrotated decode is returned instead.
                bImage = Bitmap.createBitmap(copy, 0, 0, bImage.getWidth(), bImage.getHeight(), matrix, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bImage;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread, where the field, the view and the dialog are updated.
            bImage = result;
            preview.setImageBitmap(result);
            hideProgress();
            // A request raised while decoding is served now and then cleared, so it runs once.
            if (needImage) {
                if (!forceRecognize) {
                    checkCacheOrRecognize();
                } else {
                    textRecon(Uri.fromFile(new File(image.img_url)));
                }
                needImage = false;
            }

        }
    }
}
