/*
 * Stand-in for the platform API, used only to build and run these services here.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
