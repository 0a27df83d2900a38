/*
 * Reports whether an activity supports picture-in-picture by asking the ActivityInfo it wraps,
 * which is set once in the constructor and never reassigned.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

import android.content.pm.ActivityInfo;

public class ActivityPipSupport implements PictureInPictureSupport {
    private final ActivityInfo activityInfo;

    public ActivityPipSupport(ActivityInfo info) {
        this.activityInfo = info;
    }

    @Override
    public boolean isPictureInPictureSupported() {
        return this.activityInfo.supportsPictureInPicture();
    }
}
