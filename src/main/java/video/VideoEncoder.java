/*
 * Calls go start, then any number of addFrame, then one finish or cancel; the recording flag turns
 * later frames and a second finish or cancel into no-ops. All file work goes through run, which
 * logs IOExceptions through the SDK logger instead of throwing them. On the background path the
 * single executor keeps open, writes and close in call order, and finish or cancel shuts it down,
 * so each instance records one session.
 */
package video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralnevio.facesdk.FaceSdk;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes a session's frames to a file: width and height, then each frame's luma scaled down by 4.
 * A synchronous encoder writes on the caller's thread; otherwise one background thread writes and
 * the finished listener is posted to the main thread.
 */
public class VideoEncoder {
    public static final int FORMAT_LUMA = 1;
    private static final int SCALE = 4;

    public interface OnFinishedListener {
        void onFinished(int outputFormat, String outputVideoPath);
    }

    private final boolean synchronous;
    private final ExecutorService executor;
    private final File file;
    private DataOutputStream out;
    private OnFinishedListener listener;
    private int frameWidth;
    private int width;
    private int height;
    private boolean recording;

    public VideoEncoder(Context context, boolean synchronous, String dir) {
        this.synchronous = synchronous;
        // Null in synchronous mode; run never uses it then.
        executor = synchronous ? null : Executors.newSingleThreadExecutor();
        new File(dir).mkdirs();
        // nanoTime in the name keeps files from separate encoders in one directory apart.
        file = new File(dir, "video-" + System.nanoTime() + ".fvid");
    }

    public void setOnFinishedListener(OnFinishedListener listener) {
        this.listener = listener;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void start(int frameWidth, int frameHeight) {
        this.frameWidth = frameWidth;
        // Integer division by SCALE: a 640x480 preview gives 160x120, which is also the header
        // written.
        width = frameWidth / SCALE;
        height = frameHeight / SCALE;
        recording = true;
        run(() -> {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            out.writeInt(width);
            out.writeInt(height);
        });
    }

    public void addFrame(byte[] nv21) {
        // The sampled rows need frameWidth * height * SCALE bytes, 640 * 120 * 4 = 307200 for a
        // 640x480 frame; shorter buffers are dropped.
        if (!recording || nv21.length < frameWidth * height * SCALE) return;
        // Sampled now: the camera reuses its buffer.
        byte[] luma = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Takes every fourth pixel of every fourth row without averaging: output (x, y)
                // reads input row 4y, column 4x.
                luma[y * width + x] = nv21[y * SCALE * frameWidth + x * SCALE];
            }
        }
        // The task uses out only when it runs, after the open task that start queued earlier.
        run(() -> out.write(luma));
    }

    public void finish() {
        if (!recording) return;
        recording = false;
        run(() -> {
            out.close();
            // listener is read when this task runs, after every queued write and the close.
            Runnable done = () -> listener.onFinished(FORMAT_LUMA, file.getPath());
            if (synchronous) done.run();
            else new Handler(Looper.getMainLooper()).post(done);
        });
        // Shutdown still runs the tasks already queued, including this close, before the thread
        // ends.
        if (executor != null) executor.shutdown();
    }

    public void cancel() {
        if (!recording) return;
        recording = false;
        run(() -> {
            out.close();
            // Deleted after closing, and no listener call is made, so a cancelled session leaves
            // no file.
            file.delete();
        });
        if (executor != null) executor.shutdown();
    }

    private interface Step {
        void run() throws IOException;
    }

    /**
     * Only IOException is caught; other exceptions still propagate.
     */
    private void run(Step step) {
        Runnable task = () -> {
            try {
                step.run();
            } catch (IOException e) {
                FaceSdk.getInstance().logger.error(e);
            }
        };
        if (synchronous) task.run();
        else executor.execute(task);
    }
}
