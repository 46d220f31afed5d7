/*
 * Writes operation-log entries for models whose class has an @OpLog annotation with required set,
 * using JDBC only to read the stored row before a change. logger takes the operation from the flag
 * argument or the model's __flag property and dispatches to onInsert, onUpdate or onDelete. Each
 * builds a base entry with initModel; update and delete then fetch the stored row through
 * initOriginalModel and onQuery and rewrite the key and content text with stored values. Every
 * finished entry goes to onRecoder.
 */
package com.dorritor.core.component;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.product.model.BaseQueryModel;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.product.util.TypeUtils;
import com.dorritor.core.annotation.OpLog;
import com.dorritor.core.model.OpLogModel;
import com.dorritor.core.service.OpLogService;
import com.dorritor.core.util.SnowFlakeID;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Registered only when a JdbcTemplate bean is present in the context.
 */
@Component
@ConditionalOnBean(JdbcTemplate.class)
public class OpLogServiceImpl implements OpLogService {

    private static final Logger log = LoggerFactory.getLogger(OpLogServiceImpl.class);

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * One generator per service instance supplies the opId of every entry.
     */
    private SnowFlakeID snowFlake = new SnowFlakeID(2L,3L);

    /**
     * 根据参数query_sql查询源数据,源数据集合
     * @param query_sql
     * @param dataID
     * @return
     */
    public List<Map<String,Object>> onQuery(String query_sql,Long dataID){
        log.info("OpLogServiceImpl.onQuery({},{})",query_sql,dataID);
        // The SQL must contain exactly one positional parameter, which is bound to dataID.
        return jdbcTemplate.queryForList(query_sql,dataID);
    }

    /**
     * 进行日志记录的最终处理,此处为本方法需重写
     * @param oplogModel
     */
    public void onRecoder(OpLogModel oplogModel) {
        // Logs the whole entry as JSON at error level; nothing else stores it here.
        log.error("本行记录日志:{}",JSON.toJSONString(oplogModel));
    }

    /**
     * 生成参数以及日志输出内容模型
     * @param session
     * @param wraper
     * @param opLog
     * @param <T>
     * @return
     */
    protected <T extends BaseQueryModel> OpLogModel initModel(ServiceSession session,BeanWrapper wraper,OpLog opLog){
        //1：生成参数
        OpLogModel response = new OpLogModel();
        // Values are read through the BeanWrapper in annotation order and joined with commas, with
        // nulls written as "null": businessKeys {id, name} holding 7 and null give "7,null".
        // Spring's BeanWrapper throws for a property name the model cannot read.
        String [] businessKeys = opLog.businessKeys();
        String [] contentKeys = opLog.contentKeys();
        List<Object> keyList = new ArrayList<>();
        for (String fieldName : businessKeys){
            Object value = wraper.getPropertyValue(fieldName);
            keyList.add(value);
        }
        List<Object> contentList = new ArrayList<>();
        for (String fieldName : contentKeys){
            Object value = wraper.getPropertyValue(fieldName);
            contentList.add(value);
        }
        response.setOpId(snowFlake.nextId());
        response.setOperator( session.getUser_code() );
        response.setOperatDate( new Date() );
        //2:输出日志内容
        response.setBusinessKey( Joiner.on(",").useForNull("null").join(keyList) );
        response.setContent( Joiner.on(",").useForNull("null").join(contentList) );
        return response;
    }

    /**
     * 从数据库中取出需要修改之前的原内容
     * @param session
     * @param wraper
     * @param opLog
     * @return
     */
    protected Map<String,Object> initOriginalModel(ServiceSession session,BeanWrapper wraper,OpLog opLog){
        //1：生成参数
        String tableName = opLog.collectionName();
        String idKey = opLog.idKey();
        // Table and id column names from the annotation are formatted into the SQL text, while the
        // id value is bound as a parameter; only the first returned row is used, and no row gives
        // null.
        String query_sql = String.format("SELECT * FROM %1$s WHERE %2$s=?",tableName,idKey);
        Long dataID = TypeUtils.castToLong(wraper.getPropertyValue(idKey));
        List<Map<String,Object>> dataList = onQuery(query_sql,dataID);
        Optional<Map<String,Object>> optional = dataList.stream().findFirst();
        if ( optional.isPresent() ){
            return optional.get();
        }
        return null;
    }

    /**
     * A null source or an absent key returns the default, but a key present with a null value
     * returns null. The cast is unchecked, so the caller's expected type is not verified.
     */
    protected <T> T getValue(Map<String,Object> source,String keyName,T defaultValue){
        if ( source == null ){
            return defaultValue;
        }
        if ( !source.containsKey(keyName) ){
            return defaultValue;
        }
        return (T)source.get(keyName);
    }

    /**
     * Insert entries keep the plain joined values produced by initModel.
     */
    protected void onInsert(ServiceSession session,BeanWrapper wraper,OpLog opLog){
        //1：生成参数以及内容
        OpLogModel oplogModel = initModel(session,wraper,opLog);
        oplogModel.setOperType("增加");
        onRecoder(oplogModel);
    }

