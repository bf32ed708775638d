package detector;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralnevio.facesdk.FaceSdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import e0.Logger;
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

/**
 * Requests run one at a time on a worker thread; answers are posted to the main thread.
 */
public class LivenessApiClient implements LivenessApi {
    private static final Logger LOG = FaceSdk.getInstance().logger;
    private final String url;
    private final RequestInterceptor interceptor;
    private final NetworkListener networkListener;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile ConnectionSettings settings = new ConnectionSettings();
    private volatile WeakReference<FaceListener> faceListener;
    private volatile WeakReference<ResultListener> resultListener;

    LivenessApiClient(String url, RequestInterceptor interceptor, NetworkListener networkListener) {
        this.url = url;
        this.interceptor = interceptor;
        this.networkListener = networkListener;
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
            StartModel model = new StartModel(new SessionError(AbortReason.SESSION_START_FAILED));
            try {
                // org.json leaves out a key whose value is null, so a missing token isn't sent
                String body = post("/session", new JSONObject().put("token", token).put("mode", mode.name())
                        .put("deviceInfo", deviceInfo).put("appInfo", appInfo));
                if (body != null) model = StartModel.fromJson(body);
            } catch (JSONException e) {
                LOG.error(e);
            }
            StartModel answer = model;
            main.post(() -> {
                FaceListener listener = get(faceListener);
                if (listener != null) listener.onResult(answer);
            });
        });
    }

    @Override
    public void verify(Context context, VerifyRequest r) {
        run(() -> {
            ApiResult result = new ApiResult(new SessionResultBuilder().setData(r.token, r.sessionId,
                    new SessionError(AbortReason.NETWORK_ERROR), null).build(), true, new int[0]);
            try {
                String body = post("/verify", new JSONObject().put("sessionId", r.sessionId).put("token", r.token)
                        .put("image", r.image).put("publicKey", r.publicKey).put("video", r.video));
                if (body != null) {
                    JSONObject json = new JSONObject(body);
                    JSONArray list = json.getJSONArray("reasons");
                    int[] reasons = new int[list.length()];
                    for (int i = 0; i < reasons.length; i++) reasons[i] = list.getInt(i);
                    result = new ApiResult(new SessionResultBuilder()
                            .setData(r.token, json.getString("sessionId"), null, null)
                            .setLiveness(LivenessStatus.valueOf(json.getString("liveness"))).build(),
                            json.getBoolean("final"), reasons);
                }
            } catch (JSONException | IllegalArgumentException e) {
                // an answer we can't read counts as a failure
                LOG.error(e);
            }
            ApiResult answer = result;
            main.post(() -> {
                ResultListener listener = get(resultListener);
                if (listener != null) listener.onResult(answer);
            });
        });
    }

    public void uploadVideo(File file, int width, int height, String sessionId, String token, int sector) {
        run(() -> {
            try (InputStream in = new FileInputStream(file)) {
                post("/video?sessionId=" + URLEncoder.encode(sessionId, "UTF-8") + "&token="
                        + URLEncoder.encode(token, "UTF-8") + "&width=" + width + "&height=" + height
                        + "&sector=" + sector, readAll(in));
            } catch (IOException e) {
                LOG.error(e);
            }
        });
    }

    @Override
    public void release() {
        worker.shutdown();
    }

    private void run(Runnable task) {
        try {
            worker.execute(task);
        } catch (RejectedExecutionException e) {
            // released: nothing more is sent
        }
    }

    /**
     * Sends JSON, or bytes as a stream; returns the body of a 200 answer, null for anything else.
     */
    private String post(String path, Object body) {
        String address = url + path;
        int code = -1;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setConnectTimeout(settings.connectTimeout);
            conn.setReadTimeout(settings.readTimeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            boolean bytes = body instanceof byte[];
            conn.setRequestProperty("Content-Type", bytes ? "application/octet-stream" : "application/json");
            if (interceptor != null) interceptor.intercept(conn);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(bytes ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8));
            }
            code = conn.getResponseCode();
            LOG.debug("POST " + conn.getURL().getPath() + " -> " + code);
            if (code != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = conn.getInputStream()) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            LOG.error(e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
            if (networkListener != null) networkListener.onResponse(address, code);
        }
    }

    private static <T> T get(WeakReference<T> ref) {
        return ref == null ? null : ref.get();
    }

    // InputStream.readAllBytes needs API 33
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
