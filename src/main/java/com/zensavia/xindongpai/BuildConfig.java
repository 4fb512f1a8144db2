package com.zensavia.xindongpai;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zensavia.xindongpai";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String OAK = "YOUR_OAK_KEY";
    public static final String UTSVersion = "35303939313431";
    public static final int VERSION_CODE = 115;
    public static final String VERSION_NAME = "1.1.5";
}
