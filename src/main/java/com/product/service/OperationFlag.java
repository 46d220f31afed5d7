/*
 * EmployeeExposer passes Insert, Update or Delete for single calls and None from save.
 */
package com.product.service;

/**
 * 操作类型，None时按每行的__flag判断
 */
public enum OperationFlag {
    Insert, Update, Delete, None, All
}
