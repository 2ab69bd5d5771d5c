/*
 * Stand-in for the platform API, used only to build and run these services here.
 * getId() and getAppId() both give the app's id.
 */
package kd.bos.entity;

public class AppInfo {

    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getAppId() {
        return id;
    }
}
