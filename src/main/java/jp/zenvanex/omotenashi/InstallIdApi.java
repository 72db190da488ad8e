/*
 * Static helpers that read or delete the install ID through a new manager on each call. The plain
 * variants use SharedPreferencesInstallIdManager, and the Local variants use
 * LocalPreferencesInstallIdManager.
 */
package jp.zenvanex.omotenashi;

class InstallIdApi {
    /**
     * Protected so that LocalInstallIdApi can reach the manager.
     */
    protected InstallIdManger iim;

    public InstallIdApi() {
        this(new SharedPreferencesInstallIdManager());
    }

    public InstallIdApi(InstallIdManger iim) {
        this.iim = iim;
    }

    /**
     * インストールIDを取得します.
     */
    public static String getInstallId() {
        InstallIdApi installIdApi = new InstallIdApi();
        return installIdApi.iim.read();
    }

    /**
     * インストールIDを取得します.
     */
    public static String getInstallIdLocal() {
        InstallIdApi installIdApi = new InstallIdApi(new LocalPreferencesInstallIdManager());
        return installIdApi.iim.read();
    }

    /**
     * インストールIDを削除します.
     */
    public static void deleteInstallId() {
        InstallIdApi installIdApi = new InstallIdApi();
        installIdApi.iim.delete();
    }

    /**
     * インストールIDを削除します.
     */
    public static void deleteInstallIdLocal() {
        InstallIdApi installIdApi = new InstallIdApi(new LocalPreferencesInstallIdManager());
        installIdApi.iim.delete();
    }
}
