/*
 * Stand-in for the platform API, used only to build and run these services here.
 * Knows the apps that the host registers; an unknown app number gives null.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMetadataCache {

    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

    public static void putAppInfo(String appNumber, AppInfo appInfo) {
        APPS.put(appNumber, appInfo);
    }

    public static AppInfo getAppInfo(String appNumber) {
        return APPS.get(appNumber);
    }
}
