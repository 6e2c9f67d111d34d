package ca.pellador.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ca.pellador.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.2.1";

    public static final String UPDATE_MANIFEST_URL = "https://app-updates.example/player/update.json";
}
