/*
 * Saves record items passed under dataList, and maps unique ids of one message type to their
 * stored content.
 */
package kd.bd.mpdm.mservice.api.agent;

import java.util.Map;

/**
 * 业务数据记录服务
 */
public interface IMpdmAgBizDataRecordService {

    Map<String, Object> batchSaveOrAppend(Map<String, Object> params);

    Map<Long, String> queryBizDataByUniqueIds(Map<String, Object> params);
}
