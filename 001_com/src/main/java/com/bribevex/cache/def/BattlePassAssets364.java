/*
 * Builds item definition 30315 by copying every instance field of item 30033, then overriding its
 * id, name, value, actions and stacking fields. The result is built once and cached in a static,
 * so later calls return the same instance.
 */
package com.bribevex.cache.def;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class BattlePassAssets364 {
    /**
     * Assigned only after every override is applied, so a failed build leaves it null and the next
     * call rebuilds.
     */
    private static ItemDefinition cached;

    public static ItemDefinition item(){
        if(cached!=null) return cached;
        try{
            Constructor<ItemDefinition> c=ItemDefinition.class.getDeclaredConstructor();
            c.setAccessible(true);
            ItemDefinition d=c.newInstance();
            ItemDefinition src=ItemDefinition.lookup(30033);
            // Copy every instance field of item 30033, cloning arrays so the copies are independent
            for(Field f:ItemDefinition.class.getDeclaredFields()){
                if(Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object v=f.get(src);
                // Array copies are one level deep, so a nested array inside an array field would
                // still be shared with 30033.
                if(v!=null&&f.getType().isArray()){
                    int len=Array.getLength(v);
                    Object n=Array.newInstance(f.getType().getComponentType(), len);
                    System.arraycopy(v,0,n,0,len);
                    v=n;
                }
                f.set(d,v);
            }
            d.id=30315;
            d.name="Premium battle pass scroll";
            d.value=0;
            // Replaces the copied action array outright; slot 0 becomes Redeem and the other slots
            // are empty.
            d.actions=new String[]{"Redeem",null,null,null,null};
            d.groundActions=new String[]{null,null,"Take",null,null};
            d.stackable=true;
            // Setting these to -1 and null means the copy does not inherit 30033's noted-form and
            // stack-variant links.
            d.noted_item_id=-1;
            d.unnoted_item_id=-1;
            d.stack_variant_id=null;
            d.stack_variant_size=null;
            cached=d;
            return d;
        }catch(ReflectiveOperationException e){
            throw new IllegalStateException(e);
        }
    }
}
