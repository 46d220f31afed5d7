/*
 * Builds a UReport report definition from two lists of maps and writes it to a stream through the
 * inherited writerXML. Parameter descriptors are flattened and become text inputs in a search
 * form, laid out in grid rows together with submit and reset buttons. Response descriptors become
 * a table with two rows: a header row of descriptions that repeats on each page, and a body row
 * that expands downward over a bean dataset. The report's datasource is a Spring bean datasource
 * with one dataset, whose bean id and method name the caller passes in or the shorter overloads
 * fix. The file-name overload opens the file and passes through the stream overloads to the full
 * generate, which sets fixed A3 landscape paper with 30 rows per page.
 */
package com.dorritor.core.ureport.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;
import com.bstek.ureport.definition.Alignment;
import com.bstek.ureport.definition.Band;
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
import com.bstek.ureport.definition.searchform.Align;
import com.bstek.ureport.definition.searchform.ColComponent;
import com.bstek.ureport.definition.searchform.GridComponent;
import com.bstek.ureport.definition.searchform.LabelPosition;
import com.bstek.ureport.definition.searchform.ResetButtonComponent;
import com.bstek.ureport.definition.searchform.SearchForm;
import com.bstek.ureport.definition.searchform.SubmitButtonComponent;
import com.bstek.ureport.definition.searchform.TextInputComponent;
import com.bstek.ureport.definition.value.AggregateType;
import com.bstek.ureport.definition.value.DatasetValue;
import com.bstek.ureport.definition.value.SimpleValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ReportServiceImpl extends ReportWirter{
	private static final Logger log = LoggerFactory.getLogger(ReportServiceImpl.class);

	/**
	 * 获取单元格列标
	 */
	private String getColumnName(int index) {
		String COLUMN_CONSTANT = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		
		// Turns a zero-based index into spreadsheet letters by recursion: 0 gives "A", 25 gives
		// "Z", 26 gives "AA" and 27 gives "AB". A negative index makes substring throw, which is
		// why getCellName clamps its column first.
		int modIndex = index % COLUMN_CONSTANT.length();
		int colCount = index / COLUMN_CONSTANT.length();
		
		String firstName = "";
		String lastName = COLUMN_CONSTANT.substring(modIndex, modIndex + 1);
		if (colCount > 0) {
			// The prefix is taken for colCount - 1 because the leading letters count from A, not
			// from an empty digit. For index 26, colCount is 1, so the prefix is getColumnName(0)
			// = "A", giving "AA" and not "BA".
			firstName = getColumnName(colCount - 1);
		}
		
		return String.format("%1$s%2$s", firstName, lastName);
	}
	
	/**
	 * 获取单元格索引
	 *
	 * @param rowIndex 行索引
	 * @param colIndex 列索引
	 * @return 单元格索引
	 */
	public String getCellName(int rowIndex, int colIndex) {
		// A negative column is clamped to column A, but rowIndex is not clamped. The row is
		// shifted to 1-based, so getCellName(1, 2) gives "C2".
		if (colIndex < 0) {
			colIndex = 0;
		}
		
		String columnName = getColumnName(colIndex);
		return String.format("%1$s%2$d", columnName, rowIndex + 1);
	}
	
	/**
	 * 获得单元格样式
	 *
	 * @return 单元格样式
	 */
	private CellStyle getCellStyle() {
		// One style object is built per generate call, and every header and body cell shares it.
		CellStyle cellStyle = new CellStyle();
		
		cellStyle.setFontSize(10);
		cellStyle.setBgcolor("255,255,255");
		cellStyle.setAlign(Alignment.center);
		cellStyle.setValign(Alignment.middle);
		
		Border border = new Border();
		border.setWidth(1);
		border.setStyle(BorderStyle.solid);
		border.setColor("0,0,0");
		
		// The same Border instance is handed to all four sides.
		cellStyle.setLeftBorder(border);
		cellStyle.setRightBorder(border);
		cellStyle.setTopBorder(border);
		cellStyle.setBottomBorder(border);
		
		return cellStyle;
	}
	
	/**
	 * 参数归拢
	 */
	private List<Map<String, Object>> parameterCombine(List<Map<String, Object>> paramsList) {
		// Flattens parameters into one list. Entries with a null value are dropped. A non-list
		// value keeps its own map. A list value is replaced by its child maps, each renamed in
		// place to "parent.child", so parent "user" with child "id" becomes "user.id". The
		// elements of such a list must be maps.
		List<Map<String, Object>> response = new ArrayList<>();
		
		for (Map<String, Object> paramsMap : paramsList) {
			String itemName = TypeUtils.castToString(paramsMap.get("name"));
			Object value = paramsMap.get("value");
			if (value != null) {
				if (value instanceof List) {
					List<Map<String, Object>> dataList = (List<Map<String, Object>>) value;
					for (Map<String, Object> itemMap : dataList) {
						String childName = TypeUtils.castToString(itemMap.get("name"));
						itemMap.put("name", String.format("%1$s.%2$s", itemName, childName));
					}
					response.addAll(dataList);
				} else {
					response.add(paramsMap);
				}
			}
		}
		
		return response;
	}
	
	/**
	 * 生成查询表单
	 */
	private SearchForm generateSearchForm(List<Map<String, Object>> paramsList) {
		// The flattened list replaces the argument, so the layout below counts child parameters
		// and not their parents.
		paramsList = parameterCombine(paramsList);
		
		List<com.bstek.ureport.definition.searchform.Component> searchComponents = new ArrayList<>();
		
		SubmitButtonComponent submitBtn = createSubmitButton("执行查询", "btn-default", "Submit-button", Align.left);
		ResetButtonComponent resetBtn = createResetButton("清空条件", "btn-default", "Reset-button", Align.left);
		
		List<com.bstek.ureport.definition.searchform.Component> componentList = new ArrayList<>();
		for (int i = 0; i < paramsList.size(); i++) {
			Map<String, Object> paramItem = paramsList.get(i);
			// Each flattened parameter becomes a text input bound to its name and labelled with
			// its desc.
			String bindParameter = TypeUtils.castToString(paramItem.get("name"));
			String label = TypeUtils.castToString(paramItem.get("desc"));
			String type = "Text";
			TextInputComponent component = createTextInput(bindParameter, label, type, LabelPosition.left);
			componentList.add(component);
		}
		
		// The layout depends on the input count. With none there is a single grid holding only the
		// submit button. With one to three there is a single grid: each input gets a width-4
		// column, then submit and reset get width-2 columns.
		if (componentList.size() < 4) {
			if (componentList.size() < 1) {
				List<ColComponent> colsList = new ArrayList<>();
				
				List<com.bstek.ureport.definition.searchform.Component> children = Arrays.asList(submitBtn);
				ColComponent colComponent = createColComponent(1, children);
				colsList.add(colComponent);
				
				GridComponent gridComponent = createGridComponent(colsList);
				searchComponents.add(gridComponent);
			} else if (componentList.size() < 2) {
				List<ColComponent> colsList = new ArrayList<>();

				ColComponent colFirstComponent = createColComponent(4, Arrays.asList(componentList.get(0)));
				ColComponent colNextComponent = createColComponent(2, Arrays.asList(submitBtn));
				ColComponent colLastComponent = createColComponent(2, Arrays.asList(resetBtn));
				colsList.add(colFirstComponent);
				colsList.add(colNextComponent);
				colsList.add(colLastComponent);
				
				GridComponent gridComponent = createGridComponent(colsList);
				searchComponents.add(gridComponent);
			} else if (componentList.size() < 3) {
				List<ColComponent> colsList = new ArrayList<>();

				ColComponent colFirstComponent = createColComponent(4, Arrays.asList(componentList.get(0)));
				ColComponent colSecondComponent = createColComponent(4, Arrays.asList(componentList.get(1)));
				ColComponent colNextComponent = createColComponent(2, Arrays.asList(submitBtn));
				ColComponent colLastComponent = createColComponent(2, Arrays.asList(resetBtn));
				colsList.add(colFirstComponent);
				colsList.add(colSecondComponent);
				colsList.add(colNextComponent);
				colsList.add(colLastComponent);
				
				GridComponent gridComponent = createGridComponent(colsList);
				searchComponents.add(gridComponent);
			} else {
				List<ColComponent> colsList = new ArrayList<>();
				
				ColComponent colFirstComponent = createColComponent(4, Arrays.asList(componentList.get(0)));
				ColComponent colSecondComponent = createColComponent(4, Arrays.asList(componentList.get(1)));
				ColComponent colThirdComponent = createColComponent(4, Arrays.asList(componentList.get(2)));
				ColComponent colNextComponent = createColComponent(2, Arrays.asList(submitBtn));
				ColComponent colLastComponent = createColComponent(2, Arrays.asList(resetBtn));
				colsList.add(colFirstComponent);
				colsList.add(colSecondComponent);
				colsList.add(colThirdComponent);
				colsList.add(colNextComponent);
				colsList.add(colLastComponent);
				
				GridComponent gridComponent = createGridComponent(colsList);
				searchComponents.add(gridComponent);
			}
		} else if (componentList.size() < 5) {
			// 首列两项，有button
			boolean isSearchBtn = false;
			boolean isResetBtn = false;
			
			// 最多两列
			for (int i = 0; i < componentList.size();) {
				List<ColComponent> colsList = new ArrayList<>();
				
				for (int j = 0; j < 2 && i < componentList.size(); j++) {
					ColComponent colComponent = createColComponent(3, Arrays.asList(componentList.get(i++)));
					colsList.add(colComponent);
				}
				
				// The flags make submit appear only on the first row and reset only on the second.
				// Every later row gets an empty width-1 column so the row shapes stay aligned.
				if (!isSearchBtn) {
					isSearchBtn = true;
					ColComponent colComponent = createColComponent(1, Arrays.asList(submitBtn));
					colsList.add(colComponent);
				} else if (!isResetBtn) {
					isResetBtn = true;
					ColComponent colComponent = createColComponent(1, Arrays.asList(resetBtn));
					colsList.add(colComponent);
				} else {
					ColComponent colComponent = createColComponent(1, Arrays.asList());
					colsList.add(colComponent);
				}
				
				GridComponent gridComponent = createGridComponent(colsList);
				searchComponents.add(gridComponent);
			}
		} else {
			// 首列三项，有button
			boolean isSearchBtn = false;
			boolean isResetBtn = false;
			
			// 最多三列
			for (int i = 0; i < componentList.size(); ) {
				List<ColComponent> colsList = new ArrayList<>();
				
				for (int j = 0; j < 3 && i < componentList.size(); j++) {
					ColComponent colComponent = createColComponent(3,Arrays.asList(componentList.get(i++)));
					colsList.add(colComponent);
				}
				
				if (!isSearchBtn) {
					isSearchBtn = true;
					ColComponent colComponent = createColComponent(1, Arrays.asList(submitBtn));
					colsList.add(colComponent);
				} else if (!isResetBtn) {
					isResetBtn = true;
					ColComponent colComponent = createColComponent(1, Arrays.asList(resetBtn));
					colsList.add(colComponent);
				} else {
					ColComponent colComponent = createColComponent(1, Arrays.asList());
					colsList.add(colComponent);
				}
				
				GridComponent gridComponent = createGridComponent(colsList);
				searchComponents.add(gridComponent);
			}
		}
		
		return createSearchForm(searchComponents);
	}
	
	public void generate(String reportName, OutputStream outStream, String datasouceName, List<Map<String, Object>> paramsList, List<Map<String, Object>> responseList) {
		// This overload fixes the bean id and the method to "beanBuildinDataSource" and
		// "loadReportData", and also uses "loadReportData" as the dataset name.
		generate(reportName, outStream, "beanBuildinDataSource", "loadReportData", datasouceName, "loadReportData", paramsList, responseList);
	}
	
	public void generate(String reportName, String fileName, String datasouceName, List<Map<String, Object>> paramsList, List<Map<String, Object>> responseList) throws IOException {
		File file = new File(fileName);
		// createNewFile does not create missing parent directories, so a path under a nonexistent
		// directory ends in an IOException.
		if (!file.exists()) {
			file.createNewFile();
		}
		// Opening the stream truncates any existing file content. The stream is closed however
		// generate ends.
		try (FileOutputStream fileStream = new FileOutputStream(file)) {
			generate(reportName, fileStream, "beanBuildinDataSource", "loadReportData", datasouceName, "loadReportData", paramsList, responseList);
		}
	}
	
	public void generate(String reportName, OutputStream outStream, String beanName, String methodName, String datasouceName, String datasetName, List<Map<String, Object>> paramsList, List<Map<String, Object>> responseList) {
		// The two JSON.toJSONString arguments are evaluated on every call, before log.debug checks
		// the log level.
		log.debug("generate: reportName:{} beanName:{} methodName:{} datasouceName:{} datasetName:{} params:{} output:{}", reportName, beanName, methodName, datasouceName, datasetName, JSON.toJSONString(paramsList), JSON.toJSONString(responseList));
		
		ReportDefinition report = new ReportDefinition();
		
		// 设置SearchForm
		SearchForm searchForm = generateSearchForm(paramsList);
		report.setSearchForm(searchForm);
		
		// 设置datasource
		List<DatasourceDefinition> datasources = new ArrayList<>();
		// The datasource takes the caller's name and points at the bean beanName. Its single
		// dataset, named datasetName, calls methodName on that bean with an empty class name.
		SpringBeanDatasourceDefinition dataSource = new SpringBeanDatasourceDefinition();
		datasources.add(dataSource);
		dataSource.setName(datasouceName);
		dataSource.setBeanId(beanName);
		// 设置dataset
		List<DatasetDefinition> datasets = new ArrayList<DatasetDefinition>();
		dataSource.setDatasets(datasets);
		BeanDatasetDefinition dataset = new BeanDatasetDefinition();
		dataset.setName(datasetName);
		dataset.setMethod(methodName);
		dataset.setClazz("");
		// 设置字段
		List<Field> fields = new ArrayList<Field>();
		// The field list starts empty and is filled in the loop below, one field per response
		// entry, in the same order as the columns.
		dataset.setFields(fields);
		datasets.add(dataset);
		report.setDatasources(datasources);
		
		// 设置列节点
		List<CellDefinition> cells = new ArrayList<>();
		List<RowDefinition> rows = new ArrayList<>();
		List<ColumnDefinition> columns = new ArrayList<>();
		report.setCells(cells);
		report.setRows(rows);
		report.setColumns(columns);
		
		RowDefinition headerRow = new RowDefinition();
		RowDefinition bodyRow = new RowDefinition();
		
		// Row numbers are 1-based. Row 1 is the header band that repeats on each page, and row 2
		// is the data row.
		headerRow.setRowNumber(1);
		headerRow.setHeight(18);
		headerRow.setBand(Band.headerrepeat);
		
		bodyRow.setRowNumber(2);
		bodyRow.setHeight(18);
		
		rows.add(headerRow);
		rows.add(bodyRow);
		
		CellStyle style = getCellStyle();
		// Each response entry i adds one field, a header cell, a body cell and a column, all at
		// column i + 1. Entry 0 yields cells "A1" and "A2", and entry 26 yields "AA1" and "AA2".
		for (int i = 0; i < responseList.size(); i++) {
			Map<String, Object> fieldMap = responseList.get(i);
			String fieldName = TypeUtils.castToString(fieldMap.get("name"));
			Field field = new Field(fieldName);
			fields.add(field);
			
			CellDefinition cellHeader = new CellDefinition();
			cellHeader.setExpand(Expand.None);
			cellHeader.setName(getCellName(0, i));
			cellHeader.setRowNumber(1);
			cellHeader.setColumnNumber(i + 1);
			// The header shows the entry's desc as static text, while the body below binds to its
			// name.
			cellHeader.setValue(new SimpleValue(TypeUtils.castToString(fieldMap.get("desc"))));
			cellHeader.setCellStyle(style);
			cells.add(cellHeader);
			
			CellDefinition cellBody = new CellDefinition();
			// The body cell expands down, so each dataset record adds a row. Selecting the
			// property with no ordering keeps the records in the order the dataset method returns
			// them.
			cellBody.setExpand(Expand.Down);
			cellBody.setName(getCellName(1, i));
			cellBody.setRowNumber(2);
			cellBody.setColumnNumber(i + 1);
			cellBody.setCellStyle(style);
			
			DatasetValue value = new DatasetValue();
			value.setDatasetName(datasetName);
			value.setAggregate(AggregateType.select);
			value.setProperty(fieldName);
			value.setOrder(Order.none);
			value.setMappingType(MappingType.simple);
			cellBody.setValue(value);
			
			cells.add(cellBody);
			
			ColumnDefinition column = new ColumnDefinition();			
			column.setColumnNumber(i + 1);
			// Every column gets the same fixed width of 150, whatever the field's content.
			column.setWidth(150);
			columns.add(column);
		}
		
		Paper paper = new Paper();
		// A3 paper in landscape orientation, with width and height set explicitly. Fixed-rows
		// paging puts 30 body rows on each page, under the repeated header.
		paper.setPaperType(PaperType.A3);
		paper.setLeftMargin(90);
		paper.setRightMargin(90);
		paper.setTopMargin(72);
		paper.setBottomMargin(72);
		paper.setPagingMode(PagingMode.fixrows);
		paper.setFixRows(30);
		paper.setWidth(842);
		paper.setHeight(1191);
		paper.setOrientation(Orientation.landscape);
		paper.setHtmlReportAlign(HtmlReportAlign.left);
		paper.setBgImage("");
		paper.setHtmlIntervalRefreshValue(0);
		paper.setColumnEnabled(false);
		
		report.setPaper(paper);
		report.setReportFullName(reportName);
		
		// The definition is only serialized here, and this method does not close outStream itself.
		// Only the file-name overload closes the stream it opens.
		writerXML(report, outStream);
	}
}
