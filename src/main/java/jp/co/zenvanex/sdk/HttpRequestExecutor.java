/*
 * Performs one blocking HTTP request per call with a fresh client and returns the body as a UTF-8
 * string. Non-2xx statuses and I/O failures both surface as HttpStatusException, with status -1
 * when no status was received. The request stays registered with the RequestTracker for the whole
 * call, so another thread can abort it.
 */
package jp.co.zenvanex.sdk;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class HttpRequestExecutor {
	String tag = "HttpClient";

	public HttpRequestExecutor() {
	}

	public String sendRequest(RequestTracker tracker, final HttpUriRequest request) throws HttpStatusException {
		DefaultHttpClient client = new DefaultHttpClient();
		tracker.addRequest(request);
		try {
			//set timeout parameters 5 sec each.
			HttpParams httpParameters = client.getParams();

			// Both the connect and the socket read timeouts are 5000 ms.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 5000);

			String result = client.execute(request, new ResponseHandler<String>() {
				public String parseResponse(HttpResponse response) throws ClientProtocolException, IOException {
					int statusCode  = response.getStatusLine().getStatusCode();
					HttpEntity entity = response.getEntity();
					String responseString = "";
					if (entity != null) {
						responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
					}
					// Example: 204 returns the body, or "" when there is no entity; 404 throws
					// with the error body attached.
					if (statusCode >= 200 && statusCode < 300) {
						//everything is all right.
						return responseString;
					} else {
						//something went wrong. throw an exception with status code here.
						throw new HttpStatusException("failed to request", statusCode, responseString);
					}
				}

				@Override
				public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		             return parseResponse(response);                                              
				}

			});
			// HttpStatusException is itself an IOException, so its catch must come before the
			// IOException one or HTTP errors would be rewritten as status -1.
			return result;
		} catch (HttpStatusException e) {
			//throw to outer
			throw e;
		} catch (IOException e) {
			//network connection error, or protocol error.
			throw new HttpStatusException("failed to request", -1, "");
		} finally {
			// Runs on success and failure alike, releasing the per-call client and unregistering
			// the request.
			client.getConnectionManager().shutdown();
			tracker.removeRequest(request);
		}

	}

}
