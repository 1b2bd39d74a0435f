/*
 * Lets the user check or crop a picked image and choose a source and target language, then saves a
 * translation record and hands it to RecognizeActivity. The image path arrives in the launching
 * intent's "uri_image" extra, and the starting language codes come from preferences. Language
 * picks go through LanguagesActivity, and the result is matched back by LANG_REQUEST. Each
 * onResume reruns checkOffline, and the translate button is blocked while that check fails.
 */
package com.gartavio.showtranslate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.reflect.TypeToken;
import com.gartavio.showtranslate.models.ImageTranslate;
import com.gartavio.showtranslate.models.Lang;
import com.gartavio.showtranslate.utils.AdsManager;
import com.gartavio.showtranslate.utils.AppPreferences;
import com.gartavio.showtranslate.utils.DataUtil;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.UUID;

public class LangActivity extends AppCompatActivity {

    /**
     * The two language panels and the crop and translate buttons are looked up in onCreate; the
     * fields below hold the state the listeners share.
     */
    private ConstraintLayout btn_crop;
    private ConstraintLayout btn_translate;
    private ImageView preview;
    /**
     * Local file path of the image to translate; a successful crop replaces it, so a later
     * translate uses the cropped file.
     */
    private String uri = "";
    private ConstraintLayout constr_in;
    private ConstraintLayout constr_out;

    private static final String TAG = "LangActivity";
    /**
     * Used both as the request code and as the expected result code, because LanguagesActivity
     * replies with setResult(LANG_REQUEST, ...) rather than RESULT_OK.
     */
    private static final int LANG_REQUEST = 12345;

    private TextView tv_lang_in;
    private TextView tv_lang_out;
    /**
     * Codes of the source (code_1) and target (code_2) languages; the labels tv_lang_in and
     * tv_lang_out show their display names.
     */
    private String code_1;
    private String code_2;
    private ArrayList<Lang> langs;
    /**
     * Records which panel opened the picker, so onActivityResult knows which code and label to
     * overwrite.
     */
    private boolean select_lang1;
    private boolean canNotProceed = false;

    /**
     * Sets canNotProceed when the device is offline and the chosen pair cannot run offline: source
     * "auto" is checked first and returns early, otherwise the Lang entry matching code_2 must
     * have offline set. Only code_2 is checked against the offline flag.
     */
    public void checkOffline() {
        canNotProceed = false;
        if (code_1.equals("auto") && !AdsManager.getInstance().isOnline()) {
            Toast.makeText(LangActivity.this, "Detect Language is not supported in offline mode", Toast.LENGTH_SHORT).show();
            canNotProceed = true;
            return;
        }
        for (Lang lang: langs) {
            if (lang.code.equals(code_2)) {
                if (!lang.offline && !AdsManager.getInstance().isOnline()) {
                    Toast.makeText(LangActivity.this, lang.lang + " is not supported in offline mode", Toast.LENGTH_SHORT).show();
                    canNotProceed = true;
                    break;
                }
            }
        }
    }

    /**
     * Reads the saved translation list from the "images" cache entry; the translate button treats
     * a null result as an empty list.
     */
    public ArrayList<ImageTranslate> getImages() {
        Type type = new TypeToken<ArrayList<ImageTranslate>>() {
        }.getType();
        return DataUtil.getAnyModelCache(type, "images", getApplicationContext());
    }

