/*
 * Checks the operation log produced around exposer writes. The context's OpLogServiceImpl is
 * replaced by a subclass whose onRecoder adds each OpLogModel to a static list, and the tests
 * assert on that list. The first test checks the type, business key, content and operator of
 * insert, update, save and delete records, and that their ids rise. The second calls the service
 * directly with models that must not be logged.
 */
package com.dorritor.core.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorritor.core.annotation.OpLog;
import com.dorritor.core.model.OpLogModel;
import com.dorritor.core.service.OpLogService;
import com.dorritor.example.Employee;
import com.dorritor.example.EmployeeExposer;
import com.dorritor.example.EmployeeHandler;
import com.dorritor.example.ExposerExample;
import com.product.model.BaseQueryModel;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.product.util.SpringContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class OpLogServiceImplTest {

    /**
     * Static so the Spring-created recorder and the test share it; setUp clears it before each
     * test.
     */
    static final List<OpLogModel> RECORDS = new ArrayList<>();

    public static class RecordingOpLogService extends OpLogServiceImpl {
        @Override
        public void onRecoder(OpLogModel oplogModel) {
            RECORDS.add(oplogModel);
        }
    }

    /**
     * Annotated with only idKey; the second test expects a model like this to leave no record.
     */
    @OpLog(idKey = "id")
    public static class NotRequired extends BaseQueryModel {
    }

    private AnnotationConfigApplicationContext context;
    private EmployeeExposer exposer;
    private EmployeeHandler handler;

    @BeforeEach
    void setUp() {
        RECORDS.clear();
        context = ExposerExample.createContext();
        // Registered before refresh so the recording subclass is part of the context under the
        // bean name opLogServiceImpl.
        context.registerBean("opLogServiceImpl", RecordingOpLogService.class);
        context.refresh();
        exposer = context.getBean(EmployeeExposer.class);
        handler = context.getBean(EmployeeHandler.class);
        SpringContext.setSession(new ServiceSession("tester"));
    }

    @AfterEach
    void tearDown() {
        context.close();
    }

    private static Employee employee(String name, String salary, String flag) {
        Employee employee = new Employee();
        // Every employee uses id 7, so the four writes in the first test all act on one row.
        employee.setId(7L);
        employee.setName(name);
        employee.setSalary(new BigDecimal(salary));
        employee.set__flag(flag);
        return employee;
    }

    @Test
    void writesAreLoggedWithTheOldAndNewValues() throws Exception {
        exposer.insert(handler, employee("Li", "100", null));
        exposer.update(handler, employee("Li", "200", null));
        exposer.save(handler, Collections.singletonList(employee("Lin", "200", "U")));
        exposer.delete(handler, employee("Lin", "200", null));

        assertEquals(4, RECORDS.size());
        // An insert record holds the bare id as key and the new values joined by commas.
        assertEquals("增加 7 Li,100", RECORDS.get(0).getOperType() + " " + RECORDS.get(0).getBusinessKey() + " " + RECORDS.get(0).getContent());
        // An update record shows old -> new for the key and for each field. The stored salary
        // reads 100.00, while the submitted value is 200.
        assertEquals("修改 id:7 -> 7 name:Li -> Li,salary:100.00 -> 200", RECORDS.get(1).getOperType() + " " + RECORDS.get(1).getBusinessKey() + " " + RECORDS.get(1).getContent());
        // A save with row flag U is logged as a modify. Salary is listed even though 200.00 and
        // 200 are equal in value.
        assertEquals("修改 name:Li -> Lin,salary:200.00 -> 200", RECORDS.get(2).getOperType() + " " + RECORDS.get(2).getContent());
        assertEquals("删除 id:7 name:Lin,salary:200.00", RECORDS.get(3).getOperType() + " " + RECORDS.get(3).getBusinessKey() + " " + RECORDS.get(3).getContent());
        // Each record carries the session user and a date, and opIds rise in the order the writes
        // were made.
        for (int i = 0; i < RECORDS.size(); i++) {
            assertEquals("tester", RECORDS.get(i).getOperator());
            assertTrue(RECORDS.get(i).getOperatDate() != null);
            if (i > 0) {
                assertTrue(RECORDS.get(i).getOpId() > RECORDS.get(i - 1).getOpId());
            }
        }
    }

    @Test
    void modelsWithoutARequiredOpLogOrAFlagAreNotLogged() {
        OpLogService service = context.getBean(OpLogService.class);
        // A None flag with no row flag, an unannotated BaseQueryModel, and the NotRequired model
        // must all produce no record.
        service.logger(new ServiceSession("tester"), employee("Li", "100", null), OperationFlag.None);
        service.logger(new ServiceSession("tester"), new BaseQueryModel(), OperationFlag.Insert);
        service.logger(new ServiceSession("tester"), new NotRequired(), OperationFlag.Insert);
        assertEquals(0, RECORDS.size());
    }
}
