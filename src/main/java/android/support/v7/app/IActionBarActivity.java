/*
 * Declares what an activity must offer the support action bar code: access to the action bar, up
 * navigation through a task stack, notices when a support action mode starts and finishes,
 * progress bar control and options menu invalidation. It also inherits the callback, parent-intent
 * and drawer-delegate contracts of the three types it extends.
 */
package android.support.v7.app;

import android.content.Intent;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

interface IActionBarActivity extends ActionBar.Callback, TaskStackBuilder.SupportParentable,
        ActionBarDrawerToggle.DelegateProvider {
    @Override
    ActionBarDrawerToggle.Delegate getDrawerToggleDelegate();

    ActionBar getSupportActionBar();

    @Override
    Intent getSupportParentActivityIntent();

    void onCreateSupportNavigateUpTaskStack(TaskStackBuilder taskStackBuilder);

    void onPrepareSupportNavigateUpTaskStack(TaskStackBuilder taskStackBuilder);

    void onSupportActionModeFinished(ActionMode actionMode);

    void onSupportActionModeStarted(ActionMode actionMode);

    boolean onSupportNavigateUp();

    void setSupportProgress(int progress);

    void setSupportProgressBarIndeterminate(boolean indeterminate);

    void setSupportProgressBarIndeterminateVisibility(boolean visible);

    void setSupportProgressBarVisibility(boolean visible);

    ActionMode startSupportActionMode(ActionMode.Callback callback);

    /**
     * The super-prefixed methods take the same parameters as the Activity methods for adding and
     * setting content views and for creating, preparing and selecting panel menus.
     */
    void superAddContentView(View view, ViewGroup.LayoutParams layoutParams);

    boolean superOnCreatePanelMenu(int featureId, Menu menu);

    boolean superOnMenuItemSelected(int featureId, MenuItem item);

    boolean superOnPreparePanel(int featureId, View view, Menu menu);

    void superSetContentView(int resId);

    void superSetContentView(View view);

    void superSetContentView(View view, ViewGroup.LayoutParams layoutParams);

    void supportInvalidateOptionsMenu();

    void supportNavigateUpTo(Intent intent);

    boolean supportRequestWindowFeature(int featureId);

    boolean supportShouldUpRecreateTask(Intent intent);
}
