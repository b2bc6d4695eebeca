/*
 * Each run logs free heap and usable disk space, then posts itself again on the main looper 15
 * minutes later.
 */
package monitor;

import android.os.Handler;
import android.os.Looper;

import com.melrizo.optlog.Analytics;
import com.melrizo.optlog.AnalyticsEvent;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;
import com.melrizo.player.App;

// Logs free memory and disk now and every 15 minutes. Runs before DI: reads only the files dir.
public class DiagnosticsMonitor implements Runnable {
    private static final long PERIOD_MS = 15 * 60 * 1000L;

    private final App app;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DiagnosticsMonitor(App app) {
        this.app = app;
    }

    public void start() {
        // Removing pending posts first stops a second start from running two chains of reports.
        handler.removeCallbacks(this);
        run();
    }

    @Override
    public void run() {
        Runtime rt = Runtime.getRuntime();
        // Free heap counts the headroom left: a 512 MB max, 200 MB total and 50 MB free give 362
        // MB.
        Analytics.log(Tag.PROC, AnalyticsEvent.DIAG, Level.DEBUG,
                "heap_free", rt.maxMemory() - rt.totalMemory() + rt.freeMemory(),
                "disk_free", app.getFilesDir().getUsableSpace());
        handler.postDelayed(this, PERIOD_MS);
    }
}
