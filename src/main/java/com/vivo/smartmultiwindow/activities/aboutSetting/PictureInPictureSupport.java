/*
 * Declares one query: whether picture-in-picture is supported.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting;

public interface PictureInPictureSupport {
    boolean isPictureInPictureSupported();
}
