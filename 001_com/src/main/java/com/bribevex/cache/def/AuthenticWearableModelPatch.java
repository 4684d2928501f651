/*
 * Registers a fixed set of twelve bundled wearable models from /pvpmodern once per class load, for
 * callers such as the necklace patch that invoke load before using those ids. Unlike the other
 * loaders it never throws: a missing, unreadable or empty resource is skipped. loaded is set even
 * when models were skipped, so they are not retried.
 */
package com.bribevex.cache.def;

import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

final class AuthenticWearableModelPatch {
	private static boolean loaded;
	private AuthenticWearableModelPatch(){}
	static synchronized void load(){
		if(loaded)return;
		for(int id : new int[]{91220,91221,91222,91223,91224,91225,91226,91227,91228,91230,91231,91232}){
			byte[] data=read("/pvpmodern/"+id+".dat");
			if(data!=null&&data.length>0)Model.register(data,id);
		}
		loaded=true;
	}
	private static byte[] read(String path){
		try(InputStream in=AuthenticWearableModelPatch.class.getResourceAsStream(path)){
			if(in==null)return null;
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			byte[] b=new byte[4096];
			int r;
			while((r=in.read(b))!=-1)out.write(b,0,r);
			return out.toByteArray();
		}catch(Exception e){return null;}
	}
}
