/*
 * Records agent-produced business data into the mpdm_ag_bizdata entity, and reads it back. Each
 * item goes to a row matched by message type, unique type, unique id and two sub ids.
 * batchSaveOrAppend checks app access, then batchSaveOrAppendList cuts the input into slices of
 * 1000 and passes each slice to saveBatch. saveBatch merges duplicates in validateAndDedup and
 * loads matching stored rows in queryExistingRecords. Items whose string key matches a stored row
 * become parameter arrays for one batched SQL UPDATE, and the rest become new DynamicObjects saved
 * together. An update either replaces the stored content (cover mode) or appends with "###" each
 * new item that is not already present. queryBizDataByUniqueIds returns the stored full
 * content per uniqueId for one message type.
 */
package kd.bd.mpdm.mservice.agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.mservice.api.agent.IMpdmAgBizDataRecordService;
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
 * MpdmAgBizDataRecordImpl - 业务数据记录接口实现
 * <p>
 * 用于将Agent运行过程中需要记录的数据批量保存或追加到业务表 mpdm_ag_bizdata 中。
 * 支持覆盖、追加、查询已存在数据等场景。
 * 同一批次内相同 msgType|uniqueType|uniqueId|uniquesub_aid|uniquesub_bid 的数据会先合并
 * </p>
 *
 */
public class MpdmAgBizDataRecordImpl implements IMpdmAgBizDataRecordService {

    private static final Log logger = LogFactory.getLog(MpdmAgBizDataRecordImpl.class);
    private static final String ENTITY_NUMBER = "mpdm_ag_bizdata";
    private static final String TABLE_NAME = "t_mpdm_ag_bizdata";
    /**
     * Raw SQL updates run on this route, while inserts and queries go through the entity services
     * by ENTITY_NUMBER, so this route must reach the database that holds TABLE_NAME.
     */
    private static final DBRoute DB_ROUTE = new DBRoute("scm");
    /**
     * 单批次保存数量
     */
    private static final int BATCH_SIZE = 1000;
    /**
     * bizdata分隔符
     */
    private static final String SEPARATOR = "###";
    /**
     * bizdata预览长度限制
     */
    private static final int PREVIEW_MAX_LEN = 100;
    // 字段常量
    private static final String FIELD_MSG_TYPE = "msgtype";


    private static final String FIELD_UNIQUE_TYPE = "uniquetype";


    private static final String FIELD_UNIQUE_ID = "uniqueid";


    private static final String FIELD_UNIQUE_SUB_A = "uniquesub_aid";


    private static final String FIELD_UNIQUE_SUB_B = "uniquesub_bid";


    private static final String FIELD_ENTITY_NUMBER = "entitynumber";


    private static final String FIELD_BILL_NO = "billno";


    private static final String FIELD_BILL_ID = "billid";


    private static final String FIELD_BILL_ENTRY_ID = "billentryid";


    /**
     * Column that receives only the first PREVIEW_MAX_LEN characters of the content, both on
     * insert and on update.
     */
    private static final String FIELD_BIZ_DATA = "bizdata";


    /**
     * Holds the full, possibly "###"-joined content; this is the value checked for duplicates on
     * update and returned by queryBizDataByUniqueIds.
     */
    private static final String FIELD_BIZ_DATA_TAG = "bizdata_tag";


    private static final String FIELD_CREATE_TIME = "createtime";


    private static final String FIELD_MODIFY_TIME = "modifytime";


    /**
     * When an input item carries "true" here (any letter case), an update replaces the stored
     * content instead of appending to it.
     */
    private static final String FIELD_COVER = "cover";


    private static final String COVER_TRUE = "true";
    /**
     * Placeholder order must match the array built by buildUpdateParams: full content, preview,
     * entity number, bill number, modify time, then row id. Key columns, bill ids and create time
     * of an existing row are left unchanged.
     */
    private static final String SQL_UPDATE = "UPDATE " + TABLE_NAME +
            " SET fbizdata_tag = ?, fbizdata = ?, fentitynumber = ?, fbillno = ?, fmodifytime = ? WHERE fid = ?";


    /**
     * Columns needed to rebuild the match key of stored rows, plus their current full content for
     * append decisions.
     */
    private static final String SELECT_FIELDS =
            "id," +
                    FIELD_MSG_TYPE + "," +
                    FIELD_UNIQUE_TYPE + "," +
                    FIELD_UNIQUE_ID + "," +
                    FIELD_UNIQUE_SUB_A + "," +
                    FIELD_UNIQUE_SUB_B + "," +
                    FIELD_BIZ_DATA_TAG;

