/*
 * Exposes a binder whose methods queue messages on ServiceHandler, and the handler then either
 * posts UndockingTaskEvent to the EventBus or calls SplitScreenManager.toggleSplitScreen. The
 * handler is built in a field initializer on the thread that creates the service, which for an
 * Android service is the main thread, so binder calls from other threads are carried over to it.
 * Each binder method first removes pending messages of its own kind, so rapid repeated calls
 * collapse into one. setBlurViewCallBack skips the handler and stores the callback straight on the
 * SplitScreenManager singleton.
 */
package com.vivo.smartmultiwindow.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.android.systemui.recents.events.EventBus;
import com.android.systemui.recents.events.activity.UndockingTaskEvent;
import com.vivo.smartmultiwindow.BlurCallback;
import com.vivo.smartmultiwindow.IVivoSmartMultiWindowUtil;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SplitScreenManager;

import java.lang.ref.WeakReference;

public class VivoSmartMultiWindowUtilService extends Service {
    /**
     * Application context set in onCreate and read by both the binder and the handler; it is null
     * until onCreate runs.
     */
    private Context context;
    private VivoSmartMultiWindowUtilService instance;

    /**
     * Created when the service object is constructed, before onCreate, so context may still be
     * null if a message were handled that early.
     */
    final ServiceHandler handler = new ServiceHandler(this);

    private static final String TAG = "VivoSmartMultiWindowUtilService";

    /**
     * Message codes sent to ServiceHandler; MSG_BACK_TO_MIDDLE_MULTIWINDOW is only logged when
     * handled.
     */
    private static final int MSG_CLOSE_APP_MULTIWINDOW = 1;
    private static final int MSG_BACK_TO_MIDDLE_MULTIWINDOW = 2;
    private static final int MSG_TOGGLE_APP_SPLIT_SCREEN = 3;
    private static final int MSG_DISMISS_APP_SPLIT_SCREEN = 4;
    private static final int MSG_TOGGLE_APP_SPLIT_SCREEN_REASON = 5;

    private IVivoSmartMultiWindowUtil.SmartMultiWindowUtilStub binder = new IVivoSmartMultiWindowUtil.SmartMultiWindowUtilStub() {
        @Override
        public void setBlurViewCallBack(BlurCallback callback) {
            // Here this is the anonymous stub, so the lock serializes binder calls against one
            // another, not against the service.
            synchronized (this) {
                LogUtils.logInfo(TAG, "setBlurViewCallBack callback:" + callback);
                SplitScreenManager splitScreenManager = SplitScreenManager.getInstance(getApplicationContext());
                splitScreenManager.blurViewCallback = callback;
            }
        }

        @Override
        public void exitSmartMultiWindow() {
            synchronized (this) {
                // Dropping any pending close message leaves at most one queued, so a burst of
                // calls sends a single UndockingTaskEvent.
                handler.removeMessages(MSG_CLOSE_APP_MULTIWINDOW);
                Message msg = handler.obtainMessage(MSG_CLOSE_APP_MULTIWINDOW, 0, 0,
                        null);
                msg.sendToTarget();
            }
        }

        @Override
        public void resizeTaskToMiddle() {
            synchronized (this) {
                handler.removeMessages(MSG_BACK_TO_MIDDLE_MULTIWINDOW);
                Message msg = handler.obtainMessage(MSG_BACK_TO_MIDDLE_MULTIWINDOW, 0, 0,
                        null);
                msg.sendToTarget();
            }
        }

        @Override
        public void toggleSplitScreen() {
            synchronized (this) {
                handler.removeMessages(MSG_TOGGLE_APP_SPLIT_SCREEN);
                SplitScreenManager splitScreenManager = SplitScreenManager.getInstance(context);
                if(splitScreenManager!=null){
                    // Runs on the calling binder thread before the toggle message is queued, so
                    // the manager is already inactive when the handler toggles.
                    splitScreenManager.setActive(false);
                }
                Message msg = handler.obtainMessage(MSG_TOGGLE_APP_SPLIT_SCREEN, 0, 0, null);
                msg.sendToTarget();
            }
        }

        @Override
        public void dismissSplitScreen(String packagename) {
            synchronized (this) {
                handler.removeMessages(MSG_DISMISS_APP_SPLIT_SCREEN);
                Message msg = handler.obtainMessage();
                msg.what = MSG_DISMISS_APP_SPLIT_SCREEN;
                Bundle bundle = new Bundle();
                bundle.putString("packagename", packagename);
                msg.setData(bundle);
                // "no_anim" requests are handled after a short delay
                if("no_anim".equals(packagename)) {
                    handler.sendMessageDelayed(msg, 100);
                }
                else {
                    msg.sendToTarget();
                }
            }
        }

        @Override
        public void toggleSplitScreenByReason(String reason) {
            synchronized (this) {
                handler.removeMessages(MSG_TOGGLE_APP_SPLIT_SCREEN_REASON);
                // Set only when the manager was active. For example, if isActive() returns true,
                // it is switched off and the toggle waits 100 ms; if false, the message goes out
                // at once.
                boolean needDela = false;
                SplitScreenManager splitScreenManager = SplitScreenManager.getInstance(context);
                if(splitScreenManager!=null && splitScreenManager.isActive()){
                    needDela = true;
                    splitScreenManager.setActive(false);
                }
                Message msg = handler.obtainMessage();
                msg.what = MSG_TOGGLE_APP_SPLIT_SCREEN_REASON;
                Bundle bundle = new Bundle();
                bundle.putString("reason", reason);
                msg.setData(bundle);
                if (needDela) {
                    handler.sendMessageDelayed(msg, 100);
                }else {
                    msg.sendToTarget();
                }
            }
        }
    };

