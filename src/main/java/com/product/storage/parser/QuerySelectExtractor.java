/*
 * Builds a parameterized SELECT from a Spring Data MongoDB Query by walking its criteria document
 * recursively. documentCondition turns each document into one SQL condition, and fieldCondition
 * and operatorCondition turn single fields and operators into comparisons. Every value passes
 * through compareCondition, likeCondition or inCondition, which append it to the shared parameters
 * list as they write its ?. All the work happens in the constructor, so the SQL and the parameters
 * are fixed once it returns.
 */
package com.product.storage.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

/**
 * 将Query的criteria文档转换为带参数的查询SQL：
 * 同一文档内的各字段条件、$or各项OR组合的结果与$and各项AND组合；所有值均以?传参
 */
public class QuerySelectExtractor {
    private final String queryForSQL;
    private final List<Object> parameters = new ArrayList<>();

    /**
     * @param collectionName 表名
     * @param query          查询条件
     * @param fields         查询字段，为空时为*
     */
    public QuerySelectExtractor(String collectionName, Query query, String fields) {
        // Table and field names go into the SQL text as written; only values become parameters.
        String selectFields = StringUtils.hasText(fields) ? fields : "*";
        String condition = documentCondition(query.getQueryObject());
        String sql = String.format("SELECT %1$s FROM %2$s", selectFields, collectionName);
        // With no condition, the WHERE clause is left off, giving for example SELECT * FROM
        // employee.
        queryForSQL = condition == null ? sql : sql + " WHERE " + condition;
    }

    public String getQueryForSQL() {
        return queryForSQL;
    }

    /**
     * SQL中?对应的参数值，按出现顺序
     */
    public List<Object> getParameters() {
        // Returns the internal list itself, not a copy.
        return parameters;
    }

    /**
     * Example: {dept_code:"D01", salary:{$gte:5000,$lt:9000}, $or:[{name:"a"},{name:"b"}]} gives
     * (dept_code = ?) AND ((salary >= ?) AND (salary < ?)) AND ((name = ?) OR (name = ?)), with
     * parameters D01, 5000, 9000, a, b. Field parts come first, then $or, then $and, which keeps
     * the placeholders and the parameters in the same order.
     */
    private String documentCondition(Map<String, Object> document) {
        List<String> andList = new ArrayList<>();
        for (Map.Entry<String, Object> entry : document.entrySet()) {
            // Keys starting with $ are not fields; of these, only $or and $and are read below.
            if (!entry.getKey().startsWith("$")) {
                String condition = fieldCondition(entry.getKey(), entry.getValue());
                if (condition != null) {
                    andList.add(condition);
                }
            }
        }
        List<String> orList = listConditions(document.get("$or"));
        if (!orList.isEmpty()) {
            andList.add(join(" OR ", orList));
        }
        andList.addAll(listConditions(document.get("$and")));
        return andList.isEmpty() ? null : join(" AND ", andList);
    }

    private List<String> listConditions(Object documents) {
        List<String> conditionList = new ArrayList<>();
        if (documents != null) {
            // The value must be a Collection and each element a Map, or the cast throws
            // ClassCastException.
            for (Object document : (Collection<?>) documents) {
                String condition = documentCondition((Map<String, Object>) document);
                if (condition != null) {
                    conditionList.add(condition);
                }
            }
        }
        return conditionList;
    }

    private String fieldCondition(String field, Object value) {
        if (value == null) {
            return field + " IS NULL";
        }
        if (value instanceof Pattern) {
            return likeCondition(field, value);
        }
        // Any value that is neither a Map nor a Pattern is an equality test, and an empty operator
        // map yields null, which drops the field.
        if (!(value instanceof Map)) {
            return compareCondition(field, "=", value);
        }
        List<String> operatorList = new ArrayList<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            operatorList.add(operatorCondition(field, entry.getKey(), entry.getValue()));
        }
        return operatorList.isEmpty() ? null : join(" AND ", operatorList);
    }

    private String operatorCondition(String field, String operator, Object value) {
        switch (operator) {
            case "$gt":
                return compareCondition(field, ">", value);
            case "$gte":
                return compareCondition(field, ">=", value);
            case "$lt":
                return compareCondition(field, "<", value);
            case "$lte":
                return compareCondition(field, "<=", value);
            case "$ne":
                return compareCondition(field, "<>", value);
            case "$in":
                // An empty list becomes a constant: $in then matches nothing and $nin matches
                // everything.
                return inCondition(field, "IN", values(value), "1 = 0");
            case "$nin":
                return inCondition(field, "NOT IN", values(value), "1 = 1");
            case "$exists":
                // Only Boolean.TRUE gives IS NOT NULL; false, null or any other value gives IS
                // NULL.
                return field + (Boolean.TRUE.equals(value) ? " IS NOT NULL" : " IS NULL");
            case "$regex":
                // The regex text is passed unchanged as the LIKE parameter, so it is matched by
                // LIKE wildcard rules and not as a regular expression.
                return likeCondition(field, value);
            case "$all":
                List<String> allList = new ArrayList<>();
                for (Object item : values(value)) {
                    allList.add(compareCondition(field, "=", item));
                }
                return join(" AND ", allList);
            default:
                throw new IllegalArgumentException(String.format("查询运算符【%1$s】不支持", operator));
        }
    }

    private String compareCondition(String field, String operator, Object value) {
        parameters.add(value);
        return String.format("%1$s %2$s ?", field, operator);
    }

    private String likeCondition(String field, Object value) {
        parameters.add(value instanceof Pattern ? ((Pattern) value).pattern() : String.valueOf(value));
        return field + " LIKE ?";
    }

    private String inCondition(String field, String operator, Collection<?> values, String emptyCondition) {
        if (values.isEmpty()) {
            return emptyCondition;
        }
        parameters.addAll(values);
        return String.format("%1$s %2$s (%3$s)", field, operator, String.join(", ", Collections.nCopies(values.size(), "?")));
    }

    private Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        // Object arrays become lists; any other single value, including a primitive array, becomes
        // a one-element list.
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Arrays.asList(value);
    }

    private String join(String delimiter, List<String> conditionList) {
        // A single condition is returned bare. Several are each put in parentheses so that mixed
        // AND/OR nesting keeps its grouping, as in (a = ?) OR (b = ?).
        if (conditionList.size() == 1) {
            return conditionList.get(0);
        }
        List<String> wrapList = new ArrayList<>();
        for (String condition : conditionList) {
            wrapList.add("(" + condition + ")");
        }
        return String.join(delimiter, wrapList);
    }
}
