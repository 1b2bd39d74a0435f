// Stand-in for the Android Image Cropper library's CropImageActivity: shows the photo, lets the user
// drag a rectangle over it and writes that part of the photo to a JPEG in the cache dir.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImageActivity extends Activity {
    private Bitmap bitmap;
    private SelectionView selection_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        bitmap = BitmapFactory.decodeFile(source.getPath());
        if (bitmap == null) {
            finishWithError(new IOException("Cannot read image " + source));
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        selection_view = new SelectionView(this, bitmap);
        root.addView(selection_view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button btn_crop = new Button(this);
        btn_crop.setText("Crop");
        btn_crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
        root.addView(btn_crop);
        setContentView(root);
    }

    private void crop() {
        Rect r = selection_view.selection;
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try {
            Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
            FileOutputStream out = new FileOutputStream(file);
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception e) {
            finishWithError(e);
            return;
        }
        Intent data = new Intent();
        data.putExtra(CropImage.EXTRA_URI, Uri.fromFile(file));
        setResult(RESULT_OK, data);
        finish();
    }

    private void finishWithError(Exception e) {
        Intent data = new Intent();
        data.putExtra(CropImage.EXTRA_ERROR, e);
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, data);
        finish();
    }

    // Draws the bitmap scaled to fit and the selection; the selection is kept in bitmap pixels.
    static class SelectionView extends View {
        private final Bitmap bitmap;
        private final Paint paint = new Paint();
        private final RectF dst = new RectF();
        final Rect selection;
        private int start_x, start_y;

        SelectionView(Context context, Bitmap bitmap) {
            super(context);
            this.bitmap = bitmap;
            selection = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
        }

        // Where the bitmap sits in the view when scaled to fit; returns the scale.
        private float fit() {
            float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
            float left = (getWidth() - bitmap.getWidth() * scale) / 2;
            float top = (getHeight() - bitmap.getHeight() * scale) / 2;
            dst.set(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
            return scale;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float scale = fit();
            canvas.drawBitmap(bitmap, null, dst, null);
            canvas.drawRect(dst.left + selection.left * scale, dst.top + selection.top * scale,
                    dst.left + selection.right * scale, dst.top + selection.bottom * scale, paint);
        }

        private int toBitmap(float v, float start, float size, int max) {
            int p = size > 0 ? Math.round((v - start) * max / size) : 0;
            return Math.max(0, Math.min(max, p));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            fit();
            int x = toBitmap(event.getX(), dst.left, dst.width(), bitmap.getWidth());
            int y = toBitmap(event.getY(), dst.top, dst.height(), bitmap.getHeight());
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                start_x = x;
                start_y = y;
            } else {
                Rect r = new Rect(Math.min(start_x, x), Math.min(start_y, y), Math.max(start_x, x), Math.max(start_y, y));
                if (r.width() > 0 && r.height() > 0) selection.set(r);
            }
            invalidate();
            return true;
        }
    }
}
