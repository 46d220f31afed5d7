/*
 * Implements the handler callbacks for the employee table with plain SQL through an injected
 * JdbcTemplate. Single writes convert the JSON params to an Employee and run one statement. onSave
 * walks the employee array and sends each row to onInsert, onUpdate or onDelete according to its
 * flag. Every method answers with a success response, and none here builds a failure.
 */
package com.dorritor.example;

import com.alibaba.fastjson.JSONObject;
import com.dorritor.core.service.BaseCompomentHandler;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.query.JdbcTemplateQuery;
import com.product.util.MapAs;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 示例处理器：用JdbcTemplate读写employee表，写操作返回写入的主键
 */
@Component
public class EmployeeHandler implements BaseCompomentHandler {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public String getCollectionName() {
        return "employee";
    }

    @Override
    public String getKeyfieldName() {
        return "id";
    }

    @Override
    public ServiceResponse onInsert(ServiceSession session, JSONObject params) {
        // fastjson maps JSON keys onto Employee properties by name.
        Employee row = params.toJavaObject(Employee.class);
        // The placeholders follow the column list; id must be present because it is the primary
        // key.
        jdbcTemplate.update("INSERT INTO employee(id,name,salary,dept_code,create_user,create_time,modify_user,modify_time) VALUES (?,?,?,?,?,?,?,?)",
                row.getId(), row.getName(), row.getSalary(), row.getDept_code(),
                row.getCreate_user(), row.getCreate_time(), row.getModify_user(), row.getModify_time());
        return ServiceResponse.buildSuccess(session, MapAs.of("id", row.getId()));
    }

    @Override
    public ServiceResponse onDelete(ServiceSession session, JSONObject params) {
        // A missing id gives null, and in SQL WHERE id=NULL matches no row.
        Long id = params.getLong("id");
        jdbcTemplate.update("DELETE FROM employee WHERE id=?", id);
        return ServiceResponse.buildSuccess(session, MapAs.of("id", id));
    }

    @Override
    public ServiceResponse onUpdate(ServiceSession session, JSONObject params) {
        Employee row = params.toJavaObject(Employee.class);
        jdbcTemplate.update("UPDATE employee SET name=?,salary=?,dept_code=?,modify_user=?,modify_time=? WHERE id=?",
                row.getName(), row.getSalary(), row.getDept_code(), row.getModify_user(), row.getModify_time(), row.getId());
        return ServiceResponse.buildSuccess(session, MapAs.of("id", row.getId()));
    }

    @Override
    public ServiceResponse onQuery(ServiceSession session, JSONObject params) {
        List<Employee> rows = JdbcTemplateQuery.with(jdbcTemplate).query(session, params, getCollectionName(), Employee.class);
        return ServiceResponse.buildSuccess(session, MapAs.of(getCollectionName(), rows));
    }

    /**
     * 按每行的__flag新增、修改或删除，返回写入的主键集合
     */
    @Override
    public ServiceResponse onSave(ServiceSession session, JSONObject params) throws Exception {
        List<Object> keyList = new ArrayList<>();
        // params must hold an array under the collection key, and each element must be a JSON
        // object or the cast throws.
        for (Object item : params.getJSONArray(getCollectionName())) {
            JSONObject row = (JSONObject) item;
            String flag = row.getString("__flag");
            if ("I".equalsIgnoreCase(flag)) {
                onInsert(session, row);
            } else if ("U".equalsIgnoreCase(flag)) {
                onUpdate(session, row);
            } else if ("D".equalsIgnoreCase(flag)) {
                onDelete(session, row);
            }
            keyList.add(row.getLong("id"));
        }
        return ServiceResponse.buildSuccess(session, keyList);
    }
}
