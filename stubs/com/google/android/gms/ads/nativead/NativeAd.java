// Stand-in for the Google Mobile Ads SDK's NativeAd: a plain ad with fixed assets.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;

public class NativeAd {
    private final String headline, body, call_to_action;
    private final Image icon;
    private final MediaContent media_content;

    public NativeAd(String headline, String body, String call_to_action, Drawable icon, Drawable media) {
        this.headline = headline;
        this.body = body;
        this.call_to_action = call_to_action;
        this.icon = new Image(icon);
        this.media_content = new MediaContent(media);
    }

    public String getHeadline() { return headline; }
    public String getBody() { return body; }
    public String getCallToAction() { return call_to_action; }
    public Image getIcon() { return icon; }
    public MediaContent getMediaContent() { return media_content; }

    public static class Image {
        private final Drawable drawable;

        public Image(Drawable drawable) { this.drawable = drawable; }
        public Drawable getDrawable() { return drawable; }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
