/*
 * Runs a structured query against a relational database: the JSON parameters are converted into
 * Spring Data MongoDB Criteria by CustomQueryConvert, assembled into a Query, rendered as SQL with
 * bound parameters by QuerySelectExtractor and executed through JdbcTemplate. Instances are
 * created only through with, which also runs init.
 */
package com.product.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.product.model.ServiceSession;
import com.product.service.QueryConvertHandler;
import com.product.storage.parser.QuerySelectExtractor;
import com.product.util.MapAs;
import com.dorritor.core.component.CustomQueryConvert;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

public class JdbcTemplateQuery implements TemplateQuery{
    private final static Logger log= LoggerFactory.getLogger(JdbcTemplateQuery.class);
    private JdbcTemplate jdbcTemplate;
    private QueryConvertHandler convert;
    private Map<String, Integer> identifyMap;

    private void init(){
        // Paging and ordering keys passed to every onConvert call alongside the parameters.
        identifyMap= MapAs.of("fields",1,"order_direction",1,"order_field",1,"page_no",1,"page_size",1);
        convert=new CustomQueryConvert();
    }

    public static TemplateQuery with(JdbcTemplate jdbcTemplate){
        return new JdbcTemplateQuery(jdbcTemplate);
    }

    private JdbcTemplateQuery(JdbcTemplate jdbcTemplate){
        this.jdbcTemplate=jdbcTemplate;
        init();
    }

    /**
     * Returns the first method declared on this class with the given name, or null if none
     * matches; inherited methods are not searched.
     */
    private Method getMethod(String methodName){
        Method[] methods=this.getClass().getDeclaredMethods();
        for(Method method:methods){
            if(methodName.equals(method.getName())){
                return method;
            }
        }
        return null;
    }

    @Override
    public <T> List<T> query(ServiceSession session, JSONObject paramsObject, String collectionName, Class<T> classzz) {
        List<Criteria> criteriaList=convert.onConvert(paramsObject,identifyMap,classzz);
        Query query=convert.baseCreateQuery(new Query(),criteriaList);
        log.debug("before:{} \r\nafter:{}",JSON.toJSONString(paramsObject),query.toString());
        QuerySelectExtractor extractor=new QuerySelectExtractor(collectionName,query,"");
        String querySQL=extractor.getQueryForSQL();
        // Parameters are bound positionally in the order the extractor collected them, and each
        // row is mapped onto classzz by matching column names to properties.
        return jdbcTemplate.query(querySQL,new BeanPropertyRowMapper<>(classzz),extractor.getParameters().toArray());
    }


}
