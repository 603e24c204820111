package io.selvedex.sdk.network;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.utils.HttpConnectionUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends an {@link ApiRequest} over HTTP, synchronously on the calling thread. A 2xx response
 * counts as success; any other code, or an IOException (code -1), as failure.
 *
 * @param <T> the type of the argument handed back to the callback
 */
public class ApiConnection<T> {

    public ApiConnectionCallback callback;
    public T arg;

    public ApiConnection() {
    }

    public ApiConnection(ApiConnectionCallback callback, T arg) {
        this.callback = callback;
        this.arg = arg;
    }

    /**
     * Sends the request and reports the outcome to the callback, with the argument given at
     * construction. Without a callback the outcome is only logged.
     */
    public void connect(ApiRequest request) {
        // Stays -1 when send throws, so the callback then gets onFailure(-1, arg).
        int responseCode = -1;
        String response = null;
        try {
            ApiConnectionFailure result = send(request);
            responseCode = result.responseCode;
            response = result.response;
        } catch (IOException e) {
            AbxLog.e("ApiConnection failed: " + request.url, e, true);
        }

        // The request has already gone out by now; a null callback only skips the report.
        if (callback == null) {
            return;
        }
        // On failure the response is null: send reads a body only for 2xx.
        if (isSuccessful(responseCode)) {
            callback.onSuccess(response, responseCode, arg);
        } else {
            callback.onFailure(responseCode, arg);
        }
    }

    /**
     * Sends the request and returns the response as a success, or an error for any other outcome.
     */
    public Result<ApiConnectionFailure> request(ApiRequest request) {
        try {
            ApiConnectionFailure result = send(request);
            if (isSuccessful(result.responseCode)) {
                return Success.of(result);
            }
            // The body of a non-2xx response is not read, so only its code reaches the error.
            return io.selvedex.sdk.domain.model.Error.of("ApiConnection failed with response code " + result.responseCode + ": " + request.url);
        } catch (IOException e) {
            AbxLog.e("ApiConnection failed: " + request.url, e, true);
            return io.selvedex.sdk.domain.model.Error.of(e);
        }
    }

    /**
     * 200 to 299 inclusive; the -1 left by an IOException falls outside.
     */
    private static boolean isSuccessful(int responseCode) {
        return responseCode >= 200 && responseCode < 300;
    }

    /**
     * Returns the code and, for 2xx only, the UTF-8 body. Throws IOException from connecting,
     * writing or reading. The connection is disconnected on every path.
     */
    private static ApiConnectionFailure send(ApiRequest request) throws IOException {
        HttpURLConnection connection = HttpConnectionUtils.createConnection(request.url, request.method, request.dataRegistry);
        try {
            // Headers must be set before the output stream is opened; HttpURLConnection rejects
            // request properties once connected.
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.body != null) {
                connection.setDoOutput(true);
                // Set after the caller's headers, so it replaces any Content-Type among them.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(request.body.getBytes(StandardCharsets.UTF_8));
                }
            }

            // Sends the request if it is not sent yet, and throws IOException when no response
            // arrives.
            int responseCode = connection.getResponseCode();
            AbxLog.d("ApiConnection " + request.method.getMethodString() + " " + request.url + " responseCode: " + responseCode, true);
            // Only a 2xx response has a body that callers read.
            String response = isSuccessful(responseCode) ? read(connection.getInputStream()) : null;
            return new ApiConnectionFailure(responseCode, response);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Closes the stream and decodes the whole body as UTF-8, whatever charset the response
     * declares.
     */
    private static String read(InputStream inputStream) throws IOException {
        try (InputStream in = inputStream) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Told of the outcome of {@link #connect}.
     */
    public interface ApiConnectionCallback {
        /**
         * arg is the T given at construction, typed Object here.
         */
        void onSuccess(String response, int responseCode, Object arg);

        void onFailure(int responseCode, Object arg);
    }

    /**
     * A response of the server: its code and its body. Despite the name, {@link #request} returns
     * it as the value of a success.
     */
    public static class ApiConnectionFailure {
        public final int responseCode;
        public final String response;

        public ApiConnectionFailure(int responseCode, String response) {
            this.responseCode = responseCode;
            this.response = response;
        }
    }
}
