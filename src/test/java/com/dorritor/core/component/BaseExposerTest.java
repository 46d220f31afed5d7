/*
 * Tests the exposer's insert, view, save, paging, audit and response-wrapping operations against
 * the Employee example beans. Each test builds a new context from ExposerExample, refreshes it,
 * and fetches the exposer and handler from it. It also stores a session for user "tester" in
 * SpringContext, and tearDown closes the context. The written-row checks expect that user in the
 * audit columns.
 */
package com.dorritor.core.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.alibaba.fastjson.JSONObject;
import com.dorritor.example.Employee;
import com.dorritor.example.EmployeeExposer;
import com.dorritor.example.EmployeeHandler;
import com.dorritor.example.ExposerExample;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.product.util.SpringContext;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class BaseExposerTest {

    /**
     * The user "tester" is the value expected in create_user and modify_user after writes.
     */
    private final ServiceSession session = new ServiceSession("tester");
    private AnnotationConfigApplicationContext context;
    private EmployeeExposer exposer;
    private EmployeeHandler handler;

    @BeforeEach
    void setUp() {
        context = ExposerExample.createContext();
        // A Spring GenericApplicationContext can be refreshed only once, so createContext must
        // hand back an unrefreshed context, and beans are fetched only after this call.
        context.refresh();
        exposer = context.getBean(EmployeeExposer.class);
        handler = context.getBean(EmployeeHandler.class);
        SpringContext.setSession(session);
    }

    @AfterEach
    void tearDown() {
        context.close();
    }

    /**
     * Every employee is in dept D1 with salary 100; flag is the row's __flag ("I", "U", "D" or
     * null), which initModel falls back to when the operation flag is None.
     */
    private static Employee employee(long id, String name, String flag) {
        Employee employee = new Employee();
        employee.setId(id);
        employee.setName(name);
        employee.setSalary(new BigDecimal("100"));
        employee.setDept_code("D1");
        employee.set__flag(flag);
        return employee;
    }

    /**
     * Response data is expected to convert to an object keyed by table name, for example
     * "employee".
     */
    private static JSONObject rows(ServiceResponse response) {
        return (JSONObject) JSONObject.toJSON(response.getData());
    }

    @Test
    void writeWithReturnThenView() {
        ServiceResponse inserted = exposer.insertWithReturn(handler, employee(1, "Li", null));
        assertEquals("0", inserted.getReturncode());
        JSONObject row = rows(inserted).getJSONArray("employee").getJSONObject(0);
        // The row returned from insertWithReturn already carries both audit users, filled from the
        // session.
        assertEquals("Li tester tester", row.getString("name") + " " + row.getString("create_user") + " " + row.getString("modify_user"));

        exposer.insert(handler, employee(2, "Lin", null));
        Employee query = new Employee();
        query.setDept_code("D1");
        ServiceResponse viewed = exposer.view(handler, query);
        // View yields a single "employee" object rather than an array; with two D1 rows the
        // expected one is id 1.
        assertEquals(1L, rows(viewed).getJSONObject("employee").getLongValue("id"));
    }

    @Test
    void saveWithReturnQueriesTheWrittenKeysBack() throws Exception {
        exposer.insert(handler, employee(1, "Li", null));
        exposer.insert(handler, employee(3, "Wu", null));
        // The "I" row inserts id 2 and the "U" row updates id 1. Id 3 is not part of the save, so
        // its absence shows that only the written keys are read back.
        ServiceResponse saved = exposer.saveWithReturn(handler, Arrays.asList(employee(2, "Lin", "I"), employee(1, "Li2", "U")));
        assertEquals("[1, 2]", rows(saved).getJSONArray("employee").stream().map(item -> ((JSONObject) item).getLong("id")).sorted().toList().toString());
        // The first returned row is expected to be id 1, with the name changed by the update.
        assertEquals("Li2", rows(saved).getJSONArray("employee").getJSONObject(0).getString("name"));
    }

    /**
     * Encodes which audit fields initModel filled: C create_user, c create_time, E modify_user, m
     * modify_time.
     */
    private String audit(OperationFlag flag, String rowFlag) {
        Employee model = employee(1, "Li", rowFlag);
        exposer.initModel(session, model, flag);
        return (model.getCreate_user() != null ? "C" : "") + (model.getCreate_time() != null ? "c" : "")
                + (model.getModify_user() != null ? "E" : "") + (model.getModify_time() != null ? "m" : "");
    }

    @Test
    void auditFieldsFollowTheFlag() {
        // Insert and All fill all four fields, Update only the modify pair, and Delete none. With
        // None, the row flag I, U or D picks the same pattern.
        assertEquals("CcEm", audit(OperationFlag.Insert, null));
        assertEquals("CcEm", audit(OperationFlag.All, null));
        assertEquals("Em", audit(OperationFlag.Update, null));
        assertEquals("", audit(OperationFlag.Delete, null));
        assertEquals("CcEm", audit(OperationFlag.None, "I"));
        assertEquals("Em", audit(OperationFlag.None, "U"));
        assertEquals("", audit(OperationFlag.None, "D"));
    }

    @Test
    void pageDefaultsForMissingOrNonPositivePages() {
        Employee model = new Employee();
        model.setPage_size(-1);
        // A missing page_no and a page_size of -1 give page_no 0 and page_size 20; TreeMap sorts
        // the keys so the string is stable.
        assertEquals("{page_no=0, page_size=20}", new TreeMap<>(exposer.getPageConfig(model)).toString());
        model.setPage_no(3);
        model.setPage_size(5);
        model.setOrder_field("name");
        Map<String, Object> pageMap = exposer.getPageConfig(model);
        // Positive values are kept as set, and order_field appears once it is given.
        assertEquals("{order_field=name, page_no=3, page_size=5}", new TreeMap<>(pageMap).toString());
    }

    @Test
    void withReturnPassesFailuresOnAndRefusesUnknownData() {
        ServiceResponse failure = ServiceResponse.buildFailure(session, "40001", "failed");
        // A failure response comes back as the very same instance.
        assertSame(failure, exposer.withReturn(failure, handler, null, null));
        ServiceResponse unknown = exposer.withReturn(ServiceResponse.buildSuccess(session, "1"), handler, null, null);
        // A success whose data is the plain string "1" is turned into return code 50008.
        assertEquals("50008", unknown.getReturncode());
    }
}
