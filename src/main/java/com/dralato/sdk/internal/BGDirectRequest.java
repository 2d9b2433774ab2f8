/*
 * Sends one Blue Goji API call per instance, with retries, waiting while offline, and background
 * execution. The constructor stamps the app id, SDK version and user token onto the request,
 * snapshots the user and server URL, registers the request in allRequests, and sends it. send runs
 * a RequestTask on a shared four-thread pool. Failures go to HandleError, which either queues a
 * timed retry or completes with an error. A connectivity broadcast resumes requests that were
 * parked offline. Every path ends in completeRequest, which rewrites the result when the login
 * changed or the token expired, and hands it to the subclass through onComplete.
 */
package com.dralato.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.dralato.sdk.internal.util.BGHelpers;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.internal.util.Observers;
import com.dralato.sdk.json.JSONArray;
import com.dralato.sdk.json.JSONException;
import com.dralato.sdk.json.JSONObject;

import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** An abstract base class for performing web requests to the Blue Goji web API.  This base
 * class adds support for retrying requests, waiting if the device is offline, and
 * running requests in the background. */
public abstract class BGDirectRequest {
	
  // Configuration
	
	/** @hide */
	int requestNumber;
	/** @hide */
	static int nextRequestNumber = 0;

  // Static state
	
	/** @hide */
	static final HashSet<BGDirectRequest> allRequests = new HashSet<BGDirectRequest>();
	
  // Internal state

	/** @hide */
	final JSONObject requestData;
	/** @hide */
	String originalCommand;
	/** @hide */
	String actualRequestURL;
	/** @hide */
	String userTokenAtStartOfRequest;
	/** @hide */
	String userIdAtStartOfRequest;
	/** @hide */
	boolean retry = true;

	/** Creates a new API request and starts sending it. */
	public BGDirectRequest(JSONObject request) {
		// Precondition: GojiState must already hold a context, because permission checks and the
		// network receiver use it.
		if (GojiState.getContext() == null)
			throw new IllegalStateException("BGRequestService.setContext must be called before instantiating BGRequestService");

		// remove both tests for the marker and strips it, so it is never sent to the server.
		// Without the marker, construction needs setAllowed(true).
		if (request.remove("allow_direct_request") == null && !useAllowed)
			throw new RuntimeException("Assertion failure: this class should not be used directly in this context.");
		
		// Registers the connectivity receiver only once per process, using a static flag.
		initBroadcastListener();

		// The number only pairs request and response in log lines.
		requestNumber = nextRequestNumber++;
		
		String appId = GojiState.getAppId();
		// A bg_app_id already supplied by the caller is kept.
		if (appId != null && request.get("bg_app_id") == null)
			request.put("bg_app_id", appId);

		request.put("sdk_version", Version.VERSION);
		// omit_user_token is a local marker: it is removed, and no token is attached. Otherwise,
		// the current user's token is added.
		if (request.get("omit_user_token") != null)
			request.remove("omit_user_token");
		else {
			String userToken = GojiState.userInfoOrBlank().getString("user_token");
			request.put("user_token", userToken);
		}

		requestData = request;
		originalCommand = getCommandNameForRequest(requestData);
		// The token and user id are snapshots that completeRequest compares against later. The
		// user id is recorded only when a token was sent, so token-less requests never get the
		// login-changed rewrite.
		userTokenAtStartOfRequest = requestData.getString("user_token");
		actualRequestURL = GojiState.getRequestURL();
		if (requestData.getString("user_token") != null)
			userIdAtStartOfRequest = GojiState.userInfoOrBlank().getString("user_id");
		// The observer is keyed by this request, so completeRequest can drop it with
		// RemoveAllObservers(this).
		Observers.Observe(GojiState.class, this, "requestURL", new Runnable() {
			@Override
			public void run() {
				checkRequestURL();
			}
		});

		// The request is registered before sending so that onConnected can find it if send parks
		// it offline.
		allRequests.add(this);
		send("send");
	}

	/** @hide */
	public void Cancel() {
		// A null response completes without calling onComplete, so the subclass is never notified.
		CancelWithResponse(null);
	}

