/*
 * Declares a handler that reports its collection and key field names and answers insert, delete,
 * update, query and save requests for a session with JSON parameters.
 */
package com.dorritor.core.service;

import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;

public interface BaseCompomentHandler
{
    String getCollectionName();

    String getKeyfieldName();

    ServiceResponse onInsert(ServiceSession session, JSONObject params);

    ServiceResponse onDelete(ServiceSession session, JSONObject params);

    ServiceResponse onUpdate(ServiceSession session, JSONObject params);

    ServiceResponse onQuery(ServiceSession session, JSONObject params);

    /**
     * Only save declares a checked exception, so callers of save must handle it.
     */
    ServiceResponse onSave(ServiceSession session, JSONObject params) throws Exception;
}
