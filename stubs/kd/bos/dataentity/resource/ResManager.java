/*
 * Stand-in for the platform API, used only to build and run these services here.
 * Holds no translations: the text given is the text returned.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
