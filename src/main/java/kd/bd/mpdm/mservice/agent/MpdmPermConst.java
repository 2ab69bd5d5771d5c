/*
 * Holds the app number that hasMpdmAppPermission resolves before checking access.
 */
package kd.bd.mpdm.mservice.agent;

/**
 * 制造公共资料（mpdm）应用权限常量
 */
public final class MpdmPermConst {

    /** 制造公共资料应用标识 */
    public static final String APP_NUMBER = "mpdm";

    private MpdmPermConst() {}
}
