/*
 * Connects this process to SystemUI's split-screen divider service and relays its events into the
 * app. init creates the single instance. Its constructor registers with EventBus and binds the
 * service as the system user, and on connection it caches the divider size and registers a
 * MultiWindowListener. Listener callbacks arrive on binder threads, and those that touch windows
 * or the EventBus are posted to the main-looper handler. Binding and registration each retry up to
 * nine times at growing delays, a service disconnect clears both flags and rebinds after 500 ms,
 * and public methods forward requests to the remote IVivoMultiWindow, logging and returning
 * defaults on failure.
 */
package com.vivo.smartmultiwindow.divider;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.UserHandle;
import android.provider.Settings;

import com.android.systemui.recents.config.SystemServicesProxy;
import com.android.systemui.recents.events.EventBus;
import com.android.systemui.recents.events.activity.UndockingTaskEvent;
import com.vivo.smartmultiwindow.IVivoMultiWindow;
import com.vivo.smartmultiwindow.MultiWindowListener;
import com.vivo.smartmultiwindow.appgroup.AppGroupManager;
import com.vivo.smartmultiwindow.events.ClearEvent;
import com.vivo.smartmultiwindow.events.EnabledEvent;
import com.vivo.smartmultiwindow.events.HideEvent;
import com.vivo.smartmultiwindow.events.StopEvent;
import com.vivo.smartmultiwindow.events.VisibilityEvent;
import com.vivo.smartmultiwindow.guide.GuideWindowManager;
import com.vivo.smartmultiwindow.notification.view.FloatMessageWindowManager;
import com.vivo.smartmultiwindow.utils.LogUtils;
import com.vivo.smartmultiwindow.utils.SmartMultWindowUtils;
import com.vivo.smartmultiwindow.utils.VisibleTaskMonitor;

public class StackDividerProvider {
  private static StackDividerProvider instance;

  private Context context;

  private IVivoMultiWindow multiWindow;

  private SystemServicesProxy recents;

  /**
   * True only while bindServiceAsUser last reported success. It is cleared on disconnect.
   */
  private boolean bound = false;

  /**
   * Prevents a second registration of the same listener. It is reset on disconnect so the next
   * connection registers again.
   */
  private boolean listenerRegistered = false;

  /**
   * Cached from getDividerSize on each connection and passed to the float window on position
   * changes. It is 0 if that remote call failed.
   */
  private int dividerSize;


  private Handler handler = new Handler(Looper.getMainLooper()) {
    public void handleMessage(Message message) {
      super.handleMessage(message);
      // Message 1 clears the undocking flag set in onUndockingTask
      if (message.what == 1) {
        LogUtils.logInfo("StackDividerProvider", "UndockingState is ok, set to false.");
        SmartMultWindowUtils.isFreeformFlagB = false;
      }
    }
  };

  /**
   * Counts consecutive bind failures. It resets to 0 after success or after the tenth failure.
   */
  private int bindRetries = 0;

  private int registerRetries = 0;

  private ServiceConnection connection = new ServiceConnection() {
    public void onServiceConnected(ComponentName name, IBinder binder) {
      StackDividerProvider.this.multiWindow = IVivoMultiWindow.MultiWindowStub.asInterface(binder);
      LogUtils.logInfo("StackDividerProvider", "bindDivider onServiceConnected mMultiWindow = " + StackDividerProvider.this.multiWindow);
      StackDividerProvider stackDividerProvider = StackDividerProvider.this;
      // Read before registering the listener, so a position callback never uses a stale size from
      // an earlier connection.
      stackDividerProvider.dividerSize = stackDividerProvider.getDividerSize();
      StackDividerProvider.this.registerDividerListener();
    }

    public void onServiceDisconnected(ComponentName name) {
      LogUtils.logWarn("StackDividerProvider", "onServiceDisconnected, rebind.");
      StackDividerProvider.this.bound = false;
      StackDividerProvider.this.listenerRegistered = false;
      // Both flags are cleared first, so ensureDividerReady and registerDividerListener treat the
      // state as unbound until the rebind connects.
      StackDividerProvider.this.handler.postDelayed(() -> rebind(),500L);
    }

    private void rebind() {
      StackDividerProvider.this.bindDividerService();
    }
  };

