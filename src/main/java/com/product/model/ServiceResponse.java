/*
 * Instances come only from the two factory methods, since there are no setters for the code or the
 * message.
 */
package com.product.model;

/**
 * 服务返回结果，returncode为"0"时表示成功
 */
public class ServiceResponse {
    private String returncode;
    private String message;
    private Object data;

    /**
     * The session is not used, and message stays null on success.
     */
    public static ServiceResponse buildSuccess(ServiceSession session, Object data){
        ServiceResponse response=new ServiceResponse();
        response.returncode="0";
        response.data=data;
        return response;
    }

    /**
     * data stays null here, and the code is stored as given, so passing "0" would read as success.
     */
    public static ServiceResponse buildFailure(ServiceSession session, String returncode, String message){
        ServiceResponse response=new ServiceResponse();
        response.returncode=returncode;
        response.message=message;
        return response;
    }

    public String getReturncode() {
        return returncode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
