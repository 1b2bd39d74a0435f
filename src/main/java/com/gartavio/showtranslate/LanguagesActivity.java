/*
 * Shows a searchable list of cached languages and returns the user's pick to the caller as "code"
 * and "lang" extras, with the result code LANG_REQUEST. The caller's extras set the title, the
 * highlighted current code and the "recently" label. For the target side, the first cached entry
 * is removed before the list reaches LangAdapter. Typing in the search view filters the adapter on
 * each change.
 */
package com.gartavio.showtranslate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.gartavio.showtranslate.adapter.LangAdapter;
import com.gartavio.showtranslate.models.Lang;
import com.gartavio.showtranslate.utils.DataUtil;
import com.gartavio.showtranslate.utils.ItemClickSupport;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class LanguagesActivity extends AppCompatActivity {

    private RelativeLayout rel_recently;
    private TextView tv_lang_recently;
    private SearchView searchView;
    private RecyclerView rec_lang;
    private LangAdapter adapter;
    private LinearLayoutManager manager;
    /**
     * Defaults to true when the extra is missing, which means the source-side title and the full
     * list.
     */
    boolean select_lang1;
    private TextView tv_from_to;
    String lang;
    String code;
    private ArrayList<Lang> langs;
    private Toolbar toolbar;
    private NestedScrollView nest_scroll;

    private static final String TAG = "LanguagesActivity";
    /**
     * Must equal the value LangActivity checks as the result code, or the pick is ignored there.
     */
    private static final int LANG_REQUEST = 12345;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_languages);
        langs = getLang();
        lang = getIntent().getStringExtra("lang");
        code = getIntent().getStringExtra("code");
        select_lang1 = getIntent().getBooleanExtra("select_lang1", true);
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (select_lang1) {
            setTitle("Translate From");
        } else {
            setTitle("Translate To");
            // Removes the first cached entry so it cannot be chosen as a target; this needs a
            // non-empty list.
            langs.remove(0);
        }
        nest_scroll = findViewById(R.id.nest_scroll);

        rel_recently = findViewById(R.id.rel_recently);
        rel_recently.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving through back sets no result, so the caller keeps its current language.
                onBackPressed();
            }
        });

        tv_lang_recently = findViewById(R.id.tv_lang_recently);
        tv_lang_recently.setText(lang);

        searchView = findViewById(R.id.searchView);
        searchView.setIconifiedByDefault(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The adapter is created further down in onCreate; text changes only arrive after
                // onCreate has finished, so it is set by then.
                adapter.getFilter().filter(newText);
                return true;
            }
        });

        rec_lang = findViewById(R.id.rec_lang);
        manager = new LinearLayoutManager(this);
        rec_lang.setLayoutManager(manager);
        adapter = new LangAdapter(this, code, langs);
        rec_lang.setAdapter(adapter);

        ItemClickSupport.addTo(rec_lang).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // The position is passed straight to adapter.getItem, so the chosen entry is what
                // the adapter returns for it while a search filter is active.
                Lang lang = adapter.getItem(position);
                Intent intent = new Intent();
                intent.putExtra("code", lang.code);
                intent.putExtra("lang", lang.lang);
                setResult(LANG_REQUEST, intent);
                finish();
                // Resets the scroll position and hides the keyboard after finish(), while the
                // window is still attached.
                nest_scroll.scrollTo(0,0);
                hideKeyboardFrom(LanguagesActivity.this, searchView);
            }
        });
    }

    /**
     * Hides the soft keyboard using the window token of the given view, so that view must be
     * attached to a window.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public ArrayList<Lang> getLang() {
        Type type = new TypeToken<ArrayList<Lang>>() {
        }.getType();
        return DataUtil.getAnyModelCache(type, "langs", getApplicationContext());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
