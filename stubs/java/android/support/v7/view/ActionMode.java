// Stand-in for android.support.v7.view.ActionMode of the appcompat-v7 library (not served by any
// Maven registry); written from this project's callers. It wraps the platform action mode.
package android.support.v7.view;

import android.view.Menu;
import android.view.MenuItem;

public class ActionMode {
    public interface Callback {
        boolean onCreateActionMode(ActionMode mode, Menu menu);

        boolean onPrepareActionMode(ActionMode mode, Menu menu);

        boolean onActionItemClicked(ActionMode mode, MenuItem item);

        void onDestroyActionMode(ActionMode mode);
    }

    private final android.view.ActionMode mode;

    public ActionMode(android.view.ActionMode mode) {
        this.mode = mode;
    }

    public Menu getMenu() {
        return mode.getMenu();
    }

    public void finish() {
        mode.finish();
    }
}
