/*
 * Stand-in for the platform API, used only to build and run these services here.
 * Knows the grants that the host registers; anything not granted is refused.
 */
package kd.bos.servicehelper.permission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionServiceHelper {

    private static final Set<String> GRANTS = ConcurrentHashMap.newKeySet();

    public static void grantBizApp(long userId, String appId) {
        GRANTS.add(userId + "|" + appId);
    }

    public static void grantPermission(long userId, String appId, String entityNumber, String permItemId) {
        GRANTS.add(userId + "|" + appId + "|" + entityNumber + "|" + permItemId);
    }

    public static boolean checkUserBizApp(long userId, String appId) {
        return GRANTS.contains(userId + "|" + appId);
    }

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return GRANTS.contains(userId + "|" + appId + "|" + entityNumber + "|" + permItemId);
    }
}
