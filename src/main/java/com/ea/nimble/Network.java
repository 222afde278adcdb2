package com.ea.nimble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * HTTP off the UI thread. The callback runs on a worker thread once the answer is read; without a
 * connection, or when no answer comes, it gets a NETWORK_NO_CONNECTION error and no body. A change
 * of connectivity sends nimble.notification.networkStatusChanged.
 */
public class Network extends Component {
    public static final String COMPONENT_ID = "com.ea.nimble.network";
    private static final String TAG = "Network";
    private static final int TIMEOUT_MS = 20000;

    public enum Status {
        UNKNOWN,
        NONE,
        OK
    }

    /**
     * A cached pool starts threads as needed, so a slow request does not hold up others.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Context context;
    private Status lastStatus = Status.UNKNOWN;
    private BroadcastReceiver connectivityReceiver;

    Network() {
        // ApplicationEnvironment must be registered first; otherwise getComponent returns null and
        // this throws.
        context = ApplicationEnvironment.getComponent().getApplicationContext();
    }

    public static Network getComponent() {
        return (Network) Base.getComponent(COMPONENT_ID);
    }

    @Override
    public String getComponentId() {
        return COMPONENT_ID;
    }

    public Status getStatus() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return Status.UNKNOWN;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Only a connected active network is OK. No active network gives NONE, and no
        // ConnectivityManager gives UNKNOWN.
        return info != null && info.isConnected() ? Status.OK : Status.NONE;
    }

    @Override
    public void setup() {
        // Taken at setup, so the receiver broadcasts only on a real change from this status.
        lastStatus = getStatus();
    }

    @Override
    public void restore() {
        // Registered in restore and removed in cleanup, so it is live only while Nimble runs.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Status status = getStatus();
                // The system reports many connectivity events; only a change among UNKNOWN, NONE
                // and OK is broadcast.
                if (status != lastStatus) {
                    lastStatus = status;
                    Utility.sendBroadcast("nimble.notification.networkStatusChanged", null);
                }
            }
        };
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void cleanup() {
        Utility.unregisterReceiver(connectivityReceiver);
        connectivityReceiver = null;
    }

    /**
     * Stops the workers and waits a little for those still running, so no request outlives Nimble.
     */
    @Override
    public void teardown() {
        // Interrupts running workers; any later send is rejected and caught in sendRequest.
        executor.shutdownNow();
        try {
            // Waits at most 2 s; a worker blocked in a connection may still be running after that.
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    public void sendRequest(final HttpRequest request, final NetworkConnectionCallback callback) {
        try {
            send(request, callback);
        } catch (RejectedExecutionException e) {
            Log.Helper.LOGDS(TAG, "Torn down - request to " + request.url + " not sent");
        }
    }

    private void send(final HttpRequest request, final NetworkConnectionCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpResponse response;
                // Checked on the worker just before sending, not when the request was queued.
                if (getStatus() != Status.OK) {
                    response = new HttpResponse(0, null, new Error(Error.Code.NETWORK_NO_CONNECTION, "No network connection"));
                } else {
                    response = perform(request);
                }
                // Once torn down, answers that still arrive are not handed on.
                if (callback != null && !executor.isShutdown()) {
                    callback.callback(new NetworkConnectionHandle(response));
                }
            }
        });
    }

    private static HttpResponse perform(HttpRequest request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) request.url.openConnection();
            // Each phase gets 20000 ms. An expiry is an IOException, handled below as a failed
            // request.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(request.method.name());
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.data != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                request.data.writeTo(out);
                out.close();
            }
            int status = connection.getResponseCode();
            // At 400 or above the body is in the error stream; getInputStream would throw instead.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // The body is read in full before the finally disconnects, so the stream handed on
            // outlives the connection.
            return new HttpResponse(status, new ByteArrayInputStream(readAll(in)), null);
        } catch (IOException e) {
            Log.Helper.LOGES(TAG, "Request to " + request.url + " failed: " + e);
            // Every I/O failure becomes NETWORK_NO_CONNECTION with status 0, keeping the exception
            // as cause.
            return new HttpResponse(0, null, new Error(Error.ERROR_DOMAIN, Error.Code.NETWORK_NO_CONNECTION.intValue(),
                    "Request failed: " + e.getMessage(), e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getErrorStream can be null when there is no body; the result is then an empty array.
        if (in != null) {
            byte[] buffer = new byte[4096];
            // read returns -1 only at the end, so a 0-byte read just loops again.
            for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }
            in.close();
        }
        return out.toByteArray();
    }
}
