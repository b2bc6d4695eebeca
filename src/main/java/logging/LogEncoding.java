package logging;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

// Plain-text log files in the given charset.
public enum LogEncoding {
    DEFAULT(StandardCharsets.UTF_8);

    public final Charset charset;

    LogEncoding(Charset charset) {
        this.charset = charset;
    }
}
