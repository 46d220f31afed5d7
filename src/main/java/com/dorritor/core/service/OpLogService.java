/*
 * Declares one method that logs a query model and its operation flag for a session.
 */
package com.dorritor.core.service;

import com.product.model.BaseQueryModel;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;

public interface OpLogService {
    <T extends BaseQueryModel> void logger(ServiceSession session, T model, OperationFlag flag);
}
