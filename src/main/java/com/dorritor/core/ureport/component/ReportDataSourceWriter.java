/*
 * Writes data sources as nested SAX elements: datasource, then dataset, then one empty field
 * element per field. Each element opens before its children and closes after them. Only Spring
 * bean data sources are written. Bean datasets get name, type bean, method and clazz attributes.
 */
package com.dorritor.core.ureport.component;

import com.bstek.ureport.definition.dataset.BeanDatasetDefinition;
import com.bstek.ureport.definition.dataset.DatasetDefinition;
import com.bstek.ureport.definition.dataset.Field;
import com.bstek.ureport.definition.datasource.DatasourceDefinition;
import com.bstek.ureport.definition.datasource.SpringBeanDatasourceDefinition;

import java.util.List;
import java.util.ListIterator;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ReportDataSourceWriter extends ReportRowColumnWriter {
    /**
     * Writes one empty field element per field, in list order, with only its name attribute.
     */
    protected void onWriteFilelds(TransformerHandler handler, List<Field> fields) throws SAXException {
        ListIterator<Field> li =fields.listIterator();
        while (li.hasNext()){
            Field field =li.next();
            AttributesImpl fieldAtts =new AttributesImpl();
            fieldAtts.addAttribute("","","name","",field.getName());
            handler.startElement("","","field",fieldAtts);
            handler.endElement("","","field");
        }
    }

    /**
     * Every dataset gets a dataset element, but only a BeanDatasetDefinition gets attributes. Any
     * other dataset type is written with no attributes and is still followed by its fields. The
     * fields list must be non-null because it is iterated.
     */
    protected void onWriteDatasets(TransformerHandler handler, List<DatasetDefinition> datasets) throws SAXException {
        ListIterator<DatasetDefinition> li =datasets.listIterator();
        while (li.hasNext()){
            DatasetDefinition dataset = li.next();
            AttributesImpl datasetAtts =new AttributesImpl();//创建属性对象
            if (dataset instanceof BeanDatasetDefinition) {
                BeanDatasetDefinition beanDataset =(BeanDatasetDefinition)dataset;
                //属性
                datasetAtts.addAttribute("","","name","",beanDataset.getName());
                // The type attribute is the fixed text bean and is not read from the definition.
                datasetAtts.addAttribute("","","type","","bean");
                datasetAtts.addAttribute("","","method","",beanDataset.getMethod());
                datasetAtts.addAttribute("","","clazz","",beanDataset.getClazz());
            }
            handler.startElement("","","dataset",datasetAtts);
            //子元素field
            List<Field> fields =dataset.getFields();
            onWriteFilelds(handler,fields);
            handler.endElement("","","dataset");
        }
    }
    /**
     * Data sources that are not SpringBeanDatasourceDefinition produce no element at all. Datasets
     * of other types are handled differently: they still get an empty dataset element.
     */
    protected void onWriteDatasources(TransformerHandler handler,List<DatasourceDefinition> datasources) throws SAXException {
        ListIterator<DatasourceDefinition> li= datasources.listIterator();
        while(li.hasNext()){
            DatasourceDefinition datasource =li.next();
            AttributesImpl datasourceAtts =new AttributesImpl();
            if (datasource instanceof SpringBeanDatasourceDefinition) {
                 SpringBeanDatasourceDefinition sbdd =(SpringBeanDatasourceDefinition)datasource;
                datasourceAtts.addAttribute("","","name","",sbdd.getName());
                // The type is written by enum name, and the bean id goes under the attribute name
                // bean.
                datasourceAtts.addAttribute("","","type","",sbdd.getType().name());
                datasourceAtts.addAttribute("","","bean","",sbdd.getBeanId());
                //写头部位置
                handler.startElement("","","datasource",datasourceAtts);
                //写数组的开始位置
                List<DatasetDefinition> datasets =sbdd.getDatasets();
                onWriteDatasets(handler,datasets);
                //写头部的关闭位置
                handler.endElement("","","datasource");

            }
        }
    }
}
