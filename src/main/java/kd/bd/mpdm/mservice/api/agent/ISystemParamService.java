/*
 * Returns platform settings; the tests expect the domain URL under baseUrl.
 */
package kd.bd.mpdm.mservice.api.agent;

import java.util.Map;

/**
 * 系统参数服务
 */
public interface ISystemParamService {

    Map<String, Object> querySystemParams(Map<String, Object> params);
}
