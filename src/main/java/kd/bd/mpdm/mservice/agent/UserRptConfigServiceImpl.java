/*
 * Reads and writes one configuration string per user, agent and config type in table
 * t_mpdm_agentconfig on the scm route. Both public methods run the same steps in the same order:
 * check that the request user may use the mpdm app, resolve the current user id, validate the
 * request map, then query or write the database. Each method returns a small map holding a success
 * flag plus data, message or error text, and catches every exception, so callers always get a map
 * back. saveConfig writes the row that queryConfig later reads.
 */
package kd.bd.mpdm.mservice.agent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bd.mpdm.mservice.api.agent.IUserRptConfigService;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

public class UserRptConfigServiceImpl implements IUserRptConfigService {

    private static final Log logger = LogFactory.getLog(UserRptConfigServiceImpl.class);

    private static final String TABLE_NAME = "t_mpdm_agentconfig";
    private static final DBRoute DB_ROUTE = new DBRoute("scm");

    /**
     * The three WHERE columns form the lookup key that every statement here shares.
     */
    private static final String SQL_QUERY =
            "SELECT fid, fconfig FROM " + TABLE_NAME +
            " WHERE fuser_id = ? AND fagent = ? AND fconfig_type = ?";

    /**
     * Uses the same filter as SQL_QUERY, but only whether a row exists matters, so it fetches just
     * fid.
     */
    private static final String SQL_EXISTS =
            "SELECT fid FROM " + TABLE_NAME +
            " WHERE fuser_id = ? AND fagent = ? AND fconfig_type = ?";

    /**
     * Rewrites fconfig on every row that matches the key, not just one.
     */
    private static final String SQL_UPDATE =
            "UPDATE " + TABLE_NAME + " SET fconfig = ? WHERE fuser_id = ? AND fagent = ? AND fconfig_type = ?";

    private static final String SQL_INSERT =
            "INSERT INTO " + TABLE_NAME + " (fid, fuser_id, fagent, fconfig_type, fconfig) VALUES (?, ?, ?, ?, ?)";

    @Override
    public Map<String, Object> queryConfig(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>(4);
        try {
            // The permission check uses the request-context user id, while rows are keyed by the
            // id from UserServiceHelper below.
            long currUserId = RequestContext.get().getCurrUserId();
            if (!hasMpdmAppPermission(currUserId)) {
                result.put("success", false);
                result.put("error", ResManager.loadKDString("缺少“制造公共资料”应用访问权限。", "MpdmAgentPerm_10", "bd-mpdm-mservice"));
                return result;
            }

            long userIdLong = UserServiceHelper.getCurrentUserId();
            String userId = String.valueOf(userIdLong);
            // String.valueOf of a long is never empty, so in practice only a zero id is rejected
            // here.
            if (StringUtils.isEmpty(userId) || "0".equals(userId)) {
                result.put("success", false);
                result.put("error", ResManager.loadKDString("无法获取当前用户ID", "UserRptConfigServiceImpl_0", "bd-mpdm-mservice"));
                return result;
            }

            // Any non-null value is stored through toString, so a number 5 becomes "5". A missing
            // key yields null, which the check below rejects.
            String agent = params.get("agent") != null ? params.get("agent").toString() : null;
            String configType = params.get("configType") != null ? params.get("configType").toString() : null;

            if (StringUtils.isEmpty(agent) || StringUtils.isEmpty(configType)) {
                result.put("success", false);
                result.put("error", ResManager.loadKDString("agent 和 configType 不能为空", "UserRptConfigServiceImpl_1", "bd-mpdm-mservice"));
                return result;
            }

            Long fidVal = null;
            String fconfigVal = null;

            try (DataSet ds = DB.queryDataSet("mpdm.agentConfig.query", DB_ROUTE, SQL_QUERY,
                    new Object[]{userId, agent, configType})) {
                Iterator<Row> it = ds.iterator();
                // Only the first matching row is read; if duplicate rows exist, the rest are
                // ignored.
                if (it.hasNext()) {
                    Row row = it.next();
                    fidVal = row.getLong("fid");
                    fconfigVal = row.getString("fconfig");
                }
            }

            result.put("success", true);
            // success stays true with null data when no row exists or its fconfig is null, so
            // callers must test data to tell "not configured" apart.
            if (fconfigVal != null) {
                Map<String, Object> data = new HashMap<String, Object>(4);
                data.put("fid", fidVal);
                data.put("fconfig", fconfigVal);
                result.put("data", data);
            } else {
                result.put("data", null);
            }
        } catch (Exception e) {
            // Also reached when params itself is null, because params.get then throws inside the
            // try. The error text can be null if the exception has no message.
            logger.error("queryConfig 异常: " + e.getMessage(), e);
            result.put("success", false);
            result.put("error", e.getMessage());
        }
        return result;
    }

