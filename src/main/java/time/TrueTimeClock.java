package time;

import clock.TimeSource;

import javax.inject.Inject;
import javax.inject.Singleton;

/** The shared player clock; the system clock while no time sync is possible. */
@Singleton
public class TrueTimeClock implements TimeSource {
    @Inject
    public TrueTimeClock() {
    }

    @Override
    public long getOffset() {
        return System.currentTimeMillis();
    }
}
