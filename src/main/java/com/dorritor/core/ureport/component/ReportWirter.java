/*
 * Serializes a ureport ReportDefinition to XML through a JAXP SAX TransformerHandler, streaming
 * events straight to an output stream instead of building a DOM. The file overload opens the
 * target and hands it to the stream overload. That overload opens the ureport root, calls the
 * inherited section writers in a fixed order and closes the root. The paper section is built here
 * from the definition's Paper, and configuration, SAX or I/O failures are rethrown as
 * IllegalStateException naming the file or the report.
 */
package com.dorritor.core.ureport.component;

import com.alibaba.fastjson.util.TypeUtils;
import com.bstek.ureport.definition.Paper;
import com.bstek.ureport.definition.ReportDefinition;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes a whole report definition as one UTF-8 ureport document: cells, rows, columns,
 * datasources, the paper and, when there is one, the search form.
 */
public class ReportWirter extends ReportDataSourceWriter {

    public void writerXML(ReportDefinition report, String fileName) {
        // FileOutputStream creates or truncates the file, and try-with-resources closes it even
        // when writing fails.
        try (OutputStream outputStream =new FileOutputStream(fileName)){
            writerXML(report,outputStream);
        } catch (IOException e) {
            throw new IllegalStateException("写入报表文件失败："+fileName,e);
        }
    }

    /**
     * The stream is flushed but not closed; closing it is left to the caller.
     */
    public void writerXML(ReportDefinition report, OutputStream outputStream) {
        try {
            // The cast relies on the default TransformerFactory also being a
            // SAXTransformerFactory, as the JDK's built-in one is.
            SAXTransformerFactory factory =(SAXTransformerFactory) SAXTransformerFactory.newInstance();
            TransformerHandler handler =factory.newTransformerHandler();
            handler.getTransformer().setOutputProperty(OutputKeys.ENCODING,"UTF-8");
            handler.getTransformer().setOutputProperty(OutputKeys.INDENT,"yes");
            // The result must be set before startDocument, or the handler has nowhere to send its
            // events.
            handler.setResult(new StreamResult(outputStream));
            handler.startDocument();
            handler.startElement("","","ureport",new AttributesImpl());
            onWriteCells(handler,report.getCells());
            onWriteRows(handler,report.getRows());
            onWriteColumns(handler,report.getColumns());
            onWriteDatasources(handler,report.getDatasources());
            onWritePaper(handler,report.getPaper());
            if(report.getSearchForm()!=null){
                onWriteSearchForm(handler,report.getSearchForm());
            }
            handler.endElement("","","ureport");
            handler.endDocument();
            outputStream.flush();
        } catch (TransformerConfigurationException | SAXException | IOException e) {
            throw new IllegalStateException("生成报表定义失败："+report.getReportFullName(),e);
        }
    }

    /**
     * The four enum-valued properties (paper type, orientation, paging mode and HTML alignment)
     * are written with name(), so all four must be non-null or this throws NullPointerException.
     * Numbers and the boolean go through castToString, so column-enabled false becomes "false".
     */
    protected void onWritePaper(TransformerHandler handler, Paper paper) throws SAXException {
        AttributesImpl paperAtts =new AttributesImpl();
        paperAtts.addAttribute("","","type","",paper.getPaperType().name());
        paperAtts.addAttribute("","","width","", TypeUtils.castToString(paper.getWidth()));
        paperAtts.addAttribute("","","height","", TypeUtils.castToString(paper.getHeight()));
        paperAtts.addAttribute("","","orientation","",paper.getOrientation().name());
        paperAtts.addAttribute("","","paging-mode","",paper.getPagingMode().name());
        paperAtts.addAttribute("","","fixrows","", TypeUtils.castToString(paper.getFixRows()));
        paperAtts.addAttribute("","","left-margin","", TypeUtils.castToString(paper.getLeftMargin()));
        paperAtts.addAttribute("","","right-margin","", TypeUtils.castToString(paper.getRightMargin()));
        paperAtts.addAttribute("","","top-margin","", TypeUtils.castToString(paper.getTopMargin()));
        paperAtts.addAttribute("","","bottom-margin","", TypeUtils.castToString(paper.getBottomMargin()));
        paperAtts.addAttribute("","","column-enabled","", TypeUtils.castToString(paper.isColumnEnabled()));
        paperAtts.addAttribute("","","column-count","", TypeUtils.castToString(paper.getColumnCount()));
        paperAtts.addAttribute("","","column-margin","", TypeUtils.castToString(paper.getColumnMargin()));
        paperAtts.addAttribute("","","html-report-align","",paper.getHtmlReportAlign().name());
        paperAtts.addAttribute("","","html-interval-refresh-value","", TypeUtils.castToString(paper.getHtmlIntervalRefreshValue()));
        // The background image value is added as it is, with no conversion.
        paperAtts.addAttribute("","","bg-image","",paper.getBgImage());
        handler.startElement("","","paper",paperAtts);
        handler.endElement("","","paper");
    }
}
