/*
 * Runtime-visible marker for model classes whose inserts, edits, deletes and list queries should
 * be operation-logged; subclasses inherit it, and idKey has no default, so every use must name the
 * business ID field.
 */
package com.dorritor.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 操作日志处理 贴在需要记录操作日志的插入 编辑 删除 查询列表
 * 每个插入或者编辑对象都需要 该注解进行标注
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface OpLog {
    boolean required() default false;          			//是否记录操作日志
    String idKey();            					// 定义插入或者编辑的对象业务主键ID
    String[] businessKeys() default {};    				// 定义业务主键
    String name() default "修改";                         	//操作版块名称
    String collectionName() default "基础表";				//操作集合名称
    String[] contentKeys() default {};              	//操作日志内容字段 一般为对象中的属性字段名称
}
