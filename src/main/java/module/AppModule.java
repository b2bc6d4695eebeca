/*
 * Dagger bindings for the app: the App instance serves as both App and Context, TrueTimeClock is
 * bound as the TimeSource, and one DeviceInfo is created per component.
 */
package module;

import android.content.Context;

import clock.TimeSource;

import com.melrizo.player.App;
import com.melrizo.player.vo.DeviceInfo;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import time.TrueTimeClock;

@Module
public class AppModule {
    private final App app;

    public AppModule(App app) {
        this.app = app;
    }

    @Provides
    App app() {
        return app;
    }

    @Provides
    Context context() {
        return app;
    }

    @Provides
    TimeSource timeSource(TrueTimeClock clock) {
        return clock;
    }

    @Provides
    @Singleton
    DeviceInfo deviceInfo() {
        return new DeviceInfo();
    }
}
