/*
 * Checks the dataId query against three category rows: which rows a like or equals filter returns
 * and in what order, how topCount cuts them, and the error text for a missing permission, empty
 * parameters, an unparsable filter or an unknown field.
 */
package kd.bd.mpdm.mservice.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.mservice.api.agent.IDataIdQueryService;
import kd.bos.db.DB;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class DataIdQueryServiceImplTest extends AgentTestBase {

    private final IDataIdQueryService service = new DataIdQueryServiceImpl();

    @BeforeEach
    void grantAndFill() {
        // JUnit runs the base class setup first, so the tables are empty before these inserts; the
        // grant covers only mpdm_ag_category.
        PermissionServiceHelper.grantPermission(USER_ID, APP_ID, "mpdm_ag_category", "47150e89000000ac");
        // Field keys are these column names without the leading f, as the unknown-field test shows
        // with colour giving FCOLOUR.
        String sql = "INSERT INTO t_mpdm_ag_category (fid, ftype, fnumber, fname) VALUES (?, ?, ?, ?)";
        DB.execute(ROUTE, sql, new Object[]{1L, "m", "A1", "steel plate"});
        DB.execute(ROUTE, sql, new Object[]{2L, "m", "B2", "copper"});
        DB.execute(ROUTE, sql, new Object[]{3L, "m", "C3", "aluminium"});
    }

    /**
     * Every call orders by number descending, so B2 comes before A1.
     */
    private static Map<String, Object> params(String fieldKeys, String filterString) {
        Map<String, Object> params = new HashMap<>();
        params.put("entityNumber", "mpdm_ag_category");
        params.put("fieldKeys", fieldKeys);
        params.put("filterString", filterString);
        params.put("orderString", "number desc");
        return params;
    }

    /**
     * Checks success first, with the whole result as the failure message, so a failed query shows
     * its error.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> data(Map<String, Object> result) {
        assertEquals(true, result.get("success"), String.valueOf(result));
        return (List<Map<String, Object>>) result.get("data");
    }

    @Test
    void queryReturnsRowsMatchingLikeOrEquals() {
        // like '%plate%' matches A1 (steel plate) and = 'B2' matches copper; number desc puts B2
        // first, and ids come back as strings.
        List<Map<String, Object>> rows = data(service.query(params("id,number,name",
                "name like '%plate%' OR number = 'B2'")));

        assertEquals(List.of(Map.of("id", "2", "number", "B2", "name", "copper"),
                Map.of("id", "1", "number", "A1", "name", "steel plate")), rows);
        // Only the requested field appears in each row.
        assertEquals(List.of(Map.of("name", "copper")), data(service.query(params("name", "name like 'cop%'"))));
    }

    @Test
    void topCountLimitsTheRows() {
        // '%e%' matches steel plate and copper but not aluminium; ordered B2, A1, so topCount 1
        // keeps only B2.
        Map<String, Object> params = params("number", "name like '%e%'");
        params.put("topCount", 1);

        assertEquals(List.of(Map.of("number", "B2")), data(service.query(params)));
    }

    @Test
    void missingQueryPermissionNamesTheEntity() {
        Map<String, Object> params = params("id", "id = '1'");
        // No grant exists for this entity, so the error names it.
        params.put("entityNumber", "mpdm_ag_bizdata");

        Map<String, Object> result = service.query(params);

        assertEquals(false, result.get("success"));
        assertEquals("缺少“mpdm_ag_bizdata”查询权限。", result.get("error"));
    }

    @Test
    void emptyParametersAreRejected() {
        Map<String, Object> noEntity = params("id", "id = '1'");
        noEntity.remove("entityNumber");
        assertEquals("entityNumber 不能为空", service.query(noEntity).get("error"));
        assertEquals("fieldKeys 不能为空", service.query(params("", "id = '1'")).get("error"));
        // HashMap allows the null filter that Map.of would reject.
        assertEquals("filterString 不能为空", service.query(params("id", null)).get("error"));
    }

    @Test
    void unparsableFilterAndBadFieldGiveErrors() {
        // Only like and = forms parse; > is refused with the filter quoted in the error.
        Map<String, Object> unparsable = service.query(params("id", "number > 'A'"));
        assertEquals("无法解析 filterString: number > 'A'", unparsable.get("error"));

        Map<String, Object> badField = service.query(params("id,colour", "number = 'A1'"));
        assertEquals(false, badField.get("success"));
        // Compared in upper case because the database may report the column name in either case.
        assertTrue(String.valueOf(badField.get("error")).toUpperCase().contains("FCOLOUR"));
    }
}