  private MultiWindowListener.Stub listener = new MultiWindowListener.Stub() {
    public void onDividerPositionChanged(int position) {
      // Binder threads must not touch windows, so the float-window update runs on the main looper.
      StackDividerProvider.this.postToMain(() -> updateFloatPosition(position));
    }

    public void onAppGroupButtonSwitch() {
      // Ignored unless the current user check passes, so only the active user's instance shows the
      // shortcut dialog.
      if (SmartMultWindowUtils.checkCurrentUserId(false)) {
        LogUtils.logInfo("StackDividerProvider", "onAppGroupButtonSwitch");
        StackDividerProvider.this.postToMain(() -> createGroupShortcut());
      }
    }

    public void onDividerStateReset() {
    }

    // Runs on the binder thread. The flag, the task monitor and the Settings write happen there,
    // and only the EnabledEvent is posted to the main looper.
    public void onDockedTaskExistChanged(boolean exist) {
      LogUtils.logInfo("StackDividerProvider", "onDockedTaskExist exist=" + exist);
      SmartMultWindowUtils.setFreeformEnabledFlag(exist);
      VisibleTaskMonitor visibleTaskMonitor = VisibleTaskMonitor.getInstance(StackDividerProvider.this.context);
      if (exist) {
        visibleTaskMonitor.startMonitoring();
      } else {
        visibleTaskMonitor.stopMonitoring();
      }
      StackDividerProvider.this.postToMain(() -> postEnabledEvent(exist));
      // Stores 1 or 0 in the system setting in_multi_window. A failed write is logged and does not
      // stop the callback.
      StackDividerProvider.this.putMultiWindowState(exist);
    }

    public void onDockedMinimizedChanged(boolean minimized) {
      LogUtils.logInfo("StackDividerProvider", "onDockedMinimizedChanged minimized=" + minimized);
      StackDividerProvider.this.postToMain(() -> postVisibilityEvent(minimized));
    }

    public void onDividerStateChanged() {
    }

    public void onRecentsVisibilityChanged(boolean visible) {
      // Called directly on the binder thread, with no post to the main looper.
      StackDividerProvider.this.recents.hideSoftInputBeforeSplit(visible);
    }

    private void updateFloatPosition(int position) {
      FloatMessageWindowManager.getInstance(StackDividerProvider.this.context).updateParametersOnSplitMode(position, StackDividerProvider.this.dividerSize);
    }

    private static void postVisibilityEvent(boolean isVisible) {
      GuideWindowManager.getInstance().removeGuideWindow();
      EventBus.getDefault().send(new VisibilityEvent(isVisible));
    }

    private void createGroupShortcut() {
      AppGroupManager.getInstance(StackDividerProvider.this.context).createGroupShortcutWithDialog();
    }

    private static void postEnabledEvent(boolean isEnabled) {
      EventBus.getDefault().send(new EnabledEvent(isEnabled));
      // Disabling also removes any guide window, while enabling leaves it in place.
      if (!isEnabled)
        GuideWindowManager.getInstance().removeGuideWindow();
    }
  };

  private StackDividerProvider(Context context) {
    // Registration happens before binding, so bus events can arrive while multiWindow is still
    // null. The handlers below guard or catch for that case.
    EventBus.getDefault().register(this);
    this.context = context;
    this.recents = SystemServicesProxy.getInstance(this.context);
    bindDividerService();
  }

  /**
   * Returns null until init has run.
   */
  public static StackDividerProvider getInstance() {
    return instance;
  }

  private void retryRegister(long delay) {
    LogUtils.logWarn("StackDividerProvider", "registerDividerListener fail. try again in sec:" + delay);
    // The delay is only logged. The wait has already happened in the postDelayed call that
    // scheduled this retry.
    registerDividerListener();
  }

  public static final void init(Context context) {
    // Only the first call creates the instance. Later calls, even with another Context, are
    // ignored.
    if (instance == null)
      instance = new StackDividerProvider(context);
  }

  private void postToMain(Runnable runnable) {
    this.handler.post(runnable);
  }

  private void retryBind(long delay) {
    LogUtils.logWarn("StackDividerProvider", "Bind Divider Service fail. try again in sec:" + delay);
    bindDividerService();
  }

  private void putMultiWindowState(boolean exists) {
    try {
      Settings.System.putInt(this.context.getContentResolver(), "in_multi_window", exists ? 1 : 0);
    } catch (Exception exception) {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("putMultiWindowStateToSettings error exists = ");
      stringBuilder.append(exists);
      LogUtils.logWarnWithThrowable("StackDividerProvider", stringBuilder.toString(), exception);
    }
  }