	/** @hide */
	public void CancelWithCompletion() {
		// Unlike Cancel, this delivers an "aborted" error to onComplete.
		JSONObject response = JS.apiError("aborted", "The request was aborted by the user.");
		response.put("aborted", true);
		CancelWithResponse(response);
	}

	/** @hide */
	public void disableAutomaticRetries() {
		retry = false;
	}

	/** @hide */
	private void CancelWithResponse(JSONObject response) {
		// Cancellation means that we want to cease any queued and in-flight requests.
		// The in-flight request corresponds to our requestTask, which is cancelled here.
		// The request is then completed directly with the given response (or with none,
		// if the response is null).

		unqueueRetries();
		if (requestTask != null) requestTask.cancel(false);
		completeRequest(response);
	}

  // Request handling

	/** @hide */
	private void send(String caller) {
		// Drops any earlier task and pending timer so that only one attempt is active.
		// unqueueRetries also clears waitingForConnection.
		if (requestTask != null)
			requestTask.cancel(false);

		unqueueRetries();

		// Offline, no task is started. The flag lets onConnected call connectionBecameAvailable
		// later.
		if (!connectionAvailable()) {
			Log.v("BG", String.format("Delaying %s %s command: no network connection is available", caller, originalCommand));
			waitingForConnection = true;
		}
		else {
			if (GojiState.getDevMode())
				Log.v("BG", String.format("-> API #%d %s:\n%s", requestNumber, originalCommand, requestData));
			else
				Log.v("BG", String.format("-> API #%d %s", requestNumber, originalCommand));

			// A missing INTERNET permission completes at once with an error and is never retried.
			if (GojiState.getContext().checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED)
				completeRequest(JS.apiError("missing-permissions", "The running application does not have the android.permission.INTERNET permission."));
			else {
				requestTask = new RequestTask() {
					@Override
					protected void onPostExecute(LowLevelResult result) {
						// Checks run in order: transport exception, then non-200 status, then JSON
						// parsing. The first two go to HandleError and may be retried.
						if (result.resultException != null)
							HandleError(result.resultException);
						else if (result.resultResponseCode != 200)
							HandleError(new Exception("HTTP response " + result.resultResponseCode));
						else {
							JSONObject resultData;
							try {
								resultData = new JSONObject(result.resultString);
							}
							catch (JSONException e) {
								if (GojiState.getDevMode())
									Log.e("BG", String.format("The request that caused the invalid response follows:\n------\n%s\n-----", requestData));
								else
									Log.e("BG", String.format("The request that caused the invalid response was: %s", originalCommand));
								Log.e("BG", String.format("The invalid response follows:\n------\n%s\n------", result.resultString));
								// Unparseable bodies are also treated as communication errors, so
								// they are retried when retries are enabled.
								HandleError(new Exception("Invalid server response"));
								return;
							}

							if (GojiState.getDevMode())
								Log.v("BG", String.format("<- API response #%d for %s:\n%s", requestNumber, originalCommand, result.resultString));
							else {
								// Outside dev mode, only success or the code and reason are
								// logged, never the body.
								String scrubbedResponse;
								if (resultData.getBoolean("success"))
									scrubbedResponse = "success";
								else
									scrubbedResponse = String.format("error %s (%s)", resultData.getString("code"), resultData.getString("reason"));
								Log.v("BG", String.format("<- API response #%d for %s: %s", requestNumber, originalCommand, scrubbedResponse));
							}
							completeRequest(resultData);
						}
					}
				};
				RequestTaskData requestTaskData = new RequestTaskData();
				requestTaskData.requestJSON = requestData;
				// The task gets the URL captured at construction, which checkRequestURL compares
				// against the current URL.
				requestTaskData.url= actualRequestURL;
				requestTask.executeOnExecutor(executor, requestTaskData);
			}
		}
	}

	/** @hide */
	RequestTask requestTask;

