/*
 * Callers pass entityNumber, fieldKeys, filterString, orderString and topCount, and read success,
 * data or error.
 */
package kd.bd.mpdm.mservice.api.agent;

import java.util.Map;

/**
 * 按 dataId 查询数据服务
 */
public interface IDataIdQueryService {

    Map<String, Object> query(Map<String, Object> params);
}
