/*
 * Sends read and delete to the local store, and keeps the inherited status and write methods.
 */
package jp.zenvanex.omotenashi;

class LocalPreferencesInstallIdManager extends SharedPreferencesInstallIdManager {

    @Override
    public String read() {
        return readLocal();
    }

    @Override
    public void delete() {
        deleteLocal();
    }
}
