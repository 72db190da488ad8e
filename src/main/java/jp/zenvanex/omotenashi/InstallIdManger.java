/*
 * Holds the install ID together with a separate sent-status flag.
 */
package jp.zenvanex.omotenashi;

interface InstallIdManger {

    /**
     * ConversionApiRequest sends only while this returns false, and sets it through writeStatus
     * after a successful response.
     */
    boolean getStatus();

    void writeStatus();

    String read();

    void write(String iid);

    void delete();
}
