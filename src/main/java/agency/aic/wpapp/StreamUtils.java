package agency.aic.wpapp;

import java.io.InputStream;
import java.io.OutputStream;

class StreamUtils {
    /**
     * Copies until end of stream. Any exception stops the copy silently, leaving whatever was
     * written so far, and neither stream is closed here.
     */
    public static void copyStream(InputStream iStream, OutputStream oStream) {
        try {

            byte[] buffer = new byte[1024];

            int bRead;
            while ((bRead = iStream.read(buffer, 0, buffer.length)) != -1) {
                oStream.write(buffer, 0, bRead);
            }

        } catch (Exception e) {
        }
    }
}
