package crystal.nfcattendance;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
