/*
 * Joins host, path and query with no separator added, and query stays empty. build throws
 * URISyntaxException when host or path is unset.
 */
package jp.co.zenvanex.sdk;

import java.net.URISyntaxException;

class UrlBuilder {
    private String host = null;
    private String path = null;
    private String query = "";
    
    public UrlBuilder() {
    }

    public void setHost(String value) {
        host = value;
    }
    public void setPath(String value) {
        path = value;
    }
    public String build() throws URISyntaxException {
        if (host == null || path == null)
            throw new URISyntaxException("", "");
        
        return host + path + query;
    }
}