    /**
     * 批量保存或追加业务单据数据
     *
     * @param params 参数Map（包含dataList）
     * @return 返回执行结果，包括成功标志、错误信息等
     */
    @Override
    public Map<String, Object> batchSaveOrAppend(Map<String, Object> params) {
        // 检查是否有mpdm应用访问权限
        if (!hasMpdmAppPermission(RequestContext.get().getCurrUserId())) {
            // A permission failure reports through an "error" key, while normal results from
            // batchSaveOrAppendList use "errorMsg", "totalCount" and "successCount".
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("error", ResManager.loadKDString("缺少“制造公共资料”应用访问权限。",
                    "MpdmAgentPerm_10", "bd-mpdm-mservice"));
            return result;
        }
        // A null params map is treated like an empty list and gives success with zero counts.
        if (params == null) {
            return batchSaveOrAppendList(null);
        }

        // The cast is unchecked, so elements that are not maps fail only later, when they are
        // read.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> dataList = (List) params.get("dataList");

        return batchSaveOrAppendList(dataList);
    }

    /**
     * 根据消息类型和UniqueId批量查询业务数据bizdata_tag内容
     *
     * @param params msgtype(String), uniqueid(Set<Long>)
     * @return Map<Long, String> - key为uniqueId, value为bizdata_tag内容
     */
    @Override
    public Map<Long, String> queryBizDataByUniqueIds(Map<String, Object> params) {
        Map<Long, String> result = new HashMap<>(16);

        if (params == null) {
            return result;
        }

        // Both keys must be present and "uniqueid" must hold a Set; an empty or missing value
        // returns an empty map without querying.
        String msgType = (String) params.get("msgtype");
        @SuppressWarnings("unchecked")
        Set<Long> uniqueIds = (Set<Long>) params.get("uniqueid");

        // 参数校验
        if (StringUtils.isEmpty(msgType) || uniqueIds == null || uniqueIds.isEmpty()) {
            return result;
        }

        // 只查询需要的字段：uniqueid和bizdata_tag
        String selectFields = FIELD_UNIQUE_ID + "," + FIELD_BIZ_DATA_TAG;

        // 构建查询条件
        QFilter queryFilter = new QFilter(FIELD_MSG_TYPE, "=", msgType)
                .and(new QFilter(FIELD_UNIQUE_ID, "in", new ArrayList<>(uniqueIds)));

        // 使用DataSet查询
        DataSet ds = QueryServiceHelper.queryDataSet(
                "mpdmAgBizData.queryBizDataByUniqueIds",
                ENTITY_NUMBER,
                selectFields,
                new QFilter[]{queryFilter},
                null
        );

        // 遍历结果并填充Map
        try {
            // If several rows share a uniqueId (with a different uniqueType or different sub ids),
            // the last one read overwrites the earlier ones in the result.
            for (Row row : ds) {
                Long uniqueId = row.getLong(FIELD_UNIQUE_ID);
                String bizDataTag = row.getString(FIELD_BIZ_DATA_TAG);

                // 按uniqueid作为key存入Map
                if (uniqueId != null) {
                    result.put(uniqueId, bizDataTag);
                }
            }
        } finally {
            // Closing in finally releases the DataSet even when reading a row throws.
            if (ds != null) {
                ds.close();
            }
        }

        logger.info("MpdmAgBizDataRecordImpl-queryBizDataByUniqueIds==>msgType={}, uniqueIds.size={}, result.size={}",
                msgType, uniqueIds.size(), result.size());

        return result;
    }

