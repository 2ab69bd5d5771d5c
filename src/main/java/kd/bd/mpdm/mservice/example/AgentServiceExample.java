/*
 * Does the host's part for the agent services: sets the current user, registers the mpdm app and
 * its grants and the domain URL on the stand-in platform, then calls each job and prints its result.
 */
package kd.bd.mpdm.mservice.example;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.mservice.agent.DataIdQueryServiceImpl;
import kd.bd.mpdm.mservice.agent.MpdmAgBizDataRecordImpl;
import kd.bd.mpdm.mservice.agent.MpdmAgCategoryServiceImpl;
import kd.bd.mpdm.mservice.agent.MpdmPermConst;
import kd.bd.mpdm.mservice.agent.RptPageCacheServiceImpl;
import kd.bd.mpdm.mservice.agent.SystemParamServiceImpl;
import kd.bd.mpdm.mservice.agent.UserRptConfigServiceImpl;
import kd.bd.mpdm.mservice.api.agent.IDataIdQueryService;
import kd.bd.mpdm.mservice.api.agent.IMpdmAgBizDataRecordService;
import kd.bd.mpdm.mservice.api.agent.IMpdmAgCategoryService;
import kd.bd.mpdm.mservice.api.agent.IRptPageCacheService;
import kd.bd.mpdm.mservice.api.agent.ISystemParamService;
import kd.bd.mpdm.mservice.api.agent.IUserRptConfigService;
import kd.bos.context.RequestContext;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;

/**
 * Runs as a plain main program that creates each service directly with new; the user, app
 * registration, grants and URL set at the start of main are what the later calls depend on.
 */
public final class AgentServiceExample {

    /**
     * Made the current user and given both grants below; the saved report config is stored under
     * this user.
     */
    private static final long USER_ID = 100001L;
    /**
     * The id that MpdmPermConst.APP_NUMBER is registered under and that both grants name, so the
     * three uses must match.
     */
    private static final String APP_ID = "mpdm-app";
    /** The query permission item that DataIdQueryServiceImpl checks. */
    private static final String QUERY_PERM_ITEM = "47150e89000000ac";

    private AgentServiceExample() {}

    public static void main(String[] args) {
        // Set before any service is called, because the tests show a user without the app grant
        // gets an error and no saved data.
        RequestContext.get().setCurrUserId(USER_ID);
        // Maps MpdmPermConst.APP_NUMBER to APP_ID, the id the grants below name.
        AppMetadataCache.putAppInfo(MpdmPermConst.APP_NUMBER, new AppInfo(APP_ID));
        PermissionServiceHelper.grantBizApp(USER_ID, APP_ID);
        // Grants the query item only on mpdm_ag_category; the query tests expect a query on any
        // other entity to fail with a missing-permission error.
        PermissionServiceHelper.grantPermission(USER_ID, APP_ID, "mpdm_ag_category", QUERY_PERM_ITEM);
        // Only fills in a default, so a value given with -D on the command line is kept; the tests
        // show querySystemParams fails when the property is unset.
        if (System.getProperty(UrlService.DOMAIN_URL_PROPERTY) == null) {
            System.setProperty(UrlService.DOMAIN_URL_PROPERTY, "http://localhost:8080/ierp");
        }

        IMpdmAgCategoryService categoryService = new MpdmAgCategoryServiceImpl();
        IDataIdQueryService queryService = new DataIdQueryServiceImpl();
        IMpdmAgBizDataRecordService bizDataService = new MpdmAgBizDataRecordImpl();
        IRptPageCacheService cacheService = new RptPageCacheServiceImpl();
        ISystemParamService paramService = new SystemParamServiceImpl();
        IUserRptConfigService configService = new UserRptConfigServiceImpl();

        // The second item has no number key because Map.of rejects null values; the category tests
        // expect a missing number to be stored as the name, here 铝材.
        print("saveOrUpdateCategory", categoryService.saveOrUpdateCategory(Map.of("dataList", List.of(
                Map.of("type", "material", "name", "钢材", "number", "C01"),
                Map.of("type", "material", "name", "铝材")))));
        // The filter uses only the forms the query tests treat as parsable, like and = joined by
        // OR; a comparison such as > is refused as unparsable.
        Map<String, Object> rows = queryService.query(Map.of("entityNumber", "mpdm_ag_category",
                "fieldKeys", "id,number,name", "filterString", "name like '%材%' OR number = 'C01'",
                "orderString", "number desc", "topCount", 10));
        print("query", rows);
        Set<Long> ids = new HashSet<>();
        // Assumes the query succeeded and put a list under data; ids come back as strings such as
        // "2", as the query tests expect, so each is parsed back to Long for queryCategoryByIds.
        for (Map<?, ?> row : (List<Map<?, ?>>) rows.get("data")) {
            ids.add(Long.valueOf((String) row.get("id")));
        }
        print("queryCategoryByIds", categoryService.queryCategoryByIds(ids));

        // Id 1001 appears twice: the record tests expect items for the same id in one call to
        // merge into one record, here {"qty":5}###{"qty":6}, with totalCount 3 counting items and
        // successCount counting the two records.
        print("batchSaveOrAppend", bizDataService.batchSaveOrAppend(Map.of("dataList", List.of(
                bizData(1001L, "{\"qty\":5}"), bizData(1002L, "{\"qty\":8}"), bizData(1001L, "{\"qty\":6}")))));
        // Reads both records back for msgtype stock; an id with nothing stored would be absent
        // from the map rather than mapped to null.
        print("queryBizDataByUniqueIds", bizDataService.queryBizDataByUniqueIds(
                Map.of("msgtype", "stock", "uniqueid", Set.of(1001L, 1002L))));

        print("saveCache", cacheService.saveCache(Map.of("agent", "planner", "type", "report",
                "rptPageId", "page-1", "rptParams", "{\"org\":\"100\"}")));
        print("queryCache", cacheService.queryCache(Map.of("agent", "planner", "rptPageId", "page-1")));
        // Leaves out rptPageId to show the refusal; the cache tests expect the error agent 和
        // rptPageId 不能为空 and no row written.
        print("saveCache without rptPageId", cacheService.saveCache(Map.of("agent", "planner",
                "rptParams", "{}")));

        // Takes no parameters; the result carries the URL set at the start of main under baseUrl.
        print("querySystemParams", paramService.querySystemParams(Map.of()));

        // Stored for USER_ID; the config tests expect a later save with the same agent and
        // configType to update that row instead of adding one.
        print("saveConfig", configService.saveConfig(Map.of("agent", "planner", "configType", "columns",
                "config", "[\"number\",\"name\"]")));
        print("queryConfig", configService.queryConfig(Map.of("agent", "planner", "configType", "columns")));
    }

    /**
     * Builds one immutable record item for msgtype stock; billno is B plus the id, so 1001 gives
     * B1001.
     */
    private static Map<String, Object> bizData(long uniqueId, String bizData) {
        return Map.of("msgtype", "stock", "uniquetype", "material", "uniqueid", uniqueId,
                "entitynumber", "bd_material", "billno", "B" + uniqueId, "bizdata", bizData);
    }

    private static void print(String job, Object result) {
        System.out.println(job + ": " + result);
    }
}
