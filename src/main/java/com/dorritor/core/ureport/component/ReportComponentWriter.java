/*
 * Builds search-form model objects and writes them as nested SAX elements. A search-form holds
 * grid elements, each grid holds col elements, and each col holds input-text, button-submit or
 * button-reset elements. The create methods fill in fixed or passed-in settings and log their
 * inputs at info level. The onWrite methods walk the tree from the top down: each opens its
 * element, hands its children to the next level down, then closes it. ReportCellWriter adds cell
 * writing on top of these helpers.
 */
package com.dorritor.core.ureport.component;

import com.alibaba.fastjson.util.TypeUtils;
import com.bstek.ureport.definition.searchform.Align;
import com.bstek.ureport.definition.searchform.ColComponent;
import com.bstek.ureport.definition.searchform.Component;
import com.bstek.ureport.definition.searchform.FormPosition;
import com.bstek.ureport.definition.searchform.GridComponent;
import com.bstek.ureport.definition.searchform.LabelPosition;
import com.bstek.ureport.definition.searchform.ResetButtonComponent;
import com.bstek.ureport.definition.searchform.SearchForm;
import com.bstek.ureport.definition.searchform.SubmitButtonComponent;
import com.bstek.ureport.definition.searchform.TextInputComponent;

import java.util.List;
import java.util.ListIterator;

