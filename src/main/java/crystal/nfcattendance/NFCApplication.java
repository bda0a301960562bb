/*
 * Runs at process start: it reloads the saved Login, overwriting any in-memory one, and records
 * the installed package's versionCode in VERSION_CODE, which stays 1 until then.
 */
package crystal.nfcattendance;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import crystal.android.actionbar.LogEnabledApplication;
import crystal.nfcattendance.beans.Login;

public class NFCApplication extends LogEnabledApplication {

    public static int VERSION_CODE = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        Login.loadSingleInstance(NFCApplication.this, true);
        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            VERSION_CODE = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, startup fails with an unchecked exception.
            throw new RuntimeException();
        }
    }

}
