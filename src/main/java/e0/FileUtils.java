/*
 * Reads a whole file into memory, logging and returning null on any I/O error.
 */
package e0;

import com.ralnevio.facesdk.FaceSdk;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Null when the file can't be read.
     */
    public static byte[] readBytes(File file) {
        // The buffer is sized from the file's length before it is opened. A missing file reports
        // length 0, and opening it then throws, which gives null.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
            return data;
        } catch (IOException e) {
            FaceSdk.getInstance().logger.error(e);
            return null;
        }
    }
}
