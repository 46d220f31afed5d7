/*
 * Contract for building a query from JSON params: onConvert produces Criteria using a key map and
 * a bean class, and baseCreateQuery applies a Criteria list to a Query.
 */
package com.product.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * 将json查询参数转换为Criteria集合，并组合成Query
 */
public interface QueryConvertHandler {
    List<Criteria> onConvert(JSONObject paramsObject, Map<String, Integer> keyMap, Class<?> beanClass);

    Query baseCreateQuery(Query query, List<Criteria> criteriaList);
}
