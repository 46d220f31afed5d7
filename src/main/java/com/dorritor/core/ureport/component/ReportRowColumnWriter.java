/*
 * Emits the row and column sections of a ureport XML document as SAX events into a
 * TransformerHandler that the caller supplies. Each definition becomes one empty element whose
 * attributes carry its numbers. Both methods keep list order and add no wrapping element, so the
 * caller places them inside its own root.
 */
package com.dorritor.core.ureport.component;

import com.alibaba.fastjson.util.TypeUtils;
import com.bstek.ureport.definition.ColumnDefinition;
import com.bstek.ureport.definition.RowDefinition;

import java.util.List;
import java.util.ListIterator;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes rows as row elements (row-number, height, and band when set) and columns as column
 * elements (col-number, width).
 */
public class ReportRowColumnWriter extends ReportCellWriter {

    protected void onWriteRows(TransformerHandler handler, List<RowDefinition> rows) throws SAXException {
        ListIterator<RowDefinition> li =rows.listIterator();
        while (li.hasNext()){
            RowDefinition row =li.next();
            AttributesImpl rowAtts =new AttributesImpl();
            // Numbers go through fastjson's castToString, so a row number of 3 and a height of 18
            // are written as "3" and "18".
            rowAtts.addAttribute("","","row-number","", TypeUtils.castToString(row.getRowNumber()));
            rowAtts.addAttribute("","","height","", TypeUtils.castToString(row.getHeight()));
            if(row.getBand()!=null){
                rowAtts.addAttribute("","","band","",row.getBand().name());
            }
            // The element is started and ended at once, so rows carry no child content.
            handler.startElement("","","row",rowAtts);
            handler.endElement("","","row");
        }
    }

    protected void onWriteColumns(TransformerHandler handler, List<ColumnDefinition> columns) throws SAXException {
        ListIterator<ColumnDefinition> li =columns.listIterator();
        while (li.hasNext()){
            ColumnDefinition column =li.next();
            AttributesImpl columnAtts =new AttributesImpl();
            columnAtts.addAttribute("","","col-number","", TypeUtils.castToString(column.getColumnNumber()));
            columnAtts.addAttribute("","","width","", TypeUtils.castToString(column.getWidth()));
            handler.startElement("","","column",columnAtts);
            handler.endElement("","","column");
        }
    }
}
