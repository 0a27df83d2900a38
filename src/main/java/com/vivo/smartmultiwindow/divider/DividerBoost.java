/*
 * Requests short performance boosts through a vendor perf class loaded by reflection. Requests are
 * queued on a dedicated background thread. getInstance lazily builds one shared object, whose
 * constructor binds VivoPerfManager.perfLockAcquire(int, int[]) and starts the worker thread with
 * its Handler. requestBoost and requestBoostLevel post message 1 carrying the duration and level.
 * The handler then calls performBoost, which invokes perfLockAcquire with a parameter list chosen
 * from the platform system property and the boost level. If the vendor class cannot be bound,
 * requests still queue but only log.
 */
package com.vivo.smartmultiwindow.divider;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemProperties;

import com.vivo.smartmultiwindow.utils.LogUtils;

import java.lang.reflect.Method;

public class DividerBoost {
  private static String defaultProp = "NONE";
  private static String solution = SystemProperties.get("ro.vivo.product.solution", defaultProp);
  private static String platform = SystemProperties.get("ro.vivo.product.platform", defaultProp);
  private static String tag = "DividerBoost";
  /**
   * Read once when the class loads, defaulting to true. When it is false, requestBoostLevel posts
   * nothing.
   */
  private static boolean isEnabled = SystemProperties.getBoolean("persist.vivo.multiwindow_dividerboost_enable", true);
  private static DividerBoost instance;

  // perfLockAcquire parameter lists (key/value pairs) per platform
  private static int[] paramsSnapdragon = {1082130432, 4095,
          1082130688, 4095,
          1098907648, 4095,
          1086324736, 2,
          1077936128, 1
  };
  /**
   * Selected when the platform string contains SDM439. Checked after the SDM710/SM6150 test, so a
   * platform matching both uses the Snapdragon list.
   */
  private static int[] paramsSdm439 = {1086324736, 1,
          1082146816, 4095,
          1082147072, 4095,
          1082130432, 4095,
          1082130688, 4095,
          1119944704, 1,
          1077936128, 1,
          1098907648, 140,
          1124073472, 255,
          1128267776, 65535,
          1115701248, 1
  };
  /**
   * Selected only on an exact match with one of the three MTK platform names. It holds the same
   * pairs as paramsGeneric.
   */
  private static int[] paramsMediaTek = {1086324736, 2,
          1082146816, 4095,
          1082147072, 4095,
          1082130432, 4095,
          1082130688, 4095
  };
  /**
   * Used on any other platform, but only when the caller asks for boost level 1.
   */
  private static int[] paramsGeneric = {1086324736, 2,
          1082146816, 4095,
          1082147072, 4095,
          1082130432, 4095,
          1082130688, 4095
  };
  /**
   * Remains null until the constructor creates it on the worker thread's looper. requestBoostLevel
   * checks for null before posting.
   */
  Handler handler = null;
  HandlerThread workerThread = new HandlerThread("divider_boost");
  private Object vendorInstance = null;
  private Method perfLockMethod = null;

  private DividerBoost() {
    String str = "com.vivo.framework.vperf.VivoPerfManager";
    bindVendorClass(str);
    LogUtils.logInfo(tag, "init DividerBoost obj and method");
    // The thread must be started before getLooper is called, because the Handler below needs its
    // looper.
    this.workerThread.start();
    this.handler = new Handler(this.workerThread.getLooper()) {
      public void handleMessage(Message message) {
        // Only message 1 is acted on. arg1 carries the duration and arg2 the boost level, as
        // packed by requestBoostLevel.
        if (message.what == 1) {
          int i = message.arg1;
          int j = message.arg2;
          DividerBoost.this.performBoost(i, j);
        }
      }
    };
  }

  /**
   * Checks once outside and again inside the lock, so concurrent first callers build only one
   * DividerBoost.
   */
  public static DividerBoost getInstance() {
    if (instance == null)
      synchronized (DividerBoost.class) {
        if (instance == null)
          instance = new DividerBoost();
      }
    return instance;
  }

