package e0;

import com.ralnevio.facesdk.FaceSdk;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Null when the file can't be read.
     */
    public static byte[] readBytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            FaceSdk.getInstance().logger.error(e);
            return null;
        }
    }
}
