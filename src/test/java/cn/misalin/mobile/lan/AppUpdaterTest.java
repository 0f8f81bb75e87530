/*
 * Robolectric tests of the whole update flow run MainActivity against an UpdateServer that serves
 * a temporary folder. Each test writes a manifest with serve() and tells the shadow package
 * manager what the installed app and the downloaded archive report. The tests then press the
 * button or accept dialogs, and check the toasts, dialog titles, started intents and files in the
 * cache directory. Start.settle() follows each action, so the main looper and the updater's worker
 * threads have all finished before anything is asserted. A shared latch lets two tests hold the
 * archive response back; tearDown releases it.
 */
package cn.misalin.mobile.lan;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    /**
     * Every failed manual check must show this toast, whatever the cause.
     */
    private static final String FAILED_CHECK = "暂时无法检查更新，请稍后重试。";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager device = shadowOf(app.getPackageManager());
    /**
     * The one signer used here: the installed app and the default archive both report it unless a
     * test changes the archive's.
     */
    private final Signature signer = new Signature(new byte[] {1});
    private final byte[] archive = "archive".getBytes(UTF_8);
    private final File apk = new File(app.getCacheDir(), "updates/latest.apk");
    /**
     * archiveInfo() registers the archive's package info under this path, because the downloaded
     * body is inspected here before it becomes latest.apk.
     */
    private final File partial = new File(app.getCacheDir(), "updates/download.part");
    /**
     * Starts at one. acceptStalled's dispatcher waits on it, and tearDown counts it down so a
     * stalled server thread can end before shutdown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private UpdateServer updates;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // A new server for each test. It binds the fixed port 443, so tearDown must shut it down
        // or the next test could not bind.
        updates = new UpdateServer(folder.getRoot());
        // Served as /install/app.apk, which matches the url that serve() writes.
        Files.write(new File(folder.getRoot(), "app.apk").toPath(), archive);
        device.getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {signer};
        // By default the archive matches the default manifest: this package, versionCode 2, the
        // same signer.
        archiveInfo(app.getPackageName(), 2, signer);
        // Robolectric keeps the grant from one test to the next
        device.setCanRequestPackageInstalls(false);
    }

    @After
    public void tearDown() throws Exception {
        release.countDown();
        updates.server.shutdown();
    }

    private static String sha256(byte[] data) throws Exception {
        // Signum 1 reads the digest as a positive number, and %064x pads it back to 64 lower-case
        // digits; a digest whose first byte is 0x0a keeps its leading "0a".
        return String.format("%064x",
                new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
    }

    /** Serves a manifest that offers the archive as versionCode 2, with the given fields changed. */
    private void serve(Object... changes) throws Exception {
        // The default manifest is valid. Its bytes field is 7, the UTF-8 length of "archive".
        JSONObject manifest = new JSONObject().put("package", app.getPackageName())
                .put("versionCode", 2).put("sha256", sha256(archive))
                .put("url", "https://updates.example/install/app.apk").put("bytes", archive.length);
        // Changes come as name/value pairs, and put() replaces a default. An empty array leaves
        // the manifest unchanged, which the {} rounds below rely on.
        for (int i = 0; i < changes.length; i += 2) manifest.put((String) changes[i], changes[i + 1]);
        Files.write(new File(folder.getRoot(), "update.json").toPath(),
                manifest.toString().getBytes(UTF_8));
    }

    /** What the device reports for the archive that download() verifies. */
    private void archiveInfo(String packageName, long versionCode, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.signatures = new Signature[] {signature};
        device.setPackageArchiveInfo(partial.getAbsolutePath(), info);
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Start.settle();
    }

    private Button button() {
        // The button is the content frame's only child because MainActivity sets it as the whole
        // content view.
        return (Button) ((ViewGroup) controller.get().findViewById(android.R.id.content))
                .getChildAt(0);
    }

    private void click() throws Exception {
        button().performClick();
        Start.settle();
    }

    private CharSequence openDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown or the latest one is closed; otherwise its title,
        // which identifies each step of the flow.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() : null;
    }

    private void accept() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        Start.settle();
    }

    /** Accepts the offer while the server holds the archive back until release. */
    private void acceptStalled() {
        // Every request now blocks until release and then gets the normal answer, so the download
        // stays in progress.
        updates.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                release.await();
                return updates.dispatch(request);
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Only the main looper is idled here. settle() would join the worker that is blocked on
        // the server and never return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void manualCheckReportsUpToDateOrOffersTheNewerBuild() throws Exception {
        // versionCode 1 is not above the installed build, while the default 2 is, so the two
        // clicks take the two branches.
        serve("versionCode", 1);
        start();
        click();
        assertEquals("当前已是最新版", ShadowToast.getTextOfLatestToast());
        serve();
        click();
        assertEquals("商孵宝有更新", openDialog());
        assertEquals("立即更新", button().getText());
    }

    @Test
    public void manualCheckReportsBrokenManifestsAndFailedRequests() throws Exception {
        start();
        // No update.json has been written yet, so the server answers 404.
        click(); // no manifest served: 404
        assertEquals(FAILED_CHECK, ShadowToast.getTextOfLatestToast());
        // Each entry breaks one rule: another package, a digest that isn't 64 hex digits, zero
        // bytes, a host that only begins with the server's name, 104857601 bytes (one past 100
        // MiB), and a manifest padded past 32 KiB.
        Object[][] broken = {{"package", "cn.other"}, {"sha256", "0"}, {"bytes", 0},
            {"url", "https://updates.example.evil/install/app.apk"},
            {"bytes", 100L * 1024 * 1024 + 1}, {"padding", "x".repeat(32 * 1024)}};
        for (Object[] change : broken) {
            serve(change);
            // The toast text is the same every round, so it is cleared first to prove this round
            // showed it.
            ShadowToast.reset();
            click();
            // The changed field name is the assertion message, so a failure names the broken case.
            assertEquals(change[0].toString(), FAILED_CHECK, ShadowToast.getTextOfLatestToast());
            assertNull(openDialog());
        }
    }

    @Test
    public void automaticCheckPromptsOnlyForAnUpdateAndAtMostEverySixHours() throws Exception {
        // A failing automatic check must stay silent. No toast is reset before the assertion
        // below, so any toast from this start would show there.
        start(); // no manifest served
        serve("versionCode", 1);
        start();
        assertNull(ShadowToast.getTextOfLatestToast());
        serve();
        // The same instance resumes minutes later, so no second check and no dialog.
        controller.pause().resume();
        Start.settle();
        assertNull(openDialog()); // checked minutes ago
        // A fresh instance checks at once, so the six-hour interval is kept per instance.
        start(); // a new instance
        assertEquals("商孵宝有更新", openDialog());
    }

    @Test
    public void acceptedOfferIsVerifiedAndHandedToTheInstaller() throws Exception {
        // With the grant already given, accepting the offer goes straight to the installer.
        device.setCanRequestPackageInstalls(true);
        serve();
        start();
        accept();
        assertArrayEquals(archive, Files.readAllBytes(apk.toPath()));
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(UpdateProvider.URI, intent.getData());
        assertEquals(UpdateProvider.URI, intent.getClipData().getItemAt(0).getUri());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ContentResolver resolver = app.getContentResolver();
        assertEquals(intent.getType(), resolver.getType(UpdateProvider.URI));
        // Reading through the resolver goes through UpdateProvider to the cached file, which must
        // hold the served bytes.
        try (InputStream input = resolver.openInputStream(UpdateProvider.URI)) {
            assertArrayEquals(archive, input.readAllBytes());
        }
    }

    @Test
    public void failedVerificationKeepsNoFileAndOffersAnotherDownload() throws Exception {
        // A longer and a shorter body, another digest and versionCode, then an archive of another
        // package and one of another signer
        Object[][] changes = {{"bytes", archive.length - 1}, {"bytes", archive.length + 1},
            {"sha256", sha256(new byte[archive.length])}, {"versionCode", 3}, {}, {}};
        for (int i = 0; i < changes.length; i++) {
            serve(changes[i]);
            if (i == 4) archiveInfo("cn.other", 2, signer);
            if (i == 5) archiveInfo(app.getPackageName(), 2, new Signature(new byte[] {2}));
            start();
            accept();
            // Every failed round must remove both the partial download and the final file.
            assertFalse(apk.exists() || partial.exists());
            assertEquals("更新未完成", openDialog());
        }
        int requests = updates.server.getRequestCount();
        // Accepting the failure dialog starts another download; exactly one more request shows
        // that only the archive is fetched again.
        accept();
        assertEquals(requests + 1, updates.server.getRequestCount());
        assertEquals("更新未完成", openDialog());
    }

    @Test
    public void cancelShowsItsToastAndNoDialog() throws Exception {
        serve();
        start();
        acceptStalled();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The late response arrives after the cancel; it must still produce no file and no dialog.
        release.countDown();
        Start.settle();
        assertEquals("已取消更新，当前版本仍可继续使用。", ShadowToast.getTextOfLatestToast());
        assertNull(openDialog());
        assertFalse(apk.exists() || partial.exists());
    }

    @Test
    public void installWithoutTheGrantDetoursThroughSettings() throws Exception {
        serve();
        start();
        accept();
        // Without the grant, a dialog asks for it before anything reaches the installer.
        assertEquals("允许安装更新", openDialog());
        accept();
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:cn.misalin.mobile.lan", settings.getDataString());
        // Coming back without the grant shows a toast and leaves the offer for a later tap.
        controller.pause().resume(); // back without the grant
        assertEquals("尚未允许安装。需要更新时可再次点击立即更新。", ShadowToast.getTextOfLatestToast());
        // A tap on the button brings the offer back.
        click();
        accept(); // the offer again
        accept(); // to the settings page
        device.setCanRequestPackageInstalls(true);
        // Once granted, returning from settings starts the installer without another tap.
        controller.pause().resume();
        assertEquals(UpdateProvider.URI, shadowOf(controller.get()).getNextStartedActivity().getData());
    }

    @Test
    public void destroyDismissesTheProgressOfARunningDownload() throws Exception {
        serve();
        start();
        acceptStalled();
        // The latest dialog is the download's progress, shown while the server holds the archive
        // back.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        controller.destroy();
        assertFalse(progress.isShowing());
        // Releases the server and waits for the worker to end before tearDown.
        release.countDown();
        Start.settle();
    }
}
