/*
 * Supplies item definitions, follower NPC tweaks and model texture adjustments for 24 pets kept in
 * parallel tables indexed by item id minus 31100. item builds each definition once by reflectively
 * creating a blank ItemDefinition, filling it from DATA and NAMES, and caching it in ITEMS.
 * follower matches an NpcDefinition against the NPC id column of DATA, and prepare applies per-pet
 * retextures to a model. NAMES, COLOURS and TEXTURES share DATA's row order, so a row added to one
 * needs its partner in each.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.entity.model.Model;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class BossPets445 {
	private BossPets445(){}
	/**
	 * Each row holds item id, follower NPC id, inventory model id, model zoom, x, y and z
	 * rotation, then x and yz translation; a row's position must equal its item id minus 31100.
	 */
	private static final int[][] DATA={{31100,15303,150162,4605,0,0,0,9,-55,128,128,128},{31101,13683,129391,2993,147,132,0,12,-86,128,128,128},{31102,14046,154563,3600,1814,138,0,16,-53,128,128,128},{31103,14045,154331,2400,120,0,0,0,-27,128,128,128},{31104,12593,155968,4529,147,175,0,12,-29,128,128,128},{31105,14204,104703,3536,162,141,0,-1,-99,128,128,128},{31106,14785,156352,2895,114,141,2020,13,-78,128,128,128},{31107,12159,149196,2138,0,187,0,-2,-96,128,128,128},{31108,12158,148975,3849,0,0,0,3,-11,128,128,128},{31109,12157,148976,5658,1784,182,0,-31,-100,128,128,128},{31110,12160,148974,8289,1809,151,0,-2,-65,128,128,128},{31111,12014,147179,2796,0,0,0,-6,-38,128,128,128},{31112,9399,139197,2800,0,0,0,-37,-16,128,128,128},{31113,8492,136197,3495,1953,67,0,-36,-49,128,128,128},{31114,8029,135024,3242,0,0,0,5,-38,128,128,128},{31115,7892,134184,8978,66,1995,0,36,16,128,128,128},{31116,7893,134186,9872,1826,10,0,-43,-8,128,128,128},{31117,8737,138598,5516,0,121,0,-21,-38,128,128,128},{31118,8738,138599,5516,0,121,0,-21,-38,128,128,128},{31119,8739,138593,3368,0,0,0,-20,-47,128,128,128},{31120,14942,137342,612,226,160,0,5,-4,128,128,128},{31121,12857,152737,4688,0,0,0,0,-39,128,128,128},{31122,8337,135753,1411,0,2012,0,0,1,128,128,128},{31123,11812,146456,2669,0,0,0,-3,-36,128,128,128}};
	private static final String[] NAMES={"Scurry","Nid","Moxi","Huberte","Bran","Yami","Dom","Baron","Butch","Wisp","Lil'viathan","Muphin","Little nightmare","Ikkle hydra","Vorki","Noon","Midnight","Youngllef","Corrupted youngllef","Smolcano","Sraracha","Smol heredit","Lil' zik","Tumeken's guardian"};
	/**
	 * Per-pet recolour pairs as {modified, original}; an empty entry leaves the definition's
	 * colour arrays unset.
	 */
	private static final int[][][] COLOURS={new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][]};
	/**
	 * Per-pet retexture pairs {from, to}, passed to Model.retexture in prepare.
	 */
	private static final int[][][] TEXTURES={new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][],new int[0][]};
	private static final Map<Integer,ItemDefinition> ITEMS=new HashMap<>();
	/**
	 * Maps the contiguous id range to a row, e.g. 31105 gives 5 (Yami); anything outside 31100 to
	 * 31123 gives -1.
	 */
	private static int index(int id){return id>=31100&&id<=31123?id-31100:-1;}
	/**
	 * The model load runs before the cache check, so every call for a pet id loads its model, and
	 * a failed load throws even when a cached definition exists. The blank definition comes from
	 * the private constructor and private setDefaults method via reflection; a failure there also
	 * surfaces as IllegalStateException.
	 */
	public static ItemDefinition item(int id){int i=index(id);if(i<0)return null;int[] d=DATA[i];try{NpcAssets443.loadModel(d[2]);}catch(Exception e){throw new IllegalStateException("Boss pet item "+id,e);}ItemDefinition cached=ITEMS.get(id);if(cached!=null)return cached;ItemDefinition c;try{Constructor<?> ctor=ItemDefinition.class.getDeclaredConstructor();ctor.setAccessible(true);c=(ItemDefinition)ctor.newInstance();Method m=ItemDefinition.class.getDeclaredMethod("setDefaults");m.setAccessible(true);m.invoke(c);}catch(Exception e){throw new IllegalStateException(e);}
		// Only the model and display fields come from DATA; Summon is the first action and Drop
		// the fifth, and Take is the third ground action.
		c.id=id;c.name=NAMES[i];c.inventory_model=d[2];c.modelZoom=d[3];c.rotation_x=d[4];c.rotation_y=d[5];c.rotation_z=d[6];c.translate_x=d[7];c.translate_yz=d[8];c.value=0;c.stackable=false;c.actions=new String[]{"Summon",null,null,null,"Drop"};c.groundActions=new String[]{null,null,"Take",null,null};int[][] mc=COLOURS[i];if(mc.length>0){c.modified_model_colors=new int[mc.length];c.original_model_colors=new int[mc.length];for(int j=0;j<mc.length;j++){c.modified_model_colors[j]=mc[j][0];c.original_model_colors[j]=mc[j][1];}}
		ITEMS.put(id,c);return c;}
	/**
	 * The first row whose NPC id matches wins; an unmatched definition is left as it is.
	 */
	public static void follower(NpcDefinition d){for(int[] v:DATA)if(v[1]==d.id){d.combatLevel=0;d.clickable=true;d.actions=new String[]{null,"Pick-up",null,null,null};return;}}
	/**
	 * After retexturing, every non-negative texture id is raised by 256, e.g. 5 becomes 261;
	 * negative entries stay unchanged.
	 */
	public static void prepare(ItemDefinition d,Model m){int i=index(d.id);if(i<0||m==null)return;for(int[] t:TEXTURES[i])m.retexture((short)t[0],(short)t[1]);if(m.texture!=null)for(int j=0;j<m.texture.length;j++)if(m.texture[j]>=0)m.texture[j]=(short)(m.texture[j]+256);}
}
