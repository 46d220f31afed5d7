/*
 * Extends fastjson's TypeUtils with a toJSON that converts a value through fastjson and, when
 * asked, strips the paging and ordering keys from the resulting object or from each object inside
 * a resulting array.
 */
package com.product.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * castToLong、castToString等沿用fastjson的TypeUtils
 */
public class TypeUtils extends com.alibaba.fastjson.util.TypeUtils {
    /**
     * Keys dropped when withQueryFields is false; removing them from keySet() also removes their
     * values from the backing JSONObject.
     */
    private static final List<String> QUERY_FIELDS=Arrays.asList("fields","order_direction","order_field","page_no","page_size");

    /**
     * 转换为json对象(bean、map)或json数组(list)，withQueryFields为false时去掉查询字段
     */
    public static Object toJSON(Object value, boolean withQueryFields){
        Object json=JSON.toJSON(value);
        if(!withQueryFields){
            if(json instanceof JSONObject){
                ((JSONObject) json).keySet().removeAll(QUERY_FIELDS);
            }else if(json instanceof JSONArray){
                // Only JSONObject items are stripped; scalars or nested arrays in the array are
                // returned unchanged.
                for(Object item:(JSONArray) json){
                    if(item instanceof JSONObject){
                        ((JSONObject) item).keySet().removeAll(QUERY_FIELDS);
                    }
                }
            }
        }
        return json;
    }
}
