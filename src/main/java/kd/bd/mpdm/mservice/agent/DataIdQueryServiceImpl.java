/*
 * Runs a query described by a parameter map against a named entity and returns a map holding
 * "success" plus either "data" or "error". query reads the parameters, requires entityNumber,
 * checks the current user's query permission, requires fieldKeys and filterString, and turns the
 * filter text into a QFilter through parseFilterString. It then runs queryDataSet with the order
 * string and top count and copies each row into a map of strings. Validation failures and caught
 * exceptions are reported through "error" instead of being thrown.
 */
package kd.bd.mpdm.mservice.agent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.mservice.api.agent.IDataIdQueryService;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 按 dataId 查询数据
 */
public class DataIdQueryServiceImpl implements IDataIdQueryService {

    private static final Log logger = LogFactory.getLog(DataIdQueryServiceImpl.class);

    /** 默认返回条数 */
    private static final int DEFAULT_TOP_COUNT = 10;

    /** queryDataSet 使用的 algo 键 */
    private static final String ALGO_KEY = "baseDataQuery";

    /**
     * 执行查询
     *
     * @param params 查询参数（JSON结构）
     * <pre>
     * {
     *   "entityNumber": "bd_masterdata",
     *   "fieldKeys": "id,number,name,description",
     *   "filterString": "name like '%abc%' OR number like '%abc%'",
     *   "orderString": "number desc",
     *   "topCount": 10
     * }
     * </pre>
     */
    public Map<String, Object> query(Map<String, Object> params) {
        // Holds "success" together with either "data" or "error", never both.
        Map<String, Object> result = new HashMap<>(4);

        try {
            // ========== 参数提取 ==========
            String entityNumber = getStringParam(params, "entityNumber");
            String fieldKeys    = getStringParam(params, "fieldKeys");
            String filterString = getStringParam(params, "filterString");
            String orderString  = getStringParam(params, "orderString");
            // A null or empty order string becomes "", so queryDataSet is always passed a non-null
            // order.
            if (StringUtils.isEmpty(orderString)) {
                orderString = "";
            }
            // A missing or unparseable topCount falls back to 10. For example, "5" gives 5, "abc"
            // gives 10, and a Double 7.9 gives 7.
            int topCount        = getIntParam(params, "topCount", DEFAULT_TOP_COUNT);

            // ========== 参数校验并返回友好错误 ==========
            if (StringUtils.isEmpty(entityNumber)) {
                result.put("success", false);
                result.put("error", ResManager.loadKDString("entityNumber 不能为空", "DataIdQueryServiceImpl_0", "bd-mpdm-mservice"));
                return result;
            }

            // ===== 校验是否有查询权限 =====
            long userId = RequestContext.get().getCurrUserId();   // 当前登录用户
            // The permission check runs before fieldKeys and filterString are validated. A caller
            // without permission therefore gets the permission error even when those fields are
            // also missing.
            if (!hasEntityQueryPermission(userId, entityNumber)) {
                String entityDisplayName = getEntityDisplayName(entityNumber);
                result.put("success", false);
                result.put("error", String.format(ResManager.loadKDString("缺少“%1$s”查询权限。",
                        "MpdmAgentPerm_11", "bd-mpdm-mservice"), entityDisplayName));
                return result;
            }

            if (StringUtils.isEmpty(fieldKeys)) {
                result.put("success", false);
                result.put("error", ResManager.loadKDString("fieldKeys 不能为空", "DataIdQueryServiceImpl_1", "bd-mpdm-mservice"));
                return result;
            }

            if (StringUtils.isEmpty(filterString)) {
                result.put("success", false);
                result.put("error", ResManager.loadKDString("filterString 不能为空", "DataIdQueryServiceImpl_2", "bd-mpdm-mservice"));
                return result;
            }

            // ========== 解析 filterString 构造 QFilter ==========
            QFilter filter = parseFilterString(filterString);
            // parseFilterString returns null when no OR part contains " like " or " = ". For
            // example, "age > 3" alone yields null.
            if (filter == null) {
                result.put("success", false);
                result.put("error", String.format(ResManager.loadKDString("无法解析 filterString: %s", "DataIdQueryServiceImpl_3", "bd-mpdm-mservice"), filterString));
                return result;
            }

            logger.info("queryBaseData entity=%s fields=%s filter=%s", entityNumber, fieldKeys, filterString);

            // ========== 使用 DataSet 方式查询 ==========
            List<Map<String, Object>> rows = new ArrayList<>();
            // try-with-resources closes the DataSet after the rows are copied, and also when the
            // iteration throws.
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    ALGO_KEY,
                    entityNumber,
                    fieldKeys,
                    new QFilter[]{filter},
                    orderString,
                    topCount)) {

                // ========== 转换为 List<Map> 返回 ==========
                String[] fieldNames = ds.getRowMeta().getFieldNames();

                for (Row row : ds) {
                    Map<String, Object> item = new HashMap<>(8);
                    for (String fieldName : fieldNames) {
                        Object value = row.get(fieldName);
                        // Every value is stored as its toString text, and null is stored as "".
                        // Callers therefore cannot tell a null column from an empty string.
                        item.put(fieldName, value != null ? value.toString() : "");
                    }
                    rows.add(item);
                }
            }

