/*
 * Turns a fastjson query object into Spring Data MongoDB Criteria and then into one Query.
 * onConvert hands each top-level key to recursionParse, which sends $and and $or through
 * andOrParse, builds a field criterion from an operator object through rowParse, and handles
 * scalar, array and empty values directly. Criteria from $and are appended flat to the caller's
 * list, while $or collapses into one combined criterion. baseCreateQuery then ANDs every list
 * entry together, so top-level keys and $and members are joined the same way.
 */
package com.dorritor.core.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.product.model.AbstractEntityBean;
import com.product.service.QueryConvertHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

/**
 * 复杂查询处理参考类，将jsonQuery参数转换为MongoDB的Criteria集合
 * 支持$and、$or组合（值可以是对象或数组），
 * 以及$gt,$gte,$lt,$lte,$ne,$is,$in,$nin,$all,$exists,$like等运算符。
 * 值为空或$null时，查询字段不存在或为空字符的数据。
 * $like时，若value中不含%，则在其后追加%作为正则内容。
 */
public class CustomQueryConvert implements QueryConvertHandler {

    /**
     * 判断key是否按值精确匹配
     * @param key
     *      String.value
     * @return
     *      以code或status结尾的key返回false，其余返回true
     */
    protected boolean isExactMatchKey(String key){
        // The suffix test is case-sensitive: "user_code" returns false, "userCode" returns true.
        // In rowParse's fallback branch a false result means a non-empty string value adds no
        // condition at all.
        if (key.endsWith("code")){
            return false;
        }
        if(key.endsWith("status")){
            return false;
        }
        return true;
    }

    /**
     * 取出key对应的值
     * @param paramsObject
     *      key,value对象
     * @param keyName
     *      key Name
     * @return
     *      值
     */
    protected Object getObject(JSONObject paramsObject, String keyName) {
        return paramsObject.get(keyName);
    }

    /**
     * Normalizes a value for in, nin and all. Lists, which include fastjson's JSONArray, are
     * copied element by element. Any other value is split on commas, so "a,b" gives ["a","b"] and
     * the number 5 gives ["5"] as a string. A null value throws NullPointerException at toString.
     */
    protected Object[] getObject(Object value) {
        Object response[] = null;
        if (value instanceof JSONArray) {
            JSONArray ja = (JSONArray) value;
            response = new Object[ja.size()];
            for (int i = 0; i < ja.size(); i++) {
                response[i] = ja.get(i);
            }
        }
        else if (value instanceof List) {
            List<?> valueList = (List<?>) value;
            response = new Object[valueList.size()];
            for (int i = 0; i < valueList.size(); i++) {
                response[i] = valueList.get(i);
            }
        } else {
            response = value.toString().split(",");
        }
        return response;
    }

