/*
 * Runs the start screen. It seeds the cached language list on first launch and shows the saved
 * translations for the current listType. loadImages rebuilds that list on every resume and on each
 * tab button. Lists are stored through DataUtil under "images" for recent and "images_fav" for
 * pinned, and the DELETE broadcast edits those same stored lists. A tapped translation opens
 * RecognizeActivity; a picked photo is copied into app storage and handed to LangActivity by its
 * path.
 */
package com.gartavio.showtranslate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gartavio.showtranslate.adapter.MainAdapter;
import com.gartavio.showtranslate.models.ImageTranslate;
import com.gartavio.showtranslate.models.Lang;
import com.gartavio.showtranslate.utils.AdsManager;
import com.gartavio.showtranslate.utils.DataUtil;
import com.gartavio.showtranslate.utils.ItemClickSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Launcher screen: the history of translations, recent or pinned, with ad slots between the rows.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Static, so the chosen tab outlives this activity instance and is shared by every
     * MainActivity; the two buttons set it and loadImages reads it to pick the stored list.
     */
    public static int listType = MainAdapter.RECENT;

    private static final String TAG = "MainActivity";
    private static final int PICK_IMAGE = 1;
    /**
     * Number of rows between ad slots: with 3, a slot sits before the 1st, 4th, 7th and so on
     * translation shown.
     */
    private static final int ADS_EVERY = 3;

    private RecyclerView rec_images;
    private Button btn_recent;
    private Button btn_pinned;
    private Button btn_new;
    private MainAdapter adapter;
    /**
     * The adapter keeps this same reference, so the list is cleared and refilled in place rather
     * than replaced; bare Object entries mark ad slots.
     */
    private final ArrayList<Object> images = new ArrayList<>();

    /**
     * Removes the entry with the broadcast id from the stored list of the broadcast type.
     */
    BroadcastReceiver deleteBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An absent or unknown type extra counts as recent; only PINNED selects the pinned
            // list.
            String key = intent.getIntExtra("type", MainAdapter.RECENT) == MainAdapter.PINNED ? "images_fav" : "images";
            ArrayList<ImageTranslate> stored = getImages(key);
            if (stored == null) {
                return;
            }
            for (int i = 0; i < stored.size(); i++) {
                // Only the first entry with a matching id is removed; with no match the list is
                // saved back unchanged.
                if (stored.get(i).id.equals(intent.getStringExtra("id"))) {
                    stored.remove(i);
                    break;
                }
            }
            // The shown rows are not rebuilt here; they change on the next loadImages call, such
            // as the next onResume.
            DataUtil.saveAnyModelCache(stored, key, MainActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs before the views are set up; AdsManager ignores repeat calls for the same
        // Application.
        AdsManager.getInstance().init(this);
        // The bundled list is written only when no "langs" entry exists yet, so later launches
        // keep whatever is cached.
        if (getLang() == null) {
            saveLangs();
        }

        rec_images = findViewById(R.id.rec_images);
        rec_images.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MainAdapter(this, images);
        rec_images.setAdapter(adapter);
        ItemClickSupport.addTo(rec_images).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Ad slots are not translations and open nothing.
                if (images.get(position) instanceof ImageTranslate) {
                    startActivity(new Intent(MainActivity.this, RecognizeActivity.class).putExtra("image", (ImageTranslate) images.get(position)));
                }
            }
        });

        btn_recent = findViewById(R.id.btn_recent);
        btn_recent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listType = MainAdapter.RECENT;
                loadImages();
            }
        });
        btn_pinned = findViewById(R.id.btn_pinned);
        btn_pinned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listType = MainAdapter.PINNED;
                loadImages();
            }
        });
        btn_new = findViewById(R.id.btn_new);
        btn_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
            }
        });

        registerReceiver(deleteBroadcast, new IntentFilter("DELETE"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up entries added or removed by other screens while this
        // one was hidden.
        loadImages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(deleteBroadcast);
    }

    /**
     * Shows the stored list of the current type, newest first, with an ad slot before every
     * ADS_EVERY rows.
     */
    public void loadImages() {
        images.clear();
        ArrayList<ImageTranslate> stored = getImages(listType == MainAdapter.PINNED ? "images_fav" : "images");
        if (stored != null) {
            for (int i = stored.size() - 1; i >= 0; i--) {
                // The count runs over shown rows from the newest. Example: 5 stored entries s0..s4
                // give ad, s4, s3, s2, ad, s1, s0, seven items; one entry gives ad, s0. An empty
                // or missing list gives no slot at all.
                if ((stored.size() - 1 - i) % ADS_EVERY == 0) {
                    images.add(new Object());
                }
                images.add(stored.get(i));
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked photo is copied into the app's files, so its path stays readable later.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            // A random UUID name keeps each copy distinct; the .jpg suffix is used whatever the
            // picked format.
            File file = new File(getFilesDir(), UUID.randomUUID().toString() + ".jpg");
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                Log.e(TAG, "Could not copy the photo", e);
                return;
            }
            // The extra carries a filesystem path, not a content URI; on a failed copy this line
            // is never reached.
            startActivity(new Intent(this, LangActivity.class).putExtra("uri_image", file.getPath()));
        }
    }

    public ArrayList<ImageTranslate> getImages(String key) {
        // The anonymous TypeToken subclass keeps the element type, so Gson builds ImageTranslate
        // objects; returns null when the key was never saved.
        Type type = new TypeToken<ArrayList<ImageTranslate>>() {
        }.getType();
        return DataUtil.getAnyModelCache(type, key, getApplicationContext());
    }

    public ArrayList<Lang> getLang() {
        Type type = new TypeToken<ArrayList<Lang>>() {
        }.getType();
        return DataUtil.getAnyModelCache(type, "langs", getApplicationContext());
    }

    /**
     * Stores the language list shipped in res/raw; its first entry is "auto", Detect Language.
     */
    private void saveLangs() {
        Type type = new TypeToken<ArrayList<Lang>>() {
        }.getType();
        // Parsed from the raw JSON resource and saved under "langs", where getLang reads it back.
        ArrayList<Lang> langs = new Gson().fromJson(new InputStreamReader(getResources().openRawResource(R.raw.langs)), type);
        DataUtil.saveAnyModelCache(langs, "langs", this);
    }
}
