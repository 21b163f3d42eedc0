/*
 * Adapts a platform VolumeProvider for a session whose volume is controlled here. The provider is
 * built lazily from the stored settings and forwards its adjust and set requests to the abstract
 * onAdjustVolume and onSetVolumeTo. setCurrentVolume records the volume, pushes it to the provider
 * (creating it first if needed), and then tells the optional callback.
 */
package media.session.compat;

import android.media.VolumeProvider;
import android.os.Build;

public abstract class VolumeProviderCompat {

public VolumeProvider volumeProvider;
public final int volumeControl;
public final int maxVolume;
/**
 * Mutable copy of the volume; a provider built later starts from its latest value.
 */
public int currentVolume;
public final String controlId;
/**
 * Optional; it is notified after every setCurrentVolume.
 */
public VolumeCallback callback;

public static class VolumeApi {
    public static void setCurrentVolume(VolumeProvider volumeProvider, int volume) {
        volumeProvider.setCurrentVolume(volume);
    }
}

public abstract static class VolumeCallback {
    public abstract void onVolumeChanged(VolumeProviderCompat volumeProviderCompat);
}

public abstract void onAdjustVolume(int direction);

public abstract void onSetVolumeTo(int volume);

public final void setCurrentVolume(int volume) {
    this.currentVolume = volume;
    // Goes through getVolumeProvider so the update reaches a provider even if none was built
    // before.
    VolumeApi.setCurrentVolume((VolumeProvider) getVolumeProvider(), volume);
    VolumeCallback volumeCallback = this.callback;
    if (volumeCallback != null) {
        volumeCallback.onVolumeChanged(this);
    }
}

public Object getVolumeProvider() {
    // Built once. Later changes to the stored fields do not rebuild it, and only setCurrentVolume
    // pushes new volumes into it.
    if (this.volumeProvider == null) {
        // The control id can only be passed on from API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            this.volumeProvider = new VolumeProvider(this.volumeControl, this.maxVolume, this.currentVolume, this.controlId) {
                @Override
                public void onAdjustVolume(int direction) {
                    VolumeProviderCompat.this.onAdjustVolume(direction);
                }

                @Override
                public void onSetVolumeTo(int volume) {
                    VolumeProviderCompat.this.onSetVolumeTo(volume);
                }
            };
        } else {
            this.volumeProvider = new VolumeProvider(this.volumeControl, this.maxVolume, this.currentVolume) {
                @Override
                public void onAdjustVolume(int direction) {
                    VolumeProviderCompat.this.onAdjustVolume(direction);
                }

                @Override
                public void onSetVolumeTo(int volume) {
                    VolumeProviderCompat.this.onSetVolumeTo(volume);
                }
            };
        }
    }
    return this.volumeProvider;
}

public VolumeProviderCompat(int volumeControl, int maxVolume, int currentVolume, String controlId) {
    this.volumeControl = volumeControl;
    this.maxVolume = maxVolume;
    this.currentVolume = currentVolume;
    this.controlId = controlId;
}
}
