/*
 * Checks a remote JSON manifest for a newer build of this app, offers it in a dialog, downloads
 * the archive on a worker thread and hands it to the system installer. The button click, resume()
 * and dialog callbacks drive the flow: check() fills offer, prompt() leads to download(), and a
 * verified download leads to install(). install() may detour through the install-sources settings
 * page and continue from resume(). The worker threads never write the flags or offer directly;
 * they post those changes through ui(), while the two volatile fields let the cancel listener stop
 * the download thread.
 */
package cn.misalin.mobile.lan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Button;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class AppUpdater {
    private final Activity activity;
    private final Button button;
    /**
     * Last validated manifest that announced a newer versionCode, or null; when null, a button
     * click runs a manual check instead of prompting.
     */
    private JSONObject offer;
    /**
     * True while a manifest request is in flight, so repeated clicks or resumes start no second
     * check thread.
     */
    private boolean checking;
    /**
     * True from the start of download() until finishDownload(); it blocks checks, prompts and a
     * second download.
     */
    private boolean busy;
    /**
     * Set once the dialog has been shown, so later automatic checks stay quiet; manual checks
     * still prompt.
     */
    private boolean prompted;
    /**
     * Set when the user is sent to the install-sources settings page, so the next resume() retries
     * install() instead of checking.
     */
    private boolean waitingPermission;
    /**
     * Wall-clock start of the last check; it is zero at first, so the first resume() always
     * checks.
     */
    private long lastCheck;
    private ProgressDialog progress;
    /**
     * Shared with the progress dialog's cancel listener, so cancelling on the UI thread can
     * disconnect the socket and stop the read loop.
     */
    private volatile HttpURLConnection downloadConnection;
    private volatile boolean downloadCancelled;

    AppUpdater(Activity activity, Button button) {
        this.activity = activity;
        this.button = button;
        button.setText("检查更新");
        button.setOnClickListener(v -> {
            if (offer != null) prompt();
            else check(true);
        });
    }

    /**
     * Guards UI work posted from worker threads, which can finish after the activity has gone.
     */
    private boolean alive() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Posts the action to the main thread and drops it if the activity is finishing or destroyed.
     */
    private void ui(Runnable action) {
        activity.runOnUiThread(() -> {
            if (alive()) action.run();
        });
    }

    private long version(PackageInfo info) {
        // API 28 and later report the full 64-bit code; older releases only have the int
        // versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    private PackageInfo installed() throws Exception {
        // Signatures are requested so download() can compare the installed app's signer with the
        // archive's.
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                PackageManager.GET_SIGNATURES);
    }

    private HttpURLConnection connect(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // Redirects are not followed, so a 3xx reply fails the status check below just like a 404
        // or 500.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        // Anything but 200 disconnects and throws; on success the caller owns the connection and
        // must disconnect it.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP");
        }
        return connection;
    }

    /**
     * On return to the activity, either finishes a pending install after the settings detour or
     * runs a throttled automatic check.
     */
    void resume() {
        if (waitingPermission) {
            waitingPermission = false;
            // If the grant is still missing, only a hint is shown; the archive stays in the cache
            // and the user can retry from the button.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !activity.getPackageManager().canRequestPackageInstalls()) {
                Toast.makeText(activity, "尚未允许安装。需要更新时可再次点击立即更新。",
                        Toast.LENGTH_LONG).show();
                return;
            }
            install();
            return;
        }
        // Automatic re-check at most every six hours
        if (!busy && System.currentTimeMillis() - lastCheck > 6 * 60 * 60 * 1000L) check(false);
    }

    /**
     * Fetches the manifest off the main thread; manual checks report failures and up-to-date
     * results with a toast, while automatic ones stay silent unless they find an update.
     */
    private void check(boolean manual) {
        if (checking || busy) return;
        checking = true;
        // Recorded before the request, so a failed check also counts toward the six-hour throttle.
        lastCheck = System.currentTimeMillis();
        new Thread(() -> {
            try {
                HttpURLConnection http =
                        connect(BuildConnection.DEFAULT_SERVER + "/install/update.json");
                try {
                    try (InputStream input = http.getInputStream();
                            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4096];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            // Caps the manifest at 32 KiB; the test runs before writing, so a body
                            // of exactly 32768 bytes passes and 32769 fails.
                            if (output.size() + count > 32 * 1024) throw new IOException("manifest size");
                            output.write(buffer, 0, count);
                        }
                        JSONObject manifest = new JSONObject(new String(output.toByteArray(), "UTF-8"));
                        // Every field is checked before use; bytes must lie in 1 to 104857600 (100
                        // MiB), and any failed rule is handled like a network error.
                        if (!activity.getPackageName().equals(manifest.getString("package"))
                                || !UpdatePolicy.validDigest(manifest.getString("sha256"))
                                || !UpdatePolicy.trustedDownload(manifest.getString("url"))
                                || manifest.getLong("bytes") <= 0
                                || manifest.getLong("bytes") > 100L * 1024 * 1024) {
                            throw new IOException("manifest");
                        }
                        // The comparison runs on the worker thread, and only its result is applied
                        // on the UI thread.
                        boolean available = UpdatePolicy.newer(version(installed()),
                                manifest.getLong("versionCode"));
                        ui(() -> {
                            // A result that is not newer clears any earlier offer, so the button
                            // goes back to a plain check.
                            offer = available ? manifest : null;
                            button.setText(available ? "立即更新" : "检查更新");
                            // Automatic checks prompt only once per instance; manual checks prompt
                            // whenever an update exists.
                            if (available && (manual || !prompted)) prompt();
                            else if (manual) Toast.makeText(activity, "当前已是最新版", Toast.LENGTH_SHORT).show();
                        });
                    } finally {
                        http.disconnect();
                    }
                } catch (Exception networkError) {
                    if (manual) ui(() -> Toast.makeText(activity,
                            "暂时无法检查更新，请稍后重试。", Toast.LENGTH_LONG).show());
                }
            } catch (Exception ignored) {
                if (manual) ui(() -> Toast.makeText(activity,
                        "暂时无法检查更新，请稍后重试。", Toast.LENGTH_LONG).show());
            } finally {
                // Cleared through ui() so the flag only changes on the main thread, for success
                // and failure alike.
                ui(() -> checking = false);
            }
        }, "misalin-update-check").start();
    }

    /**
     * Declining only closes the dialog and leaves offer set, so the next button click shows it
     * again.
     */
    private void prompt() {
        if (busy || offer == null) return;
        prompted = true;
        new AlertDialog.Builder(activity)
                .setTitle("商孵宝有更新")
                .setMessage("发现新版本，更新后即可使用最新功能。直接覆盖安装，原账号和资料保留。")
                .setNegativeButton("稍后再说", null)
                .setPositiveButton("立即更新", (dialog, which) -> download())
                .show();
    }

    private File apk() {
        // A verified archive lands here only through the rename in download(); the download itself
        // writes to download.part in the same directory.
        return new File(new File(activity.getCacheDir(), "updates"), "latest.apk");
    }

    private void download() {
        if (busy || offer == null) return;
        busy = true;
        button.setEnabled(false);
        downloadCancelled = false;
        // Snapshot of the offer, so a later check that replaces or clears offer does not change
        // what this download is verified against.
        JSONObject selected = offer;
        progress = new ProgressDialog(activity);
        progress.setTitle("下载商孵宝更新");
        progress.setMessage("正在下载更新，您可以取消并继续使用当前版本。");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(true);
        // Runs on the UI thread; disconnecting makes a blocked read in the worker fail, and the
        // flag stops the loop after the next read.
        progress.setOnCancelListener(dialog -> {
            downloadCancelled = true;
            HttpURLConnection connection = downloadConnection;
            if (connection != null) connection.disconnect();
            Toast.makeText(activity, "已取消更新，当前版本仍可继续使用。",
                    Toast.LENGTH_SHORT).show();
        });
        progress.show();
        new Thread(() -> {
            File partial = new File(apk().getParentFile(), "download.part");
            try {
                // Elapsed realtime keeps running through wall-clock changes, so the 60-second
                // limit below can't be stretched or cut by them.
                long startedAt = SystemClock.elapsedRealtime();
                partial.getParentFile().mkdirs();
                HttpURLConnection http = connect(selected.getString("url"));
                downloadConnection = http;
                // Shorter than connect()'s 30 seconds, so a stalled transfer fails within 10
                // seconds.
                http.setReadTimeout(10000);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long written = 0;
                try {
                    try (InputStream input = http.getInputStream();
                            FileOutputStream output = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[32768];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            // The whole transfer must finish within 60 seconds of the start; the
                            // test only runs after each read returns.
                            if (downloadCancelled || SystemClock.elapsedRealtime() - startedAt
                                    > 60_000L) throw new IOException("download interrupted");
                            written += count;
                            // A body longer than announced is rejected as soon as it passes the
                            // limit, before the extra bytes are written.
                            if (written > selected.getLong("bytes")) throw new IOException("size");
                            digest.update(buffer, 0, count);
                            output.write(buffer, 0, count);
                            // Percent done, e.g. 5000000 of 20000000 bytes gives 25; written is a
                            // long, so 100 * written cannot overflow for sizes up to 100 MiB.
                            int value = (int) (100 * written / selected.getLong("bytes"));
                            ui(() -> {
                                // progress is read again inside because finishDownload() may have
                                // set it to null before this runs.
                                if (progress != null) progress.setProgress(value);
                            });
                        }
                        // Forces the data to disk before the file is checked, renamed and handed
                        // to the installer.
                        output.getFD().sync();
                    }
                } finally {
                    http.disconnect();
                    downloadConnection = null;
                }
                // Catches a cancel that arrives after the last read, when the loop ends without an
                // exception.
                if (downloadCancelled) throw new IOException("download cancelled");
                StringBuilder hex = new StringBuilder();
                // Builds lower-case hex, so the manifest's sha256 must be lower case to match.
                for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
                // A body shorter than announced passes the loop, so both the length and the digest
                // are compared here.
                if (written != selected.getLong("bytes")
                        || !hex.toString().equals(selected.getString("sha256"))) {
                    throw new IOException("hash");
                }
                // The archive must be the same package, the announced newer version and signed alike
                PackageInfo current = installed();
                PackageInfo archive = activity.getPackageManager()
                        .getPackageArchiveInfo(partial.getAbsolutePath(),
                                PackageManager.GET_SIGNATURES);
                // An installed app with no signatures is rejected, so two empty lists can never
                // count as a match.
                if (archive == null
                        || !current.packageName.equals(archive.packageName)
                        || version(archive) != selected.getLong("versionCode")
                        || !UpdatePolicy.newer(version(current), version(archive))
                        || current.signatures == null || current.signatures.length == 0
                        || !Arrays.equals(current.signatures, archive.signatures)) {
                    throw new IOException("identity");
                }
                // The final path receives the archive only after every check has passed.
                if (!partial.renameTo(apk())) throw new IOException("rename");
                ui(() -> {
                    finishDownload();
                    // Reads the flag again because the user may have cancelled after verification
                    // finished.
                    if (!downloadCancelled) install();
                });
            } catch (Exception ignored) {
                // Every failure, including cancel, time-out, size, hash or identity mismatch,
                // deletes the partial file.
                partial.delete();
                ui(() -> {
                    finishDownload();
                    // The retry dialog is skipped after a user cancel, which has already shown its
                    // own toast.
                    if (!downloadCancelled) new AlertDialog.Builder(activity)
                            .setTitle("更新未完成")
                            .setMessage("下载中断或校验未完成，当前应用仍可继续使用。可换一个网络重试，或在浏览器打开 updates.example/install/ 下载后覆盖安装。")
                            .setNegativeButton("稍后再说", null)
                            .setPositiveButton("重新下载", (dialog, which) -> download())
                            .show();
                });
            }
        }, "misalin-update-download").start();
    }

    /**
     * Runs on the UI thread after success and after failure, and is the only place busy is
     * cleared.
     */
    private void finishDownload() {
        busy = false;
        button.setEnabled(true);
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * Returns quietly if no verified archive exists; on API 26 and later without the install
     * grant, it offers the settings page and leaves the rest to resume().
     */
    private void install() {
        File file = apk();
        if (!file.isFile()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("允许安装更新")
                    .setMessage("请在接下来的系统页面允许商孵宝安装应用，然后返回继续更新。无需卸载旧应用。")
                    .setNegativeButton("稍后再说", null)
                    .setPositiveButton("去设置", (dialog, which) -> {
                        try {
                            // Set before launching so the return to the activity triggers
                            // resume()'s retry, and reset if the settings screen cannot be opened.
                            waitingPermission = true;
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception ignored) {
                            waitingPermission = false;
                            Toast.makeText(activity, "请在手机设置中允许商孵宝安装应用。",
                                    Toast.LENGTH_LONG).show();
                        }
                    })
                    .show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The installer receives the archive through UpdateProvider.URI with a read grant, not
            // through a file path.
            intent.setDataAndType(UpdateProvider.URI, "application/vnd.android.package-archive");
            // The ClipData carries the same URI so that the read-grant flag also covers it.
            intent.setClipData(ClipData.newRawUri("商孵宝更新", UpdateProvider.URI));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception ignored) {
            Toast.makeText(activity, "无法打开系统安装程序，请使用官网下载页覆盖安装。",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only dismisses the progress dialog; running worker threads continue, and their later UI
     * posts are dropped by alive().
     */
    void destroy() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }
}