  /**
   * Both the instance and the method must be bound. A failed bindVendorClass leaves them null, so
   * every boost becomes a debug log.
   */
  private void performBoost(int time, int boostLevel) {
    if (this.vendorInstance != null && this.perfLockMethod != null) {
      invokePerfLock(time, boostLevel);
      return;
    }
    LogUtils.logDebug(tag, "performFunction not run " + this.vendorInstance + " " + this.perfLockMethod);
  }

  /**
   * Creates the class through its public no-argument constructor and looks up perfLockAcquire(int,
   * int[]). Any reflection failure is logged as a warning and leaves the fields unbound.
   */
  private void bindVendorClass(String className) {
    try {
      Class clazz = Class.forName(className);
      this.vendorInstance = clazz.getConstructor(new Class[0]).newInstance(new Object[0]);
      this.perfLockMethod= clazz.getMethod("perfLockAcquire", new Class[] { int.class, int[].class });
      if (this.vendorInstance == null || this.perfLockMethod == null)
        return;
      LogUtils.logInfo(tag, "newVendorInstanceClass success");
      return;
    } catch (Exception exception) {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(" newVendorInstanceClass exception ");
      stringBuilder.append(exception);
      LogUtils.logWarn(tag, stringBuilder.toString());
      return;
    }
  }

  private void invokePerfLock(int time, int boostLevel) {
    if (this.perfLockMethod == null) {
      LogUtils.logWarn(tag, "mMethod is null");
      return;
    }
    try {
      if (platform == null)
        return;
      // Snapdragon platforms are matched by substring. The MTK platforms further down need an
      // exact name.
      if (platform.contains("SDM710") || platform.contains("SM6150")) {
        Method method = this.perfLockMethod;
        Object object = this.vendorInstance;
        Object[] args = { Integer.valueOf(time), paramsSnapdragon };
        method.invoke(object, args);
      } else if (platform.contains("SDM439")) {
        Method method = this.perfLockMethod;
        Object object = this.vendorInstance;
        Object[] args = { Integer.valueOf(time), paramsSdm439 };
        method.invoke(object, args);
      } else if (platform.equals("MTK6765") || platform.equals("MTK6771") || platform.equals("MTK6768")) {
        Method method = this.perfLockMethod;
        Object object = this.vendorInstance;
        Object[] args = { Integer.valueOf(time), paramsMediaTek };
        method.invoke(object, args);
      } else if (1 == boostLevel) {
        Method method = this.perfLockMethod;
        Object object = this.vendorInstance;
        Object[] args = { Integer.valueOf(time), paramsGeneric };
        method.invoke(object, args);
      } else {
        // Minimal parameter list used when no platform matched and the level is not 1, which
        // includes every request made through requestBoost.
        int[] params = { 1086324736, 2 };
        this.perfLockMethod.invoke(this.vendorInstance, new Object[] { Integer.valueOf(time), params });
      }
    } catch (Exception exception) {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("Exception e  = ");
      stringBuilder.append(exception);
      LogUtils.logError(tag, stringBuilder.toString());
    }
  }

  public void requestBoost(int time, String reason) {
    // Always uses level 0, which picks a parameter list only on platforms matched by name and the
    // two-element list elsewhere.
    requestBoostLevel(time, reason, 0);
  }

  public void requestBoostLevel(int time, String reason, int boostLevel) {
    if (isEnabled && this.handler != null) {
      // Drops any boost still waiting in the queue, so rapid requests collapse into the latest
      // one. A boost already running on the worker thread is not affected.
      this.handler.removeMessages(1);
      Message message = this.handler.obtainMessage();
      message.arg1 = time;
      message.arg2 = boostLevel;
      message.what = 1;
      message.sendToTarget();
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("callPerfBoost time ");
      stringBuilder.append(time);
      stringBuilder.append(" reason ");
      stringBuilder.append(reason);
      stringBuilder.append(" boostLevel ");
      stringBuilder.append(boostLevel);
      LogUtils.logVerbose(tag, stringBuilder.toString());
      return;
    }
  }
}