    /**
     * Loads the cached language list; onCreate iterates it directly, so it must not be null here.
     */
    public ArrayList<Lang> getLang() {
        Type type = new TypeToken<ArrayList<Lang>>() {
        }.getType();
        return DataUtil.getAnyModelCache(type, "langs", getApplicationContext());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult activityResult = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = activityResult.getUri();
                uri = resultUri.getPath();
                Log.e(TAG, uri);
                preview.setImageURI(Uri.fromFile(new File(uri)));
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = activityResult.getError();
                Log.e(TAG, error.getLocalizedMessage());
            }
        } else  if (requestCode == LANG_REQUEST && resultCode == LANG_REQUEST) {
            if (select_lang1) {
                code_1 = data.getStringExtra("code");
                tv_lang_in.setText(data.getStringExtra("lang"));
            } else {
                code_2 = data.getStringExtra("code");
                tv_lang_out.setText(data.getStringExtra("lang"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lang);

        // Calls below such as new File(uri) depend on this extra being present.
        uri = getIntent().getStringExtra("uri_image");

        langs = getLang();

        // Defaults "en" and "es" apply when no pair is saved in preferences.
        code_1 = AppPreferences.getInstance(this).getString("code1", "en");
        code_2 = AppPreferences.getInstance(this).getString("code2", "es");

        preview = findViewById(R.id.preview);
        preview.setImageURI(Uri.fromFile(new File(uri)));

        btn_crop = findViewById(R.id.btn_crop);
        btn_crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropImage.activity(Uri.fromFile(new File(uri))).start(LangActivity.this);
            }
        });
        btn_translate = findViewById(R.id.btn_translate);
        btn_translate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set by checkOffline in onResume; the toast already explained why the tap is
                // ignored.
                if (canNotProceed) {
                    return;
                }
                // When offline, a user without premium is sent to the store and no record is
                // created.
                if  (!AdsManager.getInstance().isOnline() && !AdsManager.getInstance().isPremium(LangActivity.this)) {
                    showPremium();
                    return;
                }
                long time = System.currentTimeMillis();
                ImageTranslate imageTranslate = new ImageTranslate();
                imageTranslate.id = UUID.randomUUID().toString();
                imageTranslate.img_url = uri;
                imageTranslate.lang_1 = tv_lang_in.getText().toString();
                imageTranslate.lang_2 = tv_lang_out.getText().toString();
                imageTranslate.lang_1_code = code_1;
                imageTranslate.lang_2_code = code_2;
                imageTranslate.time = time;
                imageTranslate.fav = false;

                // Appends the new record to the cached list and writes the whole list back under
                // "images" before leaving.
                ArrayList<ImageTranslate> images = new ArrayList<>();
                if (getImages() != null) {
                    images = getImages();
                }
                images.add(imageTranslate);
                DataUtil.saveAnyModelCache(images, "images", LangActivity.this);

                // FLAG_ACTIVITY_NO_HISTORY keeps RecognizeActivity out of the back stack, and
                // finish() removes this screen too.
                startActivity(new Intent(LangActivity.this, RecognizeActivity.class).putExtra("image", imageTranslate).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                finish();
            }
        });

        constr_in = findViewById(R.id.constr_in);
        constr_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select_lang1 = true;
                openLangs(code_1);

            }
        });
        constr_out = findViewById(R.id.constr_out);
        constr_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select_lang1 = false;
                openLangs(code_2);
            }
        });

        tv_lang_in = findViewById(R.id.tv_lang_in);
        tv_lang_out = findViewById(R.id.tv_lang_out);

        // Sets each label from the language list. A code with no match leaves that label at its
        // layout text, and if several entries match, the last one wins.
        for (Lang lang: langs) {
            if (lang.code.equals(code_1)) {
                tv_lang_in.setText(lang.lang);
            }
            if (lang.code.equals(code_2)) {
                tv_lang_out.setText(lang.lang);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkOffline();
    }

    /**
     * Finds the display name for the current code (empty if there is no match), then opens the
     * picker with the code, the name and which side is being chosen.
     */
    public void openLangs(String code) {
        String name = "";
        for (Lang lang: langs) {
            if (lang.code.equals(code)) {
                name = lang.lang;
            }
        }

        Intent intent = new Intent(this, LanguagesActivity.class);
        intent.putExtra("code", code);
        intent.putExtra("lang", name);
        intent.putExtra("select_lang1", select_lang1);
        startActivityForResult(intent, LANG_REQUEST);
    }

    public void showPremium() {
        Intent intent = new Intent(this, StoreActivity.class);
        startActivity(intent);
    }
}
