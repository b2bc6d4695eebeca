// Stand-in for an RS-232 serial port and the display wired to it: keeps what is written to the line;
// the far end's output and its DSR (ready) line are driven through receive() and setDsr() by a host or test.
package rs232;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SerialPort {
    public interface Listener {
        void onData(byte[] data);

        void onDsrChanged(boolean on);
    }

    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private volatile Listener listener;
    private boolean connected = true;
    private boolean dsr;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized void write(byte[] data) throws IOException {
        if (!connected) {
            throw new IOException("serial port not connected");
        }
        written.write(data);
    }

    /** Everything the far end has received. */
    public synchronized String written() {
        return new String(written.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    public synchronized void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void receive(byte[] data) {
        Listener l = listener;
        if (l != null) {
            l.onData(data);
        }
    }

    public void setDsr(boolean on) {
        Listener l = listener;
        if (dsr != on) {
            dsr = on;
            if (l != null) {
                l.onDsrChanged(on);
            }
        }
    }
}
