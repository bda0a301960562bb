// Stand-in for android.support.v7.app.ActionBar of the appcompat-v7 library (not served by any
// Maven registry); written from this project's callers. It wraps the platform action bar.
package android.support.v7.app;

import android.graphics.drawable.Drawable;

public class ActionBar {
    /** What the action bar asks of its activity; the activity itself is all this stand-in needs. */
    public interface Callback {
    }

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setHomeAsUpIndicator(Drawable indicator) {
        bar.setHomeAsUpIndicator(indicator);
    }

    public void setHomeActionContentDescription(int resId) {
        bar.setHomeActionContentDescription(resId);
    }
}
