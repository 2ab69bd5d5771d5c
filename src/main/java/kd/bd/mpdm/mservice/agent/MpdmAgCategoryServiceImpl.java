/*
 * Saves category entries keyed by type plus name and reads categories back by id.
 * saveOrUpdateCategory first checks that the current user may use the mpdm app, then passes the
 * dataList parameter to saveOrUpdateList. That method drops entries missing type or name, keeps
 * the last entry for each key, and splits the rest into batches of BATCH_SIZE. For each batch,
 * saveBatch looks up the keys that already exist. It rewrites number and modify time on every
 * matching fid through SQL_UPDATE and saves new entity objects for the rest. Every save path
 * builds its answer on a result map from initResult.
 */
package kd.bd.mpdm.mservice.agent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.mservice.api.agent.IMpdmAgCategoryService;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 制造公共资料-类别服务实现类
 * 实现表 t_mpdm_ag_category 的增量保存/更新功能
 * 
 * 业务规则：
 * 1. type + name 作为唯一键
 * 2. 如果已存在（type + name 相同），则更新 number 和 fmodifytime
 * 3. 如果不存在，则新增记录
 */
public class MpdmAgCategoryServiceImpl implements IMpdmAgCategoryService 
{
    private static final Log logger = LogFactory.getLog(MpdmAgCategoryServiceImpl.class);

    /** 多语言资源所属项目 */
    private static final String RESOURCE_PROJECT = "bd-mpdm-mservice";

    /** 实体编码 */
    private static final String ENTITY_NUMBER = "mpdm_ag_category";

    /** 数据库表名 */
    private static final String TABLE_NAME = "t_mpdm_ag_category";

    /** 数据库路由 */
    private static final DBRoute DB_ROUTE = new DBRoute("scm");

    /** 批量处理大小 */
    private static final int BATCH_SIZE = 1000;

    /** Key分隔符 */
    private static final String KEY_SEPARATOR = "|";

    /** 字段名：类别类型 */
    private static final String FIELD_TYPE = "type";

    /** 字段名：类别编码 */
    private static final String FIELD_NUMBER = "number";

    /** 字段名：类别名称 */
    private static final String FIELD_NAME = "name";

    /** 字段名：创建时间 */
    private static final String FIELD_CREATE_TIME = "createtime";

    /** 字段名：修改时间 */
    private static final String FIELD_MODIFY_TIME = "modifytime";

    /** 参数名：数据列表 */
    private static final String PARAM_DATA_LIST = "dataList";

    /** 
     * 批量更新SQL模板
     * 根据 fid 更新 fnumber 和 fmodifytime
     */
    private static final String SQL_UPDATE = 
            "UPDATE " + TABLE_NAME 
            + " SET fnumber = ?"
            + ", fmodifytime = ?"
            + " WHERE fid = ?";

