/*
 * Connects a serial port to any number of listeners. Each data chunk the port reports becomes one
 * trimmed ASCII status, DSR changes become source-active callbacks, and each command goes out with
 * a carriage return appended. A failed write reaches the listeners as WRITE_FAILED instead of
 * being thrown.
 */
package com.melrizo.player.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rs232.SerialPort;
import serial.SerialError;

/**
 * The display's RS-232 line: sends power and COM commands as CR-ended lines, passes the display's
 * replies on as status, and its DSR line as the source being active.
 */
public class SerialController {

    public interface Listener {
        void onStatusChanged(String status);

        void onError(SerialError error);

        void onSourceActive(boolean isActive);
    }

    private final SerialPort port;
    private final String powerOnCommand;
    private final String powerOffCommand;
    /**
     * Copy-on-write, so a listener may be added or removed while a port callback is iterating the
     * list.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public SerialController(SerialPort port, String powerOnCommand, String powerOffCommand) {
        this.port = port;
        this.powerOnCommand = powerOnCommand;
        this.powerOffCommand = powerOffCommand;
        port.setListener(new SerialPort.Listener() {
            @Override
            public void onData(byte[] data) {
                // Each chunk is handled on its own. "OK\r\n" becomes "OK", and a reply split over
                // two onData calls yields two statuses.
                String status = new String(data, StandardCharsets.US_ASCII).trim();
                for (Listener l : listeners) {
                    l.onStatusChanged(status);
                }
            }

            @Override
            public void onDsrChanged(boolean on) {
                for (Listener l : listeners) {
                    l.onSourceActive(on);
                }
            }
        });
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setPowerOff(boolean off) {
        // true sends the configured power-off command and false the power-on command.
        sendCommand(off ? powerOffCommand : powerOnCommand);
    }

    public void sendCommand(String command) {
        try {
            // "PWR ON" goes out as the ASCII bytes of "PWR ON\r".
            port.write((command + "\r").getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            for (Listener l : listeners) {
                l.onError(SerialError.WRITE_FAILED);
            }
        }
    }
}