	/** @hide */
	void completeRequest(JSONObject result) {
		// Observers and timers are removed first, so no late URL change or retry acts on a
		// finished request.
		Observers.RemoveAllObservers(this);
		unqueueRetries();

		String currentUserId = GojiState.userInfoOrBlank().getString("user_id");
		// Example: a request started as user "A" finishes while "B" is signed in. The server reply
		// is nested under original_response inside a "login-changed" error. The mismatch is
		// expected for logout, so it is not logged then.
		if (result != null && userIdAtStartOfRequest != null && !userIdAtStartOfRequest.equals(currentUserId)) {
			if (!originalCommand.equals("user/logout"))
				Log.v("BG", String.format("The user has changed since this %s command began.  The current user ID is \"%s\" and the original user ID was \"%s\".", originalCommand, currentUserId, userIdAtStartOfRequest));
			JSONObject newResponse = JS.apiError("login-changed", "A different user has logged in.");
			newResponse.put("original_response", result);
			result = newResponse;
		}

		// This test sees the possibly rewritten result, so a login-changed wrapper never clears
		// user info.
		if (userTokenAtStartOfRequest != null && result != null && result.getString("code", "").equals("invalid-user-token")) {
			Log.v("BG", "Clearing user info due to an expired token.");
			GojiState.setUserInfo(null);
		}

		allRequests.remove(this);
		// After a silent cancel (null result), the request is removed but onComplete is not
		// called.
		if (result != null)
			onComplete(result);
	}

	/** Called when the request completes.
	 * @hide */
	public abstract void onComplete(JSONObject result);

  // Retry support

	/** @hide */
	int retryNumber;
	/** @hide */
	CurrentThreadTimer retryTimer;
	/** @hide */
	boolean waitingForConnection;

	/** @hide */
	void connectionBecameAvailable() {
		// Resetting retryNumber restarts the backoff from the shortest wait.
		retryNumber = 0;
		send("connection change");
	}

	/** @hide */
	void retryConnection() {
		send("periodic retry");
	}

	/** @hide */
	private void HandleError(final Exception exception) {
		Log.e("BG", String.format("An API request %s failed due to a communications error (%s), %s retry", originalCommand, exception.getMessage(), retry ? "will" : "will not"));

		// With retries disabled, a single communication-error result is delivered.
		if (retry)
			queueRetry();
		else
			completeRequest(JS.apiError("communication-error", "A problem was encountered communicating with the server."));
	}

	/** @hide */
	void queueRetry() {
		unqueueRetries();

		// Waits are in seconds and indexed by retryNumber. 15 is passed as the fallback for
		// indexes past the table.
		final JSONArray retryWaitValues = JSONArray.create(0, 0.5, 1, 1, 1, 3, 6, 10, 15);
		double retryWait = retryWaitValues.getDouble(retryNumber, 15);
		// Up to one second of random jitter is added. Example: retry index 5 waits 3 plus 0 to 1
		// seconds. Index 9 and above wait 15 plus 0 to 1 seconds.
		retryWait += Math.random();
        // Incremented after the lookup, so the first retry uses index 0 but is logged as #1.
        retryNumber++;

		Log.v("BG", String.format("Queueing retry #%d in %.1f seconds: %s", retryNumber, retryWait, originalCommand));
		// The cast truncates to whole milliseconds; for example, 1.73 seconds becomes 1730.
		retryTimer = CurrentThreadTimer.postDelayed((int)(retryWait * 1000), new Runnable() {
			@Override
			public void run() {
				retryConnection();
			}
		});
	}

	/** @hide */
	void unqueueRetries() {
		// Clearing the flag also stops onConnected from resuming this request.
		waitingForConnection = false;

		if (retryTimer != null) {
			retryTimer.cancel();
			retryTimer = null;
		}
	}

	/** If the request URL has changed while this request is in flight, cancels the request
	 * and completes it immediately with an error.
	 * @hide */
	void checkRequestURL() {
		if (!actualRequestURL.equals(GojiState.getRequestURL())) {
			Log.v("BG", String.format("The API server has changed; cancelling in-flight request to %s: %s", actualRequestURL, originalCommand));
			CancelWithResponse(JS.apiError("server-changed", "The backend server was changed."));
		}
	}

