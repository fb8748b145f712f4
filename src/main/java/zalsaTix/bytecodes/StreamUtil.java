package zalsaTix.bytecodes;

import java.io.IOException;
import java.io.InputStream;

public final class StreamUtil {
    private StreamUtil() {
    }

    /**
     * Reads the stream to its end; a null stream gives null.
     */
    public static byte[] readAll(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            return in.readAllBytes();
        } catch (IOException e) {
            return Fault.raise(e);
        }
    }
}
