package bg.childcare;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "bg.childcare.website";
  public static final String BUILD_TYPE = "website";
  public static final int VERSION_CODE = 65;
  public static final String VERSION_NAME = "0.1.64-site";
  public static final boolean APP_BLOCKING_PHONE_PILOT = false;
  public static final boolean CALL_NOTIFICATION_HANDOFF = true;
  public static final String CLOUD_BACKEND_URL = "https://billing-backend.example";
  public static final String CLOUD_SIGNING_KEYS_JSON = "{\"device-v1\":\"<SIGNING_PUBLIC_KEY_BASE64>\"}";
  public static final boolean WEBSITE_TRIAL = true;
}
