// Stand-in for the phone maker's framework widget com.vivo.common.animation.HoldingLayout: a
// vertical layout whose header (a BbkTitleView, created here) stays above its content. Callers
// reach the header views through getHeaderSubViews(), keyed by the view's class name.
package com.vivo.common.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.vivo.common.BbkTitleView;

import java.util.HashMap;
import java.util.Map;

public class HoldingLayout extends LinearLayout {
    private final Map<String, Object> headerSubViews = new HashMap<>();

    public HoldingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Added before the children inflated from XML, so it stays first.
        BbkTitleView titleView = new BbkTitleView(context);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        headerSubViews.put("BbkTitleView", titleView);
    }

    public Map<String, Object> getHeaderSubViews() {
        return headerSubViews;
    }
}
