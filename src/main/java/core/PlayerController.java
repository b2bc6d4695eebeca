package core;

import android.view.WindowManager;

import androidx.databinding.ObservableFloat;

import app.audio.AudioOutputManager;
import app.audio.BackgroundMusicController;
import app.display.CecFeatureSync;
import app.display.DisplayController;

import com.melrizo.player.App;
import com.melrizo.player.R;
import com.melrizo.player.crash.AppRecoverManager;
import com.melrizo.player.util.SerialController;
import com.melrizo.player.vo.Device;

import javax.inject.Inject;
import javax.inject.Singleton;

import mdm.MdmDisplayService;

import rs232.SerialPort;

/** Starts and stops the player's parts with the player screen. */
@Singleton
public class PlayerController {
    private final App app;
    // The screen brightness the CEC feature asks for; none until a feature sets it.
    public final ObservableFloat brightness = new ObservableFloat(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    private DisplayController display;
    private CecFeatureSync cecFeatureSync;
    private AudioOutputManager audioOutput;
    private BackgroundMusicController music;

    @Inject
    public PlayerController(App app) {
        this.app = app;
    }

    /** Creates the parts and binds the stored device to them. */
    public void start() {
        release();
        display = new DisplayController(app);
        display.registerAudioCallback();
        SerialController serial = new SerialController(new SerialPort(),
                app.getString(R.string.rs232_power_on), app.getString(R.string.rs232_power_off));
        // With an MDM display service (EMA) power goes through it; without one, over CEC or RS-232.
        MdmDisplayService mdm = app.emaServiceClient.getDisplayService();
        cecFeatureSync = new CecFeatureSync(display, serial, brightness, mdm == null, mdm);
        audioOutput = new AudioOutputManager(app);
        audioOutput.start();
        music = new BackgroundMusicController(app, app.deviceStore);
        app.networkMonitor.start(music::onNetworkChanged);
        Device device = app.deviceStore.getDevice();
        if (device != null) {
            // The player screen runs within the device's operating hours, so music is on.
            music.bindDevice(device, true);
            cecFeatureSync.applyDevice(device);
        }
    }

    public AudioOutputManager getAudioOutput() {
        return audioOutput;
    }

    public BackgroundMusicController getMusic() {
        return music;
    }

    /** A deliberate stop: the watchdog is cancelled and the parts released. */
    public void stop() {
        AppRecoverManager.cancelRecover(app);
        release();
    }

    /** Releases what the last start created, so that a relaunch begins afresh. */
    public void prepareRelaunch() {
        // Called from the recover worker's thread; the parts live on the main thread.
        App.mainHandler.post(this::release);
    }

    private void release() {
        app.networkMonitor.stop();
        if (music != null) {
            music.resetPlayback();
            music = null;
        }
        if (audioOutput != null) {
            audioOutput.stop();
            audioOutput = null;
        }
        if (cecFeatureSync != null) {
            cecFeatureSync.stop();
            cecFeatureSync = null;
        }
        if (display != null) {
            display.release();
            display = null;
        }
    }
}
