/*
 * Keeps one process-wide binding to the virtual-button manager service and uses its MutexModel to
 * move a window's LayoutParams off the band taken by an on-screen or capacitive key. bindService
 * must finish connecting, which sets service, before getVirtualButtonStatus can return a model;
 * until then adjustForVirtualButton changes nothing. isVirtualButtonPhone reads a system setting
 * once and caches it in installState.
 */
package com.vivo.smartmultiwindow.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.WindowManager;

import com.vivo.virtualbutton.service.MutexModel;
import com.vivo.virtualbutton.service.VirtualButtonManagerService;

public class VirtualButtonUtils {
    /**
     * The connection callbacks set bound and service, and they are cleared on disconnect or
     * unbind.
     */
    private static boolean bound;
    private static ServiceConnection connection;
    private static String installState;
    private static VirtualButtonManagerService service;

    static {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                service = VirtualButtonManagerService.VirtualButtonManagerStub.asInterface(iBinder);
                bound = true;
                LogUtils.logInfo("VirtualButtonUtils", "VirtualButtonManagerService onServiceConnected");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                bound = false;
            }
        };

        // "default" marks the setting as not yet read.
        installState = "default";
    }

    public static void bindService(Context context) {
        // Binds only while no service interface is held; flag 1 is Context.BIND_AUTO_CREATE, and
        // the interface arrives later through connection.
        if (service == null) {
            LogUtils.logInfo("VirtualButtonUtils", "bindVirtualButtonService");
            Intent intent = new Intent();
            intent.setAction("com.vivo.virtualbutton.service.VirtualButtonManagerService");
            intent.setPackage("com.vivo.virtualbutton");
            context.bindService(intent, connection, 1);
        }
    }

    public static void unbindService(Context context) {
        LogUtils.logInfo("VirtualButtonUtils", "unbindVirtualButtonService");
        // Unbinds only if connected, but clears service either way so that bindService will bind
        // again.
        if (bound && connection != null) {
            ServiceConnection serviceConnection = connection;
            context.unbindService(serviceConnection);
            bound = false;
        }
        service = null;
    }

    public static boolean isVirtualButtonPhone(Context context) {
        // A successful read replaces "default", so the setting is read only once, and a null
        // result also stops further reads and yields false. After an exception the value stays
        // "default" and the next call reads again.
        if ("default".equals(installState)) {
            try {
                installState = Settings.System.getString(context.getContentResolver(), "virtual_key_is_install");
            } catch (Exception e) {
                LogUtils.logError("VirtualButtonUtils", "VivoMultiWindowAppException-isVirtualButtonPhone-e = " + e);
            }
        }
        return "virtual_key_installed".equals(installState);
    }

    public static void adjustForVirtualButton(WindowManager.LayoutParams params, int height, int width, int orientation, int screenWidth, int screenHeight) {
        int position;
        int y;
        MutexModel model = getVirtualButtonStatus();
        // Nothing changes when no model is available or keyType is 0.
        if (model == null || model.keyType == 0) {
            return;
        }
        LogUtils.logDebug("VirtualButtonUtils", "postion = " + model.position + " height = " + model.height + " area = " + model.area);
        // Area 0 pairs with the left half and lower half of the screen, and area 1 with the right
        // half and upper half. The side test is used in portrait and the height test otherwise.
        boolean inSameSide = (model.area == 0 && params.x < screenWidth / 2) || (model.area == 1 && params.x >= screenWidth / 2);
        boolean inSameHeight = (model.area == 0 && params.y >= screenHeight / 2) || (model.area == 1 && params.y < screenHeight / 2);
        boolean isPortrait = orientation == 0 || orientation == 2;
        if (model.keyType == 1) {
            LogUtils.logDebug("VirtualButtonUtils", "Adjust for VirtualKey.");
            position = model.position;
            y = model.height;
        } else if (model.keyType == 2) {
            LogUtils.logDebug("VirtualButtonUtils", "Adjust for CapacityKey.");
            if (model.capacityKeyInfo != null) {
                String[] sizes = model.capacityKeyInfo.split(",");
                // For a capacity key, the fourth comma field is the band thickness, and the band
                // start is the screen length for this orientation minus the first field and the
                // thickness. For example, portrait height 2400 with fields "100,0,0,150" gives
                // thickness 150 and position 2400 - 100 - 150 = 2150.
                int y2 = isPortrait ? screenHeight : screenWidth;
                y = 0;
                try {
                    y = Integer.valueOf(sizes[3]).intValue();
                    position = y2 - Integer.valueOf(sizes[0]).intValue() - y;
                } catch (Exception e) {
                    LogUtils.logWarnWithThrowable("VirtualButtonUtils", "Adjust for CapacityKey, get values fail.", e);
                    position = 0;
                }
            } else {
                position = 0;
                y = 0;
            }
        } else {
            y = 0;
            position = 0;
        }
        // For orientation 3 the band is mirrored across the screen width, so position 2150 and
        // thickness 150 on width 2400 become 100, and the half-screen height test is reversed.
        if (orientation == 3) {
            inSameHeight = (model.area == 0 && params.y <= screenHeight / 2) || (model.area == 1 && params.y > screenHeight / 2);
            position = screenWidth - position - y;
        }
        LogUtils.logInfo("VirtualButtonUtils", "position = " + position + " height = " + y);
        // A zero position or thickness, as left by an unknown keyType, a missing info string or a
        // failed parse of the first field, skips the adjustment.
        if (position != 0 && y != 0) {
            int virtualMiddle = position + (y / 2);
            if (isPortrait && inSameSide) {
                int startY = params.y;
                int endY = startY + height;
                int middle = startY + (height / 2);
                // A window whose start or end edge lies in the band is moved to whichever side its
                // middle is on. For example, with a band from 1800 to 2000 and a window at y 1700
                // with height 300, the end edge 2000 is inside and the middle 1850 is above 1900,
                // so y becomes 1800 - 300 = 1500.
                if ((startY >= position && startY <= position + y) || (endY >= position && endY <= position + y)) {
                    if (middle < virtualMiddle) {
                        params.y = position - height;
                    } else {
                        params.y = position + y;
                    }
                }
            } else if (!isPortrait && inSameHeight) {
                int startX = params.x;
                int endX = startX + width;
                int middle2 = startX + (width / 2);
                if ((startX >= position && startX <= position + y) || (endX >= position && endX <= position + y)) {
                    if (middle2 < virtualMiddle) {
                        params.x = position - width;
                    } else {
                        params.x = position + y;
                    }
                }
            }
        }
    }

    /**
     * Returns null when the service is not bound or the remote call fails.
     */
    public static MutexModel getVirtualButtonStatus() {
        VirtualButtonManagerService buttonService = service;
        if (buttonService != null) {
            try {
                return buttonService.getMutexModel();
            } catch (RemoteException e) {
                LogUtils.logWarnWithThrowable("VirtualButtonUtils", "getVirtualButtonStatusAndPosition failure! ", e);
                return null;
            }
        }
        return null;
    }
}
