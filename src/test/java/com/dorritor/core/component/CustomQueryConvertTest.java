/*
 * Checks two things. First, that CustomQueryConvert turns a JSON parameter object into one Mongo
 * query document. Second, that JdbcTemplateQuery applies the same parameter language to an H2
 * table and returns the matching rows mapped to Person. Parameters are parsed with OrderedField,
 * so the expected query JSON follows input key order.
 */
package com.dorritor.core.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.product.model.ServiceSession;
import com.product.query.JdbcTemplateQuery;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;

class CustomQueryConvertTest {

    /**
     * Only id and name have accessors, and remark is transient. The cases show a "remark"
     * parameter adds no condition, while dept and age, which Person lacks, still do.
     */
    public static class Person {
        private Long id;
        private String name;
        private transient String remark;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    private static Document convert(String params) {
        CustomQueryConvert convert = new CustomQueryConvert();
        // onConvert turns the parameters into criteria, and baseCreateQuery puts them into the
        // empty Query whose document is compared.
        return convert.baseCreateQuery(new Query(), convert.onConvert(JSON.parseObject(params, Feature.OrderedField), new HashMap<>(), Person.class)).getQueryObject();
    }

    @Test
    void jsonParamsBecomeOneQuery() {
        Document document = convert("{\"dept\":\"D1\",\"age\":{\"$gte\":20,\"$lte\":40},\"name\":{\"$in\":\"Li,Wu\"},\"remark\":\"x\"}");
        // A plain value stays a top-level equality, while operator objects are gathered under one
        // $and. The $in string "Li,Wu" is split on the comma into ["Li", "Wu"].
        assertEquals("{\"dept\": \"D1\", \"$and\": [{\"age\": {\"$gte\": 20, \"$lte\": 40}}, {\"name\": {\"$in\": [\"Li\", \"Wu\"]}}]}", document.toJson());
    }

    @Test
    void orItemsGoInOneOrOperatorAndNullMeansMissingOrEmpty() {
        assertEquals("{\"$or\": [{\"age\": {\"$lt\": 20}}, {\"age\": {\"$gt\": 40}}, {\"name\": \"Wu\"}]}",
                convert("{\"$or\":[{\"age\":{\"$lt\":20}},{\"age\":{\"$gt\":40}},{\"name\":\"Wu\"}]}").toJson());
        // "$null" expands to an $or of "field missing" and "field is empty string".
        assertEquals("{\"$or\": [{\"dept\": {\"$exists\": false}}, {\"dept\": \"\"}]}", convert("{\"dept\":\"$null\"}").toJson());
        // An empty string value produces exactly the same document as "$null".
        assertEquals(convert("{\"dept\":\"$null\"}"), convert("{\"dept\":\"\"}"));
    }

    @Test
    void andWithPlainStringIsRefused() {
        // A $and whose value is a plain string is rejected with a RuntimeException, and its
        // message is checked.
        RuntimeException e = assertThrows(RuntimeException.class, () -> convert("{\"$and\":\"age\"}"));
        assertTrue(e.getMessage().contains("不支持"));
    }

    @Test
    void jdbcTemplateQueryReturnsTheMatchingRows() {
        // A uniquely named in-memory H2 database gives each run its own fresh person table.
        JdbcTemplate jdbcTemplate = new JdbcTemplate(new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).generateUniqueName(true).build());
        jdbcTemplate.execute("CREATE TABLE person(id BIGINT PRIMARY KEY, name VARCHAR(20), age INT, dept VARCHAR(20))");
        // Row 3 has a null dept and row 4 an empty one, to tell "$null", "" and $ne apart.
        Object[][] rows = {{1, "Li", 20, "D1"}, {2, "Lin", 30, "D2"}, {3, "Wu", 40, null}, {4, "Zhao", 50, ""}, {5, "Qian", 60, "D1"}};
        for (Object[] row : rows) {
            jdbcTemplate.update("INSERT INTO person(id,name,age,dept) VALUES (?,?,?,?)", row);
        }
        // Each pair is the parameters and the sorted ids expected. For example, $like "Li" matches
        // Li and Lin, "%u" matches only Wu, and {"$ne":"$null"} excludes only the null row 3.
        // page_no 0 with page_size 1 still returns both D1 rows.
        String[][] cases = {
                {"{\"dept\":\"D1\"}", "[1, 5]"},
                {"{\"age\":{\"$gte\":30,\"$lte\":50}}", "[2, 3, 4]"},
                {"{\"age\":{\"$in\":[20,60]}}", "[1, 5]"},
                {"{\"name\":{\"$ne\":\"Li\"}}", "[2, 3, 4, 5]"},
                {"{\"dept\":{\"$ne\":\"$null\"}}", "[1, 2, 4, 5]"},
                {"{\"id\":[1,3]}", "[1, 3]"},
                {"{\"name\":{\"$like\":\"Li\"}}", "[1, 2]"},
                {"{\"name\":{\"$like\":\"%u\"}}", "[3]"},
                {"{\"dept\":\"\"}", "[3, 4]"},
                {"{\"dept\":\"$null\"}", "[3, 4]"},
                {"{\"$or\":[{\"age\":20},{\"age\":40},{\"name\":\"Qian\"}]}", "[1, 3, 5]"},
                {"{\"age\":{\"$gt\":30},\"dept\":\"\"}", "[3, 4]"},
                {"{\"dept\":\"D1\",\"age\":{\"$gt\":10},\"name\":{\"$like\":\"Q\"},\"$or\":[{\"id\":5},{\"id\":1}]}", "[5]"},
                {"{\"dept\":\"D1\",\"page_no\":0,\"page_size\":1,\"remark\":\"x\"}", "[1, 5]"},
        };
        for (String[] item : cases) {
            List<Person> found = JdbcTemplateQuery.with(jdbcTemplate).query(new ServiceSession("tester"), JSONObject.parseObject(item[0]), "person", Person.class);
            // The parameter JSON is the assertion message, so a failure names its case.
            assertEquals(item[1], found.stream().map(Person::getId).sorted().collect(Collectors.toList()).toString(), item[0]);
        }
    }
}
