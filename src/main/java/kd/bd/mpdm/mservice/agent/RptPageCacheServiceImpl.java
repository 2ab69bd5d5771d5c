/*
 * Stores and reads cached report page parameters in t_mpdm_rptpage_cache on the scm route, keyed
 * by agent and report page id. saveCache updates the row for that pair with the current time, or
 * inserts one with a generated id when none exists yet. queryCache returns frptparams from the first
 * row the query yields for that pair. Both methods catch any exception and report it as success false,
 * with the exception message under error.
 */
package kd.bd.mpdm.mservice.agent;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bd.mpdm.mservice.api.agent.IRptPageCacheService;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 报表页面参数缓存服务实现类
 */
public class RptPageCacheServiceImpl implements IRptPageCacheService
{
	/** 日志 */
	private static final Log logger = LogFactory.getLog(RptPageCacheServiceImpl.class);

	private static final String SQL_QUERY =
			"SELECT frptparams FROM t_mpdm_rptpage_cache WHERE fagent = ? AND frptpageid = ?";

	private static final String SQL_INSERT =
			"INSERT INTO t_mpdm_rptpage_cache (fid, fagent, ftype, frptpageid, frptparams, fupdatetime) VALUES (?, ?, ?, ?, ?, ?)";

	private static final String SQL_UPDATE =
			"UPDATE t_mpdm_rptpage_cache SET ftype = ?, frptparams = ?, fupdatetime = ? WHERE fagent = ? AND frptpageid = ?";

	/** scm 数据库区域 */
	private static final DBRoute DB_ROUTE = new DBRoute("scm");

	@Override
	public Map<String, Object> queryCache(Map<String, Object> params)
	{
		Map<String, Object> result = new HashMap<>(4);
		try
		{
			// getStringParam calls params.get directly, so a null params map throws inside the
			// try. The call then comes back as success false with that exception's message.
			String agent = getStringParam(params, "agent");
			String rptPageId = getStringParam(params, "rptPageId");

			if (StringUtils.isEmpty(agent) || StringUtils.isEmpty(rptPageId))
			{
				result.put("success", false);
				result.put("error", ResManager.loadKDString(
						"agent 和 rptPageId 不能为空", "RptPageCacheServiceImpl_0",
						"bd-mpdm-mservice", new Object[0]));
				return result;
			}

			String frptparamsVal = null;
			DataSet ds = DB.queryDataSet("mpdm.rptPageCache.query", DB_ROUTE, SQL_QUERY,
					new Object[]
					{ agent, rptPageId });
			try
			{
				Iterator<Row> it = ds.iterator();
				// Only the first row is read. When no row exists, the call still succeeds and
				// returns an empty data map without an frptparams key.
				if (it.hasNext())
				{
					Row row = it.next();
					frptparamsVal = row.getString("frptparams");
				}
			}
			finally
			{
				if (ds != null)
				{
					ds.close();
				}
			}

			result.put("success", true);
			Map<String, Object> data = new HashMap<>(2);
			if (frptparamsVal != null)
			{
				data.put("frptparams", frptparamsVal);
			}
			result.put("data", data);
		}
		catch (Exception e)
		{
			logger.error("queryCache failed: {}", e.getMessage(), e);
			result.put("success", false);
			result.put("error", e.getMessage());
		}
		return result;
	}

	@Override
	public Map<String, Object> saveCache(Map<String, Object> params)
	{
		Map<String, Object> result = new HashMap<>(4);
		try
		{
			String agent = getStringParam(params, "agent");
			String type = getStringParam(params, "type");
			String rptPageId = getStringParam(params, "rptPageId");
			String rptParamsJson = getStringParam(params, "rptParams");

			if (StringUtils.isEmpty(agent) || StringUtils.isEmpty(rptPageId))
			{
				result.put("success", false);
				result.put("error", ResManager.loadKDString(
						"agent 和 rptPageId 不能为空", "RptPageCacheServiceImpl_0",
						"bd-mpdm-mservice", new Object[0]));
				return result;
			}
			if (StringUtils.isEmpty(rptParamsJson))
			{
				result.put("success", false);
				result.put("error", ResManager.loadKDString(
						"rptParams 不能为空", "RptPageCacheServiceImpl_1",
						"bd-mpdm-mservice", new Object[0]));
				return result;
			}
			// A missing type is stored as an empty string, since only agent, rptPageId and
			// rptParams are required.
			if (StringUtils.isEmpty(type))
			{
				type = "";
			}

			// A saved page is updated in place, so repeated saves keep one row per agent and page.
			boolean exists;
			try (DataSet ds = DB.queryDataSet("mpdm.rptPageCache.exists", DB_ROUTE, SQL_QUERY,
					new Object[]
					{ agent, rptPageId }))
			{
				exists = ds.iterator().hasNext();
			}
			if (exists)
			{
				DB.execute(DB_ROUTE, SQL_UPDATE, new Object[]
				{ type, rptParamsJson, new Date(), agent, rptPageId });
			}
			else
			{
				// A fresh id from ID.genLongId is generated only on insert.
				long newId = ID.genLongId();
				DB.execute(DB_ROUTE, SQL_INSERT, new Object[]
				{ newId, agent, type, rptPageId, rptParamsJson, new Date() });
			}

			result.put("success", true);
			result.put("message", "ok");
		}
		catch (Exception e)
		{
			logger.error("saveCache failed: {}", e.getMessage(), e);
			result.put("success", false);
			result.put("error", e.getMessage());
		}
		return result;
	}

	/**
	 * Turns any present value into text, so non-string parameters are accepted. An empty string
	 * comes back unchanged for callers to check.
	 */
	private String getStringParam(Map<String, Object> params, String key)
	{
		Object val = params.get(key);
		return val == null ? null : val.toString();
	}
}
