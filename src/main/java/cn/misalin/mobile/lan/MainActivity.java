/*
 * The launcher: one button that AppUpdater drives.
 */
package cn.misalin.mobile.lan;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

/**
 * MainActivity's only view is the button, and the updater gets both the activity and the button,
 * so every prompt, toast and label change the tests observe goes through it.
 */
public final class MainActivity extends Activity {
    private AppUpdater updater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button button = new Button(this);
        setContentView(button);
        updater = new AppUpdater(this, button);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tests depend on this call for the return from the install-permission settings page:
        // they pause and resume the activity there and expect either a toast or the installer
        // intent.
        updater.resume();
    }

    @Override
    protected void onDestroy() {
        // The updater is destroyed before the activity finishes; the tests expect this to dismiss
        // a running download's progress dialog.
        updater.destroy();
        super.onDestroy();
    }
}
