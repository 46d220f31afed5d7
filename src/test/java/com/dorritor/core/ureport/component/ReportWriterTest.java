/*
 * Checks the ureport XML written by ReportCreate and by ReportServiceImpl.generate. Each written
 * report is parsed back with ureport's ReportParser. Cells, column widths, paper type, datasource
 * and search form layout are then rendered as short strings and compared. One ureport context and
 * parser are loaded before all tests and closed after them.
 */
package com.dorritor.core.ureport.component;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bstek.ureport.definition.ColumnDefinition;
import com.bstek.ureport.definition.ReportDefinition;
import com.bstek.ureport.definition.dataset.BeanDatasetDefinition;
import com.bstek.ureport.definition.datasource.SpringBeanDatasourceDefinition;
import com.bstek.ureport.definition.searchform.ColComponent;
import com.bstek.ureport.definition.searchform.Component;
import com.bstek.ureport.definition.searchform.GridComponent;
import com.bstek.ureport.definition.searchform.InputComponent;
import com.bstek.ureport.definition.searchform.ResetButtonComponent;
import com.bstek.ureport.definition.searchform.SubmitButtonComponent;
import com.bstek.ureport.definition.value.DatasetValue;
import com.bstek.ureport.parser.ReportParser;
import com.product.util.MapAs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class ReportWriterTest {

    private static ClassPathXmlApplicationContext ureportContext;
    private static ReportParser parser;

    @BeforeAll
    static void loadParser() {
        ureportContext = new ClassPathXmlApplicationContext("classpath:ureport-core-context.xml");
        parser = ureportContext.getBean(ReportParser.class);
    }

    @AfterAll
    static void closeParser() {
        ureportContext.close();
    }

    private static ReportDefinition parse(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            return parser.parse(input, file.getName());
        }
    }

    /**
     * Renders cells as name=value: dataset cells as dataset.property, and any other cell by its
     * value text.
     */
    private static String cells(ReportDefinition report) {
        return report.getCells().stream().map(cell -> cell.getName() + "=" + (cell.getValue() instanceof DatasetValue
                ? ((DatasetValue) cell.getValue()).getDatasetName() + "." + ((DatasetValue) cell.getValue()).getProperty()
                : cell.getValue().getValue())).collect(Collectors.joining(" "));
    }

    @Test
    void reportCreateWritesTheSampleReport() throws IOException {
        // ReportCreate.main writes test.ureport.xml in the working directory; deleting it first
        // makes sure the parse reads fresh output.
        File file = new File("test.ureport.xml");
        file.delete();
        ReportCreate.main(new String[0]);
        ReportDefinition report = parse(file);
        // A header row of three captions, then a row bound to the loadReportData dataset.
        assertEquals("A1=工号 B1=姓名 C1=薪水 A2=loadReportData.id B2=loadReportData.name C2=loadReportData.salary", cells(report));
        assertEquals(2, report.getRows().size());
        assertEquals(3, report.getColumns().size());
        assertEquals("A4 beanSource loadReportData", report.getPaper().getPaperType() + " " + report.getDatasources().get(0).getName()
                + " " + report.getDatasources().get(0).getDatasets().get(0).getName());
    }

    /**
     * Builds count inputs named p0, p1 and so on; every value is non-null, including 0 for the
     * first.
     */
    private static List<Map<String, Object>> params(int count) {
        List<Map<String, Object>> paramsList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            paramsList.add(MapAs.of("name", "p" + i, "desc", "参数" + i, "value", i));
        }
        return paramsList;
    }

    /**
     * The two response columns become the table columns: a caption row from desc and a dataset row
     * from name.
     */
    private static final List<Map<String, Object>> RESPONSE = Arrays.asList(MapAs.of("name", "id", "desc", "编号"), MapAs.of("name", "name", "desc", "名称"));

    /**
     * Writes to memory and parses the bytes back under the name "r".
     */
    private static ReportDefinition generate(List<Map<String, Object>> paramsList) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        new ReportServiceImpl().generate("r", output, "ds", paramsList, RESPONSE);
        return parser.parse(new ByteArrayInputStream(output.toByteArray()), "r");
    }

    /**
     * The search form as text: grids split by " | ", each col as size:children.
     */
    private static String searchForm(ReportDefinition report) {
        // Every top-level component is cast to a grid, and every child that is not a button is
        // cast to an input.
        List<String> grids = new ArrayList<>();
        for (Component grid : report.getSearchForm().getComponents()) {
            List<String> cols = new ArrayList<>();
            for (ColComponent col : ((GridComponent) grid).getCols()) {
                String children = col.getChildren().stream().map(child -> child instanceof SubmitButtonComponent ? "submit"
                        : child instanceof ResetButtonComponent ? "reset" : ((InputComponent) child).getBindParameter()).collect(Collectors.joining(","));
                cols.add(col.getSize() + ":" + children);
            }
            grids.add(String.join(" ", cols));
        }
        return String.join(" | ", grids);
    }

    @Test
    void generateWritesTheTableInEachForm() throws IOException {
        File file = File.createTempFile("generate", ".ureport.xml");
        file.deleteOnExit();
        new ReportServiceImpl().generate("r", file.getPath(), "ds", params(1), RESPONSE);
        ReportDefinition report = parse(file);
        assertEquals("A1=编号 A2=loadReportData.id B1=名称 B2=loadReportData.name", cells(report));
        // Each response column is 150 wide; the paper is A3 and the datasource is the Spring bean
        // beanBuildinDataSource.
        assertEquals("[150, 150]", report.getColumns().stream().map(ColumnDefinition::getWidth).collect(Collectors.toList()).toString());
        assertEquals("A3 ds beanBuildinDataSource", report.getPaper().getPaperType() + " " + report.getDatasources().get(0).getName()
                + " " + ((SpringBeanDatasourceDefinition) report.getDatasources().get(0)).getBeanId());
        // With one input, a single grid holds it at width 4, followed by submit and reset at width
        // 2 each.
        assertEquals("4:p0 2:submit 2:reset", searchForm(report));

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // In the overload with bean and method names, the dataset is named "set" instead of
        // loadReportData and keeps the method name.
        new ReportServiceImpl().generate("r", output, "bean", "method", "ds", "set", params(0), RESPONSE);
        report = parser.parse(new ByteArrayInputStream(output.toByteArray()), "r");
        assertEquals("A1=编号 A2=set.id B1=名称 B2=set.name", cells(report));
        assertEquals("method", ((BeanDatasetDefinition) report.getDatasources().get(0).getDatasets().get(0)).getMethod());
    }

    @Test
    void searchFormLayoutFollowsTheInputCount() {
        // With no inputs, only a width-1 submit column remains. Up to three inputs share one grid
        // at width 4 with both buttons. Four inputs split 2 and 2 across grids at width 3, five
        // split 3 and 2, and seven split 3, 3 and 1. Submit, reset and then an empty width-1
        // column close the grids in turn.
        assertEquals("1:submit", searchForm(generate(params(0))));
        assertEquals("4:p0 4:p1 4:p2 2:submit 2:reset", searchForm(generate(params(3))));
        assertEquals("3:p0 3:p1 1:submit | 3:p2 3:p3 1:reset", searchForm(generate(params(4))));
        assertEquals("3:p0 3:p1 3:p2 1:submit | 3:p3 3:p4 1:reset", searchForm(generate(params(5))));
        assertEquals("3:p0 3:p1 3:p2 1:submit | 3:p3 3:p4 3:p5 1:reset | 3:p6 1:", searchForm(generate(params(7))));
    }

    @Test
    void listParamsAreRenamedAndNullParamsDropped() {
        List<Map<String, Object>> paramsList = params(1);
        // A parameter whose value is a list of maps becomes one input per item, named order.id and
        // order.no. The parameter with a null value adds no input.
        paramsList.add(MapAs.of("name", "order", "value", new ArrayList<>(Arrays.asList(MapAs.of("name", "id", "desc", "单号"), MapAs.of("name", "no", "desc", "编号")))));
        paramsList.add(MapAs.of("name", "empty", "value", null));
        assertEquals("4:p0 4:order.id 4:order.no 2:submit 2:reset", searchForm(generate(paramsList)));
    }
}
