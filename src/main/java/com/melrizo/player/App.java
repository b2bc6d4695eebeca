package com.melrizo.player;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import androidx.work.Configuration;

import clock.TimeSource;

import com.google.firebase.FirebaseApp;
import com.instacart.library.truetime.TrueTime;
import com.melrizo.optlog.Analytics;
import com.melrizo.optlog.FileSink;
import com.melrizo.optlog.LogContext;
import com.melrizo.optlog.LogContexts;
import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.data.remote.RestDataDomain;
import com.melrizo.player.data.updater.UpdateAppWorker;
import com.melrizo.player.receiver.OptLogExportProvider;
import com.melrizo.player.util.AppUtils;
import com.melrizo.player.util.CrashReporter;
import com.melrizo.player.util.DeviceUtils;
import com.melrizo.player.util.SettingsStore;
import com.melrizo.player.util.UpdateChecker;
import com.melrizo.player.util.mdm.amazon.EmaServiceClient;
import com.melrizo.player.vo.DeviceInfo;

import core.BuildFlags;
import core.PlayerController;
import core.RemoteConfig;

import data.DeviceStore;

import di.AppComponent;
import di.DaggerAppComponent;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import logging.LogDirectory;
import logging.LogEncoding;
import logging.LogExporter;

import media.ImageLoader;

import module.AppModule;

import monitor.DiagnosticsMonitor;

import network.NetworkMonitor;

import prefs.PreferenceStore;

import registry.DeviceRegistry;

import rx.SchedulerProvider;

import session.SessionTracker;

import settings.CacheManager;
import settings.DeviceSettings;

import store.DataStore;

import time.TrueTimeClock;

public class App extends Application implements Configuration.Provider {
    private static App instance;
    public static volatile Handler mainHandler;
    @Inject
    public DeviceRegistry deviceRegistry;
    private LogExporter logExporter;
    private FileSink logSink;
    @Inject
    public SettingsStore settingsStore;
    @Inject
    public PlayerController playerController;
    @Inject
    public DeviceSettings deviceSettings;
    private AppComponent component;
    private Disposable pendingLaunch;
    private DiagnosticsMonitor diagnosticsMonitor;
    @Inject
    public TimeSource timeSource;
    @Inject
    public DeviceStore deviceStore;
    @Inject
    public DeviceInfo deviceInfo;
    @Inject
    public PreferenceStore preferences;
    @Inject
    public ImageLoader imageLoader;
    @Inject
    public DataStore dataStore;
    @Inject
    public RequestProxy requestProxy;
    @Inject
    public SchedulerProvider schedulers;
    @Inject
    public RestDataDomain restDataDomain;
    @Inject
    public CacheManager cacheManager;
    @Inject
    public CrashReporter crashReporter;
    @Inject
    public UpdateChecker updateChecker;
    @Inject
    public EmaServiceClient emaServiceClient;
    @Inject
    public NetworkMonitor networkMonitor;
    @Inject
    public SessionTracker sessionTracker;
    @Inject
    public RemoteConfig remoteConfig;
    @Inject
    public TrueTimeClock trueTimeClock;

    static {
        System.loadLibrary("melrizo");
    }

    public native String accessKeyId();

    public native String accessKeyIdApiV5();

    public native String accessKeyIdMdm();

    public native String accessKeyIdPoP();

    public native String accessKeyIdWeb();

    public native String aericastUrlKeyApiV5();

    public native String aesIv();

    public native String aesPassword();

    public native String aesSalt();

    public native String appUrlKeyApiV5();

    public native String provisioningIv();

    public native String provisioningKey();

    public native String secretAccessKey();

    public native String secretAccessKeyApiV5();

    public native String secretAccessKeyMdm();

    public native String secretAccessKeyPoP();

    public native String secretAccessKeyWeb();

    public native String secretKeyX96();

    public native String secretKeyX96Prod();

    public native String testCrash();

