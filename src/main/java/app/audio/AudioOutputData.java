/*
 * Holds one snapshot of the available audio outputs and tracks which one is current. Selecting or
 * applying an output updates that current route and pushes it to the AudioManager through the
 * route's own applyTo. The list and the two flags are fixed at construction; only the current
 * output changes.
 */
package app.audio;

import android.media.AudioManager;
import android.text.TextUtils;

import java.util.List;

public class AudioOutputData {
    private final boolean hasHdmi;
    private final boolean hasWiredHeadset;
    /**
     * Elements are AudioRoute instances; selectOutput casts each one.
     */
    private final List audioOutputList;
    private AudioRoute currentOutput;

    public AudioOutputData(
        boolean hasHdmi,
        boolean hasWiredHeadset,
        List audioOutputList,
        AudioRoute currentOutput
    ) {
        this.hasHdmi = hasHdmi;
        this.hasWiredHeadset = hasWiredHeadset;
        this.audioOutputList = audioOutputList;
        this.currentOutput = currentOutput;
    }

    public List getOutputs() {
        return audioOutputList;
    }

    public AudioRoute getCurrentOutput() {
        return currentOutput;
    }

    public void selectOutput(AudioManager audioManager, String savedRouteId) {
        // An empty saved id, or one already matching the current output, leaves everything as it
        // is; an id not found in the list is ignored too.
        if (!TextUtils.isEmpty(savedRouteId) && !savedRouteId.equals(currentOutput.getRouteId())) {
            for (Object o : audioOutputList) {
                AudioRoute route = (AudioRoute)o;
                if (savedRouteId.equals(route.getRouteId())) {
                    applyOutput(audioManager, route);
                    break;
                }
            }
        }
    }

    public void applyOutput(AudioManager audioManager, AudioRoute audioOutput) {
        currentOutput = audioOutput;
        audioOutput.applyTo(audioManager);
    }

    @Override
    public String toString() {
        return "AudioOutputData{" +
            "isHdmi=" + hasHdmi +
            ", hasWiredHeadset=" + hasWiredHeadset +
            ", audioOutputList=" + audioOutputList +
            ", currentAudioOutput=" + currentOutput +
            '}';
    }
}
