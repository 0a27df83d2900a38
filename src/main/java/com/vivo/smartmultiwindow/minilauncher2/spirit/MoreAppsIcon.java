/*
 * Fixed launcher tile that shows a more-apps icon and title and opens an app-store page when
 * tapped. onFinishInflate builds the icon bitmap, sizes the title from the clamped font scale,
 * prepares the store intent and registers the view as its own click listener. refreshAppearance
 * repeats the icon and text steps later. drawableStateChanged gives press feedback by tinting the
 * icon's drawable. updateTitleState switches title color and shadow for landscape mode.
 */
package com.vivo.smartmultiwindow.minilauncher2.spirit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.SmartMultiWindowLauncher;
import com.vivo.smartmultiwindow.minilauncher2.Launcher;
import com.vivo.smartmultiwindow.utils.IconProcessUtils;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

public class MoreAppsIcon extends RelativeLayout implements View.OnClickListener {
    private ColorFilter pressedFilter = null;
    private ImageView iconView = null;

    private TextView titleView = null;
    private Intent storeIntent;

    public MoreAppsIcon(Context context) {
        super(context);
        // Semi-transparent black (alpha 0x6f) drawn only over the icon's opaque pixels via
        // SRC_ATOP. Each constructor builds the same filter.
        pressedFilter = new PorterDuffColorFilter(0x6f000000, PorterDuff.Mode.SRC_ATOP);
    }

    public MoreAppsIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        pressedFilter = new PorterDuffColorFilter(0x6f000000, PorterDuff.Mode.SRC_ATOP);
    }

    public MoreAppsIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pressedFilter = new PorterDuffColorFilter(0x6f000000, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Width and height come from the same dimension, so the icon stays square.
     */
    private void updateIconSize() {
        ViewGroup.LayoutParams iconLp = iconView.getLayoutParams();
        iconLp.width = SmartMultWindowUtils.dpToPxScaled(getContext(),
                getResources().getDimensionPixelSize(R.dimen.app_icon_size_launcher));
        iconLp.height = SmartMultWindowUtils.dpToPxScaled(getContext(),
                getResources().getDimensionPixelSize(R.dimen.app_icon_size_launcher));
        iconView.setLayoutParams(iconLp);
    }

    /**
     * Reapplies the clamped title size, text, icon bitmap and square size after inflation. For
     * example, font scale 0.8 is raised to 0.9 before size = font size * density * scale.
     */
    public void refreshAppearance() {
        float density = SmartMultiWindowLauncher.getDensityScale();
        float scale = SmartMultiWindowLauncher.getFontScale();
        double fontDiff0 = scale - 0.9d;
        if (fontDiff0 < 0) {
            scale = 0.9f;
        } else if ((scale - 1.07d) > 0) {
            scale = 1.07f;
        }
        float size = getResources().getInteger(R.integer.app_title_font_size) * density * scale;
        titleView.setTextSize(0, size);

        titleView.setText(R.string.back_top_more);

        /* update icon */
        Drawable mIcon = getResources().getDrawable(R.drawable.more_apps, null);
        Bitmap iconbit = IconProcessUtils.createIconBitmap2(getContext(), mIcon, "com.vivo.smartmultiwindow", false);
        iconView.setImageBitmap(iconbit);

        updateIconSize();
    }

    /**
     * Landscape mode uses the dark-style color and other modes use white. The 1 px shadow shows
     * only when orientation is -1 and the view is not in landscape mode; otherwise a zero radius
     * clears it.
     */
    public void updateTitleState(boolean isLandmode, int orientation) {
        if (titleView == null) {
            return;
        }

        if (isLandmode) {
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.icon_title_color_black_style));
        } else {
            titleView.setTextColor(Color.WHITE);
        }
        if (orientation == -1 && !isLandmode) {
            titleView.setShadowLayer(1.0f, 0.0f, 1.0f, getContext().getResources().getColor(R.color.icon_title_shadow_color));
        } else {
            titleView.setShadowLayer(0.0f, 0.0f, 0.0f, getContext().getResources()
                    .getColor(R.color.icon_title_shadow_color));
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Acts on the bitmap drawable set by onFinishInflate or refreshAppearance.
        Drawable background = iconView.getDrawable();
        // While pressed, the drawable gets the darkening filter and alpha 180 of 255. On release
        // it returns to full alpha with no filter.
        if (isPressed()) {
            background.setColorFilter(pressedFilter);
            background.setAlpha(180);
        } else {
            background.setAlpha(255);
            background.setColorFilter(null);
        }
    }

    @Override
    public void onClick(View view) {
        // storeIntent exists only after onFinishInflate. Any exception from starting the activity,
        // such as having no matching app, is logged instead of thrown.
        if(storeIntent!=null){
            try {
                getContext().startActivity(storeIntent);
            } catch (Exception e) {
                LogUtils.logErrorWithThrowable(Launcher.class.getName(),"jump to app store fail!", e);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.iconView = (ImageView) findViewById(R.id.item_icon);
        Drawable mIcon = getResources().getDrawable(R.drawable.more_apps, null);
        Bitmap iconbit = IconProcessUtils.createIconBitmap2(getContext(), mIcon, "com.vivo.smartmultiwindow", false);
        iconView.setImageBitmap(iconbit);
        titleView = (TextView) findViewById(R.id.item_title);

        float density = SmartMultiWindowLauncher.getDensityScale();
        float scale = SmartMultiWindowLauncher.getFontScale();
        double fontDiff0 = scale - 0.9d;
        if (fontDiff0 < 0) {
            scale = 0.9f;
        } else if ((scale - 1.07d) > 0) {
            scale = 1.07f;
        }
        float size = getResources().getInteger(R.integer.app_title_font_size) * density * scale;
        titleView.setTextSize(0, size);

        titleView.setText(R.string.back_top_more);

        // Restricting the intent to one package sends it to a single store app.
        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that may not be an
        // Activity.
        storeIntent = new Intent();
        Uri uri = Uri.parse("vivomarket://subject?id=1332&th_name=com.vivo.smartmultiwindow");
        storeIntent.setPackage("com.bbk.appstore");
        storeIntent.setData(uri);
        storeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The view listens to its own clicks, and registration happens only here after the intent
        // is built.
        setOnClickListener(this);

        updateIconSize();
    }
}
