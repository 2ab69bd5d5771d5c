/*
 * Stand-in for the platform API, used only to build and run these services here.
 * Every route reaches the one database that DB connects to.
 */
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
