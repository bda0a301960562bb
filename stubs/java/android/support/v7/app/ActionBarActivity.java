// Stand-in for android.support.v7.app.ActionBarActivity of the appcompat-v7 library (not served by
// any Maven registry); written from this project's callers. A support-v4 FragmentActivity that
// serves the IActionBarActivity roles through the platform action bar, window and NavUtils.
package android.support.v7.app;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class ActionBarActivity extends FragmentActivity implements IActionBarActivity {
    private ActionBar actionBar;

    @Override
    public ActionBar getSupportActionBar() {
        if (actionBar == null && getActionBar() != null) {
            actionBar = new ActionBar(getActionBar());
        }
        return actionBar;
    }

    @Override
    public ActionBarDrawerToggle.Delegate getDrawerToggleDelegate() {
        return new ActionBarDrawerToggle.Delegate() {
            @Override
            public Drawable getThemeUpIndicator() {
                TypedArray a = obtainStyledAttributes(new int[] {android.R.attr.homeAsUpIndicator});
                Drawable indicator = a.getDrawable(0);
                a.recycle();
                return indicator;
            }

            @Override
            public void setActionBarUpIndicator(Drawable upDrawable, int contentDescRes) {
                ActionBar bar = getSupportActionBar();
                if (bar != null) {
                    bar.setHomeAsUpIndicator(upDrawable);
                    bar.setHomeActionContentDescription(contentDescRes);
                }
            }

            @Override
            public void setActionBarDescription(int contentDescRes) {
                ActionBar bar = getSupportActionBar();
                if (bar != null) {
                    bar.setHomeActionContentDescription(contentDescRes);
                }
            }
        };
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        return NavUtils.getParentActivityIntent(this);
    }

    /** Fills the builder with this activity's parent chain (the manifest's parent names). */
    @Override
    public void onCreateSupportNavigateUpTaskStack(TaskStackBuilder taskStackBuilder) {
        taskStackBuilder.addParentStack(this);
    }

    /** Hook to adjust the filled stack before it starts; the stack is kept as is by default. */
    @Override
    public void onPrepareSupportNavigateUpTaskStack(TaskStackBuilder taskStackBuilder) {
    }

    /** Hook called once a mode from startSupportActionMode is shown. */
    @Override
    public void onSupportActionModeStarted(ActionMode actionMode) {
    }

    /** Hook called once a mode from startSupportActionMode is gone. */
    @Override
    public void onSupportActionModeFinished(ActionMode actionMode) {
    }

    /**
     * Goes to the parent activity: in a new task stack when the parent is not in this task,
     * otherwise back down this task. False when no parent is declared.
     */
    @Override
    public boolean onSupportNavigateUp() {
        Intent upIntent = getSupportParentActivityIntent();
        if (upIntent == null) {
            return false;
        }
        if (supportShouldUpRecreateTask(upIntent)) {
            TaskStackBuilder builder = TaskStackBuilder.create(this);
            onCreateSupportNavigateUpTaskStack(builder);
            onPrepareSupportNavigateUpTaskStack(builder);
            builder.startActivities();
            // The appcompat class catches IllegalStateException from finishAffinity and then calls
            // finish(); this stub calls it with no fallback.
            finishAffinity();
        } else {
            supportNavigateUpTo(upIntent);
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (super.onMenuItemSelected(featureId, item)) {
            return true;
        }
        // The appcompat class navigates up here only when its action bar shows DISPLAY_HOME_AS_UP;
        // this stub goes up on any home selection.
        return item.getItemId() == android.R.id.home && onSupportNavigateUp();
    }

    @Override
    public void setSupportProgress(int progress) {
        setProgress(progress);
    }

    @Override
    public void setSupportProgressBarIndeterminate(boolean indeterminate) {
        setProgressBarIndeterminate(indeterminate);
    }

    @Override
    public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
        setProgressBarIndeterminateVisibility(visible);
    }

    @Override
    public void setSupportProgressBarVisibility(boolean visible) {
        setProgressBarVisibility(visible);
    }

    /** Runs the callback on a platform action mode; null when the callback declines to start. */
    @Override
    public ActionMode startSupportActionMode(final ActionMode.Callback callback) {
        final ActionMode[] wrapper = new ActionMode[1];
        android.view.ActionMode mode = startActionMode(new android.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                wrapper[0] = new ActionMode(mode);
                return callback.onCreateActionMode(wrapper[0], menu);
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                return callback.onPrepareActionMode(wrapper[0], menu);
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(wrapper[0], item);
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
                callback.onDestroyActionMode(wrapper[0]);
                onSupportActionModeFinished(wrapper[0]);
            }
        });
        if (mode == null) {
            return null;
        }
        onSupportActionModeStarted(wrapper[0]);
        return wrapper[0];
    }

    @Override
    public void superAddContentView(View view, ViewGroup.LayoutParams layoutParams) {
        super.addContentView(view, layoutParams);
    }

    @Override
    public boolean superOnCreatePanelMenu(int featureId, Menu menu) {
        return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean superOnMenuItemSelected(int featureId, MenuItem item) {
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean superOnPreparePanel(int featureId, View view, Menu menu) {
        return super.onPreparePanel(featureId, view, menu);
    }

    @Override
    public void superSetContentView(int resId) {
        super.setContentView(resId);
    }

    @Override
    public void superSetContentView(View view) {
        super.setContentView(view);
    }

    @Override
    public void superSetContentView(View view, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(view, layoutParams);
    }

    @Override
    public void supportNavigateUpTo(Intent intent) {
        NavUtils.navigateUpTo(this, intent);
    }

    @Override
    public boolean supportRequestWindowFeature(int featureId) {
        return requestWindowFeature(featureId);
    }

    @Override
    public boolean supportShouldUpRecreateTask(Intent intent) {
        return NavUtils.shouldUpRecreateTask(this, intent);
    }
}
