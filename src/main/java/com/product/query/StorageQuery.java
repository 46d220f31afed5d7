/*
 * Declares an empty public class; no fields or methods are defined.
 */
package com.product.query;

public class StorageQuery {

}
