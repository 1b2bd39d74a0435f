// Stand-in for the Google Mobile Ads SDK's MediaContent: holds the native ad's main image.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

public class MediaContent {
    private final Drawable main_image;

    public MediaContent(Drawable main_image) { this.main_image = main_image; }

    public Drawable getMainImage() { return main_image; }
}
