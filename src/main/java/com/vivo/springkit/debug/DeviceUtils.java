package com.vivo.springkit.debug;

import android.content.Context;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class DeviceUtils {

    /**
     * Return the display refresh rate rounded to a common bucket (30, 60, 72, 90, 120 or 144).
     * Rates outside these buckets are returned truncated to an integer.
     * @param context Context used to get the window service
     */
    public static int getRefreshRateBucket(Context context) {
        WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        float rate = wm.getDefaultDisplay().getRefreshRate();
        Logger.verbose("getRefreshRate","rate="+rate);
        // Buckets absorb small deviations in the reported rate, e.g. 59.94 gives 60 and 75 gives
        // 72. Values below 20 or from 150 up are truncated instead, so 165.5 gives 165.
        if(rate >= 20 && rate < 59) {
            return 30;
        } else if(rate >= 59 && rate < 65) {
            return 60;
        } else if(rate >= 65 && rate < 90) {
            return 72;
        } else if(rate >= 90 && rate < 120) {
            return 90;
        } else if(rate >= 120 && rate < 140) {
            return 120;
        } else if(rate >= 140 && rate < 150) {
            return 144;
        } else {
            return (int)rate;
        }
    }

/**
 * SystemProperties反射 调用get获取属性值
 * @param key 属性
 * @param defaultValue 默认值
 * @return 属性值，获取失败时返回默认值
 */
public static String getSystemProperty(String key, String defaultValue) {
    String value = defaultValue;
    try {
        // SystemProperties is a hidden platform class reached by reflection. Any failure, such as
        // a missing class or denied access, leaves defaultValue in place.
        Class<?> c = Class.forName("android.os.SystemProperties");
        Method get = c.getMethod("get", String.class, String.class);
        // get is static, so the receiver argument is ignored.
        value = (String) (get.invoke(c, key, defaultValue));
    } catch (Exception e) {
        // 反射失败时使用默认值
    }
    return value;
}
}