    private static final class ServiceHandler extends Handler {
        /**
         * A weak reference lets the service be collected while messages are still queued;
         * handleMessage then drops them.
         */
        private final WeakReference<VivoSmartMultiWindowUtilService> serviceRef;

        public ServiceHandler(VivoSmartMultiWindowUtilService service) {
            serviceRef = new WeakReference<VivoSmartMultiWindowUtilService>(service);
        }

        @Override
        public void handleMessage(Message msgs) {
            VivoSmartMultiWindowUtilService service = serviceRef.get();
            if (service == null) {
                return;
            }
            switch (msgs.what) {
                case MSG_BACK_TO_MIDDLE_MULTIWINDOW:
                    LogUtils.logInfo(TAG, "MSG_BACK_TO_MIDDLE_MULTIWINDOW");
                    break;
                case MSG_CLOSE_APP_MULTIWINDOW:
                    LogUtils.logInfo(TAG, "MSG_CLOSE_MULTIWINDOW");
                    EventBus.getDefault().send(new UndockingTaskEvent());
                    break;
                case MSG_TOGGLE_APP_SPLIT_SCREEN:
                    LogUtils.logInfo(TAG, "MSG_TOGGLE_APP_SPLIT_SCREEN");
                    SplitScreenManager splitScreenManager = SplitScreenManager.getInstance(service.context);
                    // Passes fixed arguments, unlike the reason variant below, which forwards the
                    // caller's reason string.
                    splitScreenManager.toggleSplitScreen(-1,-1,"reas_us");
                    break;
                case MSG_DISMISS_APP_SPLIT_SCREEN:
                    LogUtils.logInfo(TAG, "MSG_DISMISS_APP_SPLIT_SCREEN");
                    Bundle bundle = msgs.getData();
                    String packagename = bundle.getString("packagename");
                    LogUtils.logDebug(TAG, "handleMessage package name:" + packagename);
                    // The package name is forwarded unchanged, including the "no_anim" value that
                    // was delayed when queued.
                    EventBus.getDefault().send(new UndockingTaskEvent(packagename));
                    break;
                case MSG_TOGGLE_APP_SPLIT_SCREEN_REASON:
                    LogUtils.logInfo(TAG, "MSG_TOGGLE_APP_SPLIT_SCREEN_REASON");
                    Bundle bundle2 = msgs.getData();
                    String reason = bundle2.getString("reason");
                    // Reuses the local declared in the earlier case, since all cases of a switch
                    // share one scope.
                    splitScreenManager = SplitScreenManager.getInstance(service.context);
                    splitScreenManager.toggleSplitScreen(-1,-1,reason);
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same stub instance, so all of them share its lock and the
        // handler's message queue.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        LogUtils.logInfo(TAG, " onCreate ");
    }

    @Override
    public void onDestroy() {
        // Only the field is cleared here; messages already queued on the handler are not removed.
        if (instance != null) {
            instance = null;
        }
        super.onDestroy();
        LogUtils.logInfo(TAG, " onDestroy ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.logInfo(TAG, " onStartCommand ");
        return super.onStartCommand(intent, flags, startId);
    }

}
