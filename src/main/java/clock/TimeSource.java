package clock;

public interface TimeSource {
    /** The synchronized current time, epoch ms. */
    long getOffset();
}
