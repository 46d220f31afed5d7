/*
 * Keeps one ServiceSession for each thread.
 */
package com.product.util;

import com.product.model.ServiceSession;

/**
 * 当前调用的会话，绑定在线程上
 */
public class SpringContext {
    private static final ThreadLocal<ServiceSession> SESSION=new ThreadLocal<>();

    public static void setSession(ServiceSession session){
        SESSION.set(session);
    }

    /**
     * Returns null on any thread that never called setSession.
     */
    public static ServiceSession getSession(){
        return SESSION.get();
    }
}