    protected void onUpdate(ServiceSession session,BeanWrapper wraper,OpLog opLog){
        //1：生成参数
        OpLogModel oplogModel = initModel(session,wraper,opLog);
        oplogModel.setOperType("修改");
        //2:根据ID先查原始model
        Map<String,Object> originalMap = initOriginalModel(session,wraper,opLog);
        //3:输出日志内容
        String [] businessKeys = opLog.businessKeys();
        String [] contentKeys = opLog.contentKeys();
        // The initModel text is replaced with one "field:old -> new" item per key, old values
        // looked up by property name in the stored row: status going from 1 to 2 reads "status:1
        // -> 2", and with no stored row or column it reads "status:none -> 2".
        List<Object> keyList = new ArrayList<>();
        for (String fieldName : businessKeys){
            Object newValue = wraper.getPropertyValue(fieldName);
            Object oldValue = getValue(originalMap,fieldName,"none");
            String keyValue = String.format("%1$s:%2$s -> %3$s",fieldName,TypeUtils.castToString(oldValue),TypeUtils.castToString(newValue));
            keyList.add(keyValue);
        }
        List<Object> contentList = new ArrayList<>();
        for (String fieldName : contentKeys){
            Object newValue = wraper.getPropertyValue(fieldName);
            Object oldValue = getValue(originalMap,fieldName,"none");
            String contentValue = String.format("%1$s:%2$s -> %3$s",fieldName,TypeUtils.castToString(oldValue),TypeUtils.castToString(newValue));
            contentList.add(contentValue);
        }
        oplogModel.setBusinessKey( Joiner.on(",").useForNull("null").join(keyList) );
        oplogModel.setContent( Joiner.on(",").useForNull("null").join(contentList) );
        //4：实现日志记录
        onRecoder(oplogModel);
    }

    protected void onDelete(ServiceSession session,BeanWrapper wraper,OpLog opLog){
        //1：生成参数
        OpLogModel oplogModel = initModel(session,wraper,opLog);
        //2:根据ID先查原始model
        Map<String,Object> originalMap = initOriginalModel(session,wraper,opLog);
        // Only stored values are written, as "field:old" items such as "status:1", or
        // "status:none" when the row or column is missing; the model's own values serve only for
        // the id lookup and the base entry that gets overwritten.
        oplogModel.setOperType("删除");
        //3:输出日志内容
        String [] businessKeys = opLog.businessKeys();
        String [] contentKeys = opLog.contentKeys();
        List<Object> keyList = new ArrayList<>();
        for (String fieldName : businessKeys){
            Object oldValue = getValue(originalMap,fieldName,"none");
            String keyValue = String.format("%1$s:%2$s",fieldName,TypeUtils.castToString(oldValue));
            keyList.add(keyValue);
        }
        List<Object> contentList = new ArrayList<>();
        for (String fieldName : contentKeys){
            Object oldValue = getValue(originalMap,fieldName,"none");
            String contentValue = String.format("%1$s:%2$s",fieldName,TypeUtils.castToString(oldValue));
            contentList.add(contentValue);
        }
        oplogModel.setBusinessKey( Joiner.on(",").useForNull("null").join(keyList) );
        oplogModel.setContent( Joiner.on(",").useForNull("null").join(contentList) );
        //4：实现日志记录
        onRecoder(oplogModel);
    }

    @Override
    public <T extends BaseQueryModel> void logger(ServiceSession session,T model,OperationFlag flag) {
        Class<?> opClass = model.getClass();
        // Classes without @OpLog, or with required false, are not logged.
        if ( opClass.isAnnotationPresent(OpLog.class) ){
            OpLog opLog = opClass.getAnnotation(OpLog.class);
            if ( opLog.required() ){
                BeanWrapper wraper = new BeanWrapperImpl(model);
                // The model must expose a readable __flag property, because it is read before the
                // flag is checked and BeanWrapper throws for an unknown property.
                Object operationFlag = wraper.getPropertyValue("__flag");
                // Only OperationFlag.None is resolved from __flag, using I, U or D ignoring case;
                // an explicit flag wins, and an unrecognised __flag leaves None, so nothing is
                // logged.
                if ( OperationFlag.None.equals(flag) ){
                    if ( "I".equalsIgnoreCase(String.valueOf(operationFlag)) ) {
                        flag = OperationFlag.Insert;
                    }
                    else if ( "U".equalsIgnoreCase(String.valueOf(operationFlag)) ){
                        flag = OperationFlag.Update;
                    }
                    else if ( "D".equalsIgnoreCase(String.valueOf(operationFlag)) ){
                        flag = OperationFlag.Delete;
                    }
                }
                if ( OperationFlag.Insert.equals(flag) ){
                    onInsert(session,wraper,opLog);
                }
                else if ( OperationFlag.Update.equals(flag) ){
                    onUpdate(session,wraper,opLog);
                }
                else if ( OperationFlag.Delete.equals(flag) ){
                    onDelete(session,wraper,opLog);
                }
            }
        }
    }
}
