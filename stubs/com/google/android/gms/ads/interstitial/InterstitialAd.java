// Stand-in for the Google Mobile Ads SDK's InterstitialAd: load hands one plain interstitial to the
// callback at once; show opens a full-screen dialog with "Ad" and a "Close" button.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        callback.onAdLoaded(new InterstitialAd());
    }

    public void show(Activity activity) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView tv_ad = new TextView(activity);
        tv_ad.setText("Ad");
        layout.addView(tv_ad);
        Button btn_close = new Button(activity);
        btn_close.setText("Close");
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.addView(btn_close);
        dialog.setContentView(layout);
        dialog.show();
    }
}
