// Stand-in for androidx.work.Configuration (WorkManager): the app-supplied settings.
package androidx.work;

/**
 * Only the logging level is kept; WorkManager's Configuration also holds executors and factories.
 */
public final class Configuration {
    final int minLoggingLevel;

    private Configuration(int minLoggingLevel) {
        this.minLoggingLevel = minLoggingLevel;
    }

    public interface Provider {
        Configuration getWorkManagerConfiguration();
    }

    public static final class Builder {
        private int minLoggingLevel = android.util.Log.INFO;

        public Builder setMinimumLoggingLevel(int level) {
            minLoggingLevel = level;
            return this;
        }

        public Configuration build() {
            return new Configuration(minLoggingLevel);
        }
    }
}