    @Override
    public Map<String, Object> saveConfig(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>(4);
        try {
            long currUserId = RequestContext.get().getCurrUserId();
            if (!hasMpdmAppPermission(currUserId)) {
                result.put("success", false);
                result.put("error", ResManager.loadKDString("缺少“制造公共资料”应用访问权限。", "MpdmAgentPerm_10", "bd-mpdm-mservice"));
                return result;
            }

            long userIdLong = UserServiceHelper.getCurrentUserId();
            String userId = String.valueOf(userIdLong);
            if (StringUtils.isEmpty(userId) || "0".equals(userId)) {
                result.put("success", false);
                result.put("error", ResManager.loadKDString("无法获取当前用户ID", "UserRptConfigServiceImpl_0", "bd-mpdm-mservice"));
                return result;
            }

            String agent = params.get("agent") != null ? params.get("agent").toString() : null;
            String configType = params.get("configType") != null ? params.get("configType").toString() : null;
            // The config text is stored exactly as given and is not parsed here.
            String configJson = params.get("config") != null ? params.get("config").toString() : null;

            if (StringUtils.isEmpty(agent) || StringUtils.isEmpty(configType)) {
                result.put("success", false);
                result.put("error", ResManager.loadKDString("agent 和 configType 不能为空", "UserRptConfigServiceImpl_1", "bd-mpdm-mservice"));
                return result;
            }
            // An empty config is rejected, so a save can never blank out a stored value.
            if (StringUtils.isEmpty(configJson)) {
                result.put("success", false);
                result.put("error", ResManager.loadKDString("config 不能为空", "UserRptConfigServiceImpl_2", "bd-mpdm-mservice"));
                return result;
            }

            // The existence check and the following write are separate statements.
            boolean exists = false;
            try (DataSet ds = DB.queryDataSet("mpdm.agentConfig.exists", DB_ROUTE, SQL_EXISTS,
                    new Object[]{userId, agent, configType})) {
                Iterator<Row> it = ds.iterator();
                if (it.hasNext()) {
                    exists = true;
                }
            }

            // For example, when user 42 already has a row for agent "a" and type "t", only fconfig
            // is replaced and fid stays the same. Otherwise a new row is inserted.
            if (exists) {
                DB.execute(DB_ROUTE, SQL_UPDATE, new Object[]{configJson, userId, agent, configType});
            } else {
                // A fresh fid is generated only on insert.
                long newId = ID.genLongId();
                DB.execute(DB_ROUTE, SQL_INSERT, new Object[]{newId, userId, agent, configType, configJson});
            }

            result.put("success", true);
            result.put("message", "ok");
        } catch (Exception e) {
            logger.error("saveConfig 异常: " + e.getMessage(), e);
            result.put("success", false);
            result.put("error", e.getMessage());
        }
        return result;
    }

    /**
     * Looks up the app registered as "mpdm" and asks the permission service whether userId may use
     * it. If the app metadata is not found, access is denied.
     */
    private boolean hasMpdmAppPermission(long userId) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(MpdmPermConst.APP_NUMBER);
        if (appInfo == null) {
            return false;
        }
        String appId = appInfo.getId();
        return PermissionServiceHelper.checkUserBizApp(userId, appId);
    }
}
