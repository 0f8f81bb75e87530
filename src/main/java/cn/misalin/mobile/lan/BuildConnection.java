/*
 * Holds fixed build-time settings: a migration switch and default server.
 */
package cn.misalin.mobile.lan;

final class BuildConnection {
    static final boolean CLOUD_MIGRATION = true;
    static final String DEFAULT_SERVER = "https://updates.example";
}
