/*
 * Shows a mixed list of saved image translations and native ad slots. Each ImageTranslate entry
 * becomes a card with a preview, the language pair joined by an arrow icon, a date, and a delete
 * button; any other entry becomes an ad row. getItemViewType picks the type from the entry's
 * class, and onCreateViewHolder and onBindViewHolder follow it. Ad rows are filled from the shared
 * AdsManager native ad and collapse to zero height when there is no ad or the user is premium.
 * Deleting asks for confirmation, broadcasts a "DELETE" intent with the entry's id and
 * MainActivity.listType, then removes the row from the local list.
 */
package com.gartavio.showtranslate.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.gartavio.showtranslate.MainActivity;
import com.gartavio.showtranslate.R;
import com.gartavio.showtranslate.models.ImageTranslate;
import com.gartavio.showtranslate.utils.AdsManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.grantland.widget.AutofitTextView;

public class MainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int RECENT = 0;
    public static final int PINNED = 1;

    private Activity activity;
    /**
     * Mixed list of ImageTranslate and ad entries. The constructor keeps the caller's list, so
     * removeItem changes it for the caller as well.
     */
    private ArrayList<Object> images = new ArrayList<>();
    private static final String TAG = "MainAdapter";

    /**
     * getItemViewType assigns VIEW_TYPE_ITEM only to ImageTranslate entries and VIEW_TYPE_ADS to
     * everything else.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_ADS = 1;



    public static class MainViewHolder extends RecyclerView.ViewHolder{
        private ImageView image_preview;
        private AutofitTextView tv_lang_1;
        private AutofitTextView tv_lang_2;
        private TextView tv_date;
        private ImageButton btn_more;
        public MainViewHolder(View itemView){
            super(itemView);
            image_preview = itemView.findViewById(R.id.image_preview);
            tv_lang_1 = itemView.findViewById(R.id.tv_lang_1);
            tv_lang_2 = itemView.findViewById(R.id.tv_lang_2);
            tv_date = itemView.findViewById(R.id.tv_date);
            btn_more = itemView.findViewById(R.id.btn_more);
        }
    }

    public static class ADViewHolder extends RecyclerView.ViewHolder{
        private NativeAdView adView;
        public ADViewHolder(View itemView){
            super(itemView);
            adView = itemView.findViewById(R.id.ad_view);
        }
    }
    public MainAdapter(Activity activity,ArrayList<Object> images) {
        this.activity = activity;
        this.images = images;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getItemViewType only produces these two values, so the final null return is not reached
        // from this adapter's own types.
        if (viewType==VIEW_TYPE_ITEM){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rec_item,parent,false);
            return new MainViewHolder(v);
        }else if(viewType==VIEW_TYPE_ADS){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_item,parent,false);
            return new ADViewHolder(v);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's type, which RecyclerView set from getItemViewType for this
        // position.
        switch (holder.getItemViewType()){
            case VIEW_TYPE_ITEM:
                // The cast holds because this branch is only reached for ImageTranslate entries.
                // The preview is loaded by Glide from the local file at img_url, and the date
                // below formats time with pattern "dd MMMM HH:mm" in the default locale.
                final ImageTranslate image = (ImageTranslate) images.get(position);
                Glide.with(activity).load(new File(image.img_url)).into(((MainViewHolder)holder).image_preview);
                // The text is lang_1, five spaces, then lang_2. The image span covers the third of
                // those spaces; with lang_1 "English" (length 7), the span runs from index 9 to
                // 10, putting the arrow in the middle of the gap.
                SpannableStringBuilder builder = new SpannableStringBuilder(String.format("%s     %s", image.lang_1, image.lang_2));
                Drawable d = activity.getResources().getDrawable(R.drawable.arrow_right);
                // The arrow is as wide as one text line and runs from 2 pixels above the top to
                // the line height, so it scales with the text size.
                d.setBounds(0, -2, ((MainViewHolder)holder).tv_lang_1.getLineHeight(), ((MainViewHolder)holder).tv_lang_1.getLineHeight());
                builder.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), image.lang_1.length()+2, image.lang_1.length()+3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                ((MainViewHolder)holder).tv_lang_1.setText(builder, TextView.BufferType.SPANNABLE);

                ((MainViewHolder)holder).tv_date.setText(new SimpleDateFormat("dd MMMM HH:mm").format(new Date(image.time)));
                ((MainViewHolder)holder).btn_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The delete dialog captures image and position from this bind; each
                        // removal rebinds every row, so later dialogs use updated positions.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Remove Translation")
                                .setMessage("Are you sure that you want to remove this translation?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The stored record is not changed here. The broadcast
                                        // carries the entry id and the current list type to any
                                        // receiver listening for "DELETE".
                                        Intent delete = new Intent();
                                        delete.setAction("DELETE");
                                        delete.putExtra("id",image.id);
                                        delete.putExtra("type",MainActivity.listType);
                                        activity.sendBroadcast(delete);
                                        // Removes the row locally right after the broadcast is
                                        // sent.
                                        removeItem(position);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });

                break;
            case VIEW_TYPE_ADS:
                final ADViewHolder adHolder = (ADViewHolder) holder;
                // An ad slot stays in the list either way. When there is no ad, or the user is
                // premium, only its height is set to 0, which hides the row without changing
                // positions or the item count.
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) adHolder.adView.getLayoutParams();
                // Every ad row binds the single nativeAd held by AdsManager, so all ad slots show
                // the same ad.
                if (AdsManager.getInstance().nativeAd!=null && !AdsManager.getInstance().isPremium(activity)){
                    adHolder.adView.setVisibility(View.VISIBLE);
                    populateUnifiedNativeAdView(AdsManager.getInstance().nativeAd, adHolder.adView);

                    params.width = RecyclerView.LayoutParams.MATCH_PARENT;
                    params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                }else{
                    params.width = RecyclerView.LayoutParams.MATCH_PARENT;
                    params.height = 0;
                }
                adHolder.adView.setLayoutParams(params);
                break;
            default:
                break;
        }
    }

    /**
     * Registers each asset view with the NativeAdView, fills it from the ad, then hands the ad to it.
     */
    private void populateUnifiedNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        // Set the media view.
        adView.setMediaView(adView.findViewById(R.id.ad_media));

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        // Headline and media content are set without checks.
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        adView.getMediaView().setMediaContent(nativeAd.getMediaContent());

        // Optional assets are checked before being displayed.
        if (nativeAd.getBody() == null) {
            // A missing body or call to action is made INVISIBLE, which keeps its space in the
            // layout. A missing icon uses GONE instead and gives up its space.
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // The ad is attached only after every asset view has been registered and filled.
        adView.setNativeAd(nativeAd);
    }
    @Override
    public int getItemViewType(int position) {
        // Any entry that is not an ImageTranslate, including null, is treated as an ad slot.
        if (images.get(position) instanceof ImageTranslate) return VIEW_TYPE_ITEM;
        return VIEW_TYPE_ADS;
    }

    @Override
    public int getItemCount() {
        return images.size();
    }
    /**
     * An out-of-range position is ignored, but the full refresh still runs. Rebinding every row is
     * what gives the remaining delete listeners their new positions.
     */
    public void removeItem(int position) {
        if (position >=0 && position<images.size()){
            images.remove(position);
        }
        notifyDataSetChanged();
    }
}
