/*
 * Lists languages in a RecyclerView with a search filter. It marks the currently selected language
 * and lets the user download an offline translation model for languages flagged offline. langsFull
 * is a copy taken at construction and is what each filter pass searches; langs is the displayed
 * list, which publishResults clears and refills in place. A download asks for confirmation in a
 * dialog and checks premium status through AdsManager, opening StoreActivity otherwise. It then
 * fetches a Firebase model from that language to English and records success in AppPreferences,
 * which onBindViewHolder reads to choose each row's icon.
 */
package com.gartavio.showtranslate.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.common.modeldownload.FirebaseModelDownloadConditions;
import com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslator;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslatorOptions;
import com.gartavio.showtranslate.R;
import com.gartavio.showtranslate.StoreActivity;
import com.gartavio.showtranslate.models.Lang;
import com.gartavio.showtranslate.utils.AdsManager;
import com.gartavio.showtranslate.utils.AppPreferences;

import java.util.ArrayList;

public class LangAdapter extends RecyclerView.Adapter<LangAdapter.LangViewHolder> implements Filterable {
    /**
     * Displayed rows. This is the same list object the caller passed in, so filtering changes the
     * caller's list too.
     */
    private ArrayList<Lang> langs;
    /**
     * Language code compared with each row's code to show the check icon on rows that are not
     * offline.
     */
    private String selectLang;
    /**
     * Snapshot of every language taken at construction. Filtering always searches this copy, so
     * clearing the search restores the full list, but entries added to langs afterwards never
     * appear in it.
     */
    private ArrayList<Lang> langsFull;
    private Activity activity;

    public LangAdapter(Activity activity,String selectLang,ArrayList<Lang> langs) {
        this.activity = activity;
        this.selectLang = selectLang;
        this.langs = langs;
        this.langsFull = new ArrayList<>(langs);
    }

    public static class LangViewHolder extends RecyclerView.ViewHolder{
        private TextView tv_lang;
        private ImageView image_action;

        public LangViewHolder(View itemView){
            super(itemView);
            tv_lang = itemView.findViewById(R.id.tv_lang);
            image_action = itemView.findViewById(R.id.image_action);
        }
    }

    /**
     * position indexes the current, possibly filtered, langs. The model translates the row's
     * language into English. On success, the downloaded flag is saved and every row is rebound, so
     * this row switches to the checkmark. On failure nothing is recorded and the row keeps its
     * download icon.
     */
    public void downloadLanguage(int position){
        // The code is kept now, because a search during the download changes langs.
        final String code = langs.get(position).code;
        // Create a translator from the selected language to English:
        FirebaseTranslatorOptions options =
                new FirebaseTranslatorOptions.Builder()
                        .setSourceLanguage(FirebaseTranslateLanguage.languageForLanguageCode(code))
                        .setTargetLanguage(FirebaseTranslateLanguage.languageForLanguageCode("en"))
                        .build();
        final FirebaseTranslator translator =
                FirebaseNaturalLanguage.getInstance().getTranslator(options);

        // No requirements are added to the builder, so the download is not restricted by these
        // conditions.
        FirebaseModelDownloadConditions conditions = new FirebaseModelDownloadConditions.Builder()
                .build();
        translator.downloadModelIfNeeded(conditions)
                .addOnSuccessListener(
                        new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void v) {
                                // Key is the language code plus "_en_downloaded"; for code "fr" it
                                // is "fr_en_downloaded", the same key onBindViewHolder reads.
                                AppPreferences.getInstance(activity).saveData(code+"_en_downloaded",true);
                                notifyDataSetChanged();
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                            }
                        });
    }

    @NonNull
    @Override
    public LangViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lang_item,parent,false);
        return new LangViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final LangViewHolder holder, final int position) {
        holder.tv_lang.setText(langs.get(position).lang);
        // A recycled holder may still carry the download listener of another row.
        holder.image_action.setOnClickListener(null);
        holder.image_action.setClickable(false);

        // There are three icon states. A row that is not offline shows the check if it is the
        // selected language and otherwise no image. An offline row shows the download button until
        // its model is recorded as downloaded, then the checkmark. Only the download state gets a
        // click listener.
        if (!langs.get(position).offline){
            if (langs.get(position).code.equals(selectLang)){
                holder.image_action.setImageResource(R.drawable.language_i_check);
            }else{
                holder.image_action.setImageBitmap(null);
            }
        }else{
            // Defaults to false, so a language with no saved flag is treated as not downloaded.
            if (!AppPreferences.getInstance(activity).getBoolean(getItem(position).code+"_en_downloaded",false)){
                holder.image_action.setImageResource(R.drawable.language_b_download);
                holder.image_action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position was captured at bind time. If the list has since shrunk, this
                        // check stops getItem from going out of range.
                        if (position<langs.size()){
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(getItem(position).lang)
                                    .setMessage("After downloading translation file you will be able to translate this language offline.")
                                    .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // A non-premium user is sent to StoreActivity and no
                                            // download starts, so after buying they must tap the
                                            // row again.
                                            if (AdsManager.getInstance().isPremium(activity)){
                                                downloadLanguage(position);
                                            }else{
                                                activity.startActivity(new Intent(activity,StoreActivity.class));
                                            }
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                });
            }else{
                holder.image_action.setImageResource(R.drawable.language_b_checkmark);
            }
        }

    }

    @Override
    public int getItemCount() {
        return langs.size();
    }

    @Override
    public Filter getFilter() {
        return langFilter;
    }

    /**
     * Reads from the filtered list, so a position maps to the row currently shown.
     */
    public Lang getItem(int position){
        return langs.get(position);
    }

    /**
     * performFiltering reads only langsFull, and its case-insensitive substring match runs on the
     * display name, not the code. For example, " Fre " becomes "fre" and matches "French".
     * publishResults then copies the result into langs.
     */
    private Filter langFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<Lang> filteredList = new ArrayList<>();

            // A null or empty constraint returns every language. A whitespace-only constraint
            // trims to "", which every name contains, so it also returns the full list.
            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(langsFull);
            } else {
                String filterPattern = constraint.toString().toLowerCase().trim();

                for (Lang item : langsFull) {
                    if (item.lang.toLowerCase().contains(filterPattern)) {
                        filteredList.add(item);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = filteredList;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // langs is cleared and refilled in place rather than replaced, so the adapter and the
            // caller keep referring to the same list object.
            langs.clear();
            langs.addAll((ArrayList<Lang>) results.values);
            notifyDataSetChanged();
        }
    };


}
