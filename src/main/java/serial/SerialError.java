/*
 * The serial errors; the only one so far is a failed write.
 */
package serial;

public enum SerialError {
    WRITE_FAILED
}
