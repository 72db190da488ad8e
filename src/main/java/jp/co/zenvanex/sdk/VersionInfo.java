/*
 * Returns a fixed version string built from three literals, the first two joined and a hyphen
 * before the third.
 */
package jp.co.zenvanex.sdk;

class VersionInfo{
    public static String getVersionName() {
        return String.format("%s%s-%s", "M", "151217", "0");
    }
}