  private void bindDividerService() {
    Intent intent = new Intent("com.vivo.smartmultiwindow.splitscreen");
    intent.setPackage("com.android.systemui");
    // Flag 1 is BIND_AUTO_CREATE. The result only says whether the bind was accepted, and the
    // binder itself arrives later in onServiceConnected.
    this.bound = this.context.bindServiceAsUser(intent, this.connection, 1, UserHandle.SYSTEM);
    if (!this.bound) {
      LogUtils.logWarn("StackDividerProvider", "Bind Divider Service fail.");
      this.bindRetries++;
      // Failures 1 to 9 schedule another attempt after failures times 2000 ms, so the retries wait
      // 2 s, 4 s and so on up to 18 s. The tenth failure logs an error, resets the counter and
      // stops retrying.
      if (this.bindRetries < 10) {
        int i = this.bindRetries;
        long l = (i * 2000);
        this.handler.postDelayed(() -> retryBind(l), l);
      } else {
        LogUtils.logError("StackDividerProvider", "Can not Bind Divider Service!");
        this.bindRetries = 0;
      }
    } else {
      this.bindRetries = 0;
      LogUtils.logInfo("StackDividerProvider", "bindDivider service success");
    }
  }

  /**
   * Does nothing until the service has connected. Repeated calls after a success are no-ops while
   * listenerRegistered stays true.
   */
  private void registerDividerListener() {
    if (this.multiWindow == null)
      return;
    try {
      if (!this.listenerRegistered) {
        // Registers with this context's user id.
        this.multiWindow.registerListenerWithType(this.listener, this.context.getUserId());
        this.listenerRegistered = true;
        LogUtils.logInfo("StackDividerProvider", "registerDividerListener success");
        this.registerRetries = 0;
      }
    } catch (RemoteException remoteException) {
      this.registerRetries++;
      // Same schedule as the bind retries: after failure n, for n up to 9, the next attempt comes
      // n times 2000 ms later. The tenth failure stops retrying.
      if (this.registerRetries < 10) {
        int i = this.registerRetries;
        long l = (i * 2000);
        this.handler.postDelayed(() -> retryRegister(l), l);
      } else {
        LogUtils.logError("StackDividerProvider", "Can not register listener!");
        this.registerRetries = 0;
      }
    }
  }

  private void unregisterDividerListener() {
    if (this.multiWindow == null)
      return;
    try {
      if (this.listenerRegistered) {
        this.multiWindow.registerListener(this.listener);
        // Cleared only when the remote call returns. On a RemoteException the flag stays true and
        // nothing is retried.
        this.listenerRegistered = false;
        LogUtils.logInfo("StackDividerProvider", "unregisterDividerListener success");
      }
    } catch (RemoteException remoteException) {
      LogUtils.logErrorWithThrowable("StackDividerProvider", "unregisterDividerListener fail", (Throwable)remoteException);
    }
  }

  /**
   * When unbound, this only starts an asynchronous bind and returns false, because registration
   * happens later in onServiceConnected. When bound but not registered, it registers synchronously
   * and can return true on the same call.
   */
  private boolean ensureDividerReady() {
    if (!this.bound) {
      bindDividerService();
    } else if (this.bound && !this.listenerRegistered) {
      registerDividerListener();
    }
    return (this.bound && this.listenerRegistered);
  }

  public void onUndockingTask(String reason) {
    try {
      if (this.multiWindow != null) {
        this.multiWindow.setReason(reason);
        // The flag stays set for 700 ms after the last call. Removing the pending message first
        // means a second call 500 ms later pushes the reset out to 1200 ms after the first call.
        SmartMultWindowUtils.isFreeformFlagB = true;
        this.handler.removeMessages(1);
        this.handler.sendEmptyMessageDelayed(1, 700L);
      } else {
        LogUtils.logDebug("StackDividerProvider", "mMultiWindow is null!");
      }
    } catch (Exception exception) {
      LogUtils.logError("StackDividerProvider", "call onUndockingTask error." + exception.getMessage());
    }
  }

  public void setMinimized(boolean minimized) {
    try {
      // No null check here. If the service is not connected, the NullPointerException is caught
      // and logged like a remote failure.
      this.multiWindow.setEnabled(minimized);
    } catch (Exception exception) {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("call setMinimized error. minimized =");
      stringBuilder.append(minimized);
      LogUtils.logErrorWithThrowable("StackDividerProvider", stringBuilder.toString(), (Throwable)exception);
    }
  }

