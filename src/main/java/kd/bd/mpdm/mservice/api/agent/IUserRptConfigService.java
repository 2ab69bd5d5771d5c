/*
 * Config is kept per current user, agent and configType; saving also needs config.
 */
package kd.bd.mpdm.mservice.api.agent;

import java.util.Map;

/**
 * 用户报表配置服务
 */
public interface IUserRptConfigService {

    Map<String, Object> queryConfig(Map<String, Object> params);

    Map<String, Object> saveConfig(Map<String, Object> params);
}
