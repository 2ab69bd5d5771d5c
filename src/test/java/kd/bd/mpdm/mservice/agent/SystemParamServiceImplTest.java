/*
 * Checks that querySystemParams reports the domain URL system property under baseUrl, and fails
 * with a message naming the property when it is unset; no database or user is needed, so it does
 * not extend AgentTestBase.
 */
package kd.bd.mpdm.mservice.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.mservice.api.agent.ISystemParamService;
import kd.bos.url.UrlService;

class SystemParamServiceImplTest {

    private final ISystemParamService service = new SystemParamServiceImpl();

    @AfterEach
    void clearSetting() {
        // System properties are shared by the whole JVM, so each test clears its setting to keep
        // it from reaching other tests.
        System.clearProperty(UrlService.DOMAIN_URL_PROPERTY);
    }

    @Test
    void querySystemParamsReturnsTheDomainUrl() {
        System.setProperty(UrlService.DOMAIN_URL_PROPERTY, "http://localhost:8080/ierp");

        assertEquals(Map.of("success", true, "data", Map.of("baseUrl", "http://localhost:8080/ierp")),
                service.querySystemParams(Map.of()));
    }

    @Test
    void unsetDomainUrlGivesTheMessage() {
        // Cleared explicitly because test order is not fixed and another test may have set it.
        System.clearProperty(UrlService.DOMAIN_URL_PROPERTY);

        Map<String, Object> result = service.querySystemParams(Map.of());

        assertEquals(false, result.get("success"));
        assertEquals("domain URL not set: system property platform.domain.url", result.get("error"));
    }
}