    /**
     * 批量保存或追加数据列表
     *
     * @param dataList 数据列表，每个Map包含一条记录的字段值
     * @return 返回保存结果
     */
    public Map<String, Object> batchSaveOrAppendList(List<Map<String, Object>> dataList) {
        // Every normal return sets success to true. successCount can fall below totalCount because
        // invalid items are skipped and duplicates merge into one row.
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", false);
        result.put("totalCount", 0);
        result.put("successCount", 0);
        result.put("errorMsg", "");

        if (dataList == null || dataList.isEmpty()) {
            result.put("success", true);
            result.put("errorMsg", "dataList is empty");
            return result;
        }

        int totalCount = dataList.size();
        result.put("totalCount", totalCount);
        // One timestamp is taken for the whole call, so all batches share the same create and
        // modify time; an update writes only the modify time.
        Date createTime = TimeServiceHelper.now();
        Date modifyTime = createTime;

        // 分批处理
        int successCount = 0;
        // Example: 2500 items give slices 0–1000, 1000–2000 and 2000–2500. Duplicates that fall in
        // different slices are not merged in memory; the later slice finds the row the earlier
        // slice saved and updates it.
        for (int i = 0; i < totalCount; i += BATCH_SIZE) {
            int end = i + BATCH_SIZE;
            if (end > totalCount) {
                end = totalCount;
            }

            // subList is a view of the caller's list, so that list must not be structurally
            // modified while this loop runs.
            List<Map<String, Object>> batch = dataList.subList(i, end);
            successCount += saveBatch(batch, createTime, modifyTime);
        }

        result.put("success", true);
        result.put("successCount", successCount);
        return result;
    }

    /**
     * 保存单批数据
     * 核心逻辑：
     * 1. 参数验证和去重
     * 2. 批量查询已存在的数据
     * 3. 区分insert（新增）和update（更新）
     * 4. 执行批量insert/update操作
     *
     * @param dataList   数据列表
     * @param createTime 创建时间
     * @param modifyTime 修改时间
     * @return 成功数量
     */
    private int saveBatch(List<Map<String, Object>> dataList, Date createTime, Date modifyTime) {
        if (dataList == null || dataList.isEmpty()) {
            return 0;
        }

        // 1. 验证和去重
        List<Map<String, Object>> validList = validateAndDedup(dataList);
        // After validation every item has a non-empty msgType and a non-null uniqueId, so the sets
        // below hold no nulls.
        if (validList.isEmpty()) {
            return 0;
        }

        // 2. 批量查询已存在的数据
        Set<String> msgTypes = new HashSet<>(16);
        Set<Long> uniqueIds = new HashSet<>(16);

        // Distinct msgTypes and uniqueIds are collected so that stored rows are fetched in one
        // query instead of one per item.
        for (Map<String, Object> data : validList) {
            String msgType = getString(data, FIELD_MSG_TYPE);
            Long uniqueId = getLong(data, FIELD_UNIQUE_ID);
            msgTypes.add(msgType);
            uniqueIds.add(uniqueId);
        }

        // The query filters only on msgType and uniqueId, so it may return rows for other
        // combinations; the full match key below picks the right one.
        Map<String, ExistingRecord> existingMap = queryExistingRecords(msgTypes, uniqueIds);

        // 3. 区分Insert和Update
        List<DynamicObject> insertList = new ArrayList<>(16);
        List<Object[]> updateParamList = new ArrayList<>(16);

        // validList is already deduplicated, so each key appears once and a stored row gets at
        // most one update per batch.
        for (Map<String, Object> data : validList) {
            // 构建匹配键
            String key = buildMatchKeyFromInput(data);

            ExistingRecord existing = existingMap.get(key);

            if (existing != null) {
                // 使用索引参数构建SQL参数
                updateParamList.add(buildUpdateParams(existing, data, modifyTime));
            } else {
                insertList.add(buildInsertDynamicObject(data, createTime, modifyTime));
            }
        }

        // 执行批量更新（使用SQL方式）
        int updateCount = executeBatchUpdate(updateParamList);

        // 执行批量插入
        if (!insertList.isEmpty()) {
            // Inserts are saved together through the entity service, after the SQL updates have
            // run.
            DynamicObject[] arr = insertList.toArray(new DynamicObject[0]);
            SaveServiceHelper.save(arr);
        }

        logger.info("MpdmAgBizDataRecordImpl-saveBatch==>更新: {} 条, 新增: {} 条", updateCount, insertList.size());

        // The count is affected update rows plus inserted objects, not the number of input items.
        return updateCount + insertList.size();
    }