    /**
     * 对规则项进行解析。paramsObject包含了一组规则项。例如：
     * {apmfrange:{$gte:12},apmfidentity:'X142',apmfnumber:$null}
     * @param criteria
     * @param keyName
     * @param paramsObject
     *          类似于$and或$or中的value项规则集合
     */
    protected void rowParse(Criteria criteria, String keyName, JSONObject paramsObject) {
        // keyName is an operator from one field's operator object, matched ignoring case together
        // with its symbol aliases; every branch adds to the same criteria, so {$gte:1,$lt:5}
        // yields one field condition holding both bounds.
        if ("$gt".equalsIgnoreCase(keyName) || ">".equalsIgnoreCase(keyName)) {
            criteria.gt(getObject(paramsObject, keyName));
        } else if ("$gte".equalsIgnoreCase(keyName) || ">=".equalsIgnoreCase(keyName)) {
            criteria.gte(getObject(paramsObject, keyName));
        } else if ("$lt".equalsIgnoreCase(keyName) || "<".equalsIgnoreCase(keyName)) {
            criteria.lt(getObject(paramsObject, keyName));
        } else if ("$lte".equalsIgnoreCase(keyName) || "<=".equalsIgnoreCase(keyName)) {
            criteria.lte(getObject(paramsObject, keyName));
        } else if ("$ne".equalsIgnoreCase(keyName) || "<>".equalsIgnoreCase(keyName) || "!=".equalsIgnoreCase(keyName)) {
            Object value = getObject(paramsObject, keyName);
            // The text "$null" turns $ne into an existence test: {$ne:"$null"} becomes
            // $exists:true rather than a comparison with that literal string.
            if ( value instanceof String && "$null".equalsIgnoreCase(value.toString()) ){
                criteria.exists(true);
            } else {
                criteria.ne(value);
            }
        } else if ("$is".equalsIgnoreCase(keyName) || "==".equalsIgnoreCase(keyName) || "=".equalsIgnoreCase(keyName)) {
            Object value = getObject(paramsObject, keyName);
            // With "$null", equality becomes $exists:false, the opposite of the $ne case.
            if ( value instanceof String && "$null".equalsIgnoreCase(value.toString()) ){
                criteria.exists(false);
            } else {
                criteria.is(getObject(paramsObject, keyName));
            }
        } else if ("$in".equalsIgnoreCase(keyName) || "in".equalsIgnoreCase(keyName)) {
            criteria.in(getObject(getObject(paramsObject, keyName)));
        } else if ("$nin".equalsIgnoreCase(keyName) || "nin".equalsIgnoreCase(keyName) || "notin".equalsIgnoreCase(keyName)) {
            Object value = getObject(paramsObject,keyName);
            // $nin with "$null" also becomes $exists:true; other values go through
            // getObject(Object), so "a,b" excludes both a and b.
            if ( value instanceof String && "$null".equalsIgnoreCase(value.toString()) ){
                criteria.exists(true);
            } else {
                criteria.nin(getObject(getObject(paramsObject, keyName)));
            }
        } else if ("$all".equalsIgnoreCase(keyName) || "all".equalsIgnoreCase(keyName)) {
            criteria.all(getObject(getObject(paramsObject, keyName)));
        } else if ("$exists".equalsIgnoreCase(keyName)) {
            // fastjson's TypeUtils does the conversion, so the string "true" is accepted as well
            // as a boolean.
            criteria.exists(TypeUtils.castToBoolean(paramsObject.get(keyName)));
        }
        else if("$like".equalsIgnoreCase(keyName) || "like".equalsIgnoreCase(keyName)) {
            Object value = getObject(paramsObject, keyName);
            // The text is used as a regular expression; with no % in it one is appended, so "ab"
            // becomes the pattern "ab%", while "a%b" is passed through unchanged.
            if ( String.valueOf(value).indexOf("%") < 0 ){
                criteria.regex(String.valueOf(value)+"%");
            } else {
                criteria.regex(String.valueOf(value));
            }
        }
        else {
            // Any other key is treated as a value entry: a non-empty string is split into in or is
            // only when isExactMatchKey allows it, while null, an empty string or a non-string
            // value becomes plain equality on the whole value.
            Object value = getObject(paramsObject, keyName);
            if ( value instanceof String && !StringUtils.isEmpty(value) ){
                if ( isExactMatchKey(keyName) ) {
                    // 逗号分隔的多个值按in处理
                    String [] ss = ((String) value).split(",");
                    // Example: "A,B" gives in(["A","B"]) and "A" gives is("A").
                    if ( ss.length > 1 ) {
                        criteria.in(ss);
                    } else {
                        criteria.is(ss[0]);
                    }
                }
            } else {
                criteria.is(getObject(paramsObject, keyName));
            }
        }
    }

    /**
     * 将一个键值对对象转换成一个Criteria集合
     * @param paramsObject
     *      jsonObject对象
     * @return
     *      Criteria集合
     */
    protected List<Criteria> objectParse(JSONObject paramsObject) {
        // Each key is parsed on its own into one shared list, giving zero or more criteria per key
        // in the object's key iteration order.
        List<Criteria> criteriaList = new ArrayList<>();
        final Set<String> keySet = paramsObject.keySet();
        for (final String keyName : keySet) {
            recursionParse(criteriaList, keyName, paramsObject.get(keyName));
        }
        return criteriaList;
    }

