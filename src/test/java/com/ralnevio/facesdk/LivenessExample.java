/*
 * Manual runner with no assertions: it reuses Host, prints every notification, and runs one
 * session in the mode from -Dmode (PASSIVE by default) with asynchronous upload, feeding image
 * files as frames. Feeding stops once a result has arrived; then it waits for that result and
 * prints its liveness, session id and error code.
 */
package com.ralnevio.facesdk;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import o0.LivenessMode;
import o0.UploadMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import t0.SessionResult;

/**
 * The host's part, run under Robolectric: the stand-in service, the callbacks, a front camera,
 * Start, and the PNG frames of the folder given as -Dframes fed through the camera, in name order.
 */
@RunWith(RobolectricTestRunner.class)
public class LivenessExample {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        // Replaces Host's collector, so host.notifications stays empty here.
        FaceSdk.getInstance().notificationCallback = n -> System.out.println("notification: " + n.getStatus());
        host.start(Host.settings(LivenessMode.valueOf(System.getProperty("mode", "PASSIVE")), UploadMode.ASYNCHRONOUS_UPLOAD));
        host.tapStart();
        File[] frames = new File(System.getProperty("frames", "frames")).listFiles((dir, name) -> name.endsWith(".png"));
        // File sorts by path, which gives name order within one folder.
        Arrays.sort(frames);
        for (File file : frames) {
            if (!host.results.isEmpty()) break;
            host.feed(nv21(ImageIO.read(file)));
            System.out.println("hint: " + host.hint());
            // Pauses between frames, as the tests do between hints.
            Host.settle(400);
        }
        Host.waitUntil(() -> !host.results.isEmpty());
        SessionResult result = (SessionResult) host.results.get(0);
        System.out.println("result: liveness " + result.getLiveness() + ", session " + result.getSessionId()
                + ", error " + (result.getError() == null ? "none" : result.getError().getCode()));
        host.server.stop();
    }

    /**
     * The image scaled to the preview size, as an NV21 frame without colour.
     */
    private static byte[] nv21(BufferedImage image) {
        BufferedImage scaled = new BufferedImage(Host.W, Host.H, BufferedImage.TYPE_INT_RGB);
        scaled.getGraphics().drawImage(image, 0, 0, Host.W, Host.H, null);
        byte[] frame = new byte[Host.W * Host.H * 3 / 2];
        // Everything starts at 128 and only the luma plane is overwritten below, so the chroma
        // stays neutral.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < Host.H; y++) {
            for (int x = 0; x < Host.W; x++) {
                int rgb = scaled.getRGB(x, y);
                // BT.601 luma weights; pure red, 255 in the top byte, gives 0.299 * 255 ≈ 76.
                frame[y * Host.W + x] = (byte) (0.299 * (rgb >> 16 & 0xff) + 0.587 * (rgb >> 8 & 0xff) + 0.114 * (rgb & 0xff));
            }
        }
        return frame;
    }
}
