/*
 * Returns the domain context URL from UrlService as data.baseUrl in a success map. Any exception
 * instead yields success false with its message under error.
 */
package kd.bd.mpdm.mservice.agent;

import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.mservice.api.agent.ISystemParamService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;

/**
 * 系统参数服务实现
 */
public class SystemParamServiceImpl implements ISystemParamService
{
	private static final Log logger = LogFactory.getLog(SystemParamServiceImpl.class);

	@Override
	public Map<String, Object> querySystemParams(Map<String, Object> params)
	{
		Map<String, Object> result = new HashMap<>(4);
		try
		{
			// Nothing is read from params, so the result depends only on what UrlService returns.
			String baseUrl = UrlService.getDomainContextUrl();
			logger.debug("querySystemParams baseUrl={}", baseUrl);
			result.put("success", true);
			Map<String, Object> data = new HashMap<>(2);
			data.put("baseUrl", baseUrl);
			result.put("data", data);
		}
		catch (Exception e)
		{
			logger.error("querySystemParams failed: {}", e.getMessage(), e);
			result.put("success", false);
			result.put("error", e.getMessage());
		}
		return result;
	}
}