    private void initPlayer() {
        instance = this;
        mainHandler = new Handler(instance.getMainLooper());
        initLogging();
        this.component = DaggerAppComponent.builder().appModule(new AppModule(this)).build();
        this.component.inject(this);
        this.remoteConfig.start();
        this.deviceInfo.bindClock(this.trueTimeClock);
        if (this.deviceSettings.isWebDebuggingEnabled()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    public static synchronized App getInstance() {
        return instance;
    }

    public static App fromActivity(Activity activity) {
        return (App) activity.getApplication();
    }

    private void initLogging() {
        try {
            if (isYtdlpProcess()) {
                return;
            }
            LogDirectory logDirectory = LogDirectory.of(getFilesDir());
            LogEncoding encoding = LogEncoding.DEFAULT;
            FileSink fileSink = new FileSink(logDirectory, encoding, "", "5.19.61");
            fileSink.open();
            Analytics.init(logDirectory, fileSink);
            fileSink.attach(this);
            fileSink.setContextSupplier(() -> logContextSnapshot());
            this.logSink = fileSink;
            Analytics.setDebugTag("ACMESIGN-DEBUG");
            DiagnosticsMonitor monitor = new DiagnosticsMonitor(this);
            this.diagnosticsMonitor = monitor;
            monitor.start();
            LogExporter exporter = new LogExporter(fileSink, encoding, getExternalFilesDir(null), getPackageName());
            this.logExporter = exporter;
            OptLogExportProvider.setExporter(exporter);
        } catch (Throwable ignored) {
        }
    }

    // Whether this is the separate ":ytdlp" process, which skips the player setup.
    private static boolean isYtdlpProcess() {
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/self/cmdline"));
            try {
                String cmdline = bufferedReader.readLine();
                boolean isYtdlp = (cmdline == null ? null : cmdline.trim().replace("\u0000", "")).endsWith(":ytdlp");
                bufferedReader.close();
                return isYtdlp;
            } catch (Throwable th) {
                try {
                    bufferedReader.close();
                } catch (Throwable ignored) {
                }
                throw th;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void launchIfActive(String reason, Long tick) {
        if (this.remoteConfig.isActive()) {
            AppUtils.launchPlayer(this, reason);
        }
    }

    private LogContext.Snapshot logContextSnapshot() {
        return LogContexts.snapshot(this);
    }

    private void initBackgroundServices() {
        RxJavaPlugins.setErrorHandler(error -> error.printStackTrace());
        this.updateChecker.start();
        this.emaServiceClient.bind();
        TrueTime.build().withLoggingEnabled(false).withSharedPreferencesCache(this);
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setMinimumLoggingLevel(Log.WARN).build();
    }

    public void scheduleLaunch(int delaySeconds, final String reason) {
        Disposable disposable = this.pendingLaunch;
        if (disposable != null) {
            disposable.dispose();
        }
        if (delaySeconds > 0) {
            this.pendingLaunch = Single.timer(delaySeconds, TimeUnit.SECONDS).observeOn(this.schedulers.main()).subscribe(tick -> launchIfActive(reason, tick));
        } else if (this.remoteConfig.isActive()) {
            AppUtils.launchPlayer(this, reason);
        }
    }

    public AppComponent getComponent() {
        return this.component;
    }

    public long getTimeOffset() {
        return this.timeSource.getOffset();
    }

    public LogExporter getLogExporter() {
        return this.logExporter;
    }

    public boolean isDebugBuild() {
        return this.remoteConfig.isActive();
    }

    @Override
    public void onCreate() {
        // The ":ytdlp" helper process only needs the bare application.
        if (isYtdlpProcess()) {
            super.onCreate();
            instance = this;
            return;
        }
        FirebaseApp.initializeApp(this);
        super.onCreate();
        AppUtils.init();
        if (getResources().getBoolean(BuildFlags.privilegedDevice)) {
            DeviceUtils.setup(this);
        }
        initPlayer();
        initBackgroundServices();
        if (getResources().getBoolean(BuildFlags.autoUpdate)) {
            UpdateAppWorker.schedule(this, this.imageLoader.getUpdateConfig());
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Disposable disposable = this.pendingLaunch;
        if (disposable != null) {
            disposable.dispose();
            this.pendingLaunch = null;
        }
        this.remoteConfig.stop();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        FileSink fileSink = this.logSink;
        if (fileSink != null) {
            fileSink.flush();
        }
    }
}
