/*
 * Writes report cell definitions as SAX events. Each cell becomes a cell element that holds a
 * cell-style element with four border children, then a value element. Every start and end event
 * goes to the handler passed in, in document order. Cells are written as siblings, so the caller
 * needs an enclosing element opened around them. Numbers such as row, column and font size become
 * attribute text through fastjson's TypeUtils.
 */
package com.dorritor.core.ureport.component;

import com.alibaba.fastjson.util.TypeUtils;
import com.bstek.ureport.definition.Border;
import com.bstek.ureport.definition.CellDefinition;
import com.bstek.ureport.definition.CellStyle;
import com.bstek.ureport.definition.value.DatasetValue;
import com.bstek.ureport.definition.value.SimpleValue;
import com.bstek.ureport.definition.value.Value;

import java.util.List;
import java.util.ListIterator;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ReportCellWriter extends ReportComponentWriter {

    /**
     * Walks the list in order and writes one cell element per definition. Expand is written by
     * enum name, so it must be set. Inside each cell the style comes before the value, and the
     * cell closes only after both.
     */
    protected void onWriteCells(TransformerHandler handler,List<CellDefinition> cells)throws SAXException {
        ListIterator<CellDefinition> li =cells.listIterator();
        while (li.hasNext()){
            CellDefinition cell = li.next();
            AttributesImpl cellAtts =new AttributesImpl();
            cellAtts.addAttribute("","","expand","",cell.getExpand().name());
            cellAtts.addAttribute("","","name","",cell.getName());
            cellAtts.addAttribute("","","row","", TypeUtils.castToString(cell.getRowNumber()));
            cellAtts.addAttribute("","","col","", TypeUtils.castToString(cell.getColumnNumber()));
            handler.startElement("","","cell",cellAtts);

            CellStyle cellStyle =cell.getCellStyle();
            onWriteCellStyle(handler,cellStyle);

            Value value =cell.getValue();
            onWriteCellValue(handler,value);
            handler.endElement("","","cell");
        }
    }
    /**
     * Picks the value element by runtime type. A null value, or any type other than SimpleValue
     * and DatasetValue, writes nothing, so the cell has no value element.
     */
    protected void onWriteCellValue(TransformerHandler handler,Value value) throws SAXException {
        AttributesImpl valueAtts =new AttributesImpl();
        if(value instanceof SimpleValue){
            handler.startElement("","","simple-value",valueAtts);
            // The text sits in a CDATA section, so markup characters in it are kept as they are.
            // The text must be non-null because its char array and length are both read.
            handler.startCDATA();
            SimpleValue simpleValue = (SimpleValue)value;
            handler.characters(simpleValue.getValue().toCharArray(),0,simpleValue.getValue().length());
            handler.endCDATA();
            handler.endElement("","","simple-value");
        }else if(value instanceof DatasetValue){
            DatasetValue dsValue =(DatasetValue)value;

            valueAtts.addAttribute("","","dataset-name","",TypeUtils.castToString(dsValue.getDatasetName()));
            // Aggregate, order and mapping type are written by enum name, so all three must be
            // set. The dataset-value element carries only attributes and has no content.
            valueAtts.addAttribute("","","aggregate","",TypeUtils.castToString(dsValue.getAggregate().name()));
            valueAtts.addAttribute("","","property","",TypeUtils.castToString(dsValue.getProperty()));
            valueAtts.addAttribute("","","order","",TypeUtils.castToString(dsValue.getOrder().name()));
            valueAtts.addAttribute("","","mapping-type","",TypeUtils.castToString(dsValue.getMappingType().name()));
            handler.startElement("","","dataset-value",valueAtts);
            handler.endElement("","","dataset-value");
        }
    }
    /**
     * Writes the style attributes, then one child per border in the order left, right, top,
     * bottom. The style, its align and valign, and all four borders must be non-null because each
     * is dereferenced. With the single shared style built in ReportCreate, the same border object
     * is written four times under four element names.
     */
    protected void onWriteCellStyle(TransformerHandler handler,CellStyle cellStyle)throws SAXException{

        AttributesImpl cellStyleAtts =new AttributesImpl();
        cellStyleAtts.addAttribute("","","font-size","",TypeUtils.castToString(cellStyle.getFontSize()));
        cellStyleAtts.addAttribute("","","bgcolor","",cellStyle.getBgcolor());
        cellStyleAtts.addAttribute("","","align","",cellStyle.getAlign().name());
        cellStyleAtts.addAttribute("","","valign","",cellStyle.getValign().name());
        handler.startElement("","","cell-style",cellStyleAtts);

        Border borderLeft =cellStyle.getLeftBorder();
        Border borderRight =cellStyle.getRightBorder();
        Border borderTop =cellStyle.getTopBorder();
        Border borderBottom =cellStyle.getBottomBorder();

        onWriteCellStyleBoder(handler,"left-border",borderLeft);
        onWriteCellStyleBoder(handler,"right-border",borderRight);
        onWriteCellStyleBoder(handler,"top-border",borderTop);
        onWriteCellStyleBoder(handler,"bottom-border",borderBottom);

        handler.endElement("","","cell-style");
    }
    /**
     * Writes an empty element whose tag is borderName, carrying width, style name and color. The
     * name becomes the tag itself, so it must be a valid XML name such as left-border.
     */
    protected void onWriteCellStyleBoder(TransformerHandler handler,String borderName,Border border) throws SAXException {
        AttributesImpl boderStyleAtts =new AttributesImpl();
        boderStyleAtts.addAttribute("","","width","",TypeUtils.castToString(border.getWidth()));
        boderStyleAtts.addAttribute("","","style","",border.getStyle().name());
        boderStyleAtts.addAttribute("","","color","",border.getColor());
        handler.startElement("","",borderName,boderStyleAtts);
        handler.endElement("","",borderName);

    }
}
