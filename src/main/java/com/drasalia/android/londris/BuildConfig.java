package com.drasalia.android.londris;

public final class BuildConfig {

  public static final String APPLICATION_ID = "com.innovationscript.swuk";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String FLAVOR = "swuk";

  public static final int VERSION_CODE = 11;

  public static final String VERSION_NAME = "1.0.11-swuk";

  public static final Boolean CRASHLYTICS_ENABLED = true;

  public static final Boolean DEBUG_MODE = false;
}
