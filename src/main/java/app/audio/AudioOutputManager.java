/*
 * Keeps the app's list of audio outputs in step with attached devices and the media router, and
 * restores the output the user last chose. start registers a device callback that pushes into a
 * subject. After two quiet seconds, a refresh on the main scheduler rebuilds the snapshot,
 * reapplies the saved route id from settings and notifies listeners. setOutput saves a new choice
 * and applies it at once. Until start builds the first snapshot, the getters return an empty list,
 * null or an empty name.
 */
package app.audio;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import androidx.mediarouter.media.MediaRouter;

import com.melrizo.player.App;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import rx.SchedulerProvider;
import settings.DeviceSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AudioOutputManager {
    private AudioDeviceCallback deviceCallback;
    private Disposable pollSubscription;
    /**
     * Null until start runs updateOutput; replaced wholesale on each refresh.
     */
    private AudioOutputData outputData;
    private final AudioManager audioManager;
    private final MediaRouter router;
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Only the arrival of a value matters; its content is ignored after the cast.
     */
    private final PublishSubject changeSignal = PublishSubject.create();
    private final DeviceSettings settings = App.getInstance().deviceSettings;
    private final SchedulerProvider scheduler = App.getInstance().schedulers;

    public interface Listener {
        void onOutputChanged();
    }

    public AudioOutputManager(Context context) {
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        router = MediaRouter.getInstance(context);
    }

    private void onDevicesChanged(Boolean v) {
        refresh();
    }

    private void notifyListeners() {
        for (Listener l : listeners) {
            l.onOutputChanged();
        }
    }

    private void refresh() {
        updateOutput();
        notifyListeners();
    }

    private void updateOutput() {
        String lastOutput = settings.getSelectedOutput();
        // A fresh snapshot starts on whatever route the system reports, so the saved id is
        // reapplied to return to the user's choice whenever that id appears in the new list.
        outputData = buildOutputData();
        outputData.selectOutput(audioManager, lastOutput);
    }

    public void addListener(Listener l) {
        // Null and duplicate listeners are skipped, so each listener is called once per change.
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public AudioOutputData buildOutputData() {
        MediaRouter.RouteInfo currentRoute = router.getDefaultRoute();
        List routes = router.getRoutes();
        AudioDeviceInfo[] deviceOutputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        boolean isHdmi = false;
        DeviceAudioOutput deviceOutput = null;

        // The last wired or USB output found is used
        for (AudioDeviceInfo deviceInfo : deviceOutputs) {
            int type = deviceInfo.getType();
            // HDMI only sets a flag and never becomes a list entry. Example: devices [HDMI, wired
            // headset] give isHdmi true and a WiredHeadsetOutput that shows its product name.
            if (type == AudioDeviceInfo.TYPE_HDMI) {
                isHdmi = true;
            }
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                deviceOutput = new WiredHeadsetOutput(
                    currentRoute,
                    String.valueOf(deviceInfo.getProductName())
                );
            }
            else if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                deviceOutput = new WiredHeadphonesOutput(
                    currentRoute,
                    String.valueOf(deviceInfo.getProductName())
                );
            }
            else if (type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                deviceOutput = new UsbHeadsetOutput(
                    currentRoute,
                    String.valueOf(deviceInfo.getProductName())
                );
            }
        }

        AudioRoute currentOutput;
        List<AudioRoute> audioOutputList = new ArrayList<>();

        // With no wired or USB device, the default route is wrapped instead, so the list always
        // opens with one local entry.
        if (deviceOutput != null) {
            deviceOutput.setHdmiActive(isHdmi);
            currentOutput = deviceOutput;
        }
        else {
            currentOutput = new DefaultAudioOutput(currentRoute);
        }
        audioOutputList.add(currentOutput);

        for (MediaRouter.RouteInfo route : (List<MediaRouter.RouteInfo>) routes) {
            // The default route is already the first entry; a selected non-default route replaces
            // the local one as current.
            if (!route.isDefault()) {
                RouteAudioOutput audioOutput = new RouteAudioOutput(route);
                if (route.isSelected()) {
                    currentOutput = audioOutput;
                }
                audioOutputList.add(audioOutput);
            }
        }

        return new AudioOutputData(
            isHdmi,
            deviceOutput != null,
            audioOutputList,
            currentOutput
        );
    }

    public List getOutputList() {
        return outputData != null ? outputData.getOutputs() : new ArrayList<>();
    }

    public AudioRoute getCurrentOutput() {
        return outputData != null ? outputData.getCurrentOutput() : null;
    }

    public String getCurrentOutputName() {
        return outputData != null ? outputData.getCurrentOutput().getRouteName() : "";
    }

    public void removeListener(Listener l) {
        if (l != null) {
            listeners.remove(l);
        }
    }

    /**
     * Disposing the earlier subscription and device callback first keeps repeated start calls from
     * stacking them.
     */
    public void start() {
        if (pollSubscription != null) {
            pollSubscription.dispose();
        }
        if (deviceCallback != null) {
            audioManager.unregisterAudioDeviceCallback(deviceCallback);
        }
        // A two-second debounce folds a burst of add and remove callbacks into one refresh, run on
        // the main scheduler.
        pollSubscription = changeSignal
            .debounce(2L, TimeUnit.SECONDS)
            .observeOn(scheduler.main())
            .subscribe(v -> onDevicesChanged((Boolean) v));
        deviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                changeSignal.onNext(Boolean.TRUE);
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                changeSignal.onNext(Boolean.TRUE);
            }
        };
        // The subscription exists before registration, so no early event is dropped by the
        // subject.
        audioManager.registerAudioDeviceCallback(deviceCallback, App.mainHandler);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
        // The first snapshot is built at once, without notifying listeners.
        updateOutput();
    }

    public void stop() {
        if (pollSubscription != null) {
            pollSubscription.dispose();
            pollSubscription = null;
        }
        if (deviceCallback != null) {
            audioManager.unregisterAudioDeviceCallback(deviceCallback);
            deviceCallback = null;
        }
    }

    public void setOutput(AudioRoute audioOutput) {
        // The id is saved even with no snapshot, so the next updateOutput selects it; applying and
        // notifying need a snapshot.
        settings.setSelectedOutput(audioOutput.getRouteId());
        if (outputData != null) {
            outputData.applyOutput(audioManager, audioOutput);
            notifyListeners();
        }
    }
}
