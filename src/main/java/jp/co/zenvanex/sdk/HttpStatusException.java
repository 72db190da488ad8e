/*
 * Exception carrying the HTTP status code and response body of a failed request; -1 marks failures
 * that produced no HTTP status.
 */
package jp.co.zenvanex.sdk;

import org.apache.http.client.ClientProtocolException;

/**
 * HTTP上のエラー情報を含む例外
 */
class HttpStatusException extends ClientProtocolException {
	private int statusCode = -1;
	/** レスポンス内容 */
	private String result;
	
	public HttpStatusException(String msg, int statusCode, String result) {
		super(msg);
		this.statusCode = statusCode;
		this.result = result;
	}
	

}
