/*
 * saveOrUpdateCategory takes its items from params under dataList, while saveOrUpdateList takes
 * the list itself; queryCategoryByIds returns each category's fields keyed by its id.
 */
package kd.bd.mpdm.mservice.api.agent;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 制造公共资料-类别服务
 */
public interface IMpdmAgCategoryService {

    Map<String, Object> saveOrUpdateCategory(Map<String, Object> params);

    Map<Long, Map<String, Object>> queryCategoryByIds(Set<Long> ids);

    Map<String, Object> saveOrUpdateList(List<Map<String, Object>> dataList);
}