    /**
     * Only the permission denial returns success false, and it puts its message under error rather
     * than errorMsg, without the count keys of initResult. A null params map still reports success
     * true. A dataList value that is not a List makes the cast throw a ClassCastException.
     */
    @Override
    public Map<String, Object> saveOrUpdateCategory(Map<String, Object> params) 
    {
        // 检查应用访问权限
        long currUserId = RequestContext.get().getCurrUserId();
        if (!hasMpdmAppPermission(currUserId)) 
        {
            // 缺少制造公共资料应用权限，返回错误
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("error", ResManager.loadKDString("缺少“制造公共资料”应用访问权限。", "MpdmAgentPerm_10", RESOURCE_PROJECT));
            return result;
        }
        
        if (params == null) 
        {
            Map<String, Object> result = initResult();
            result.put("success", true);
            result.put("errorMsg", ResManager.loadKDString("参数为空。", "MpdmAgCategoryServiceImpl_3", RESOURCE_PROJECT));
            return result;
        }

        // 获取 dataList 参数
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) params.get(PARAM_DATA_LIST);
        return saveOrUpdateList(dataList);
    }

    /**
     * 根据ID批量查询类别信息
     *
     * @param ids 类别ID集合
     * @return Map<ID, Map<String, Object>>，外层key为ID，内层Map包含number、name等字段
     */
    @Override
    public Map<Long, Map<String, Object>> queryCategoryByIds(Set<Long> ids) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        // Null or empty ids return an empty map at once, so no query runs with an empty in list.
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        
        // 查询的字段
        String selectFields = "id,number,name";
        
        // 构建查询过滤条件
        QFilter queryFilter = new QFilter("id", "in", new ArrayList<>(ids));
        
        // 执行查询
        DataSet ds = QueryServiceHelper.queryDataSet(
                "mpdmAgCategory.queryByIds",
                ENTITY_NUMBER,
                selectFields,
                new QFilter[]{queryFilter},
                null);
        // The data set is closed in finally, so it is released even when reading a row throws.
        try {
            for (Row row : ds) {
                Long id = row.getLong("id");
                String number = row.getString("number");
                String name = row.getString("name");
                // Rows without an id are skipped. Ids not stored in the entity are simply absent
                // from the map, and number or name may be null inside an entry.
                if (id != null) {
                    Map<String, Object> catInfo = new HashMap<>(4);
                    catInfo.put("number", number);
                    catInfo.put("name", name);
                    result.put(id, catInfo);
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        
        logger.info("MpdmAgCategoryServiceImpl-queryCategoryByIds==>ids.size={}, result.size={}", ids.size(), result.size());
        return result;
    }

    @Override
    public Map<String, Object> saveOrUpdateList(List<Map<String, Object>> dataList) 
    {
        // Every path through this method ends with success true. totalCount is the number of
        // entries left after filtering and deduplication. successCount is the rows updated plus
        // the objects saved, so it can exceed totalCount when one key matches several stored rows.
        Map<String, Object> result = initResult();
        if (dataList == null || dataList.isEmpty()) 
        {
            result.put("success", true);
            result.put("errorMsg", ResManager.loadKDString("数据列表为空。", "MpdmAgCategoryServiceImpl_0", RESOURCE_PROJECT));
            return result;
        }

        // 数据过滤 + 去重（同一 type+name 取最后一条）
        List<Map<String, Object>> validList = filterAndDeduplicate(dataList);
        int totalCount = validList.size();
        result.put("totalCount", totalCount);
        
        if (totalCount == 0)
        {
            result.put("success", true);
            result.put("errorMsg", ResManager.loadKDString("无有效数据。", "MpdmAgCategoryServiceImpl_1", RESOURCE_PROJECT));
            return result;
        }

        // 获取当前时间
        Date now = TimeServiceHelper.now();

        // 分批处理
        int successCount = 0;
        // For example, 2500 valid entries give the batches [0,1000), [1000,2000) and [2000,2500),
        // with end clamped to totalCount on the last one. subList is a view of validList, which is
        // not changed while the batches run. All batches share the single timestamp taken above,
        // so every row written in one call gets the same modify time.
        for (int i = 0; i < totalCount; i += BATCH_SIZE) 
        {
            int end = i + BATCH_SIZE;
            if (end > totalCount) 
            {
                end = totalCount;
            }
            List<Map<String, Object>> batch = validList.subList(i, end);
            successCount += saveBatch(batch, now);
        }

        result.put("success", true);
        result.put("successCount", successCount);
        return result;
    }

    /**
     * 批量保存/更新
     * 使用 DB.executeBatch 批量更新，SaveServiceHelper 批量新增
     */
    private int saveBatch(List<Map<String, Object>> dataList, Date now) 
    {
        // Returns the number of rows updated plus the number of objects saved for this batch only.
        if (dataList == null || dataList.isEmpty()) 
        {
            return 0;
        }

        // 收集所有类型对应的名称集合
        Map<String, Set<String>> typeToNames = new HashMap<>(16);
        // Groups names by type so that one lookup query covers the whole batch. Entries coming
        // from saveOrUpdateList already have both fields, so this check drops nothing for them.
        for (Map<String, Object> data : dataList) 
        {
            String type = getString(data, FIELD_TYPE);
            String name = getString(data, FIELD_NAME);
            if (!StringUtils.isEmpty(type) && !StringUtils.isEmpty(name)) 
            {
                Set<String> names = typeToNames.get(type);
                if (names == null) 
                {
                    names = new HashSet<>(16);
                    typeToNames.put(type, names);
                }
                names.add(name);
            }
        }

        // 按 type、name 批量查询已存在的 id
        Map<String, List<Long>> keyToIds = queryExistingIds(typeToNames);

        // 分离：需要更新 / 需要新增
        List<Object[]> updateParamList = new ArrayList<>(16);
        List<DynamicObject> insertList = new ArrayList<>(16);

        // Keys were deduplicated across the whole list before batching, so each key appears once
        // in one batch only. No key is both updated and inserted in one call.
        for (Map<String, Object> data : dataList) 
        {
            String type = getString(data, FIELD_TYPE);
            String name = getString(data, FIELD_NAME);
            String key = buildKey(type, name);

            List<Long> existingIds = keyToIds.get(key);
            // A key matched by several stored rows yields one update per fid. For example, type A
            // with name X stored under fids 11 and 12 gives two parameter arrays with the same
            // number and timestamp. Only number and modify time change, and create time is kept.
            if (existingIds != null && !existingIds.isEmpty()) 
            {
                // 已存在：准备更新（同一 type+name 可能对应多个 id）
                String number = defaultNumber(getString(data, FIELD_NUMBER), name);
                for (Long id : existingIds)
                {
                    updateParamList.add(buildUpdateParams(id, number, now));
                }
            }
            else 
            {
                // 不存在：准备新增
                insertList.add(buildInsertDynamicObject(data, now));
            }
        }

        // 批量更新已存在记录
        int updateCount = 0;
        if (!updateParamList.isEmpty())
        {
            // All updates of the batch go through one executeBatch call on the scm route. Only
            // positive per-statement counts are added, so a statement that reports zero or a
            // negative count adds nothing to updateCount.
            int[] affectRows = DB.executeBatch(
                    DB_ROUTE,
                    SQL_UPDATE,
                    updateParamList
            );
            for (int row : affectRows) 
            {
                if (row > 0) 
                {
                    updateCount += row;
                }
            }
        }

        // 批量新增记录
        int insertCount = 0;
        if (!insertList.isEmpty())
        {
            // The whole insert list is saved in one SaveServiceHelper.save call. insertCount is
            // the length of the returned array, or zero if the call returns null.
            DynamicObject[] arr = insertList.toArray(new DynamicObject[0]);
            Object[] saved = SaveServiceHelper.save(arr);
            insertCount = (saved == null) ? 0 : saved.length;
        }

        logger.info("MpdmAgCategoryServiceImpl-saveBatch==>更新: {} 条, 新增: {} 条", updateCount, insertCount);
        return updateCount + insertCount;
    }

    /**
     * 构建更新参数
     */
    private Object[] buildUpdateParams(Long id, String number, Date now)
    {
        // 参数顺序: number, modifytime, id
        return new Object[]{number, now, id};
    }

    /**
     * 构建新增 DynamicObject
     */
    private DynamicObject buildInsertDynamicObject(Map<String, Object> data, Date now)
    {
        String type = getString(data, FIELD_TYPE);
        String name = getString(data, FIELD_NAME);
        String number = defaultNumber(getString(data, FIELD_NUMBER), name);

        // The object is only built and filled here and is persisted later by saveBatch. Number
        // falls back to name when absent, and create time and modify time both take the shared
        // timestamp of the call.
        DynamicObject dyc = BusinessDataServiceHelper.newDynamicObject(ENTITY_NUMBER);
        dyc.set(FIELD_TYPE, type);
        dyc.set(FIELD_NAME, name);
        dyc.set(FIELD_NUMBER, number);
        dyc.set(FIELD_CREATE_TIME, now);
        dyc.set(FIELD_MODIFY_TIME, now);
        return dyc;
    }

    /**
     * 按 type、name 批量查询已存在的记录
     * 返回 key=type|name, value=fid 集合
     */
    private Map<String, List<Long>> queryExistingIds(Map<String, Set<String>> typeToNames) 
    {
        Map<String, List<Long>> result = new HashMap<>(16);
        if (typeToNames == null || typeToNames.isEmpty()) 
        {
            return result;
        }

        // 汇总所有 type 与 name，查询条件为：type in (...) and name in (...)
        List<String> allTypes = new ArrayList<>(typeToNames.size());
        // The filter is type in all types and name in all names, so it can match pairs never
        // requested together. For example, requesting (A,X) and (B,Y) also matches a stored (A,Y).
        // Such keys enter the map but are never looked up by saveBatch.
        Set<String> allNames = new HashSet<>(16);
        for (Map.Entry<String, Set<String>> entry : typeToNames.entrySet()) 
        {
            allTypes.add(entry.getKey());
            allNames.addAll(entry.getValue());
        }

        // 构建查询条件
        QFilter combinedFilter = new QFilter(FIELD_TYPE, "in", allTypes)
                .and(new QFilter(FIELD_NAME, "in", new ArrayList<>(allNames)));

        // 查询字段
        String selectFields = "id," + FIELD_TYPE + "," + FIELD_NAME;

        // 执行查询
        DataSet ds = QueryServiceHelper.queryDataSet(
                "mpdmAgCategory.queryExistingIds",
                ENTITY_NUMBER,
                selectFields,
                new QFilter[]{combinedFilter},
                null);

        try 
        {
            for (Row row : ds) 
            {
                Long id = row.getLong("id");
                String type = row.getString(FIELD_TYPE);
                String name = row.getString(FIELD_NAME);
                // Stored rows with an empty type or name are ignored. Rows sharing one key collect
                // all their ids in the order the query returns them.
                if (id != null && !StringUtils.isEmpty(type) && !StringUtils.isEmpty(name)) 
                {
                    String key = buildKey(type, name);
                    List<Long> ids = result.get(key);
                    if (ids == null)
                    {
                        ids = new ArrayList<>(16);
                        result.put(key, ids);
                    }
                    ids.add(id);
                }
            }
        } 
        finally 
        {
            if (ds != null) 
            {
                ds.close();
            }
        }

        return result;
    }

    /**
     * 数据过滤 + 去重
     * 对 type+name 相同的记录只保留最后一条
     */
    private List<Map<String, Object>> filterAndDeduplicate(List<Map<String, Object>> dataList) 
    {
        // Keeps the last entry for each key and places it where that last occurrence stands. For
        // the input [A|X n1, B|Y, A|X n2], the result is [B|Y, A|X n2].
        List<Map<String, Object>> result = new ArrayList<>(dataList.size());
        Set<String> keys = new HashSet<>(dataList.size());

        for (Map<String, Object> data : dataList) 
        {
            String type = getString(data, FIELD_TYPE);
            String name = getString(data, FIELD_NAME);
            // getString turns empty strings into null, so blank values and missing values are both
            // dropped here.
            if (StringUtils.isEmpty(type) || StringUtils.isEmpty(name)) 
            {
                // 过滤掉 type 或 name 为空的数据
                continue;
            }

            String key = buildKey(type, name);
            // keys only grows, and result holds at most one entry per key. The linear scan
            // therefore removes exactly that one entry before the newer entry is appended below.
            if (keys.contains(key)) 
            {
                // 已存在相同 type+name，替换（取最后一个）
                for (int i = 0; i < result.size(); i++) 
                {
                    Map<String, Object> item = result.get(i);
                    String itemType = getString(item, FIELD_TYPE);
                    String itemName = getString(item, FIELD_NAME);
                    String itemKey = buildKey(itemType, itemName);
                    if (itemKey.equals(key)) 
                    {
                        result.remove(i);
                        break;
                    }
                }
            }
            else 
            {
                keys.add(key);
            }
            result.add(data);
        }
        return result;
    }

    /**
     * 获取默认 number
     * 如果 number 为空，则使用 name 作为 number
     */
    private String defaultNumber(String number, String name) 
    {
        // Applies the same fallback for updates and inserts, so a stored number is never set to an
        // empty value when name is present.
        if (StringUtils.isEmpty(number)) 
        {
            return name;
        }
        return number;
    }

    /**
     * 构建唯一键
     */
    private String buildKey(String type, String name) 
    {
        // Null parts become empty strings. The separator keeps type AB with name C apart from type
        // A with name BC, since they give AB|C and A|BC.
        StringBuilder sb = new StringBuilder();
        sb.append(type == null ? "" : type);
        sb.append(KEY_SEPARATOR);
        sb.append(name == null ? "" : name);
        return sb.toString();
    }

    /**
     * 初始化结果
     */
    private Map<String, Object> initResult() 
    {
        // Callers overwrite success on every return path that starts from this map; the count keys
        // stay zero unless set later.
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", false);
        result.put("totalCount", 0);
        result.put("successCount", 0);
        result.put("errorMsg", "");
        return result;
    }

    /**
     * 安全获取字符串
     */
    private String getString(Map<String, Object> data, String key) 
    {
        // Any value is turned into text through toString, so numbers are accepted. An empty result
        // counts as absent. A null entry in dataList makes data.get throw.
        Object val = data.get(key);
        if (val == null) 
        {
            return null;
        }
        String str = val.toString();
        return StringUtils.isEmpty(str) ? null : str;
    }

    /**
     * 检查用户是否有制造公共资料应用的权限
     * @param userId 用户ID
     * @return true-有权限, false-无权限
     */
    private boolean hasMpdmAppPermission(long userId) 
    {
        // Looks the app up by MpdmPermConst.APP_NUMBER. An app missing from the metadata cache
        // counts as no permission.
        AppInfo appInfo = AppMetadataCache.getAppInfo(MpdmPermConst.APP_NUMBER);
        if (appInfo == null) 
        {
            return false;
        }
        String appId = appInfo.getId();
        return PermissionServiceHelper.checkUserBizApp(userId, appId);
    }
}
