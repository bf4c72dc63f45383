package agency.aic.wpapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class StreamUtils {
    /**
     * Copies until end of stream. A failed read or write stops the copy and is thrown to the
     * caller, leaving whatever was written so far, and neither stream is closed here.
     */
    public static void copyStream(InputStream iStream, OutputStream oStream) throws IOException {
        byte[] buffer = new byte[1024];

        int bRead;
        while ((bRead = iStream.read(buffer, 0, buffer.length)) != -1) {
            oStream.write(buffer, 0, bRead);
        }
    }
}
