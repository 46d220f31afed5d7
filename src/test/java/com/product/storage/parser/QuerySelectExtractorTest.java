/*
 * Checks that QuerySelectExtractor turns a Spring Data Mongo Query into a SELECT on table t.
 * Values are written as ? placeholders, and the parameter list is printed after the SQL in
 * placeholder order.
 */
package com.product.storage.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.product.util.MapAs;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

class QuerySelectExtractorTest {

    private static String sql(Query query) {
        QuerySelectExtractor extractor = new QuerySelectExtractor("t", query, "");
        return extractor.getQueryForSQL() + " " + extractor.getParameters();
    }

    @Test
    void operatorsMapToParameterizedSql() {
        assertEquals("SELECT * FROM t []", sql(new Query()));
        assertEquals("SELECT * FROM t WHERE (a NOT IN (?, ?)) AND (a IS NOT NULL) [1, 2]",
                sql(new Query(Criteria.where("a").nin(1, 2).exists(true))));
        // $all becomes one equality per value, joined with AND.
        assertEquals("SELECT * FROM t WHERE (b = ?) AND (b = ?) [x, y]", sql(new Query(Criteria.where("b").all("x", "y"))));
        // A regex is passed as a LIKE pattern unchanged.
        assertEquals("SELECT * FROM t WHERE c LIKE ? [Li%]", sql(new Query(Criteria.where("c").regex("Li%"))));
        assertEquals("SELECT * FROM t WHERE d IS NULL []", sql(new Query(Criteria.where("d").exists(false))));
    }

    @Test
    void plainInMapFromWithReturnAndEmptyInList() {
        assertEquals("SELECT * FROM t WHERE id IN (?, ?) [1, 2]", sql(new Query(Criteria.where("id").is(MapAs.of("$in", Arrays.asList(1, 2))))));
        // An empty $in list becomes the always-false 1 = 0 instead of an empty IN list.
        assertEquals("SELECT * FROM t WHERE 1 = 0 []", sql(new Query(Criteria.where("id").is(MapAs.of("$in", Collections.emptyList())))));
    }

    @Test
    void fieldsTheOrGroupAndTheAndItemsAreAllAnded() {
        // Field conditions come first, then the $or group, then each $and item; the parameters
        // follow the same order.
        Criteria first = Criteria.where("a").is(1).orOperator(Criteria.where("b").is(2), Criteria.where("c").is(3));
        first.andOperator(Criteria.where("d").gt(4), Criteria.where("e").lt(5));
        assertEquals("SELECT * FROM t WHERE (a = ?) AND ((b = ?) OR (c = ?)) AND (d > ?) AND (e < ?) [1, 2, 3, 4, 5]", sql(new Query(first)));
    }
}
