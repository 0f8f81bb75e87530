/*
 * The rules that AppUpdater applies to a manifest before it offers or downloads anything.
 */
package cn.misalin.mobile.lan;

final class UpdatePolicy {
    /**
     * Only a strictly higher versionCode counts as an update.
     */
    static boolean newer(long installed, long offered) {
        return offered > installed;
    }

    /**
     * A SHA-256 digest written as 64 hex digits; download() compares it with lower-case hex.
     */
    static boolean validDigest(String digest) {
        return digest.matches("[0-9a-fA-F]{64}");
    }

    /**
     * Archives come only over https from the update server, under /install/ where the manifest
     * lives; the slash after the host refuses a host that only begins with the server's name.
     */
    static boolean trustedDownload(String url) {
        return url.startsWith(BuildConnection.DEFAULT_SERVER + "/install/");
    }
}
