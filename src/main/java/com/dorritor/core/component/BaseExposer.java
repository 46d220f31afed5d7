/*
 * Abstract bridge between typed query models and handler callbacks: each public operation takes
 * the session from SpringContext, turns the model into a fastjson JSONObject and passes it to the
 * matching onInsert, onUpdate, onDelete, onQuery or onSave of the handler S. Insert, update and
 * save first stamp creator, editor and time fields by reflection in initModel, so the stamped
 * values reach the payload. The WithReturn variants feed a successful write's returned data into
 * withReturn, which re-queries the written records by the handler's key field.
 */
package com.dorritor.core.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.product.model.BaseQueryModel;
import com.product.model.BeanConstant;
import com.product.model.ServiceResponse;
import com.product.model.ServiceSession;
import com.product.service.OperationFlag;
import com.product.util.MapAs;
import com.product.util.SpringContext;
import com.product.util.TypeUtils;
import com.dorritor.core.annotation.CreateTime;
import com.dorritor.core.annotation.Creator;
import com.dorritor.core.annotation.Editor;
import com.dorritor.core.annotation.ModifyTime;
import com.dorritor.core.service.BaseCompomentHandler;
import com.dorritor.core.service.OpLogService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public abstract class BaseExposer<T extends BaseQueryModel, S extends BaseCompomentHandler> {
    private final static Logger log= LoggerFactory.getLogger(BaseExposer.class);
    /**
     * Injected by Spring; logModel hands its arguments straight to it.
     */
    @Autowired
    private OpLogService opLogService;

    //对应于组件的获取数据对象集合，一般为集合名称
    protected abstract String getcollectionName();

    /**
     * Builds the paging and ordering part of a query: fields, order_direction and order_field are
     * copied only when non-empty, while page_no and page_size fall back to the BeanConstant
     * defaults when missing or not positive, so page_no 0 with page_size 20 yields the default
     * page and 20. A null model gives an empty map with no defaults.
     */
    protected Map<String, Object> getPageConfig(T model){
        Map<String, Object> pageMap=new HashMap<>();
        if(model!=null && model instanceof BaseQueryModel){
            String fields=model.getFields();
            String orderDirection=model.getOrder_direction();
            String orderField=model.getOrder_field();
            Integer pageno=model.getPage_no();
            Integer pageSize=model.getPage_size();


            if(!StringUtils.isEmpty(fields)){
                pageMap.put("fields",fields);
            }

            if(!StringUtils.isEmpty(orderDirection)){
                pageMap.put("order_direction",orderDirection);
            }

            if(!StringUtils.isEmpty(orderField)){
                pageMap.put("order_field",orderField);
            }

            if(pageno!=null && pageno>0){
                pageMap.put("page_no",pageno);
            }else{
                pageMap.put("page_no",BeanConstant.QueryPage.DEFAULT_PAGENO);
            }

            if(pageSize!=null && pageSize>0){
                pageMap.put("page_size",pageSize);
            }else{
                pageMap.put("page_size",BeanConstant.QueryPage.DEFAULT_PAGESIZE);
            }
        }
        return pageMap;
    }

    protected Map<String, Object> getViewConfig(T model){
        Map<String, Object> pageMap=getPageConfig(model);
        // Overrides whatever paging the model asked for, so a view fetches at most one record from
        // the first page.
        pageMap.put("page_no",BeanConstant.QueryPage.DEFAULT_PAGENO);
        pageMap.put("page_size",1);
        return pageMap;
    }

    /**
     * The paging map is merged last, so its keys replace model properties of the same name; a
     * model page_no of -1 ends up as the default page.
     */
    public JSONObject getQueryParam(T model){
        Map<String, Object> pageMap=getPageConfig(model);
        String paramsStr="{}";
        if(model!=null){
            JSONObject paramsObj=(JSONObject) TypeUtils.toJSON(model,true);
            paramsStr=paramsObj.toString();
        }
        // Reparsing the serialized text gives a fresh JSONObject, and a null model starts from an
        // empty one.
        JSONObject paramsObject=JSONObject.parseObject(paramsStr);
        paramsObject.putAll(pageMap);
        return paramsObject;
    }

    public JSONObject getViewParam(T model){
        Map<String, Object> pageMap=getViewConfig(model);
        String paramsStr="{}";
        if(model!=null){
            JSONObject paramsObj=(JSONObject) TypeUtils.toJSON(model,true);
            paramsStr=paramsObj.toString();
        }
        JSONObject paramsObject=JSONObject.parseObject(paramsStr);
        paramsObject.putAll(pageMap);
        return paramsObject;
    }

    /**
     * Write parameters carry only the model's properties, with no paging keys, and use the false
     * variant of TypeUtils.toJSON unlike the query builders.
     */
    public JSONObject getNormalParam(T model){
        String paramsStr="{}";
        if(model!=null){
            JSONObject paramsObj=(JSONObject) TypeUtils.toJSON(model,false);
            paramsStr=paramsObj.toString();
        }
        JSONObject paramsObject=JSONObject.parseObject(paramsStr);
        return paramsObject;
    }

    /**
     * Wraps the list as an array under the subclass collection name; a null list becomes an empty
     * array, so the handler always finds that key.
     */
    public JSONObject getNormalParam(List<T> model){
        JSONObject paramsObject=new JSONObject();
        if(model==null){
            paramsObject.put(getcollectionName(),new ArrayList<>());
        }else {
            JSONArray paramsList=(JSONArray) TypeUtils.toJSON(model,false);
            paramsObject.put(getcollectionName(),paramsList);
        }
        return paramsObject;
    }

    protected void logModel(ServiceSession session, T model, OperationFlag flag){
        opLogService.logger(session,model,flag);
    }

    /**
     * 按操作类型填充创建/更新人员及时间字段
     */
    protected void initModel(ServiceSession session, T model, OperationFlag flag){
        // Walks the class and every superclass so that annotated fields declared in parent models
        // are stamped too; the model must be non-null, as getClass is called on it.
        List<Field> fieldList=new ArrayList<>();
        Class<?> tempClass=model.getClass();
        while(tempClass!=null){
            fieldList.addAll(Arrays.asList(tempClass.getDeclaredFields()));//当前类及其父类
            tempClass=tempClass.getSuperclass();
        }
        for(Field field:fieldList){
            Object value=null;
            boolean assignFlag=false;
            // Only the first matching annotation, in the order Creator, CreateTime, Editor,
            // ModifyTime, counts for a field. Creator and creation time are set for Insert and
            // All, and for None only when the row's __flag is I, ignoring case.
            if(field.isAnnotationPresent(Creator.class)){
                //创建人员
                if(flag.equals(OperationFlag.Insert) || flag.equals(OperationFlag.All)){
                    value=session.getUser_code();
                    assignFlag=true;
                }else if(flag.equals(OperationFlag.None)){
                    if("I".equalsIgnoreCase(model.get__flag())){
                        value=session.getUser_code();
                        assignFlag=true;
                    }
                }
            }else if(field.isAnnotationPresent(CreateTime.class)){
                //创建时间
                if(flag.equals(OperationFlag.Insert) || flag.equals(OperationFlag.All)){
                    value=new Date();
                    assignFlag=true;
                }else if(flag.equals(OperationFlag.None)){
                    if("I".equalsIgnoreCase(model.get__flag())){
                        value=new Date();
                        assignFlag=true;
                    }
                }
            }else if(field.isAnnotationPresent(Editor.class)){
                //更新人员
                if(flag.equals(OperationFlag.Insert)
                        || flag.equals(OperationFlag.Update)
                        || flag.equals(OperationFlag.All)){
                    value=session.getUser_code();
                    assignFlag=true;
                }else if(flag.equals(OperationFlag.None)){
                    if("U".equalsIgnoreCase(model.get__flag())
                            || "I".equalsIgnoreCase(model.get__flag())){
                        value=session.getUser_code();
                        assignFlag=true;
                    }
                }
            }else if(field.isAnnotationPresent(ModifyTime.class)){
                //更新时间
                if(flag.equals(OperationFlag.Insert)
                        || flag.equals(OperationFlag.Update)
                        || flag.equals(OperationFlag.All)){
                    value=new Date();
                    assignFlag=true;
                }else if(flag.equals(OperationFlag.None)){
                    if("U".equalsIgnoreCase(model.get__flag())
                            || "I".equalsIgnoreCase(model.get__flag())){
                        value=new Date();
                        assignFlag=true;
                    }
                }
            }

            // Fields are written only when a case above chose a value, so unmatched fields keep
            // their content.
            if(assignFlag){
                // Needed because the stamped fields may be private or declared in a superclass.
                field.setAccessible(true);
                try {
                    field.set(model,value);
                } catch (Exception e) {
                    // The failure is logged and swallowed, so the remaining fields are still
                    // stamped and the operation continues.
                    log.error("初始化操作人员信息异常：{}",e.getMessage(),e);
                }
            }

        }

    }

    public ServiceResponse insert(S invoker,T model){
        ServiceSession session= SpringContext.getSession();
        // Stamping must come before serialization, or the creator and time values would not reach
        // the payload.
        initModel(session,model,OperationFlag.Insert);
        JSONObject paramsObject=getNormalParam(model);
        log.info("insert:{}",paramsObject.toString());
        return invoker.onInsert(session,paramsObject);
    }

    /**
     * Turns a write response into a follow-up query: on return code 0, a List result becomes an
     * $in filter on the handler's key field and a Map result adds its key field value, if present,
     * as an equality filter; any other result type gives failure 50008. A non-zero code is
     * returned unchanged, and null paging values take the defaults.
     */
    protected ServiceResponse withReturn(ServiceResponse response, S invoker, Integer pageno, Integer pageSize){
        ServiceSession session= SpringContext.getSession();
        JSONObject paramsObject=new JSONObject();
        if(pageno==null)pageno=BeanConstant.QueryPage.DEFAULT_PAGENO;
        if(pageSize==null)pageSize=BeanConstant.QueryPage.DEFAULT_PAGESIZE;
        paramsObject.put("page_no",pageno);
        paramsObject.put("page_size",pageSize);
        if("0".equals(response.getReturncode())){
            Object data=response.getData();
            if(data instanceof List){
                List<Object> dataList=(List<Object>) data;
                paramsObject.put(invoker.getKeyfieldName(),MapAs.of("$in",dataList));
            }else if(data instanceof Map){
                Map<String,Object> dataMap=(Map<String,Object>) data;
                if(dataMap.containsKey(invoker.getKeyfieldName())){
                    paramsObject.put(invoker.getKeyfieldName(),dataMap.get(invoker.getKeyfieldName()));
                }
            }else{
                return ServiceResponse.buildFailure(session,"50008","未能识别更新返回结果");
            }
            return invoker.onQuery(session,paramsObject);
        }else{
            return response;
        }
    }

    /**
     * 插入带返回的结果
     */
    public ServiceResponse insertWithReturn(S invoker,T model){
        ServiceResponse response=insert(invoker,model);
        // The model's page values pass through as they are, so zero or negative numbers are not
        // replaced here as in getPageConfig.
        return withReturn(response,invoker,model.getPage_no(),model.getPage_size());
    }

    public ServiceResponse delete(S invoker,T model){
        ServiceSession session= SpringContext.getSession();
        JSONObject paramsObject=getNormalParam(model);
        log.info("delete:{}",paramsObject.toString());
        return invoker.onDelete(session,paramsObject);
    }

    public ServiceResponse query(S invoker,T model){
        ServiceSession session= SpringContext.getSession();
        JSONObject paramsObject=getQueryParam(model);
        log.info("query:{}",paramsObject.toString());
        return invoker.onQuery(session,paramsObject);
    }

    public ServiceResponse save(S invoker,List<T> model) throws Exception{
        ServiceSession session= SpringContext.getSession();
        if(model!=null){
            for(T rowModel:model){
                // OperationFlag.None lets each row's own __flag decide which fields are stamped;
                // every row must be non-null.
                initModel(session,rowModel,OperationFlag.None);
            }
        }
        JSONObject paramsObject=new JSONObject();
        if(model==null){
            paramsObject.put(getcollectionName(),new ArrayList<>());
        }else {
            JSONArray paramsList=(JSONArray) TypeUtils.toJSON(model,false);
            paramsObject.put(getcollectionName(),paramsList);
        }
        log.info("save:{}", paramsObject.toString());
        return invoker.onSave(session,paramsObject);
    }

    public ServiceResponse saveWithReturn(S invoker,List<T> model) throws Exception{
        ServiceResponse response=save(invoker,model);
        // Page size 9999 lets the follow-up query return the saved records in one page, up to that
        // many.
        return withReturn(response,invoker,BeanConstant.QueryPage.DEFAULT_PAGENO,9999);
    }

    public ServiceResponse update(S invoker,T model){
        ServiceSession session= SpringContext.getSession();
        // Update stamps only the editor and modify time, leaving creator fields as the model holds
        // them.
        initModel(session,model,OperationFlag.Update);
        JSONObject paramsObject=getNormalParam(model);
        log.info("update:{}",paramsObject.toString());
        return invoker.onUpdate(session,paramsObject);
    }

    public ServiceResponse updateWithReturn(S invoker,T model){
        ServiceResponse response=update(invoker,model);
        return withReturn(response,invoker,model.getPage_no(),model.getPage_size());
    }

    public ServiceResponse view(S invoker,T model){
        ServiceSession session= SpringContext.getSession();
        JSONObject paramsObject=getViewParam(model);
        log.info("view:{}",paramsObject.toString());
        ServiceResponse response=invoker.onQuery(session,paramsObject);
        // On success the first record of the array named by the handler's getCollectionName
        // replaces the whole response data, wrapped in a map under that name, so {items:[r1]}
        // becomes {items:r1}; a missing or empty array leaves the data as returned.
        if("0".equals(response.getReturncode())){
            JSONObject data=(JSONObject) TypeUtils.toJSON(response.getData(),true);
            List<?> dataList=data.getJSONArray(invoker.getCollectionName());
            if(!StringUtils.isEmpty(dataList) && dataList.size()>0){
                Map<String,Object> dataMap=new HashMap<String,Object>();
                response.setData(dataMap);
                if(dataList.size()>0){
                    dataMap.put(invoker.getCollectionName(),dataList.stream().findFirst().get());
                }
            }
        }
        return response;
    }

}
