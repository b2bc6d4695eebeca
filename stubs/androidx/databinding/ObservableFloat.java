// Stand-in for androidx.databinding.ObservableFloat: a float holder.
package androidx.databinding;

public class ObservableFloat {
    private volatile float value;

    public ObservableFloat() {
    }

    public ObservableFloat(float value) {
        this.value = value;
    }

    public float get() {
        return value;
    }

    /**
     * Sets without notifying, unlike the library.
     */
    public void set(float value) {
        this.value = value;
    }
}
