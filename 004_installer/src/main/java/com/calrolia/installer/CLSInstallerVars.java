package com.calrolia.installer;

/**
 * These are standard variable names used by the installation process.
 */
public interface CLSInstallerVars {

    /** The installation directory specified by the user. */
    public static final String INSTALL_PATH = "INSTALL_PATH";

    /** The name of the product being installed by the current installation process. */
    public static final String PRODUCT_NAME = "PRODUCT_NAME";
    /** The version of the product being installed by the current installation process. */
    public static final String PRODUCT_VERSION = "PRODUCT_VERSION";

    /** The name of the application or service being installed as part of a full installation. */
    public static final String APP_NAME = "APP_NAME";
    /** The version of the application or service being installed as part of a full installation. */
    public static final String APP_VERSION = "APP_VERSION";

    /**
     * Variable names are matched by these exact strings. INSTALL_PATH has the same text as
     * CLSInstallerDefines.ENV_INSTALL_PATH.
     */
    public static final String BROKER_ADDRESS = "BROKER_ADDRESS";
    public static final String BROKER_AUTO_DETECT_ENABLED = "BROKER_AUTO_DETECT_ENABLED";
    public static final String LOG_TIME_ZONE = "LOG_TIME_ZONE";
}
