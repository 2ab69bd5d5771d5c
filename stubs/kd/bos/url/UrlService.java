/*
 * Stand-in for the platform API, used only to build and run these services here.
 * The domain URL is the system property platform.domain.url.
 */
package kd.bos.url;

public class UrlService {

    public static final String DOMAIN_URL_PROPERTY = "platform.domain.url";

    public static String getDomainContextUrl() {
        String url = System.getProperty(DOMAIN_URL_PROPERTY);
        if (url == null || url.isEmpty()) {
            throw new IllegalStateException("domain URL not set: system property " + DOMAIN_URL_PROPERTY);
        }
        return url;
    }
}
