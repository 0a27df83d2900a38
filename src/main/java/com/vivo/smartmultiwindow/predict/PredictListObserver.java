/*
 * Callback interface: AppStatMgrHelper.notifyObservers passes each new predicted list to it.
 */
package com.vivo.smartmultiwindow.predict;

import java.util.List;

public interface PredictListObserver {
    void onPredictListChanged(List<String> list);
}