  public boolean splitPrimaryTask(int taskId, ActivityManager.RunningTaskInfo info) {
    // Refuses to split unless the service is bound and the listener is registered.
    if (!ensureDividerReady()) {
      LogUtils.logWarn("StackDividerProvider", "splitPrimaryTask: provider is not ready, return");
      return false;
    }
    // Raises the display frame rate and requests a 2000 ms boost before the remote call, so both
    // still happen if the call then fails.
    SmartMultWindowUtils.updateDeviceFps(this.context, 1500, "enterSplit", true);
    DividerBoost.getInstance().requestBoost(2000, "splitPrimaryTask");
    try {
      return this.multiWindow.isTaskMatching(taskId, info);
    } catch (Exception exception) {
      LogUtils.logError("StackDividerProvider", "call splitPrimaryTask error." + exception.getMessage());
      return false;
    }
  }

  public void onUserSwitched() {
    LogUtils.logInfo("StackDividerProvider", "switch user " + this.context.getUserId() + " >>>> " + SmartMultWindowUtils.getCurrentUserId());
    // The current user's instance re-registers, and any other user's instance drops its listener.
    if (SmartMultWindowUtils.checkCurrentUserId(false)) {
      registerDividerListener();
    } else {
      unregisterDividerListener();
    }
  }

  public void onAppDrawn(boolean drawn) {
    try {
      this.multiWindow.setDragEnabled(drawn);
    } catch (Exception exception) {
      LogUtils.logError("StackDividerProvider", "call onAppDrawn error.");
    }
  }

  public boolean isDividerVisible() {
    try {
      // Returns false when unbound or when the remote call throws.
      if (this.multiWindow != null)
        return this.multiWindow.isEnabled();
    } catch (Exception exception) {
      LogUtils.logError("StackDividerProvider", "call isDividerVisible error." + exception.getMessage());
    }
    return false;
  }

  public boolean isMinimized() {
    try {
      // Like isDividerVisible, this reports false both when disconnected and on error, so false
      // does not tell the two cases apart.
      if (this.multiWindow != null)
        return this.multiWindow.isActive();
    } catch (Exception exception) {
      LogUtils.logError("StackDividerProvider", "call isMinimized error." + exception.getMessage());
    }
    return false;
  }

  public void undockTask() {
    // Passes a null reason. onUndockingTask still sets the undocking flag and starts its 700 ms
    // reset.
    onUndockingTask((String)null);
  }

  public int getDividerSize() {
    try {
      // Returns 0 when the call fails, including before the service connects. That 0 becomes the
      // cached dividerSize if the failure happens in onServiceConnected.
      return this.multiWindow.getState();
    } catch (Exception exception) {
      LogUtils.logError("StackDividerProvider", "call getDividerSize error." + exception.getMessage());
      return 0;
    }
  }

  public void notifyAppDrawn() {
    try {
      this.multiWindow.exitMultiWindow();
    } catch (Exception exception) {
      LogUtils.logError("StackDividerProvider", "call onAppDrawn error.");
    }
  }

  public int getCurrentPosition() {
    try {
      // Returns 0 on any failure, including a null multiWindow.
      return this.multiWindow.getMode();
    } catch (Exception exception) {
      LogUtils.logError("StackDividerProvider", "call getCurrentPosition error.");
      return 0;
    }
  }

  public int getRotation2() {
    int i = 0;
    try {
      // Falls back to 0, the value of Surface.ROTATION_0, if the display lookup throws.
      i = this.context.getDisplay().getRotation();
    } catch (Exception exception) {
      LogUtils.logError("StackDividerProvider", "call getRotation error.");
    }
    return i;
  }

  /**
   * Asks SystemUI to undock the split task, with the sender's reason.
   */
  public final void onBusEvent(UndockingTaskEvent event) {
    onUndockingTask(event.reason);
  }

  public final void onBusEvent(ClearEvent clearEvent) {
    // A ClearEvent asks the remote side to exit multi-window.
    notifyAppDrawn();
  }

  public final void onBusEvent(HideEvent hideEvent) {
    // Forwards the event's enabled flag to the remote setDragEnabled through onAppDrawn.
    onAppDrawn(hideEvent.enabled);
  }

  public final void onBusEvent(StopEvent stopEvent) {
    LogUtils.logInfo("StackDividerProvider", "homeVisbleEvent.isVisible=" + stopEvent.enabled);
    // Only an enabled StopEvent removes the guide window. A disabled one is just logged.
    if (stopEvent.enabled)
      GuideWindowManager.getInstance().removeGuideWindow();
  }
}
