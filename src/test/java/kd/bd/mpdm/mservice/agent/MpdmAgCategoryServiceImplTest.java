/*
 * Checks category saving: an item needs a type and a name, that pair identifies a category, a
 * missing or empty number falls back to the name, the last item for a pair in one call wins, a
 * stored pair is updated in place, and without app access nothing is stored; queryCategoryByIds
 * maps each id to its number and name.
 */
package kd.bd.mpdm.mservice.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.mservice.api.agent.IMpdmAgCategoryService;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;

class MpdmAgCategoryServiceImplTest extends AgentTestBase {

    private final IMpdmAgCategoryService service = new MpdmAgCategoryServiceImpl();

    /**
     * A HashMap, because tests pass null values that Map.of rejects.
     */
    private static Map<String, Object> item(String type, String name, String number) {
        Map<String, Object> item = new HashMap<>();
        item.put("type", type);
        item.put("name", name);
        item.put("number", number);
        return item;
    }

    private Map<String, Object> save(List<Map<String, Object>> items) {
        return service.saveOrUpdateCategory(Map.of("dataList", items));
    }

    /** Stored categories as "type|name|number", in that order. */
    private static List<String> stored() {
        // Sorting by type, then name gives a fixed order to compare against.
        List<String> stored = new ArrayList<>();
        for (Row row : rows("SELECT ftype, fname, fnumber FROM t_mpdm_ag_category ORDER BY ftype, fname")) {
            stored.add(row.getString("ftype") + "|" + row.getString("fname") + "|" + row.getString("fnumber"));
        }
        return stored;
    }

    @Test
    void saveOrUpdateCategoryInsertsNewKeys() {
        // Copper has a null number, so it is stored with number copper.
        Map<String, Object> result = save(List.of(item("m", "steel", "S1"), item("m", "copper", null)));

        assertEquals(Map.of("success", true, "totalCount", 2, "successCount", 2, "errorMsg", ""), result);
        assertEquals(List.of("m|copper|copper", "m|steel|S1"), stored());
    }

    @Test
    void queryCategoryByIdsReadsNumberAndName() {
        save(List.of(item("m", "steel", "S1"), item("m", "copper", "C1")));
        Set<Long> ids = new HashSet<>();
        // Ids are taken from the table because the service assigns them.
        rows("SELECT fid FROM t_mpdm_ag_category").forEach(row -> ids.add(row.getLong("fid")));

        Map<Long, Map<String, Object>> result = service.queryCategoryByIds(ids);

        // Compared as a set so the result map's iteration order does not matter.
        assertEquals(Set.of(Map.of("number", "S1", "name", "steel"), Map.of("number", "C1", "name", "copper")),
                new HashSet<>(result.values()));
        assertEquals(ids, result.keySet());
    }

    @Test
    void lastItemOfAKeyWins() {
        // Two items share the pair m and steel, so totalCount is 2 here: unlike the record
        // service, it counts distinct keys, not items.
        Map<String, Object> result = save(List.of(item("m", "steel", "S1"), item("m", "copper", "C1"),
                item("m", "steel", "S2")));

        assertEquals(2, result.get("totalCount"));
        assertEquals(List.of("m|copper|C1", "m|steel|S2"), stored());
    }

    @Test
    void storedKeyIsUpdatedNotInsertedAgain() {
        save(List.of(item("m", "steel", "S1")));
        Long fid = rows("SELECT fid FROM t_mpdm_ag_category").get(0).getLong("fid");

        // An empty number falls back to steel; type n makes a new pair though the name matches.
        Map<String, Object> result = save(List.of(item("m", "steel", ""), item("n", "steel", "N1")));

        assertEquals(2, result.get("successCount"));
        assertEquals(List.of("m|steel|steel", "n|steel|N1"), stored());
        // The row keeps its fid, so the update did not insert a new row.
        assertEquals("steel", rows("SELECT fnumber FROM t_mpdm_ag_category WHERE fid = ?", fid).get(0)
                .getString("fnumber"));
    }

    @Test
    void itemsWithoutTypeOrNameAreDropped() {
        // A null type and an empty name drop both items, leaving totalCount 0 and the
        // no-valid-data message.
        Map<String, Object> result = save(List.of(item(null, "steel", "S1"), item("m", "", "S2")));

        assertEquals(0, result.get("totalCount"));
        assertEquals("无有效数据。", result.get("errorMsg"));
        assertEquals(List.of(), stored());
    }

    @Test
    void withoutAppAccessNothingIsSaved() {
        // OTHER_USER_ID has no app grant.
        RequestContext.get().setCurrUserId(OTHER_USER_ID);

        Map<String, Object> result = save(List.of(item("m", "steel", "S1")));

        assertEquals(false, result.get("success"));
        assertEquals(List.of(), stored());
    }
}
