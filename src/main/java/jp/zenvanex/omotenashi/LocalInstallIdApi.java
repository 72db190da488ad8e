/*
 * An InstallIdApi whose default manager is the local one.
 */
package jp.zenvanex.omotenashi;

class LocalInstallIdApi extends InstallIdApi {
    public LocalInstallIdApi() {
        this(new LocalPreferencesInstallIdManager());
    }

    public LocalInstallIdApi(InstallIdManger iim) {
        super(iim);
    }

    /**
     * インストールIDを取得します.
     */
    public static String getInstallId() {
        InstallIdApi installIdApi = new LocalInstallIdApi();
        return installIdApi.iim.read();
    }
}
