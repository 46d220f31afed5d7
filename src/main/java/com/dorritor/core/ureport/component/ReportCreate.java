/*
 * Builds a fixed report definition. It has one Spring bean data source with one bean dataset of
 * three fields, a header row of three text cells, and a data row of three cells bound to that
 * dataset. Row and column sizes match those cells, and the paper is A4 portrait. onCreate runs the
 * setters on a new ReportDefinition and names it beanReport001. main passes the result, with the
 * name test.ureport.xml, to the inherited writerXML. Names tie the parts together: the data cells
 * refer to the dataset as loadReportData and to its fields by property name.
 */
package com.dorritor.core.ureport.component;

import com.bstek.ureport.definition.Alignment;
import com.bstek.ureport.definition.Border;
import com.bstek.ureport.definition.BorderStyle;
import com.bstek.ureport.definition.CellDefinition;
import com.bstek.ureport.definition.CellStyle;
import com.bstek.ureport.definition.ColumnDefinition;
import com.bstek.ureport.definition.Expand;
import com.bstek.ureport.definition.HtmlReportAlign;
import com.bstek.ureport.definition.Order;
import com.bstek.ureport.definition.Orientation;
import com.bstek.ureport.definition.PagingMode;
import com.bstek.ureport.definition.Paper;
import com.bstek.ureport.definition.PaperType;
import com.bstek.ureport.definition.ReportDefinition;
import com.bstek.ureport.definition.RowDefinition;
import com.bstek.ureport.definition.dataset.BeanDatasetDefinition;
import com.bstek.ureport.definition.dataset.DatasetDefinition;
import com.bstek.ureport.definition.dataset.Field;
import com.bstek.ureport.definition.datasource.DatasourceDefinition;
import com.bstek.ureport.definition.datasource.SpringBeanDatasourceDefinition;
import com.bstek.ureport.definition.mapping.MappingType;
import com.bstek.ureport.definition.value.AggregateType;
import com.bstek.ureport.definition.value.DatasetValue;
import com.bstek.ureport.definition.value.SimpleValue;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportCreate extends ReportWirter{

    protected static final Logger logger = LoggerFactory.getLogger("ReportCreate");

    /**
     * Builds the data source beanSource with bean id beanBuildinDataSource. It holds one bean
     * dataset named loadReportData, with method buildReport and clazz set to an entity class name.
     */
    protected void onSetDataSource(ReportDefinition report) {
        List<DatasourceDefinition> datasources =new ArrayList<>();
        SpringBeanDatasourceDefinition beanDataSource =new SpringBeanDatasourceDefinition();
        datasources.add(beanDataSource);
        beanDataSource.setName("beanSource");
        beanDataSource.setBeanId("beanBuildinDataSource");
        List<DatasetDefinition> datasets =new ArrayList<>();
        beanDataSource.setDatasets(datasets);
        BeanDatasetDefinition beanDataset =new BeanDatasetDefinition();
        beanDataset.setName("loadReportData");
        beanDataset.setMethod("buildReport");
        beanDataset.setClazz("com.dorritor.ureport.entity.User");
        List<Field> fields =new ArrayList<>();
        // The field names id, name and salary must match the properties that the row-2 cells bind
        // to in onSetCells.
        Field idField =new Field("id");
        Field nameField =new Field("name");
        Field salaryField =new Field("salary");
        fields.add(idField);
        fields.add(nameField);
        fields.add(salaryField);
        beanDataset.setFields(fields);
        datasets.add(beanDataset);

        report.setDatasources(datasources);
    }

    /**
     * Creates six cells. A1 to C1 hold fixed header text with Expand.None, and A2 to C2 hold
     * dataset values.
     */
    protected void onSetCells(ReportDefinition report) {
        List<CellDefinition> cells =new ArrayList<>();
        CellDefinition row1Cell1 =new CellDefinition();
        CellDefinition row1Cell2 =new CellDefinition();
        CellDefinition row1Cell3 =new CellDefinition();
        row1Cell1.setExpand(Expand.None);
        row1Cell1.setName("A1");
        row1Cell1.setRowNumber(1);
        row1Cell1.setColumnNumber(1);
        row1Cell1.setValue(new SimpleValue("工号"));

        // All six cells share one CellStyle instance, and its four sides share one Border
        // instance. Changing either one after this point changes every cell or side that holds it.
        CellStyle cellStyle = new CellStyle();
        cellStyle.setFontSize(10);
        // Background and border colors are comma-separated RGB triples: 255,255,255 here and 0,0,0
        // for the border.
        cellStyle.setBgcolor("255,255,255");
        cellStyle.setAlign(Alignment.center);
        cellStyle.setValign(Alignment.middle);
        Border border = new Border();
        border.setWidth(1);
        border.setStyle(BorderStyle.solid);
        border.setColor("0,0,0");
        cellStyle.setLeftBorder(border);
        cellStyle.setRightBorder(border);
        cellStyle.setTopBorder(border);
        cellStyle.setBottomBorder(border);
        row1Cell1.setCellStyle(cellStyle);



        row1Cell2.setExpand(Expand.None);
        row1Cell2.setName("B1");
        row1Cell2.setRowNumber(1);
        row1Cell2.setColumnNumber(2);
        row1Cell2.setValue(new SimpleValue("姓名"));
        row1Cell2.setCellStyle(cellStyle);

        row1Cell3.setExpand(Expand.None);
        row1Cell3.setName("C1");
        row1Cell3.setRowNumber(1);
        row1Cell3.setColumnNumber(3);
        row1Cell3.setValue(new SimpleValue("薪水"));
        row1Cell3.setCellStyle(cellStyle);


        // The header cells are added first, so they come before the data cells in the list.
        cells.add(row1Cell1);
        cells.add(row1Cell2);
        cells.add(row1Cell3);


        // Builds the data row: i from 0 to 2 gives A2, B2, C2 in row 2, columns 1 to 3, bound to
        // id, name and salary. These cells use Expand.Down, unlike the header cells, and read
        // loadReportData.
        String[] properties ={"id","name","salary"};
        for (int i=0;i<3;i++){
            CellDefinition rowCell =new CellDefinition();
            rowCell.setExpand(Expand.Down);
            // To add a column, lengthen the ABC string and the properties array and raise the loop
            // bound together. An index past their ends throws an out-of-bounds exception.
            rowCell.setName(String.format("%1$s2","ABC".charAt(i)));
            rowCell.setRowNumber(2);
            rowCell.setColumnNumber(i+1);
            rowCell.setCellStyle(cellStyle);
            DatasetValue value = new DatasetValue();
            value.setDatasetName("loadReportData");
            // Select aggregation, no ordering and simple mapping are later written by enum name in
            // onWriteCellValue.
            value.setAggregate(AggregateType.select);
            value.setProperty(properties[i]);
            value.setOrder(Order.none);
            value.setMappingType(MappingType.simple);
            rowCell.setValue(value);
            cells.add(rowCell);
        }
        report.setCells(cells);
    }

    /**
     * Row numbers 1 and 2 match the header and data cells, and both rows are 18 high.
     */
    protected void onSetRows(ReportDefinition report) {
        List<RowDefinition> rows =new ArrayList<>();
        RowDefinition row1 =new RowDefinition();
        row1.setRowNumber(1);
        row1.setHeight(18);
        RowDefinition row2 =new RowDefinition();
        row2.setRowNumber(2);
        row2.setHeight(18);
        rows.add(row1);
        rows.add(row2);
        report.setRows(rows);
    }

    /**
     * Three columns, each 80 wide, are numbered 1 to 3 to match the cells' column numbers.
     */
    protected void onSetColumns(ReportDefinition report) {
        List<ColumnDefinition> columns =new ArrayList<>();
        ColumnDefinition column1 =new ColumnDefinition();
        ColumnDefinition column2 =new ColumnDefinition();
        ColumnDefinition column3 =new ColumnDefinition();
        column1.setColumnNumber(1);
        column1.setWidth(80);
        column2.setColumnNumber(2);
        column2.setWidth(80);
        column3.setColumnNumber(3);
        column3.setWidth(80);

        columns.add(column1);
        columns.add(column2);
        columns.add(column3);
        report.setColumns(columns);
    }

    /**
     * Sets A4 portrait paper, 595 by 842, which is A4's size in points. Margins are 90 left and
     * right and 72 top and bottom. Paging is fitpage, with no fixed rows, no background image, no
     * refresh interval and columns disabled.
     */
    protected void setPaper(ReportDefinition report) {
        Paper paper =new Paper();
        paper.setPaperType(PaperType.A4);
        paper.setLeftMargin(90);
        paper.setRightMargin(90);
        paper.setTopMargin(72);
        paper.setBottomMargin(72);
        paper.setPagingMode(PagingMode.fitpage);
        paper.setFixRows(0);
        paper.setWidth(595);
        paper.setHeight(842);
        paper.setOrientation(Orientation.portrait);
        paper.setHtmlReportAlign(HtmlReportAlign.left);
        paper.setBgImage("");
        paper.setHtmlIntervalRefreshValue(0);
        paper.setColumnEnabled(false);
       report.setPaper(paper);
    }



    /**
     * Each of the five setters fills a different part of the new definition, and the full name is
     * set last.
     */
    public ReportDefinition onCreate(){
        ReportDefinition report =new ReportDefinition();
        onSetDataSource(report); //插入数据源
        onSetCells(report);//单元格
        onSetRows(report);//行信息
        onSetColumns(report);//列信息
        setPaper(report);//纸张信息
        report.setReportFullName("beanReport001");
        return report;
    }

    /**
     * Builds the report and passes it, with the relative name test.ureport.xml, to writerXML.
     */
    public static void main(String[] args) {
        ReportCreate create =new ReportCreate();
        ReportDefinition report = create.onCreate();
        create.writerXML(report,"test.ureport.xml");
    }
}
