package au.com.mivonix.franchise;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static int FRANCHISE_ID = 0;
  public final static String WS_URL = "https://app.example/WebServices/iPhoneService.asmx";
  public final static String WS_USER = "YOUR_WS_USER";
  public final static String WS_PASS = "YOUR_WS_PASSWORD";
  public final static String CC_URL = "https://app.example/App/OrderCCDetails.aspx?RequestType=member&RequestId=";
  public final static int ORIGIN_ID = 106;
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "yogurtland";
  public final static String PACKAGE_NAME = "au.com.mivonix.yogurtland";
  public final static int VERSION_CODE = 3;
  public final static String VERSION_NAME = "1.2";
}