            result.put("success", true);
            result.put("data", rows);
            return result;

        } catch (Exception e) {
            // The exception message is put under "error" as is. If the exception has no message,
            // "error" holds null.
            logger.error("基础资料查询异常: entityNumber=%s, error=%s",
                    params.get("entityNumber"), e.getMessage(), e);
            result.put("success", false);
            result.put("error", e.getMessage());
            return result;
        }
    }

    /**
     * 将简化 SQL 风格的 filterString 解析为 QFilter
     * 支持 OR 连接的多条件：name like '%abc%' OR number like '%abc%'
     */
    private QFilter parseFilterString(String filterString) {
        if (StringUtils.isEmpty(filterString)) {
            return null;
        }

        // 按 OR 分割多个条件
        String[] parts = filterString.split(" OR ");
        QFilter result = null;

        for (String part : parts) {
            part = part.trim();
            if (part.isEmpty()) {
                continue;
            }

            QFilter filter;
            // " like " is tested before " = ", so a part that contains both is handled as a like
            // condition.
            if (part.contains(" like ")) {
                String[] fv = part.split(" like ", 2);
                String field = fv[0].trim();
                // 去掉首尾的引号及紧邻的 %
                String value = fv[1].trim().replaceAll("^'%?|%?'$", "");
                filter = new QFilter(field, "like", "%" + value + "%");
            } else if (part.contains(" = ")) {
                String[] fv = part.split(" = ", 2);
                String field = fv[0].trim();
                // Only the surrounding quotes are removed, and the value is always passed as a
                // string. For example, "id = 100" gives the string "100".
                String value = fv[1].trim().replaceAll("^'|'$", "");
                filter = new QFilter(field, "=", value);
            } else {
                // Parts with neither operator are dropped without notice. If every part is
                // dropped, result stays null.
                continue;
            }

            if (result == null) {
                result = filter;
            } else {
                // Conditions are folded from left to right, so "a OR b OR c" becomes a.or(b),
                // which is then or'ed with c.
                result = result.or(filter);
            }
        }

        return result;
    }


    // ========== 私有辅助方法 ==========

    private String getStringParam(Map<String, Object> params, String key) {
        // Returns null for a missing key. A non-string value is returned as its toString text.
        Object val = params.get(key);
        if (val == null) return null;
        return val.toString();
    }

    private int getIntParam(Map<String, Object> params, String key, int defaultVal) {
        Object val = params.get(key);
        if (val == null) return defaultVal;
        // intValue drops any fraction, and a Long outside the int range wraps around.
        if (val instanceof Number) {
            return ((Number) val).intValue();
        }
        try {
            return Integer.parseInt(val.toString());
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * 校验当前用户是否具备目标实体的查询权限：
     * appNumber=mpdm + formId=entityNumber + permItemId=47150e89000000ac。
     *
     * @param userId       当前用户 ID
     * @param entityNumber 待校验的目标实体，调用侧已保证非空
     * @return true 表示有权限；false 表示无权限或应用不存在
     */
    private boolean hasEntityQueryPermission(long userId, String entityNumber) {
        // If the app metadata cannot be found, permission is denied, so the caller sees the
        // permission error rather than a query failure.
        AppInfo appInfo = AppMetadataCache.getAppInfo(MpdmPermConst.APP_NUMBER);
        if (appInfo == null) {
            return false;
        }
        String appId = appInfo.getAppId();
        // Permission is checked against the app's id, the entity number used as the form id, and a
        // fixed permission item id.
        return PermissionServiceHelper.checkPermission(userId, appId,
                entityNumber, "47150e89000000ac");
    }

    /**
     * Falls back to entityNumber when the metadata is missing, when it has no display name or only
     * an empty localized one, or when the lookup throws. The permission error message can
     * therefore always be built.
     */
    private String getEntityDisplayName(String entityNumber) {
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (entityType == null || entityType.getDisplayName() == null) {
                return entityNumber;
            }
            String displayName = entityType.getDisplayName().getLocaleValue();
            if (StringUtils.isEmpty(displayName)) {
                return entityNumber;
            }
            return displayName;
        } catch (Exception e) {
            // The exception is logged as a warning and swallowed, so a metadata failure never
            // replaces the permission error with an exception.
            logger.warn("entityNumber=%s, error=%s", entityNumber, e.getMessage());
            return entityNumber;
        }
    }
}
