/*
 * The start: runs MainActivity under Robolectric, which stands in for the device, with
 * UpdateServer serving the folder that -Dupdates names. It prints what the screen shows once the
 * automatic check is done, accepts each dialog as a user would (or presses the button once when
 * none opened), grants the install permission when the settings page is asked for, and ends at the
 * intent that reaches the installer. Robolectric reads no signer, so the device here reports the
 * installed app, and the folder's archive as download() verifies it, signed with one certificate.
 */
package cn.misalin.mobile.lan;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Runs what is posted to the main thread and waits for the updater's worker threads, until
     * neither is left.
     */
    static void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("misalin-update")) thread.join();
        }
        if (!main.isIdle()) settle();
    }

    @Test
    public void start() throws Exception {
        File folder = new File(System.getProperty("updates"));
        UpdateServer updates = new UpdateServer(folder);
        try {
            Application app = RuntimeEnvironment.getApplication();
            ShadowPackageManager device = shadowOf(app.getPackageManager());
            Signature[] signer = {new Signature(new byte[] {1})};
            device.getInternalMutablePackageInfo(app.getPackageName()).signatures = signer;
            String url = new JSONObject(new String(Files.readAllBytes(
                    new File(folder, "update.json").toPath()), StandardCharsets.UTF_8)).getString("url");
            PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(
                    new File(folder, url.substring(url.lastIndexOf('/') + 1)).getPath(), 0);
            if (archive != null) {
                archive.signatures = signer;
                device.setPackageArchiveInfo(
                        new File(app.getCacheDir(), "updates/download.part").getAbsolutePath(), archive);
            }
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            Button button = (Button) ((ViewGroup) activity.findViewById(android.R.id.content))
                    .getChildAt(0);
            Set<CharSequence> accepted = new HashSet<>();
            boolean clicked = false;
            while (true) {
                settle();
                System.out.println("button: " + button.getText());
                if (ShadowToast.getTextOfLatestToast() != null) {
                    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                    ShadowToast.reset();
                }
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                boolean open = dialog != null && dialog.isShowing();
                if (open) {
                    System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / "
                            + shadowOf(dialog).getMessage());
                }
                Intent intent = shadowOf(activity).getNextStartedActivity();
                if (intent != null) {
                    System.out.println("intent: " + intent.getAction() + " " + intent.getData() + " "
                            + intent.getType() + " flags 0x" + Integer.toHexString(intent.getFlags()));
                    if (!Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) return;
                    // Granted on the settings page, then back to the app.
                    device.setCanRequestPackageInstalls(true);
                    controller.pause().resume();
                } else if (open && accepted.add(shadowOf(dialog).getTitle())) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                } else if (!open && !clicked && accepted.isEmpty()) {
                    clicked = true;
                    button.performClick();
                } else {
                    return;
                }
            }
        } finally {
            updates.server.shutdown();
        }
    }
}
