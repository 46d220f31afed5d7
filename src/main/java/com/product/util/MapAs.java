/*
 * Builds small ordered maps from alternating keys and values.
 */
package com.product.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapAs {
    /**
     * 按key,value,key,value...的顺序生成map
     */
    public static <K, V> Map<K, V> of(Object... keyValues){
        Map<K, V> map=new LinkedHashMap<>();
        // An odd trailing key is dropped, so of("a",1,"b") gives {a=1}.
        for(int i=0;i+1<keyValues.length;i+=2){
            map.put((K) keyValues[i],(V) keyValues[i+1]);
        }
        return map;
    }
}
