/*
 * Carries one employee row through both JSON conversion and the JDBC statements in
 * EmployeeHandler. It inherits the query, paging and row-flag fields from BaseQueryModel. Field
 * names are snake_case and match the employee table's columns and the JSON keys used for them,
 * such as dept_code.
 */
package com.dorritor.example;

import com.dorritor.core.annotation.CreateTime;
import com.dorritor.core.annotation.Creator;
import com.dorritor.core.annotation.Editor;
import com.dorritor.core.annotation.ModifyTime;
import com.dorritor.core.annotation.OpLog;
import com.product.model.BaseQueryModel;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 示例模型：employee表的一行，记录操作日志并由BaseExposer填充创建/更新人员及时间
 */
@OpLog(required = true, idKey = "id", collectionName = "employee", businessKeys = {"id"}, contentKeys = {"name", "salary"})
public class Employee extends BaseQueryModel {
    // The caller assigns the ID: the INSERT writes this value as the primary key, and nothing here
    // generates one.
    private Long id;
    private String name;
    // BigDecimal keeps the DECIMAL(12,2) salary exact.
    private BigDecimal salary;
    private String dept_code;
    // Only the INSERT writes the create_ columns; the UPDATE in EmployeeHandler sets just the
    // modify_ columns, so creation data survives later updates.
    @Creator
    private String create_user;
    @CreateTime
    private Date create_time;
    @Editor
    private String modify_user;
    @ModifyTime
    private Date modify_time;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getSalary() {
        return salary;
    }

    public void setSalary(BigDecimal salary) {
        this.salary = salary;
    }

    public String getDept_code() {
        return dept_code;
    }

    public void setDept_code(String dept_code) {
        this.dept_code = dept_code;
    }

    public String getCreate_user() {
        return create_user;
    }

    public void setCreate_user(String create_user) {
        this.create_user = create_user;
    }

    public Date getCreate_time() {
        return create_time;
    }

    public void setCreate_time(Date create_time) {
        this.create_time = create_time;
    }

    public String getModify_user() {
        return modify_user;
    }

    public void setModify_user(String modify_user) {
        this.modify_user = modify_user;
    }

    public Date getModify_time() {
        return modify_time;
    }

    public void setModify_time(Date modify_time) {
        this.modify_time = modify_time;
    }
}
