/*
 * Plain stand-in for the outside network and billing SDK's Loader: reads a whole stream.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Loader {
    private Loader() {
    }

    public static Stream load(InputStream in, Object source) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return new Stream(out.toByteArray());
    }
}
