/*
 * Runs a background handler thread that saves and restores an undocked keyboard's enabled switch
 * and three margins through a content provider. It keeps one saved copy for freeform mode and one
 * for the other mode in device-protected shared preferences. The public request methods only post
 * messages to the handler built in onLooperPrepared, so start() must have run and the looper must
 * be prepared before any of them is called. handleMessage reads live values with getTouchPalSwitch
 * and getTouchPalPosition and writes them back with setTouchPalSwitch and setTouchPalPosition,
 * with VALUE_INVALID marking a failed read or an empty slot. The first freeform restore instead
 * computes a default position from the display size and clears the "enter_freeform_first" flag, so
 * later restores use saved values.
 */
package com.vivo.smartmultiwindow.freeform;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.vivo.smartmultiwindow.R;
import com.vivo.smartmultiwindow.configs.AppContract;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;

public class TouchPalConfigThread extends HandlerThread implements Handler.Callback {
    private Handler handler;
    private Context context;
    private WindowManager windowManager;
    private int defaultWidth;
    private SystemServicesProxy recentsHelper;
    /**
     * Loaded from preferences at construction and cleared by getTouchPalDefaultPosition. It is
     * read on the caller's thread in restoreTouchPalConfig but written on the handler thread.
     */
    private boolean isFreeFormFirst = false;
    private SharedPreferences preferences;
    /**
     * Keyboard width in pixels from a dimension resource, used only in the default-position
     * arithmetic.
     */
    private int inputMethodWidth = 0;
    /**
     * Message codes for handleMessage; each public request method posts exactly one of these.
     */
    private static final int SAVE_RECENT_KEYBOARD_CONFIG = 1;
    private static final int RESTORE_RECENT_KEYBOARD_CONFIG = 2;
    private static final int RESTORE_ENTER_DEFAULT = 5;
    private static final int SET_KEYBOARD_ALPHA = 6;
    // Marks a value that could not be read or was never stored.
    private static final int VALUE_INVALID = 100000;
    public TouchPalConfigThread(String name, Context context) {
        super(name);
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        recentsHelper = SystemServicesProxy.getInstance(this.context);
        defaultWidth = this.context.getResources().getDimensionPixelSize(R.dimen.freeform_window_default_width);
        inputMethodWidth = this.context.getResources().getDimensionPixelSize(R.dimen.inputmethod_width);
        // Device-protected storage keeps the preferences readable before the user unlocks the
        // device; handleMessage opens the same "pref_touchpal" file again for each message.
        Context deContext = this.context.createDeviceProtectedStorageContext();
        preferences = deContext.getSharedPreferences("pref_touchpal", Context.MODE_PRIVATE);
        // Defaults to true, so until a default position has been computed successfully, a freeform
        // restore takes the RESTORE_ENTER_DEFAULT path.
        isFreeFormFirst = preferences.getBoolean("enter_freeform_first",true);
    }

    /**
     * Writes the same 0/1 value to both the alpha flag and the move-to-bottom flag, first at the
     * switch URI and then at the landscape switch URI. A negative update count is only logged. An
     * exception is logged and swallowed, and one thrown by the first update skips the second.
     */
    private void setTouchPalAlpha(int isEnable) {
        LogUtils.logInfo("TouchPalHandlerThread","setTouchPalAlpha enable = "+ isEnable);
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(2);
        values.put("UNDOCK_KEYBOARD_ALPHA_ENABLED", isEnable);
        values.put("UNDOCK_KEYBOARD_MOVE_BOTTOM_ENABLED", isEnable);
        try {
            int result = resolver.update(AppContract.UndockKeyboardContract.getUndockSwitchUri(), values,
                null, null);
            if (result < 0) {
                LogUtils.logError("TouchPalHandlerThread","setTouchPalAlpha update failed!!!");
            }
            
            int resultLand = resolver.update(AppContract.UndockKeyboardContract.getUndockLandSwitchUri(), values,
                null, null);
            if (resultLand < 0) {
                LogUtils.logError("TouchPalHandlerThread","setTouchPalAlpha LAND update failed!!!");
            }
        } catch (Exception e) {
            LogUtils.logInfoWithThrowable("TouchPalHandlerThread", "setTouchPalAlphaAndBottom failed", e);
        }
    }