    /**
     * 构建更新操作的SQL参数
     * 包含业务逻辑：处理bizdata覆盖和去重
     *
     * @param existing   已存在的记录
     * @param data       输入数据
     * @param modifyTime 修改时间
     * @return SQL参数数组
     */
    private Object[] buildUpdateParams(ExistingRecord existing, Map<String, Object> data, Date modifyTime) {
        String newBizData = getString(data, FIELD_BIZ_DATA);
        String newContent;
        // 判断是否覆盖模式
        if (isCoverTrue(data)) {
            newContent = newBizData;
        } else {
            String oldContent = existing.bizDataTag; // 如果为null则创建空值
            oldContent = (oldContent == null) ? "" : oldContent;
            if (StringUtils.isEmpty(oldContent)) {
                newContent = newBizData;
            } else {
                // 去重逻辑：逐项检查是否已存在，合并后的内容按分隔符拆开比较
                Set<String> existingItems = new LinkedHashSet<>(Arrays.asList(oldContent.split(SEPARATOR)));
                newContent = oldContent;
                for (String item : newBizData.split(SEPARATOR)) {
                    if (existingItems.add(item)) {
                        newContent = newContent + SEPARATOR + item;
                    }
                }
            }
        }

        // The preview is cut from the merged content, so after appends it shows the start of the
        // oldest stored item.
        String preview = getFirst100Chars(newContent);
        String entityNumber = getString(data, FIELD_ENTITY_NUMBER);
        // A missing bill number is written as a single space rather than null. entityNumber is
        // never null here because validation requires it.
        String billNo = getString(data, FIELD_BILL_NO);
        // 处理可能的null值
        billNo = (billNo == null) ? " " : billNo;
        // Element order must follow the SQL_UPDATE placeholders.
        return new Object[]{newContent, preview, entityNumber, billNo, modifyTime, existing.fid};
    }

    /**
     * 执行批量更新操作
     */
    protected int executeBatchUpdate(List<Object[]> updateParamList) {
        int updateCount = 0;
        if (updateParamList != null && !updateParamList.isEmpty()) {
            // Only positive per-statement counts are summed; zero or negative entries add nothing
            // to the total.
            int[] affectRows = DB.executeBatch(DB_ROUTE, SQL_UPDATE, updateParamList);
            for (int row : affectRows) {
                if (row > 0) {
                    updateCount += row;
                }
            }
        }
        return updateCount;
    }


    /**
     * 判断是否覆盖模式
     */
    private boolean isCoverTrue(Map<String, Object> data) {
        // Only "true", in any letter case, means cover; any other value, or no value, means
        // append.
        String cover = getString(data, FIELD_COVER);
        return COVER_TRUE.equalsIgnoreCase(cover);
    }

    /**
     * 验证和去重数据
     */
    private List<Map<String, Object>> validateAndDedup(List<Map<String, Object>> dataList) {
        // LinkedHashMap keeps first-seen order, so inserts and updates follow the input order.
        Map<String, Map<String, Object>> dedupMap = new LinkedHashMap<>(dataList.size());

        for (Map<String, Object> data : dataList) {
            // 验证必填字段
            String msgType = getString(data, FIELD_MSG_TYPE);
            String uniqueType = getString(data, FIELD_UNIQUE_TYPE);
            Long uniqueId = getLong(data, FIELD_UNIQUE_ID);
            String bizData = getString(data, FIELD_BIZ_DATA);
            String entityNumber = getString(data, FIELD_ENTITY_NUMBER);

            // Items failing this check are logged and dropped, while bill fields and sub ids stay
            // optional. Because getString maps "" to null and getLong maps unparsable text to
            // null, an empty string or a non-numeric uniqueId also fails here.
            if (StringUtils.isEmpty(msgType) || StringUtils.isEmpty(uniqueType)
                    || uniqueId == null || StringUtils.isEmpty(bizData)
                    || StringUtils.isEmpty(entityNumber)) {
                logger.info("validateAndDedup==>跳过无效数据: msgType={}, uniqueType={}, uniqueId={}, entityNumber={}",
                        msgType, uniqueType, uniqueId, entityNumber);
                continue;
            }

            // 构建唯一键
            String key = buildMatchKeyFromInput(data);

            Map<String, Object> existing = dedupMap.get(key);
            if (existing == null) {
                // The first item for a key is copied, so merging does not change the caller's map.
                // Its other fields (entity number, bill data, cover flag) win over later
                // duplicates, which only add bizdata.
                dedupMap.put(key, new HashMap<>(data));
            } else {
                // 重复数据，合并bizdata
                String existingBizData = getString(existing, FIELD_BIZ_DATA);
                existingBizData = (existingBizData == null) ? "" : existingBizData;
                if (StringUtils.isEmpty(existingBizData)) {
                    existing.put(FIELD_BIZ_DATA, bizData);
                } else {
                    // Merge example: items for one key with bizdata "a", "b", "a" end as a single
                    // item with "a###b".
                    Set<String> existingItems = new LinkedHashSet<>(Arrays.asList(existingBizData.split(SEPARATOR)));
                    if (!existingItems.contains(bizData)) {
                        existing.put(FIELD_BIZ_DATA, existingBizData + SEPARATOR + bizData);
                    }
                }
            }
        }

        return new ArrayList<>(dedupMap.values());
    }

