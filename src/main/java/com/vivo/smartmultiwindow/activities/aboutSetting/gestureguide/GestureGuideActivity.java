/*
 * Hosts the gesture tutorial in a title-less, full-screen window and ties the presenter to its own
 * lifecycle: the presenter is built once in onCreate, started on each resume and stopped on each
 * pause.
 */
package com.vivo.smartmultiwindow.activities.aboutSetting.gestureguide;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Full-screen host of the interactive gesture tutorial. GestureGuidePresenter builds the content
 * view and runs the guide; it listens to real touches only while this activity is resumed.
 */
public class GestureGuideActivity extends Activity {
    private GestureGuidePresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature only takes effect before content is set, so it comes before the
        // presenter is created.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        presenter = new GestureGuidePresenter(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.stop();
    }
}
