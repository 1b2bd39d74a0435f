// Stand-in for org.michaelbel.bottomsheet's BottomSheet: a plain Dialog at the bottom of the screen listing
// the items as TextViews. Content type, dark theme, full width and dividers are ignored.
package org.michaelbel.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builder stores settings until show(), which builds a vertical LinearLayout of TextViews (an
 * optional title, then one row per item at cell_height) in a bottom-gravity Dialog dimmed by
 * window_dimming/100, so the default 50 gives 0.5. Tapping a row calls the listener with its index
 * and then dismisses the dialog. The callback gets onShown right after show and onDismissed from
 * the dismiss listener. Builder.dismiss does nothing until show has set dialog.
 */
public class BottomSheet extends Dialog {

    BottomSheet(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private BottomSheet dialog;
        private CharSequence title;
        private String[] items = new String[0];
        private DialogInterface.OnClickListener listener;
        private BottomSheetCallback callback;
        private int cell_height = ViewGroup.LayoutParams.WRAP_CONTENT, window_dimming = 50;
        private boolean title_multiline = true;
        private int background_color = Color.WHITE, title_text_color = Color.BLACK, item_text_color = Color.BLACK;

        public Builder(Context context) { this.context = context; }
        public Builder setTitle(CharSequence title) { this.title = title; return this; }

        public Builder setItems(String[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.listener = listener;
            return this;
        }

        public Builder setContentType(int type) { return this; }
        public Builder setDarkTheme(boolean dark) { return this; }
        public Builder setFullWidth(boolean full) { return this; }
        public Builder setCellHeight(int height) { cell_height = height; return this; }
        public Builder setDividers(boolean show) { return this; }
        public Builder setWindowDimming(int percent) { window_dimming = percent; return this; }
        public Builder setTitleMultiline(boolean multiline) { title_multiline = multiline; return this; }
        public Builder setBackgroundColor(int color) { background_color = color; return this; }
        public Builder setTitleTextColor(int color) { title_text_color = color; return this; }
        public Builder setItemTextColor(int color) { item_text_color = color; return this; }
        public Builder setCallback(BottomSheetCallback callback) { this.callback = callback; return this; }

        public BottomSheet show() {
            dialog = new BottomSheet(context);
            LinearLayout list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);
            list.setBackgroundColor(background_color);
            if (title != null) {
                TextView tv_title = new TextView(context);
                tv_title.setText(title);
                tv_title.setTextColor(title_text_color);
                tv_title.setSingleLine(!title_multiline);
                list.addView(tv_title);
            }
            for (int i = 0; i < items.length; i++) {
                final int index = i;
                TextView tv_item = new TextView(context);
                tv_item.setText(items[i]);
                tv_item.setTextColor(item_text_color);
                tv_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.onClick(dialog, index);
                        dialog.dismiss();
                    }
                });
                list.addView(tv_item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cell_height));
            }
            dialog.setContentView(list);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setDimAmount(window_dimming / 100f);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    if (callback != null) callback.onDismissed();
                }
            });
            dialog.show();
            if (callback != null) callback.onShown();
            return dialog;
        }

        public void dismiss() {
            if (dialog != null) dialog.dismiss();
        }
    }
}
