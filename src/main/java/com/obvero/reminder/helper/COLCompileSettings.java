/*
 * Holds build-wide constants: store identifiers 0 to 3, the selected store APPSTORE (not final, so
 * it can be reassigned at run time), and a beta flag with expiry date parts.
 */
package com.obvero.reminder.helper;

public class COLCompileSettings {

    public final static int APPSTORE_ANDROID = 0;
    public final static int APPSTORE_AMAZON = 1;
    public final static int APPSTORE_ANDROIDPIT = 2;

    public final static int APPSTORE_OTHER = 3;

    public static int APPSTORE = APPSTORE_ANDROID;


    public final static boolean BETA_VERSION = false;
    public final static int BETA_EXPIRE_DAY = 15;
    public final static int BETA_EXPIRE_MONTH = 7;
    public final static int BETA_EXPIRE_YEAR = 2013;

}