    /**
     * 对$and或$or进行解析
     * @param keyName
     *      key属性名称
     * @param keyValue
     *      key值
     * @return
     *      Criteria集合
     */
    protected List<Criteria> andOrParse(String keyName, Object keyValue) {
        List<Criteria> criteriaAndOrList = new ArrayList<>();
        // Null or an empty string yields an empty list. Criteria from all members are flattened
        // into one list, so grouping inside members is not kept: [{a:1,b:2},{c:3}] produces the
        // three conditions a, b and c side by side.
        if (!StringUtils.isEmpty(keyValue)) {
            if (keyValue instanceof JSONObject) {
                JSONObject paramsObject = (JSONObject) keyValue;
                List<Criteria> criteriaList = objectParse(paramsObject);
                criteriaAndOrList.addAll(criteriaList);
            } else if (keyValue instanceof List) {
                // A JSONArray arrives here as a List; each member is passed through JSON.toJSON
                // and cast, so a string, number or nested array member throws ClassCastException.
                List<Object> paramsArray = (List<Object>) keyValue;
                for (int i = 0; i < paramsArray.size(); i++) {
                    JSONObject paramsObject = (JSONObject) JSON.toJSON(paramsArray.get(i));
                    List<Criteria> criteriaList = objectParse(paramsObject);
                    criteriaAndOrList.addAll(criteriaList);
                }
            } else {
                throw new RuntimeException(String.format("解析参数【%1$s=%2$s】不支持", keyName, JSON.toJSONString(keyValue)));
            }
        }
        return criteriaAndOrList;
    }

    /**
     * 对$and数据片段进行处理解析
     * @param keyName
     *          key名称
     * @param keyValue
     *          key值
     * @return
     */
    protected List<Criteria> andParse(String keyName,Object keyValue) {
        // The list is returned uncombined, so it joins the caller's list and is ANDed by
        // baseCreateQuery.
        if ( !"$and".equalsIgnoreCase(keyName) ){
            throw new RuntimeException(String.format("本方法仅处理$and内容，请求解析参数【%1$s】不支持", keyName));
        }
        //获得Criteria参数
        return andOrParse(keyName, keyValue);
    }

    /**
     * 对$or进行解析
     * @param keyName
     *          key名称
     * @param keyValue
     *          key值
     * @return
     */
    protected Criteria orParse(String keyName,Object keyValue) {
        if ( !"$or".equalsIgnoreCase(keyName) ){
            throw new RuntimeException(String.format("本方法仅处理$or内容，请求解析参数【%1$s】不支持", keyName));
        }
        //获得Criteria参数
        List<Criteria> criteriaList = andOrParse(keyName, keyValue);
        // No conditions gives null, which recursionParse skips; exactly one is returned as it is;
        // two or more are wrapped in one $or, so [a,b,c] becomes $or:[a,b,c].
        Optional<Criteria> criteriaOptional = criteriaList.stream().findFirst();
        if ( criteriaOptional.isPresent() ) {
            Criteria firstCriteria = criteriaOptional.get();
            if (criteriaList.size() > 1) {
                firstCriteria = new Criteria().orOperator(criteriaList.toArray(new Criteria[0]));
            }
            return firstCriteria;
        }
        return null;
    }

