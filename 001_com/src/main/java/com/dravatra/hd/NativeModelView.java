package com.dravatra.hd;

public class NativeModelView implements java.lang.reflect.InvocationHandler {
    public NativeModelView(com.bribevex.entity.model.Model a0, java.util.Map<String,Object> a1) {}
    public void reset() {}
    public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) { return null; }
}
