/*
 * Checks the report page cache: saveCache stores one agent page's parameters, a second save of
 * that page replaces them in the same row, queryCache returns them under frptparams or empty data
 * for an unsaved page, and empty agent, page or parameters are refused without writing.
 */
package kd.bd.mpdm.mservice.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.mservice.api.agent.IRptPageCacheService;
import kd.bos.algo.Row;

class RptPageCacheServiceImplTest extends AgentTestBase {

    private final IRptPageCacheService service = new RptPageCacheServiceImpl();

    /**
     * type is always report; a HashMap lets tests pass null for a missing value.
     */
    private static Map<String, Object> params(String agent, String rptPageId, String rptParams) {
        Map<String, Object> params = new HashMap<>();
        params.put("agent", agent);
        params.put("type", "report");
        params.put("rptPageId", rptPageId);
        params.put("rptParams", rptParams);
        return params;
    }

    @Test
    void saveCacheStoresTheParameters() {
        // A successful save returns message ok.
        assertEquals(Map.of("success", true, "message", "ok"), service.saveCache(params("planner", "p1", "{\"a\":1}")));

        List<Row> rows = rows("SELECT fagent, ftype, frptpageid, frptparams, fupdatetime FROM t_mpdm_rptpage_cache");
        assertEquals(1, rows.size());
        Row row = rows.get(0);
        assertEquals("planner|report|p1|{\"a\":1}", String.join("|", row.getString("fagent"),
                row.getString("ftype"), row.getString("frptpageid"), row.getString("frptparams")));
    }

    @Test
    void queryCacheReadsTheSavedParameters() {
        service.saveCache(params("planner", "p1", "{\"a\":1}"));
        // Same agent and page saved twice: one row, holding the latest parameters.
        service.saveCache(params("planner", "p1", "{\"a\":2}"));

        Map<String, Object> result = service.queryCache(params("planner", "p1", null));

        assertEquals(Map.of("success", true, "data", Map.of("frptparams", "{\"a\":2}")), result);
        assertEquals(1, rows("SELECT fid FROM t_mpdm_rptpage_cache").size());
    }

    @Test
    void pageNeverSavedGivesEmptyData() {
        service.saveCache(params("planner", "p1", "{}"));

        // An unsaved page is not an error: success with an empty data map.
        assertEquals(Map.of("success", true, "data", Map.of()), service.queryCache(params("planner", "p2", null)));
    }

    @Test
    void emptyAgentPageOrParametersAreRejected() {
        // The same message covers an empty agent and a missing rptPageId, for saving and querying
        // alike.
        assertEquals("agent 和 rptPageId 不能为空", service.saveCache(params("", "p1", "{}")).get("error"));
        assertEquals("agent 和 rptPageId 不能为空", service.queryCache(params("planner", null, null)).get("error"));
        assertEquals("rptParams 不能为空", service.saveCache(params("planner", "p1", "")).get("error"));
        // None of the refused calls wrote a row.
        assertEquals(List.of(), rows("SELECT fid FROM t_mpdm_rptpage_cache"));
    }
}