    /**
     * 自定义递归Query
     *       （1）”$and” : [
     *             {“key” : val} ,
     *             {key : {“$op” : val} }
     *                  ]
     *       （2）”$or” : {
     *             {“key” : val} ,
     *             {key : {“$op” : val} }
     *            }
     *       （3）null复杂查询处理：查不存在，或者存在为空字符的数据集
     * @param criteriaList
     *          当前层次下的所有Criteria集合
     * @param keyName
     *          数据key
     * @param keyValue
     */
    protected void recursionParse(List<Criteria> criteriaList, final String keyName, final Object keyValue) {
        // $and and $or are tested before the empty check, so "$and":"" reaches andOrParse and adds
        // nothing, instead of producing a missing-field condition on a field named $and.
        if ( "$and".equalsIgnoreCase(keyName) ){
            //获得Criteria集合
            List<Criteria> criteriaAndList = andParse(keyName,keyValue);
            criteriaList.addAll(criteriaAndList);
        }
        else if ( "$or".equalsIgnoreCase(keyName) ){
            Criteria criteria = orParse(keyName,keyValue);
            if ( criteria != null ){
                criteriaList.add(criteria);
            }
        }
        else if ( StringUtils.isEmpty(keyValue) || ( keyValue instanceof String && "$null".equalsIgnoreCase(keyValue.toString()) ) ){
            // Null, an empty string or "$null" means missing or blank: {name:"$null"} becomes
            // $or:[{name:{$exists:false}},{name:""}].
            Criteria criteria = new Criteria().orOperator(Criteria.where(keyName).exists(false), Criteria.where(keyName).is(""));
            criteriaList.add(criteria);
        }
        else if (keyValue instanceof JSONObject) {
            // One criterion per field is created on the first operator key and added to the list
            // before rowParse fills it; the list holds that same object, so later operators still
            // reach it. An empty object adds nothing.
            Criteria criteria = null;
            final JSONObject paramsObject = (JSONObject) keyValue;
            final Set<String> keySet = paramsObject.keySet();
            for ( String itemName : keySet ){
                if ( "$and".equalsIgnoreCase(keyName) ){
                    recursionParse(criteriaList,keyName, keyValue);
                }
                else if ( "$or".equalsIgnoreCase(keyName) ){
                    recursionParse(criteriaList,keyName, keyValue);
                }
                else {
                    if ( criteria == null ){
                        criteria = Criteria.where(keyName);
                        criteriaList.add(criteria);
                    }
                    rowParse(criteria, itemName, paramsObject);
                }
            }
        }
        else if ( keyValue instanceof JSONArray) {
            // Object members are parsed by their own keys and ignore the array's key, while scalar
            // members are gathered into one in condition: tags:[1,2,{x:3}] gives tags in [1,2]
            // plus x equal to 3. An empty array adds nothing.
            final JSONArray array = (JSONArray)keyValue;
            List<Object> values = new ArrayList<>();
            for (int i = 0 ; i < array.size() ; i++) {
                final Object oo = array.get(i);
                if ( oo instanceof JSONObject ){
                    final JSONObject paramsObject = (JSONObject) oo;
                    final Set<String> keySet = paramsObject.keySet();
                    for ( final String itemName : keySet ){
                        recursionParse(criteriaList, itemName, getObject(paramsObject,itemName));
                    }
                } else {
                    values.add(oo);
                }
            }
            if ( !values.isEmpty() ){
                criteriaList.add(Criteria.where(keyName).in(values));
            }
        }
        else {
            Criteria criteria = Criteria.where(keyName).is(keyValue);
            criteriaList.add(criteria);
        }
    }

    @Override
    public List<Criteria> onConvert(JSONObject paramsObject, Map<String, Integer> keyMap, Class<?> beanClass) {
        // Only keyMap's key set is consulted: those keys are skipped. $and and $or bypass the
        // transient check; other keys that AbstractEntityBean.isTransientField reports for
        // beanClass are dropped, and the rest go to recursionParse.
        final Set<String> keySet = paramsObject.keySet();
        List<Criteria> criteriaList = new ArrayList<Criteria>();
        for (final String keyName : keySet) {
            if ( keyMap.containsKey(keyName) ){
                continue;
            }
            if ( "$and".equalsIgnoreCase(keyName) || "$or".equalsIgnoreCase(keyName) ) {
                recursionParse(criteriaList, keyName, paramsObject.get(keyName));
            }
            else if ( AbstractEntityBean.isTransientField(beanClass,keyName) ) {
                continue;
            } else {
                recursionParse(criteriaList,keyName, paramsObject.get(keyName));
            }
        }
        return criteriaList;
    }

    @Override
    public Query baseCreateQuery(Query query, List<Criteria> criteriaList) {
        // The first criterion is changed in place to carry the rest through andOperator, so
        // [a,b,c] becomes a with $and:[b,c]. A non-empty list returns a new Query built only from
        // that criterion, not the one passed in; an empty list returns the passed query unchanged.
        if (criteriaList.size() > 0) {
            Criteria criteria = criteriaList.get(0);
            if (criteriaList.size() > 1) {
                criteria.andOperator(criteriaList.subList(1, criteriaList.size()).toArray(new Criteria[0]));
            }
            return new Query(criteria);
        }
        return query;
    }
}
