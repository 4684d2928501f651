/*
 * Builds one custom object definition, one item definition and the object's model, each by copying
 * a stock cache entry or model and overriding a few fields. Definitions are made once and kept in
 * static fields, while the chest model is rebuilt on each call from a shared loaded body. Any
 * failure is rethrown as IllegalStateException with a label.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.cache.def.ObjectDefinition;
import com.bribevex.entity.model.Model;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class BreachAssets462{
	/**
	 * Cached results; each stays null until its builder succeeds, so a failed build is retried on
	 * the next call.
	 */
	private static ObjectDefinition chest;private static ItemDefinition key;private static Model body;
	// Copies instance fields, cloning int, String and short arrays.
	private static void copy(Object source,Object target) throws Exception{for(Field field:source.getClass().getDeclaredFields()){if(Modifier.isStatic(field.getModifiers()))continue;field.setAccessible(true);Object value=field.get(source);if(value instanceof int[])value=((int[])value).clone();else if(value instanceof String[])value=((String[])value).clone();else if(value instanceof short[])value=((short[])value).clone();field.set(target,value);}}
	/**
	 * Answers only id 32763; the copy of object 172 supplies every field not overridden here, with
	 * its model lists cleared.
	 */
	public static ObjectDefinition object(int id){if(id!=32763)return null;if(chest!=null)return chest;try{NpcAssets443.loadModel(197100);ObjectDefinition c=new ObjectDefinition();copy(ObjectDefinition.lookup(172),c);c.type=id;c.name="Breach chest";c.description="Open with Breach keys earned from Wilderness breaches.";c.interactions=new String[]{"Open","Quick-open","Rewards",null,null};c.isInteractive=true;c.modelIds=null;c.modelTypes=null;c.animation=-1;c.contouredGround=false;c.delayShading=false;return chest=c;}catch(Exception e){throw new IllegalStateException("Breach chest",e);}}
	/**
	 * Answers only id 30590, starting from a copy of item 989 made through the private
	 * constructor.
	 */
	public static ItemDefinition item(int id){if(id!=30590)return null;if(key!=null)return key;try{Constructor<?> ctor=ItemDefinition.class.getDeclaredConstructor();ctor.setAccessible(true);ItemDefinition c=(ItemDefinition)ctor.newInstance();copy(ItemDefinition.lookup(989),c);c.id=id;c.name="Breach key";c.stackable=true;c.value=100000;c.actions=new String[]{null,null,null,null,"Drop"};return key=c;}catch(Exception e){throw new IllegalStateException("Breach key",e);}}
	/**
	 * Only type 10 gets a model; rotation&3 gives the number of quarter turns, so rotation 6 turns
	 * twice.
	 */
	public static Model model(ObjectDefinition object,int type,int rotation){if(type!=10)return null;try{if(body==null){NpcAssets443.loadModel(197100);body=Model.getModel(197100);}Model model=new Model(true,true,false,body);model.scale(40,40,40);for(int i=0;i<(rotation&3);i++)model.rotate90Degrees();model.light(74,850,-30,-50,-30,true);model.fits_on_single_square=true;return model;}catch(Exception e){throw new IllegalStateException("Breach chest model",e);}}
}
