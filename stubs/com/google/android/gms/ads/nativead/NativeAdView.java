// Stand-in for the Google Mobile Ads SDK's NativeAdView: a FrameLayout that keeps the asset views the app reads back.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private MediaView media_view;
    private View headline_view, body_view, call_to_action_view, icon_view;

    public NativeAdView(Context context) { super(context); }
    public NativeAdView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setMediaView(MediaView view) { media_view = view; }
    public MediaView getMediaView() { return media_view; }
    public void setHeadlineView(View view) { headline_view = view; }
    public View getHeadlineView() { return headline_view; }
    public void setBodyView(View view) { body_view = view; }
    public View getBodyView() { return body_view; }
    public void setCallToActionView(View view) { call_to_action_view = view; }
    public View getCallToActionView() { return call_to_action_view; }
    public void setIconView(View view) { icon_view = view; }
    public View getIconView() { return icon_view; }
    public void setPriceView(View view) { }
    public void setStoreView(View view) { }
    public void setAdvertiserView(View view) { }
    public void setNativeAd(NativeAd ad) { }
}
