/*
 * Reflection helper that tells whether a bean field is transient.
 */
package com.product.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class AbstractEntityBean {
    /**
     * 判断bean类或其父类是否将该字段声明为transient
     */
    public static boolean isTransientField(Class<?> beanClass, String fieldName){
        // Walks from the class up through its superclasses, and the nearest declaring class
        // decides; with no match, or a null class, the result is false.
        for(Class<?> tempClass=beanClass;tempClass!=null;tempClass=tempClass.getSuperclass()){
            for(Field field:tempClass.getDeclaredFields()){
                if(field.getName().equals(fieldName)){
                    return Modifier.isTransient(field.getModifiers());
                }
            }
        }
        return false;
    }
}
