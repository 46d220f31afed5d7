/*
 * Plain mutable record of one logged write: who acted, when, which kind of operation, the business
 * key text and the log text, plus its own ID. Every field starts null, and each setter stores its
 * value without checks.
 */
package com.dorritor.core.model;

import java.util.Date;

/**
 * 操作日志内容
 */
public class OpLogModel {
    private Long opId;              //日志ID
    private String operator;        //操作人员
    private Date operatDate;        //操作时间
    private String operType;        //操作类型：增加、修改、删除
    private String businessKey;     //业务主键内容
    private String content;         //日志内容

    public Long getOpId() {
        return opId;
    }

    public void setOpId(Long opId) {
        this.opId = opId;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public Date getOperatDate() {
        return operatDate;
    }

    /**
     * The Date reference is kept as passed, so changing that Date object afterwards also changes
     * the stored time.
     */
    public void setOperatDate(Date operatDate) {
        this.operatDate = operatDate;
    }

    public String getOperType() {
        return operType;
    }

    public void setOperType(String operType) {
        this.operType = operType;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