	/** @hide */
	static boolean loggedMissingAccessNetworkState = false;
	/** @hide */
	boolean connectionAvailable() {
		// Without ACCESS_NETWORK_STATE, the request is assumed to be online. The static flag
		// limits the warning to one log line per process.
		if (GojiState.getContext().checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
			if (!loggedMissingAccessNetworkState)
				Log.w("BG", "The running app does not have the android.permission.ACCESS_NETWORK_STATE permission.  Assuming we always have network access.");
			loggedMissingAccessNetworkState = true;
			return true;
		}

		ConnectivityManager cm = (ConnectivityManager)GojiState.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network counts as offline.
		if (ni == null) return false;
		return ni.isConnected();
	}

  /** @hide */
  static boolean useAllowed = false;

	/** @hide */
	static boolean broadcastListenerInitialized = false;

	/** @hide */
	static void initBroadcastListener() {
		if (!broadcastListenerInitialized) {
			broadcastListenerInitialized = true;
			IntentFilter networkListenerFilter = new IntentFilter();
			networkListenerFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			GojiState.getContext().registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Bundle extras = intent.getExtras();
					// Any broadcast not marked EXTRA_NO_CONNECTIVITY, including one without
					// extras, counts as connected. The resume runs through
					// broadcastListenerHandler rather than directly.
					if (extras == null || !extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
						broadcastListenerHandler.post(onConnected);
						return;
					}
				}
			}, networkListenerFilter);
		}
	}

	/** @hide */
	private final static ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4,
	                                                                  0, TimeUnit.SECONDS,
	                                                                  new LinkedBlockingQueue<Runnable>());

	static {
		// Threads for the fixed four-thread pool join the thread group of whichever thread loads
		// this class and are numbered from 1. A stack size of 0 means the default. Extra tasks
		// wait in the unbounded queue.
		final ThreadGroup group = Thread.currentThread().getThreadGroup();
		final AtomicInteger threadNumber = new AtomicInteger(1);

		executor.setThreadFactory(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(group,
                          r,
                          "api-request-thread-" + threadNumber.getAndIncrement(),
                          0);
			}
		});
	}
	
  // Miscellaneous APIs

	/** @hide */
	public static void setAllowed(boolean allowed) {
		// Lets the constructor accept requests that lack the allow_direct_request marker.
		useAllowed = allowed;
	}

	/** @hide */
	static Handler broadcastListenerHandler = new Handler();

  /** Returns a human readable name for the given BG API request.  The name will be
  * the value of the "cmd" field if not for multiple-commands, in which case the name
  * will be suffixed with the comma-separated list of sub-command names in parentheses. */
  static String getCommandNameForRequest(JSONObject request) {
    // Nested lists are named recursively. Example:
    // {"cmd":"misc/run-multiple-commands","commands":[{"cmd":"a"},5]} gives
    // "misc/run-multiple-commands (a, (invalid))". A missing cmd gives "(error)".
    String ret = request.getString("cmd", "(error)");
    if (ret.equals("misc/run-multiple-commands")) {
      JSONArray commandNames = request.getJSONArrayOrEmpty("commands");
      Vector<String> commandNameStrings = new Vector<String>();
      for (Object obj: commandNames.values) {
        if (!(obj instanceof JSONObject))
          commandNameStrings.add("(invalid)");
        else {
          JSONObject jsonObj = (JSONObject)obj;
          commandNameStrings.add(getCommandNameForRequest(jsonObj));
        }
      }
      ret = String.format("%s (%s)", ret, BGHelpers.joinStrings(commandNameStrings, ", "));
    }
    return ret;
  }

	/** @hide */
	static Runnable onConnected = new Runnable() {
		@Override
		public void run() {
			Log.v("BG", "A network connection is available; resuming all requests.");
			// Iterates over a copy, because resuming can complete a request (for example, on a
			// missing permission), which removes it from allRequests.
			HashSet<BGDirectRequest> requestsCopy = new HashSet<BGDirectRequest>(allRequests);
			for (BGDirectRequest request: requestsCopy) {
				if (request.waitingForConnection)
					request.connectionBecameAvailable();
			}
		}
	};
}
