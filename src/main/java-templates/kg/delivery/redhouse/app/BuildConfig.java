package kg.delivery.redhouse.app;

public final class BuildConfig {
    public static final String SERVER_URL = "${server.url}";
    public static final String SUPPORT_WHATSAPP = "996000000000";
    /** Release builds never expose cleartext server origins. */
    public static final boolean ALLOW_HTTP = false;
    public static final int VERSION_CODE = 949429;
    public static final String VERSION_NAME = "2.6.949429";
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "kg.delivery.redhouse.app";
    public static final String BUILD_TYPE = "release";
}
