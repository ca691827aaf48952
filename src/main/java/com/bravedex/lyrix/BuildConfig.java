package com.bravedex.lyrix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bravedex.lyrix";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 47;
  public static final String VERSION_NAME = "4.3.1";
  public static final String API_BASEURL = System.getProperty("lyrix.api", "https://api.songtext.example/v3");
  public static final String INTERSTITIAL_AD_UNIT = "YOUR_INTERSTITIAL_AD_UNIT_ID";
  public static final String RND_PUR_NUM = "YOUR_RND_PUR_NUM";
  public static final String REWARD_AD_UNIT = "YOUR_REWARD_AD_UNIT_ID";
  public static final String WEB_URL = "https://songtext.example";
  public static final String pref_daujn = "YOUR_PREF_KEY";
}
