/*
 * user_code is fixed at construction and has no setter.
 */
package com.product.model;

/**
 * 调用方会话，携带当前操作人员编码
 */
public class ServiceSession {
    private String user_code;

    public ServiceSession(String user_code){
        this.user_code=user_code;
    }

    public String getUser_code() {
        return user_code;
    }
}