    /**
     * 查询已存在的记录
     */
    private Map<String, ExistingRecord> queryExistingRecords(Set<String> msgTypes, Set<Long> uniqueIds) {
        Map<String, ExistingRecord> result = new HashMap<>(16);

        // An empty set would give an "in" filter with no values, so the query is skipped and
        // nothing counts as existing.
        if (msgTypes.isEmpty() || uniqueIds.isEmpty()) {
            return result;
        }

        // 构建查询条件
        QFilter queryFilter = new QFilter(FIELD_MSG_TYPE, "in", new ArrayList<>(msgTypes))
                .and(new QFilter(FIELD_UNIQUE_ID, "in", new ArrayList<>(uniqueIds)));

        // 使用DataSet查询
        DataSet ds = QueryServiceHelper.queryDataSet(
                "mpdmAgBizData.queryExisting",
                ENTITY_NUMBER,
                SELECT_FIELDS,
                new QFilter[]{queryFilter},
                null
        );

        try {
            for (Row row : ds) {
                Long fid = row.getLong("id");
                String msgType = row.getString(FIELD_MSG_TYPE);
                String uniqueType = row.getString(FIELD_UNIQUE_TYPE);
                Long uniqueId = row.getLong(FIELD_UNIQUE_ID);
                Long subAid = row.getLong(FIELD_UNIQUE_SUB_A);
                Long subBid = row.getLong(FIELD_UNIQUE_SUB_B);
                String bizDataTag = row.getString(FIELD_BIZ_DATA_TAG);

                // Stored null sub ids become 0 in the key, matching the default 0 applied to input
                // items that have no sub ids.
                String key = buildMatchKey(msgType, uniqueType, uniqueId, subAid, subBid);

                // 同一键只取第一条
                if (!result.containsKey(key)) {
                    result.put(key, new ExistingRecord(fid, bizDataTag));
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        return result;
    }

    /**
     * 构建新增DynamicObject
     */
    private DynamicObject buildInsertDynamicObject(Map<String, Object> data, Date createTime, Date modifyTime) {
        DynamicObject dyc = BusinessDataServiceHelper.newDynamicObject(ENTITY_NUMBER);

        dyc.set(FIELD_MSG_TYPE, getString(data, FIELD_MSG_TYPE));
        dyc.set(FIELD_UNIQUE_TYPE, getString(data, FIELD_UNIQUE_TYPE));
        dyc.set(FIELD_UNIQUE_ID, getLong(data, FIELD_UNIQUE_ID));
        // Missing sub ids are stored as 0, so keys later rebuilt from the stored row equal those
        // built from the input.
        dyc.set(FIELD_UNIQUE_SUB_A, getLongWithDefault(data, FIELD_UNIQUE_SUB_A, 0L));
        dyc.set(FIELD_UNIQUE_SUB_B, getLongWithDefault(data, FIELD_UNIQUE_SUB_B, 0L));
        dyc.set(FIELD_ENTITY_NUMBER, getString(data, FIELD_ENTITY_NUMBER));
        String billNo = getString(data, FIELD_BILL_NO);
        if (billNo != null) {
            dyc.set(FIELD_BILL_NO, billNo);
        }
        Long billId = getLong(data, FIELD_BILL_ID);
        if (billId != null) {
            dyc.set(FIELD_BILL_ID, billId);
        }
        Long billEntryId = getLong(data, FIELD_BILL_ENTRY_ID);
        if (billEntryId != null) {
            dyc.set(FIELD_BILL_ENTRY_ID, billEntryId);
        }
        // bizdata
        String bizData = getString(data, FIELD_BIZ_DATA);
        // bizdata gets the preview and bizdata_tag the full text, the same split the update
        // writes.
        dyc.set(FIELD_BIZ_DATA, getFirst100Chars(bizData));
        // bizdata_tag
        dyc.set(FIELD_BIZ_DATA_TAG, bizData);

        dyc.set(FIELD_CREATE_TIME, createTime);
        dyc.set(FIELD_MODIFY_TIME, modifyTime);

        return dyc;
    }


    /**
     * 从输入数据构建匹配键（批处理去重使用）
     */
    private String buildMatchKeyFromInput(Map<String, Object> data) {
        String msgType = getString(data, FIELD_MSG_TYPE);
        String uniqueType = getString(data, FIELD_UNIQUE_TYPE);
        Long uniqueId = getLong(data, FIELD_UNIQUE_ID);
        Long subAid = getLongWithDefault(data, FIELD_UNIQUE_SUB_A, 0L);
        Long subBid = getLongWithDefault(data, FIELD_UNIQUE_SUB_B, 0L);

        return buildMatchKey(msgType, uniqueType, uniqueId, subAid, subBid);
    }

    /**
     * 构建匹配键
     */
    private String buildMatchKey(String msgType, String uniqueType, Long uniqueId, Long subAid, Long subBid) {
        // Example: msgType "M", uniqueType "T", uniqueId 5 and no sub ids give "M|T|5|A|0|B|0".
        // Nulls become "" or 0, so a null sub id and an explicit 0 produce the same key.
        StringBuilder sb = new StringBuilder();
        sb.append(msgType != null ? msgType : "").append("|");
        sb.append(uniqueType != null ? uniqueType : "").append("|");
        sb.append(uniqueId != null ? uniqueId : 0L).append("|");
        sb.append("A|").append(subAid != null ? subAid : 0L).append("|");
        sb.append("B|").append(subBid != null ? subBid : 0L);
        return sb.toString();
    }

    /**
     * 获取字符串前100个字符
     */
    private String getFirst100Chars(String content) {
        // Null gives an empty string, and text of up to 100 characters is returned as is; 150
        // characters are cut to the first 100.
        if (content == null) {
            return "";
        }
        if (content.length() <= PREVIEW_MAX_LEN) {
            return content;
        }
        return content.substring(0, PREVIEW_MAX_LEN);
    }

    /**
     * 从Map中获取字符串值
     */
    private String getString(Map<String, Object> data, String key) {
        // An empty string comes back as null, so callers need only a null check.
        Object val = data.get(key);
        if (val == null) {
            return null;
        }
        String str = val.toString();
        return StringUtils.isEmpty(str) ? null : str;
    }

    /**
     * 从Map中获取Long值
     */
    private Long getLong(Map<String, Object> data, String key) {
        Object val = data.get(key);
        if (val == null) {
            return null;
        }
        // Numbers are narrowed with longValue, which drops any fraction. Other values are parsed
        // as decimal text, and text that is not a valid long yields null instead of an exception.
        if (val instanceof Number) {
            return ((Number) val).longValue();
        }
        try {
            return Long.parseLong(val.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 从Map中获取Long值，如果为null则返回默认值
     */
    private Long getLongWithDefault(Map<String, Object> data, String key, Long defaultVal) {
        Long val = getLong(data, key);
        return val == null ? defaultVal : val;
    }

    /**
     * 已存在记录的缓存类
     * 比如 Map<String, ExistingRecord> existingMap 这种形式
     */
    private static class ExistingRecord {
        /**
         * fid is the row id used as the WHERE value of the update; bizDataTag is the full stored
         * content used for append decisions.
         */
        Long fid;
        String bizDataTag;

        ExistingRecord(Long fid, String bizDataTag) {
            this.fid = fid;
            this.bizDataTag = bizDataTag;
        }
    }

    /**
     * 查询当前用户是否有“制造公共资料”应用访问权限
     * 使用mpdm应用ID进行权限校验
     *
     * @param userId 用户ID
     * @return true表示有权限，false表示无权限
     */
    private boolean hasMpdmAppPermission(long userId) {
        // 通过appid获取应用信息
        AppInfo appInfo = AppMetadataCache.getAppInfo(MpdmPermConst.APP_NUMBER);
        // If the app metadata cannot be found, access is denied.
        if (appInfo == null) {
            return false;
        }
        String appId = appInfo.getId();
        // 检查用户的业务应用是否有权限
        return PermissionServiceHelper.checkUserBizApp(userId, appId);
    }
}
