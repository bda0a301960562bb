/*
 * A spinner made from the search_spinner drawable that animates by raising its level in steps
 * while running. It is its own Runnable and reschedules itself every 50 ms with scheduleSelf, so
 * ticks happen only while a host view is attached as its callback. stop removes any pending tick.
 */
package crystal.views;

import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.SystemClock;

import crystal.android.library.R;

public class ProgressDrawable extends LayerDrawable 
        implements Animatable, Runnable {
    /**
     * Drawable levels run from 0 to 10000. Steps of 200 give 50 ticks per full turn, which is 2.5
     * s at 50 ms each.
     */
    private static final float MAX_LEVEL = 10000.0f;
    private static final float ONE_ROTATION_IN_LEVEL = 200.0f;

    private int currentLevel = 0;
    
    private boolean running = false;

    public ProgressDrawable(Resources res) {
        super(new Drawable[] { res.getDrawable(R.drawable.search_spinner) });
    }

    @Override
    public void start() {
        if (!isRunning()) {
            running = true;
            run();
        }
    }
    
    public RotateDrawable getDrawable() {
    	// The cast requires layer 0, the spinner resource, to be a RotateDrawable.
    	return (RotateDrawable) getDrawable(0);
    }

    @Override
    public void stop() {
        if (isRunning()) {
            unscheduleSelf(this);
            running = false;
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
    	if (isRunning()) {
	        currentLevel += ONE_ROTATION_IN_LEVEL;
	        // The level wraps to 0 when it reaches 10000, so it never goes past the top of the
	        // range.
	        if (currentLevel >= MAX_LEVEL) {
	            currentLevel = 0;
	        }
	        setLevel(currentLevel);
	        invalidateSelf();
	        // Advance the spinner again in 50 ms
	        scheduleSelf(this, SystemClock.uptimeMillis() + 50);
    	}
    }
}
