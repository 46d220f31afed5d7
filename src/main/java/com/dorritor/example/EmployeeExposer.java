/*
 * Wraps each inherited BaseExposer write with an operation-log call that takes the caller's
 * session from the current thread, then passes the write itself to the superclass.
 */
package com.dorritor.example;

import com.dorritor.core.component.BaseExposer;
import com.product.model.ServiceResponse;
import com.product.service.OperationFlag;
import com.product.util.SpringContext;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 示例暴露类：写操作前记录操作日志(修改、删除需先读出原记录)
 */
@Component
public class EmployeeExposer extends BaseExposer<Employee, EmployeeHandler> {

    @Override
    protected String getcollectionName() {
        // Must equal EmployeeHandler's collection name; both are "employee".
        return "employee";
    }

    @Override
    public ServiceResponse insert(EmployeeHandler invoker, Employee model) {
        // SpringContext.getSession returns the session bound to this thread, or null if none was
        // set.
        logModel(SpringContext.getSession(), model, OperationFlag.Insert);
        return super.insert(invoker, model);
    }

    @Override
    public ServiceResponse update(EmployeeHandler invoker, Employee model) {
        logModel(SpringContext.getSession(), model, OperationFlag.Update);
        return super.update(invoker, model);
    }

    @Override
    public ServiceResponse delete(EmployeeHandler invoker, Employee model) {
        logModel(SpringContext.getSession(), model, OperationFlag.Delete);
        return super.delete(invoker, model);
    }

    @Override
    public ServiceResponse save(EmployeeHandler invoker, List<Employee> model) throws Exception {
        for (Employee row : model) {
            // save passes OperationFlag.None for every row, which leaves each row's own __flag to
            // say which write it is.
            logModel(SpringContext.getSession(), row, OperationFlag.None);
        }
        return super.save(invoker, model);
    }
}
