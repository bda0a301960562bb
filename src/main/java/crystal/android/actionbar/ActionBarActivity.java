package crystal.android.actionbar;

/**
 * The library's base activity, the support action bar activity under the library's own name.
 */
public class ActionBarActivity extends android.support.v7.app.ActionBarActivity {
}
