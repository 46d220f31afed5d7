/*
 * Holds constants in nested classes; QueryPage holds the paging defaults.
 */
package com.product.model;

public class BeanConstant {
    /**
     * 分页默认值，页码从0开始
     */
    public static class QueryPage {
        public static final int DEFAULT_PAGENO=0;
        public static final int DEFAULT_PAGESIZE=20;
    }
}
