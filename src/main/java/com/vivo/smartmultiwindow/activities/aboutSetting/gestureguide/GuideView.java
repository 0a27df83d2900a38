/*
 * Services and callbacks through which the guide's helpers reach the hosting screen: creating,
 * adding and removing views, screen size, the current gesture, and reports of failure, animation
 * end and drag start.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

public interface GuideView {
    Context getContext();
    View inflateView(int resourceId);
    void onFailed(PointF point);
    void updateRect(RectF rect);
    void addView(View view);
    void setGuideEnabled(boolean enabled);
    void finishActivity();
    void removeView(View view);
    Point getScreenSize();
    void onAnimationEnded();
    void onDragStart();
    ViewGroup getRootLayout();
    GestureGuideContract.GestureType getCurrentGesture();
}
