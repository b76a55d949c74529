package ir.belberia.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ir.belberia.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String SITE_HOST = "talkhub.example";
    public static final String START_URL = "https://talkhub.example/app";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "2.0.0";
}
