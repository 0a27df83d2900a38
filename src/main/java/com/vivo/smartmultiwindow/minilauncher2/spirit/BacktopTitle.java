/*
 * Custom header view that inflates its layout into itself and shows a title read from XML
 * attributes. The title is white or the dark-style color, depending on a background style flag.
 */
package com.vivo.smartmultiwindow.minilauncher2.spirit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vivo.smartmultiwindow.R;

public class BacktopTitle extends RelativeLayout {
    private TextView titleView;
    /**
     * Background style. 0 selects white title text, and any other value selects the dark-style
     * color resource.
     */
    int titleBgStyle = 0;

    public BacktopTitle(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        LayoutInflater source = LayoutInflater.from(context);
        source.inflate(R.layout.back_top_title, this, true);
        titleView = (TextView) findViewById(R.id.title);

        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.BacktopTitle);
        // Index 0 of the styleable array holds the title. An absent or empty value leaves the
        // layout's own text and color untouched.
        String titleString = a.getString(0);
        if (!TextUtils.isEmpty(titleString)) {
            titleView.setText(titleString);
            updateTitleColor();
        }
        a.recycle();
    }

    public void updateTitleColor() {
        if (titleBgStyle == 0) {
            titleView.setTextColor(Color.WHITE);
        } else {
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.icon_title_color_black_style));
        }
    }

    /**
     * This only stores the style. The text color changes on the next updateTitleColor call.
     */
    public void setBacktopTitleBgStyle(int style) {
        titleBgStyle = style;
    }
}
