/*
 * Runs an end-to-end demo. It builds an H2-backed Spring context, binds an admin session to the
 * main thread and drives EmployeeExposer through insert, update, a flagged batch save, query, view
 * and delete, printing each response as JSON. It then reads the table's column names from H2's
 * information schema and passes them, with one search parameter, to ReportServiceImpl.generate,
 * which writes to standard output.
 */
package com.dorritor.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.dorritor.core.ureport.component.ReportServiceImpl;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.util.MapAs;
import com.product.util.SpringContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;

/**
 * 库的调用示例：H2内存库上的employee表，经EmployeeExposer增删改查，并输出该表各列的报表定义
 */
public class ExposerExample {

    /**
     * 先注册JdbcTemplate，再扫描组件，OpLogServiceImpl才会被创建；返回的上下文尚未refresh
     */
    public static AnnotationConfigApplicationContext createContext() {
        // generateUniqueName gives each call its own in-memory database, so two contexts never
        // share the table.
        JdbcTemplate jdbcTemplate = new JdbcTemplate(new EmbeddedDatabaseBuilder()
                .setType(EmbeddedDatabaseType.H2).generateUniqueName(true).build());
        jdbcTemplate.execute("CREATE TABLE employee(id BIGINT PRIMARY KEY, name VARCHAR(50), salary DECIMAL(12,2), dept_code VARCHAR(20),"
                + " create_user VARCHAR(50), create_time TIMESTAMP, modify_user VARCHAR(50), modify_time TIMESTAMP)");
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The supplier returns the same instance that already holds the table, so the bean and the
        // setup above share one database.
        context.registerBean(JdbcTemplate.class, () -> jdbcTemplate);
        context.scan("com.dorritor.core", "com.dorritor.example");
        return context;
    }

    private static Employee employee(Long id, String name, String salary, String flag) {
        Employee employee = new Employee();
        employee.setId(id);
        employee.setName(name);
        employee.setSalary(new BigDecimal(salary));
        employee.setDept_code("D01");
        employee.set__flag(flag);
        return employee;
    }

    private static void print(String step, ServiceResponse response) {
        System.out.println(step + ": " + JSON.toJSONString(response, SerializerFeature.WriteDateUseDateFormat));
    }

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = createContext()) {
            // refresh creates the beans, so it must run before any getBean call.
            context.refresh();
            EmployeeExposer exposer = context.getBean(EmployeeExposer.class);
            EmployeeHandler handler = context.getBean(EmployeeHandler.class);
            // The exposer's insert, update, delete and save overrides read the session bound to
            // this thread, so it is set before the calls below.
            SpringContext.setSession(new ServiceSession("admin"));

            print("insertWithReturn", exposer.insertWithReturn(handler, employee(1L, "张三", "8000", null)));
            print("updateWithReturn", exposer.updateWithReturn(handler, employee(1L, "张三", "9000", null)));
            // The flags mark id 2 for insert and id 1 for update to 9500.
            print("saveWithReturn", exposer.saveWithReturn(handler, Arrays.asList(
                    employee(2L, "李四", "7000", "I"), employee(1L, "张三", "9500", "U"))));
            Employee query = new Employee();
            query.setDept_code("D01");
            print("query", exposer.query(handler, query));
            print("view", exposer.view(handler, query));
            print("delete", exposer.delete(handler, employee(2L, "李四", "7000", null)));

            List<Map<String, Object>> responseList = new ArrayList<>();
            JdbcTemplate jdbcTemplate = context.getBean(JdbcTemplate.class);
            // H2 stores unquoted names in upper case, so the table is looked up as EMPLOYEE. Each
            // column such as CREATE_USER becomes create_user for the name and keeps its upper-case
            // form as desc.
            for (String column : jdbcTemplate.queryForList("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? ORDER BY ORDINAL_POSITION",
                    String.class, "EMPLOYEE")) {
                responseList.add(MapAs.of("name", column.toLowerCase(), "desc", column));
            }
            List<Map<String, Object>> paramsList = Arrays.asList(MapAs.of("name", "dept_code", "desc", "部门", "value", "D01"));
            context.getBean(ReportServiceImpl.class).generate("employee", System.out, "employeeSource", paramsList, responseList);
        }
    }
}
