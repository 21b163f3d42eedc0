/*
 * Tests two compat types. First, a RemoteUser is compared with a UserKey: package and uid must
 * match, while pid counts only when both sides have one, with -1 as the unknown pid. Second, a
 * VolumeProviderCompat is checked against the platform VolumeProvider it creates. Setting the
 * compat's volume updates the provider and fires the compat's callback. The provider's adjust and
 * set requests reach the compat's overridden handlers.
 */
package media.session.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.media.VolumeProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteUserTest {

    @Test
    public void callersMatchOnPackageAndUidAndOnPidOnlyWhenBothKnowIt() {
        RemoteUser car = new RemoteUser("com.example.car", 120, 10042);
        assertEquals("com.example.car", RemoteUser.packageNameOf(car.userInfo));
        assertEquals(car, new UserKey("com.example.car", 120, 10042));
        assertEquals(car, new UserKey("com.example.car", -1, 10042));
        // Equal objects must hash alike, so the hash can't depend on the pid that one side may
        // lack.
        assertEquals(car.hashCode(), new UserKey("com.example.car", -1, 10042).hashCode());
        assertNotEquals(car, new UserKey("com.example.car", 121, 10042));
        assertNotEquals(car, new UserKey("com.example.car", -1, 10043));
        assertNotEquals(car, new UserKey("com.example.watch", 120, 10042));
    }

    @Test
    public void volumeChangesReachTheProviderAndTheCallback() {
        List<String> calls = new ArrayList<>();
        // Absolute control with maximum 20, current volume 5 and control id "cast", as the asserts
        // below confirm.
        VolumeProviderCompat volume = new VolumeProviderCompat(VolumeProvider.VOLUME_CONTROL_ABSOLUTE, 20, 5, "cast") {
            @Override public void onAdjustVolume(int direction) {
                calls.add("adjust " + direction);
            }

            @Override public void onSetVolumeTo(int value) {
                calls.add("set " + value);
            }
        };
        // Set before any volume change, so that setCurrentVolume's notification is recorded first.
        volume.callback = new VolumeProviderCompat.VolumeCallback() {
            @Override public void onVolumeChanged(VolumeProviderCompat changed) {
                calls.add("changed " + changed.currentVolume);
            }
        };
        // The compat returns the provider as Object; the test casts it to reach the platform API.
        VolumeProvider provider = (VolumeProvider) volume.getVolumeProvider();
        assertEquals(5, provider.getCurrentVolume());
        assertEquals(20, provider.getMaxVolume());
        assertEquals("cast", provider.getVolumeControlId());

        // Updates the platform provider's current volume and calls the callback, which adds
        // "changed 12".
        volume.setCurrentVolume(12);
        assertEquals(12, provider.getCurrentVolume());
        // the session's requests go to the compat's handlers
        provider.onAdjustVolume(1);
        provider.onSetVolumeTo(3);
        // The order shows the callback fired first, then the two requests in the order they were
        // sent.
        assertEquals(List.of("changed 12", "adjust 1", "set 3"), calls);
    }
}
