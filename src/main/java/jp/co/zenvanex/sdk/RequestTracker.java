/*
 * Keeps the set of in-flight HTTP requests so they can all be aborted at once; initRequests must
 * run first or the other methods hit a null set.
 */
package jp.co.zenvanex.sdk;

import java.util.HashSet;
import java.util.Set;

import org.apache.http.client.methods.HttpUriRequest;

class RequestTracker {
	private Set<HttpUriRequest> requests = null;

	
	public void initRequests() {
		requests = new HashSet<HttpUriRequest>();
	}

	public void cancelAll() {
		abortAll();
	}
	
	public synchronized void addRequest(HttpUriRequest req) {
		requests.add(req);
	}

	public synchronized void removeRequest(HttpUriRequest req) {
		requests.remove(req);
	}

	public synchronized void abortAll() {
		for (HttpUriRequest request : requests) {
			request.abort();
		}
	}

	

}