    /**
     * Expects margins as [left, right, bottom] with at least three entries; the log line indexes
     * them outside the try, so a shorter array throws to the caller. Only the landscape config URI
     * is updated.
     */
    private void setTouchPalPosition(int[] margins) {
        LogUtils.logInfo("TouchPalHandlerThread","setTouchPalPosition position = " + margins[0] + " " + margins[1] + " " + margins[2]);
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(3);
        values.put("UNDOCK_KEYBOARD_MARGIN_LEFT", margins[0]);
        values.put("UNDOCK_KEYBOARD_MARGIN_RIGHT", margins[1]);
        values.put("UNDOCK_KEYBOARD_MARGIN_BOTTOM", margins[2]);

        try {
            int result = resolver.update(AppContract.UndockKeyboardContract.getUndockLandscapeConfigUri(), values,
                null, null);
            if (result < 0) {
                LogUtils.logError("TouchPalHandlerThread","setTouchPalPosition update failed!!!");
            }
        } catch (Exception e) {
            LogUtils.logInfoWithThrowable("TouchPalHandlerThread", "setTouchPalSwith failed", e);
        }
    }

    /**
     * Returns UNDOCK_KEYBOARD_ENABLED from the landscape switch URI. A null cursor yields
     * VALUE_INVALID, while a missing column or a caught exception leaves the result at 0, which
     * callers cannot tell apart from a real "off". The finally block closes the cursor on every
     * path.
     */
    private int getTouchPalSwitch() {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        int result = 0;

        try {
            cursor = resolver.query(AppContract.UndockKeyboardContract.getUndockLandSwitchUri(), null,
                null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                final int columnIndexEnabled = cursor.getColumnIndex("UNDOCK_KEYBOARD_ENABLED");
                if (columnIndexEnabled >= 0) {
                    result = cursor.getInt(columnIndexEnabled);
                }
            } else {
                result = VALUE_INVALID;
            }
        } catch (Exception e) {
            LogUtils.logError("TouchPalHandlerThread","Exception e  = " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        LogUtils.logInfo("TouchPalHandlerThread","getTouchPalSwitch touchPalSwitch = " + result);
        return result;
    }

    private void setTouchPalSwitch(int result) {
        LogUtils.logInfo("TouchPalHandlerThread","setTouchPalSwith touchPalSwitch = " + result);
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put("UNDOCK_KEYBOARD_ENABLED", result);

        try {
            int resultUpdate = resolver.update(AppContract.UndockKeyboardContract.getUndockLandSwitchUri(), values,
                null, null);
            if (resultUpdate < 0) {
                LogUtils.logError("TouchPalHandlerThread","setTouchPalSwith update failed!!!");
            }
        } catch (Exception e) {
            LogUtils.logInfoWithThrowable("TouchPalHandlerThread", "setTouchPalSwith failed", e);
        }
    }

    /**
     * Returns [left, right, bottom] margins from the landscape config URI. A null cursor sets only
     * result[0] to VALUE_INVALID and leaves the other two at 0, so callers test index 0 alone.
     * Missing columns or a caught exception leave their entries at 0.
     */
    private int[] getTouchPalPosition() {
        int [] result = new int[3];
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(AppContract.UndockKeyboardContract.getUndockLandscapeConfigUri(), null,
                null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int columnMargin = cursor.getColumnIndex("UNDOCK_KEYBOARD_MARGIN_LEFT");
                if (columnMargin >= 0) {
                    result[0] = cursor.getInt(columnMargin);
                }
                int columnMarginRight = cursor.getColumnIndex("UNDOCK_KEYBOARD_MARGIN_RIGHT");
                if (columnMarginRight >= 0) {
                    result[1] = cursor.getInt(columnMarginRight);
                }
                int columnMarginBottom = cursor.getColumnIndex("UNDOCK_KEYBOARD_MARGIN_BOTTOM");
                if (columnMarginBottom >= 0) {
                    result[2] = cursor.getInt(columnMarginBottom);
                }
            } else {
                result[0] = VALUE_INVALID;
            }
        } catch (Exception e) {
            LogUtils.logError("TouchPalHandlerThread","Exception e  = " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        LogUtils.logInfo("TouchPalHandlerThread","getTouchPalPosition position = " + result[0] + " " + result[1] + " " + result[2]);
        return result;
    }

    /**
     * Builds landscape margins for the first freeform entry. Example: stored value 1000,
     * inputMethodWidth 600, real size 2400x1080, navigation bar 100 px and rotation 3. The useful
     * width is 2400 - 100 = 2300, left = 1000 - 5 - 600 - 100 = 295, and right = 2300 - 295 - 600
     * = 1405. The bottom margin is kept from the provider read.
     */
    private int[] getTouchPalDefaultPosition() {
        int [] result = getTouchPalPosition();
        // A provider failure or a stored value of -1 aborts before the flag is cleared, so the
        // next freeform restore tries the default path again.
        if (VALUE_INVALID == result[0] || -1 == recentsHelper.getStoredValue()) {
            LogUtils.logError("TouchPalHandlerThread","getTouchPalDefaultPosition --- something wrong");
            result[0] = VALUE_INVALID;
            return result;
        } else {
            Display display = windowManager.getDefaultDisplay();
            final int rotation = display.getRotation();
            // A value of 0, or a missing setting, is treated as a visible navigation bar whose
            // height must be taken from the usable width.
            int gestureNavigation = Settings.Secure.getInt(context.getContentResolver(), "navigation_gesture_on", 0);
            boolean hasNavigationBar = (gestureNavigation == 0);
            int navigationBarHeight = SmartMultWindowUtils.get_navigation_bar_height(context);
            LogUtils.logInfo("TouchPalHandlerThread","getTouchPalDefaultPosition hasNavigationBar = " + hasNavigationBar);
            Point sizePoint = new Point();
            display.getRealSize(sizePoint);
            final int screenWidth;
            // The longer side is used whatever the current orientation, because these margins go
            // to the landscape config.
            if (sizePoint.x > sizePoint.y) {
                screenWidth = sizePoint.x;
            } else {
                screenWidth = sizePoint.y;
            }
            int screen_useful_width = screenWidth;
            if (hasNavigationBar) {
                screen_useful_width = screen_useful_width - navigationBarHeight;
            }
            result[0] = recentsHelper.getStoredValue() - 5 - inputMethodWidth;

            // Rotation 3 is Surface.ROTATION_270, which the log treats as the navigation bar
            // sitting on the left, so the left margin shrinks by the bar height.
            if (hasNavigationBar && 3 == rotation) {
                LogUtils.logInfo("TouchPalHandlerThread","navigationbar land left");
                result[0] = result[0] - navigationBarHeight;
            }
            // The right margin takes up the rest, so left + keyboard width + right equals the
            // usable width.
            result[1] = screen_useful_width - result[0] - inputMethodWidth;

            LogUtils.logInfo("TouchPalHandlerThread","getTouchPalDefaultPosition screenWidth = " + screen_useful_width
                + " leftmargin = " + result[0] + " rightmargin = " + result[1] + " bottommargin = " + result[2]
                + " defaultLeft = " + recentsHelper.getStoredValue());
            // Cleared in memory and committed synchronously, so the flag stays off across restarts
            // once a default has been applied.
            isFreeFormFirst = false;
            preferences.edit().putBoolean("enter_freeform_first",false).commit();
            return result;
        }
    }

    /**
     * Posts asynchronously; the handler is null until onLooperPrepared has run.
     */
    public void requestFirstEnter() {
        handler.sendEmptyMessage(RESTORE_ENTER_DEFAULT);
    }

    /**
     * Snapshots the provider's current switch and margins into the freeform or the non-freeform
     * preference slot, chosen by the flag carried in the message bundle.
     */
    public void saveTouchPalConfigs(boolean freeform) {
        LogUtils.logInfo("TouchPalHandlerThread","saveTouchPalConfigs freeForm = " + freeform);
        Message msg = Message.obtain(null, SAVE_RECENT_KEYBOARD_CONFIG);
        Bundle data = new Bundle();
        data.putBoolean("freeform", freeform);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * When the first-entry flag is set, a freeform restore computes a default position instead of
     * reading the freeform slot; a non-freeform restore always reads its saved slot.
     */
    public void restoreTouchPalConfig(boolean freeform) {
        LogUtils.logInfo("TouchPalHandlerThread","restoreTouchPalConfig freeForm = " + freeform + " isFreeFormFirst = " + isFreeFormFirst);

        if (isFreeFormFirst && freeform) {
            requestFirstEnter();
        } else {
            Message msg = Message.obtain(null, RESTORE_RECENT_KEYBOARD_CONFIG);
            Bundle data = new Bundle();
            data.putBoolean("freeform", freeform);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * Carries the flag as 1 or 0 in arg1, which setTouchPalAlpha writes to the provider unchanged.
     */
    public void setTouchPalAlphaEnabled(boolean isEnable) {
        Message msg = Message.obtain(null, SET_KEYBOARD_ALPHA);
        msg.arg1 = isEnable ? 1 : 0;
        handler.sendMessage(msg);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // These locals are reset for each message, so a case that reads nothing leaves the switch
        // at 0 and the margins at 0.
        int touchPalSwitch = 0;
        int[] touchPalPosition = new int[3];
        boolean freeform = false;
        Context deContext = context.createDeviceProtectedStorageContext();
        SharedPreferences preferences = deContext.getSharedPreferences("pref_touchpal", Context.MODE_PRIVATE);
        Bundle data;
        switch (msg.what) {
            case SAVE_RECENT_KEYBOARD_CONFIG:
                data = msg.getData();
                touchPalSwitch = getTouchPalSwitch();
                touchPalPosition = getTouchPalPosition();
                // Saving stops when either read reports VALUE_INVALID, so an earlier good snapshot
                // is not overwritten; a switch that fell back to 0 still gets saved.
                if (touchPalSwitch == VALUE_INVALID
                    || touchPalPosition[0] == VALUE_INVALID) {
                    LogUtils.logInfo("TouchPalHandlerThread","Something wrong! Do not save.");
                    return true;
                }

                // The "freeform" suffix keeps the two modes in separate keys of the same file, so
                // saving one mode never touches the other.
                if (preferences != null) {
                    SharedPreferences.Editor edit = preferences.edit();
                    freeform = data.getBoolean("freeform", false);
                    if (freeform) {
                        edit.putInt("UNDOCK_KEYBOARD_ENABLEDfreeform", touchPalSwitch);
                        edit.putInt("UNDOCK_KEYBOARD_MARGIN_LEFTfreeform", touchPalPosition[0]);
                        edit.putInt("UNDOCK_KEYBOARD_MARGIN_RIGHTfreeform", touchPalPosition[1]);
                        edit.putInt("UNDOCK_KEYBOARD_MARGIN_BOTTOMfreeform", touchPalPosition[2]);
                    } else {
                        edit.putInt("UNDOCK_KEYBOARD_ENABLED", touchPalSwitch);
                        edit.putInt("UNDOCK_KEYBOARD_MARGIN_LEFT", touchPalPosition[0]);
                        edit.putInt("UNDOCK_KEYBOARD_MARGIN_RIGHT", touchPalPosition[1]);
                        edit.putInt("UNDOCK_KEYBOARD_MARGIN_BOTTOM", touchPalPosition[2]);
                    }
                    edit.commit();
                }
                break;
            case RESTORE_RECENT_KEYBOARD_CONFIG:
                data = msg.getData();
                if (preferences != null) {
                    freeform = data.getBoolean("freeform", false);
                    if (freeform) {
                        // The switch defaults to 0, but each margin defaults to VALUE_INVALID, so
                        // a slot that was never saved is caught by the check below.
                        touchPalSwitch = preferences.getInt("UNDOCK_KEYBOARD_ENABLEDfreeform", 0);
                        touchPalPosition[0] = preferences.getInt("UNDOCK_KEYBOARD_MARGIN_LEFTfreeform", VALUE_INVALID);
                        touchPalPosition[1] = preferences.getInt("UNDOCK_KEYBOARD_MARGIN_RIGHTfreeform", VALUE_INVALID);
                        touchPalPosition[2] = preferences.getInt("UNDOCK_KEYBOARD_MARGIN_BOTTOMfreeform", VALUE_INVALID);
                    } else {
                        touchPalSwitch = preferences.getInt("UNDOCK_KEYBOARD_ENABLED", 0);
                        touchPalPosition[0] = preferences.getInt("UNDOCK_KEYBOARD_MARGIN_LEFT", VALUE_INVALID);
                        touchPalPosition[1] = preferences.getInt("UNDOCK_KEYBOARD_MARGIN_RIGHT", VALUE_INVALID);
                        touchPalPosition[2] = preferences.getInt("UNDOCK_KEYBOARD_MARGIN_BOTTOM", VALUE_INVALID);
                    }
                }
                // All three margins must exist before anything is written; the switch is written
                // first and the position second.
                if (touchPalPosition[0] != VALUE_INVALID
                    && touchPalPosition[1] != VALUE_INVALID
                    && touchPalPosition[2] != VALUE_INVALID) {
                    setTouchPalSwitch(touchPalSwitch);
                    setTouchPalPosition(touchPalPosition);
                } else {
                    LogUtils.logInfo("TouchPalHandlerThread","get nothing! Do not update inputmethod");
                    return true;
                }
                break;
            case 4:
                data = msg.getData();
                touchPalPosition[0] = data.getInt("UNDOCK_KEYBOARD_MARGIN_LEFT", 0);
                touchPalPosition[1] = data.getInt("UNDOCK_KEYBOARD_MARGIN_RIGHT", 0);
                touchPalPosition[2] = data.getInt("UNDOCK_KEYBOARD_MARGIN_BOTTOM", 0);
                break;
            // On success this writes the computed margins and then turns the switch on with 1. On
            // failure it only logs, and the flag stays set for a later retry.
            case RESTORE_ENTER_DEFAULT:
                touchPalPosition = getTouchPalDefaultPosition();
                if (touchPalPosition[0] == VALUE_INVALID) {
                    LogUtils.logInfo("TouchPalHandlerThread","Something wrong! First enter failed.");
                } else {
                    setTouchPalPosition(touchPalPosition);
                    setTouchPalSwitch(1);
                    return true;
                }
                break;
            // msg.arg1 comes from setTouchPalAlphaEnabled as 1 or 0.
            case SET_KEYBOARD_ALPHA:
                setTouchPalAlpha(msg.arg1);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onLooperPrepared() {
        // Runs on this thread once its looper exists, so every message runs serially on this
        // background thread, and this object's handleMessage serves as the callback.
        handler = new Handler(getLooper(), this);
    }
}
