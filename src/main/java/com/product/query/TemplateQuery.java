package com.product.query;

import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceSession;

import java.util.List;

/**
 * 同步查询接口 待定义
 */
public interface TemplateQuery {
    <T> List<T> query(ServiceSession session, JSONObject paramsObject, String collectionName, Class<T> classzz);
}