import javax.xml.transform.sax.TransformerHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ReportComponentWriter {
    private static final Logger log = LoggerFactory.getLogger(ReportComponentWriter.class);
    /**
     * Places the form above the report with FormPosition.up. onWriteSearchForm writes only the
     * GridComponent entries of this list, so the components passed in should be grids.
     */
    protected SearchForm createSearchForm(List<Component> components) {
        SearchForm component =new SearchForm();
        component.setFormPosition(FormPosition.up);
        component.setComponents(components);
        return component;
    }
    /**
     * Creates a grid with fixed settings: type GridCustom and the border hidden. Width 1 and color
     * #cccccc are still set, and onWriteGridComponent writes them out.
     */
    protected GridComponent createGridComponent(List<ColComponent> cols){
        GridComponent component =new GridComponent();
        component.setType("GridCustom");
        component.setShowBorder(false);
        component.setBorderWidth(1);
        component.setBorderColor("#cccccc");
        component.setCols(cols);
        return component;
    }
    /**
     * The size is kept as given and written as the col element's size attribute.
     * onWriteColComponent writes the children.
     */
    protected ColComponent createColComponent(int size,List<Component> children){
        ColComponent component =new ColComponent();
        component.setSize(size);
        component.setChildren(children);
        return component;
    }
    /**
     * Builds a text input bound to the named report parameter. Each call logs its arguments once
     * at info level.
     */
    protected TextInputComponent createTextInput(String bindParameter,String label,String type,LabelPosition labelPosition){
        TextInputComponent component =new TextInputComponent();
        component.setBindParameter(bindParameter);
        component.setLabel(label);
        component.setType(type);
        component.setLabelPosition(labelPosition);
        log.info("createTextInput bindParameter:{} label:{} labelPosition:{}",bindParameter,label,labelPosition);
        return component;
    }
    /**
     * Submit and reset buttons are built the same way. Only the component class and the log text
     * differ.
     */
    protected SubmitButtonComponent createSubmitButton(String label,String style,String type,Align align){
        SubmitButtonComponent btn =new SubmitButtonComponent();
        btn.setLabel(label);
        btn.setStyle(style);
        btn.setType(type);
        btn.setAlign(align);
        log.info("createSubmitButton label:{} style:{} type:{} align:{}",label,style,type,align);
        return btn;
    }
    protected ResetButtonComponent createResetButton(String label,String style,String type,Align align){
        ResetButtonComponent btn =new ResetButtonComponent();
        btn.setLabel(label);
        btn.setStyle(style);
        btn.setType(type);
        btn.setAlign(align);
        log.info("createResetButton label:{} style:{} type:{} align:{}",label,style,type,align);
        return btn;
    }
    /**
     * Writes an empty input-text element. castToString turns the label-position enum into its
     * toString form.
     */
    protected void onWriteTextInputComponent(TransformerHandler handler,TextInputComponent component) throws SAXException {
        AttributesImpl colAtts =new AttributesImpl();
        colAtts.addAttribute("","","label","", TypeUtils.castToString(component.getLabel()));
        colAtts.addAttribute("","","type","", TypeUtils.castToString(component.getType()));
        colAtts.addAttribute("","","label-position","", TypeUtils.castToString(component.getLabelPosition()));
        colAtts.addAttribute("","","bind-parameter","", TypeUtils.castToString(component.getBindParameter()));
        handler.startElement("","","input-text",colAtts);
        handler.endElement("","","input-text");
    }
    /**
     * Writes an empty button-submit element with label, align, type and style. The reset writer
     * below differs only in its element name.
     */
    protected void onWriteSubmitButtonComponent(TransformerHandler handler,SubmitButtonComponent component) throws SAXException {
        AttributesImpl colAtts =new AttributesImpl();
        colAtts.addAttribute("","","label","", TypeUtils.castToString(component.getLabel()));
        colAtts.addAttribute("","","align","", TypeUtils.castToString(component.getAlign()));
        colAtts.addAttribute("","","type","", TypeUtils.castToString(component.getType()));
        colAtts.addAttribute("","","style","", TypeUtils.castToString(component.getStyle()));
        handler.startElement("","","button-submit",colAtts);
        handler.endElement("","","button-submit");
    }
    protected void onWriteResetButtonComponent(TransformerHandler handler,ResetButtonComponent component) throws SAXException {
        AttributesImpl colAtts =new AttributesImpl();
        colAtts.addAttribute("","","label","", TypeUtils.castToString(component.getLabel()));
        colAtts.addAttribute("","","align","", TypeUtils.castToString(component.getAlign()));
        colAtts.addAttribute("","","type","", TypeUtils.castToString(component.getType()));
        colAtts.addAttribute("","","style","", TypeUtils.castToString(component.getStyle()));
        handler.startElement("","","button-reset",colAtts);
        handler.endElement("","","button-reset");
    }
    /**
     * Opens a col element with its size, writes each child by runtime type, then closes it.
     * Children of any other type are skipped without output. The children list must be non-null
     * because it is iterated.
     */
    protected void onWriteColComponent(TransformerHandler handler,ColComponent colComponent)throws SAXException{
        AttributesImpl colAtts =new AttributesImpl();
        colAtts.addAttribute("","","size","", TypeUtils.castToString(colComponent.getSize()));
        handler.startElement("","","col",colAtts);
        ListIterator<Component> li =colComponent.getChildren().listIterator();
        while (li.hasNext()){
            Component component = li.next();
            if(component instanceof TextInputComponent){
                onWriteTextInputComponent(handler,(TextInputComponent)component);
            }else if(component instanceof SubmitButtonComponent){
                onWriteSubmitButtonComponent(handler,(SubmitButtonComponent)component);
            }else if(component instanceof ResetButtonComponent){
                onWriteResetButtonComponent(handler,(ResetButtonComponent)component);
            }
        }
        handler.endElement("","","col");
    }
    /**
     * Writes the grid attributes, with show-border given as true or false, then one col element
     * per column in list order.
     */
    protected void onWriteGridComponent(TransformerHandler handler,GridComponent gridComponent)throws SAXException{
        AttributesImpl gridAtts =new AttributesImpl();
        gridAtts.addAttribute("","","show-border","", TypeUtils.castToString(gridComponent.isShowBorder()));
        gridAtts.addAttribute("","","type","", TypeUtils.castToString(gridComponent.getType()));
        gridAtts.addAttribute("","","border-width","", TypeUtils.castToString(gridComponent.getBorderWidth()));
        gridAtts.addAttribute("","","border-color","", TypeUtils.castToString(gridComponent.getBorderColor()));
        handler.startElement("","","grid",gridAtts);
        ListIterator<ColComponent> li = gridComponent.getCols().listIterator();
        while (li.hasNext()){
            ColComponent component =li.next();
            onWriteColComponent(handler,component);
        }
        handler.endElement("","","grid");
    }
    /**
     * Writes the form position, then only the GridComponent entries. Inputs or buttons placed
     * straight in the form produce no output, so they must sit inside a grid's cols.
     */
    protected void onWriteSearchForm(TransformerHandler handler,SearchForm searchForm) throws SAXException{
        AttributesImpl searchFormAtts =new AttributesImpl();
        searchFormAtts.addAttribute("","","form-position","", TypeUtils.castToString(searchForm.getFormPosition()));
        handler.startElement("","","search-form",searchFormAtts);
        ListIterator<Component> li = searchForm.getComponents().listIterator();
        while (li.hasNext()){
            Component component = li.next();
            if (component instanceof GridComponent) {
                GridComponent gridComponent = (GridComponent)component;
                onWriteGridComponent(handler,gridComponent);
            }
        }
        handler.endElement("","","search-form");
    }
}
