/*
 * HTTP client for the liveness service. Each call is queued on one background thread, posts JSON
 * or raw bytes to a path under the base URL, and hands the parsed answer to a weakly held listener
 * on the main thread. startSession reports a StartModel to the FaceListener, verify reports an
 * ApiResult to the ResultListener, and uploadVideo sends a file and ignores the answer. Requests
 * run one at a time in call order. After release(), new calls are dropped while tasks already
 * queued still run.
 */
package detector;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.ralnevio.facesdk.FaceSdk;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import e0.FileUtils;
import j0.ApiResult;
import j0.ConnectionSettings;
import j0.FaceListener;
import j0.LivenessApi;
import j0.ResultListener;
import j0.StartModel;
import j0.VerifyRequest;
import network.NetworkListener;
import network.RequestInterceptor;
import o0.AbortReason;
import o0.LivenessMode;
import o0.LivenessStatus;
import p0.SessionError;
import t0.SessionResultBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LivenessApiClient implements LivenessApi {
    private final String url;
    private final RequestInterceptor interceptor;
    private final NetworkListener networkListener;
    /**
     * A single thread, so requests never overlap and run in the order they were made.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Delivers every answer to the listeners on the UI thread, never on the worker.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile so that a change made on another thread is seen by the worker at its next request;
     * post() reads the timeouts when each request starts.
     */
    private volatile ConnectionSettings settings = new ConnectionSettings();
    /**
     * Held weakly so the client does not keep the listener alive; a listener that was collected or
     * never set simply misses the answer.
     */
    private volatile WeakReference<FaceListener> faceListener;
    private volatile WeakReference<ResultListener> resultListener;

    /**
     * The interceptor and network listener taken from the builder may be null; post() checks both
     * before using them.
     */
    LivenessApiClient(ApiClientBuilder builder) {
        url = builder.url;
        interceptor = builder.interceptor;
        networkListener = builder.listener;
    }

    public void setFaceListener(WeakReference<FaceListener> listener) {
        faceListener = listener;
    }

    @Override
    public void setResultListener(WeakReference<ResultListener> listener) {
        resultListener = listener;
    }

    @Override
    public void setConnectionSettings(ConnectionSettings settings) {
        this.settings = settings;
    }

    @Override
    public void startSession(String token, LivenessMode mode, JSONObject deviceInfo, JSONObject appInfo) {
        run(() -> {
            // fromJson turns the "" of a failed request into SESSION_START_FAILED
            StartModel model = StartModel.fromJson(post("/session", null, "token", token, "mode", mode.name(),
                    "deviceInfo", deviceInfo, "appInfo", appInfo));
            // The listener is read when the answer is delivered, not when the request is sent, so
            // one set in between still receives it.
            main.post(() -> {
                FaceListener listener = get(faceListener);
                if (listener != null) listener.onResult(model);
            });
        });
    }

    @Override
    public void verify(Context context, VerifyRequest r) {
        run(() -> {
            String body = post("/verify", null, "sessionId", r.sessionId, "token", r.token, "image", r.image,
                    "publicKey", r.publicKey, "video", r.video);
            // This default answer is a network error marked final with no reasons. It stands when
            // post() returned "" (for example after an HTTP 500) or when the body cannot be
            // parsed.
            ApiResult result = new ApiResult(new SessionResultBuilder().setData(r.token, r.sessionId,
                    new SessionError(AbortReason.NETWORK_ERROR), null).build(), true, new int[0]);
            try {
                if (!body.isEmpty()) {
                    JSONObject json = new JSONObject(body);
                    JSONArray list = json.getJSONArray("reasons");
                    int[] reasons = new int[list.length()];
                    for (int i = 0; i < reasons.length; i++) reasons[i] = list.getInt(i);
                    // The result is replaced only after every field has parsed, so a body missing
                    // "final" leaves the default rather than a half-filled result. "liveness" must
                    // match a constant name exactly: "PASSED" works, while "passed" throws
                    // IllegalArgumentException and keeps the default.
                    result = new ApiResult(new SessionResultBuilder()
                            .setData(r.token, json.getString("sessionId"), null, null)
                            .setLiveness(LivenessStatus.valueOf(json.getString("liveness"))).build(),
                            json.getBoolean("final"), reasons);
                }
            } catch (JSONException | IllegalArgumentException e) {
                // an answer we can't read counts as a failure
                FaceSdk.getInstance().logger.error(e);
            }
            // An effectively final copy is needed because result is reassigned above and the
            // lambda can only capture a final value.
            ApiResult answer = result;
            main.post(() -> {
                ResultListener listener = get(resultListener);
                if (listener != null) listener.onResult(answer);
            });
        });
    }

    public void uploadVideo(File file, int width, int height, String sessionId, String token, int sector) {
        run(() -> {
            // The file is read on the worker thread. If it cannot be read, readBytes gives null
            // and nothing is sent.
            byte[] video = FileUtils.readBytes(file);
            // sessionId and token are percent-encoded for the query, and the ints are appended as
            // they are; the response body is discarded.
            if (video != null) post("/video?sessionId=" + Uri.encode(sessionId) + "&token=" + Uri.encode(token)
                    + "&width=" + width + "&height=" + height + "&sector=" + sector, video);
        });
    }

    @Override
    public void release() {
        // Tasks already queued still finish and their answers are still posted. Later calls to
        // run() are rejected and dropped.
        worker.shutdown();
    }

    private void run(Runnable task) {
        try {
            worker.execute(task);
        } catch (RejectedExecutionException e) {
            // released: nothing more is sent
        }
    }

    // Sends the bytes, else the pairs as JSON without null values; "" unless the answer is 200
    private String post(String path, byte[] bytes, Object... pairs) {
        // Stays -1 when no response code was obtained, which is the code the NetworkListener
        // receives after a failure before any response.
        int code = -1;
        HttpURLConnection conn = null;
        try {
            JSONObject json = new JSONObject();
            // Even indexes are keys and the odd ones their values: ("token", t, "mode", "ACTIVE")
            // gives {"token":t,"mode":"ACTIVE"}.
            for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
            conn = (HttpURLConnection) new URL(url + path).openConnection();
            conn.setConnectTimeout(settings.connectTimeout);
            conn.setReadTimeout(settings.readTimeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", bytes != null ? "application/octet-stream" : "application/json");
            // The interceptor runs after the method and Content-Type are set but before the body
            // is written, so it can add or override headers.
            if (interceptor != null) interceptor.intercept(conn);
            conn.getOutputStream().write(bytes != null ? bytes : json.toString().getBytes("UTF-8"));
            code = conn.getResponseCode();
            FaceSdk.getInstance().logger.debug("POST " + conn.getURL().getPath() + " -> " + code);
            // Any code other than 200, even 201 or 204, yields "", which startSession and verify
            // both treat as a failed request.
            if (code != 200) return "";
            // The \A delimiter makes the whole body a single token; an empty body gives "".
            Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
            return in.hasNext() ? in.next() : "";
        } catch (IOException | JSONException e) {
            FaceSdk.getInstance().logger.error(e);
            return "";
        } finally {
            if (conn != null) conn.disconnect();
            // Called on every outcome, including exceptions, on the worker thread, with the full
            // URL including any query string.
            if (networkListener != null) networkListener.onResponse(url + path, code);
        }
    }

    private static <T> T get(WeakReference<T> ref) {
        // An unset reference and a cleared one both give null.
        return ref == null ? null : ref.get();
    }
}
