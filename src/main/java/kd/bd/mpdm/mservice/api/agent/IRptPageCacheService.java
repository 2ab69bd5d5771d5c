/*
 * Both calls key the cache by agent and rptPageId; saving also needs rptParams.
 */
package kd.bd.mpdm.mservice.api.agent;

import java.util.Map;

/**
 * 报表页面参数缓存服务
 */
public interface IRptPageCacheService {

    Map<String, Object> queryCache(Map<String, Object> params);

    Map<String, Object> saveCache(Map<String, Object> params);
}
