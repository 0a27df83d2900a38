/*
 * Declares a binder interface, named by DESCRIPTOR, for changing display by an int and toggling
 * recents.
 */
package com.vivo.upslide.multidisplay;

import android.os.IInterface;

public interface IChangeDisplayService extends IInterface {
  String DESCRIPTOR = "com.vivo.upslide.multidisplay.IChangeDisplayService";

  void changeDisplay(int paramInt);

  void toggleRecent();
}
