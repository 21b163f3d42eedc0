/*
 * Keeps seeking the shared player in one direction on the main thread. seek() resets the step and
 * posts a tick, and each tick seeks by the current step, grows it and posts itself again 250 ms
 * later. This repeats until cancel() clears the direction and removes the pending tick.
 */
package seek;

import android.os.Handler;
import android.os.Looper;

import com.mivevex.fanapp.player.PlayerController;

/**
 * Seeks the player on and on while a skip button is held: a step every tick, the steps growing the
 * longer it is held, until cancel().
 */
public class SeekHandler {

    public enum Direction {
        FORWARD,
        BACKWARD
    }

    private static final long TICK_MILLIS = 250;
    private static final float FIRST_STEP_SECONDS = 2f;
    private static final float MAX_STEP_SECONDS = 16f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Direction direction;
    private float step;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (direction == null) {
                return;
            }
            PlayerController player = PlayerController.getInstance();
            if (direction == Direction.FORWARD) {
                player.seekForward(step);
            } else {
                player.seekBackward(step);
            }
            // Growth by half each tick gives steps of 2, 3, 4.5, 6.75, 10.125 and 15.1875 seconds,
            // then 16 from there on.
            step = Math.min(step * 1.5f, MAX_STEP_SECONDS);
            handler.postDelayed(this, TICK_MILLIS);
        }
    };

    public void seek(Direction direction) {
        // Stops any earlier chain first, so only one tick loop runs and a direction change
        // restarts the step at 2 seconds.
        cancel();
        this.direction = direction;
        step = FIRST_STEP_SECONDS;
        handler.post(tick);
    }

    public void cancel() {
        direction = null;
        handler.removeCallbacks(tick);
    }
}
