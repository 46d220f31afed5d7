/*
 * Plain mutable holder inherited by models such as Employee; every field starts null, and the
 * setters store values without checks.
 */
package com.product.model;

/**
 * 查询模型基类：查询字段、排序、分页以及行操作标志__flag（I新增、U修改、D删除）
 */
public class BaseQueryModel {
    private String fields;
    private String order_direction;
    private String order_field;
    /**
     * These are Integer rather than int, so an unset page number or size stays null.
     */
    private Integer page_no;
    private Integer page_size;
    /**
     * EmployeeHandler.onSave reads this value from the JSON key "__flag" and compares it
     * case-insensitively with I, U and D.
     */
    private String __flag;

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getOrder_direction() {
        return order_direction;
    }

    public void setOrder_direction(String order_direction) {
        this.order_direction = order_direction;
    }

    public String getOrder_field() {
        return order_field;
    }

    public void setOrder_field(String order_field) {
        this.order_field = order_field;
    }

    public Integer getPage_no() {
        return page_no;
    }

    public void setPage_no(Integer page_no) {
        this.page_no = page_no;
    }

    public Integer getPage_size() {
        return page_size;
    }

    public void setPage_size(Integer page_size) {
        this.page_size = page_size;
    }

    public String get__flag() {
        return __flag;
    }

    public void set__flag(String __flag) {
        this.__flag = __flag;
    }
}
