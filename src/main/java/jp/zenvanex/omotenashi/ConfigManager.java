/*
 * Returns a Config chosen by a static debug flag. Each call builds a new DebugConfig or
 * DefaultConfig, so a flag change affects only later calls.
 */
package jp.zenvanex.omotenashi;

/**
 * ビルドバリアントごとに Config を切り替えるためのフラグを保持するクラス
 *
 */
class ConfigManager {

    private static boolean sIsModeDebug = false;

    public static Config getDefaultConfig() {
        return sIsModeDebug ? new DebugConfig() : new DefaultConfig();
    }

    public static void setModeDebug(boolean mode) {
        ConfigManager.sIsModeDebug = mode;
    }

    public static boolean isModeDebug() {
        return ConfigManager.sIsModeDebug;
    }

}
