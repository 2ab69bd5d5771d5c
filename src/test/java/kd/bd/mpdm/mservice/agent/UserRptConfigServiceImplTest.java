/*
 * Checks per-user report config: saveConfig stores a config under the current user, agent and
 * config type, a second save updates that row, queryConfig returns fid and config or null data
 * when none is stored, an empty config is refused, and a user without app access can neither save
 * nor read.
 */
package kd.bd.mpdm.mservice.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.mservice.api.agent.IUserRptConfigService;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;

class UserRptConfigServiceImplTest extends AgentTestBase {

    private final IUserRptConfigService service = new UserRptConfigServiceImpl();

    /**
     * Agent and configType are fixed; queries pass null config.
     */
    private static Map<String, Object> params(String config) {
        Map<String, Object> params = new HashMap<>();
        params.put("agent", "planner");
        params.put("configType", "columns");
        params.put("config", config);
        return params;
    }

    private static List<Row> stored() {
        return rows("SELECT fid, fuser_id, fagent, fconfig_type, fconfig FROM t_mpdm_agentconfig");
    }

    @Test
    void saveConfigStoresTheConfigForTheCurrentUser() {
        // fuser_id is 7001, USER_ID from the base class.
        assertEquals(Map.of("success", true, "message", "ok"), service.saveConfig(params("[\"a\"]")));

        Row row = stored().get(0);
        assertEquals("7001|planner|columns|[\"a\"]", String.join("|", row.getString("fuser_id"),
                row.getString("fagent"), row.getString("fconfig_type"), row.getString("fconfig")));
    }

    @Test
    void queryConfigReadsTheSavedConfig() {
        service.saveConfig(params("[\"a\"]"));
        Long fid = stored().get(0).getLong("fid");

        Map<String, Object> result = service.queryConfig(params(null));

        // data holds the row's fid as a Long alongside fconfig.
        assertEquals(Map.of("success", true, "data", Map.of("fid", fid, "fconfig", "[\"a\"]")), result);
    }

    @Test
    void secondSaveUpdatesTheSameRow() {
        service.saveConfig(params("[\"a\"]"));
        Long fid = stored().get(0).getLong("fid");

        // Same user, agent and type, so the tests expect an update of the existing fid, not a new
        // row.
        service.saveConfig(params("[\"b\"]"));

        List<Row> rows = stored();
        assertEquals(1, rows.size());
        assertEquals(fid, rows.get(0).getLong("fid"));
        assertEquals("[\"b\"]", rows.get(0).getString("fconfig"));
    }

    @Test
    void nothingStoredGivesNullData() {
        service.saveConfig(params("[\"a\"]"));
        Map<String, Object> other = params(null);
        // filters was never saved for this user and agent.
        other.put("configType", "filters");

        Map<String, Object> result = service.queryConfig(other);

        assertEquals(true, result.get("success"));
        // Unlike the page cache, which returns an empty map, data is present but null; containsKey
        // tells that apart from a missing key.
        assertEquals(true, result.containsKey("data"));
        assertEquals(null, result.get("data"));
    }

    @Test
    void emptyConfigIsRejected() {
        assertEquals("config 不能为空", service.saveConfig(params("")).get("error"));
        assertEquals(List.of(), stored());
    }

    @Test
    void withoutAppAccessConfigIsNeitherSavedNorRead() {
        service.saveConfig(params("[\"a\"]"));
        // Switching users without resetting, so both calls below run without the app grant.
        RequestContext.get().setCurrUserId(OTHER_USER_ID);

        assertEquals("缺少“制造公共资料”应用访问权限。", service.saveConfig(params("[\"b\"]")).get("error"));
        assertEquals("缺少“制造公共资料”应用访问权限。", service.queryConfig(params(null)).get("error"));
        // The refused save left the first user's config unchanged.
        assertEquals("[\"a\"]", stored().get(0).getString("fconfig"));
    }
}
