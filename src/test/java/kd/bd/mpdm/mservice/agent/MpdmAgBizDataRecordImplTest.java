/*
 * Pins down record saving: items for the same unique id share one record, later content for it is
 * appended after ### unless already present, an item marked cover replaces the content, invalid
 * items count toward totalCount but are not saved, and a user without app access saves nothing.
 */
package kd.bd.mpdm.mservice.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.mservice.api.agent.IMpdmAgBizDataRecordService;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;

class MpdmAgBizDataRecordImplTest extends AgentTestBase {

    private final IMpdmAgBizDataRecordService service = new MpdmAgBizDataRecordImpl();

    /**
     * A mutable HashMap so tests can remove or replace single entries.
     */
    private static Map<String, Object> item(long uniqueId, String bizData) {
        Map<String, Object> item = new HashMap<>();
        item.put("msgtype", "stock");
        item.put("uniquetype", "material");
        item.put("uniqueid", uniqueId);
        item.put("entitynumber", "bd_material");
        item.put("billno", "B" + uniqueId);
        item.put("bizdata", bizData);
        return item;
    }

    @SafeVarargs
    private Map<String, Object> save(Map<String, Object>... items) {
        return service.batchSaveOrAppend(Map.of("dataList", List.of(items)));
    }

    /**
     * Reads content back for msgtype stock only.
     */
    private Map<Long, String> stored(Long... uniqueIds) {
        return service.queryBizDataByUniqueIds(Map.of("msgtype", "stock", "uniqueid", Set.of(uniqueIds)));
    }

    @Test
    void batchSaveOrAppendInsertsNewKeys() {
        Map<String, Object> result = save(item(1L, "a"), item(2L, "b"));

        // totalCount counts items received and successCount counts records written; errorMsg is
        // empty on full success.
        assertEquals(Map.of("success", true, "totalCount", 2, "successCount", 2, "errorMsg", ""), result);
        List<Row> rows = rows("SELECT * FROM t_mpdm_ag_bizdata ORDER BY funiqueid");
        assertEquals(2, rows.size());
        Row first = rows.get(0);
        // Unset sub ids are stored as 0, and for short content fbizdata_tag holds the same text as
        // fbizdata.
        assertEquals("stock|material|1|0|0|bd_material|B1|a|a", String.join("|", first.getString("fmsgtype"),
                first.getString("funiquetype"), first.getString("funiqueid"), first.getString("funiquesub_aid"),
                first.getString("funiquesub_bid"), first.getString("fentitynumber"), first.getString("fbillno"),
                first.getString("fbizdata"), first.getString("fbizdata_tag")));
    }

    @Test
    void queryBizDataByUniqueIdsReadsTheStoredContent() {
        save(item(1L, "a"), item(2L, "b"));

        // Id 3 was never saved, so it is absent from the map rather than mapped to null.
        assertEquals(Map.of(1L, "a", 2L, "b"), stored(1L, 2L, 3L));
        // Records are found only under their own msgtype.
        assertEquals(Map.of(), service.queryBizDataByUniqueIds(Map.of("msgtype", "other", "uniqueid", Set.of(1L))));
    }

    @Test
    void duplicatesInOneCallMergeWithSeparator() {
        // Three items for id 1 give one record: a, then b appended, then the second a skipped as
        // already present; successCount is 1 because one record was written.
        Map<String, Object> result = save(item(1L, "a"), item(1L, "b"), item(1L, "a"));

        assertEquals(3, result.get("totalCount"));
        assertEquals(1, result.get("successCount"));
        assertEquals(Map.of(1L, "a###b"), stored(1L));
    }

    @Test
    void laterCallsAppendSkipPresentItemsAndCover() {
        // Trace: a, then b gives a###b; a again and b,a change nothing; b,c skips b and appends c,
        // giving a###b###c.
        save(item(1L, "a"));
        save(item(1L, "b"));
        assertEquals(Map.of(1L, "a###b"), stored(1L));

        // An item whose content is already present still counts toward successCount.
        assertEquals(1, save(item(1L, "a")).get("successCount"));
        assertEquals(Map.of(1L, "a###b"), stored(1L));
        save(item(1L, "b"), item(1L, "a"));
        assertEquals(Map.of(1L, "a###b"), stored(1L));
        save(item(1L, "b"), item(1L, "c"));
        assertEquals(Map.of(1L, "a###b###c"), stored(1L));

        // cover is given as the string TRUE, and replaces the whole content with c.
        Map<String, Object> cover = item(1L, "c");
        cover.put("cover", "TRUE");
        save(cover);
        assertEquals(Map.of(1L, "c"), stored(1L));
        // Covering updates the existing row instead of adding one.
        assertEquals(1, rows("SELECT fid FROM t_mpdm_ag_bizdata").size());
    }

    @Test
    void invalidItemsAreSkipped() {
        Map<String, Object> noType = item(2L, "b");
        noType.remove("uniquetype");
        Map<String, Object> badId = item(3L, "c");
        // A non-numeric unique id makes the item invalid, as do a missing uniquetype and an empty
        // bizdata.
        badId.put("uniqueid", "x3");

        // Four items with three invalid: totalCount 4, successCount 1, one row stored.
        Map<String, Object> result = save(item(1L, "a"), noType, badId, item(4L, ""));

        assertEquals(4, result.get("totalCount"));
        assertEquals(1, result.get("successCount"));
        assertEquals(1, rows("SELECT fid FROM t_mpdm_ag_bizdata").size());
    }

    @Test
    void bizdataColumnHoldsTheFirstHundredCharacters() {
        // 90 x then 30 y is 120 characters.
        String longText = "x".repeat(90) + "y".repeat(30);
        save(item(1L, longText));
        save(item(1L, "z"));

        Row row = rows("SELECT fbizdata, fbizdata_tag FROM t_mpdm_ag_bizdata").get(0);
        // fbizdata keeps the first 100 characters, 90 x and 10 y, even after an append.
        assertEquals(longText.substring(0, 100), row.getString("fbizdata"));
        // fbizdata_tag holds the full text, and appends continue there past 100 characters.
        assertEquals(longText + "###z", row.getString("fbizdata_tag"));
    }

    @Test
    void withoutAppAccessNothingIsSaved() {
        RequestContext.get().setCurrUserId(OTHER_USER_ID);

        Map<String, Object> result = save(item(1L, "a"));

        // A refused call returns only success and error, with no counts.
        assertEquals(Map.of("success", false, "error", "缺少“制造公共资料”应用访问权限。"), result);
        assertEquals(0, rows("SELECT fid FROM t_mpdm_ag_bizdata").size());
    }
}
