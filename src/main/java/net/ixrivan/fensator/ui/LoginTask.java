/*
 * Sends the login request on a worker thread and sorts the reply. A reply holding an "error" key
 * posts the failure runnable to the error handler. Any other reply signals the response handler
 * and is passed to the success listener. A network failure or unreadable JSON posts its own
 * runnable to that same error handler.
 */
package net.ixrivan.fensator.ui;

import java.io.IOException;

import net.ixrivan.fensator.network.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the login away from the UI thread. A reply with an "error" is a refused login; any other
 * reply goes to the licence check; a failed request or an unreadable reply is reported.
 */
class LoginTask extends Thread {
	private final OnResponseHandler responseHandler;
	private final HttpRequest request;
	private final OnErrorHandler errorHandler;
	private final OnLoginSuccess successListener;
	private final OnLoginFailure failureListener;
	private final OnNetworkError networkListener;
	private final OnResponseParseError parseListener;

	LoginTask(HomeActivity activity, OnResponseHandler responseHandler, HttpRequest request, OnErrorHandler errorHandler,
			OnLoginSuccess successListener, OnLoginFailure failureListener, OnNetworkError networkListener,
			OnResponseParseError parseListener) {
		this.responseHandler = responseHandler;
		this.request = request;
		this.errorHandler = errorHandler;
		this.successListener = successListener;
		this.failureListener = failureListener;
		this.networkListener = networkListener;
		this.parseListener = parseListener;
	}

	@Override
	public void run() {
		try {
			// execute() blocks on the network, which is why this runs on its own thread; the whole
			// reply is parsed as one JSON object.
			JSONObject data = new JSONObject(request.execute());
			// The presence of "error" is enough, whatever its value.
			if (data.has("error")) {
				// The runnable to report is sent as the message's object, so one error handler
				// serves failure, network and parse cases.
				errorHandler.obtainMessage(0, failureListener).sendToTarget();
			} else {
				// The response handler is signalled before the success listener runs. The success
				// listener runs on this worker thread, not the UI thread.
				responseHandler.sendEmptyMessage(0);
				successListener.onLoginResponse(data);
			}
		} catch (IOException e) {
			// Any IOException from the request counts as a network error.
			errorHandler.obtainMessage(0, networkListener).sendToTarget();
		} catch (JSONException e) {
			// A reply that is not a JSON object counts as a parse error.
			errorHandler.obtainMessage(0, parseListener).sendToTarget();
		}
	}
}
