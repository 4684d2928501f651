/*
 * Supplies a shop keeper NPC whose on-screen model comes from a hidden Player dressed in fixed
 * equipment. npc() builds the definition once and keeps it in a static field. model(npc) looks up
 * or creates the Player for that npc, copies the npc's position, facing and movement animation
 * onto it, and returns the player's rotated model. Because PEOPLE is a WeakHashMap, an entry can
 * be dropped once its Npc is no longer strongly referenced.
 */
package com.bribevex.expansion;

import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.entity.Npc;
import com.bribevex.entity.Player;
import com.bribevex.entity.model.Model;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

public final class HeadshopKeeper602 {
   public static final int ID = 15420;
   private static NpcDefinition definition;
   private static final Map<Npc, Player> PEOPLE = new WeakHashMap<>();
   private HeadshopKeeper602() {}
   public static NpcDefinition npc() {
      if (definition != null) return definition;
      NpcDefinition def = new NpcDefinition();
      def.id = ID;
      def.interfaceType = ID;
      def.name = "Headshop keeper";
      def.description = "Supplies, seeds and a place to grow.".getBytes();
      def.size = 1; def.actions = new String[]{"Talk-to", null, "Trade", null, null};
      def.combatLevel = 0; def.standAnim = 808; def.walkAnim = 819; def.clickable = true; def.degreesToTurn = 64;
      return definition = def;
   }
   /**
    * The loop writes body-kit entries into seven slots. The assignments after it replace slots 4,
    * 6, 7 and 10 and also set slot 0, so only the kit entries for slots 8, 9 and 11 remain. For
    * example, slot 8 holds 0x100 + 3 = 259.
    */
   private static Player person() {
      Player p = new Player(); p.visible = true; p.maxHealth = 99; p.currentHealth = 99;
      /* Body kit entries are stored as 256 + kit id. */
      int[] slot = {8, 4, 6, 9, 7, 10, 11}, item = {3, 18, 26, 34, 38, 42, 14};
      for (int i = 0; i < slot.length; i++) p.equipment[slot[i]] = 0x100 + item[i];
      p.equipment[0] = 31795;
      p.equipment[4] = 31759;
      p.equipment[7] = 31782;
      p.equipment[10] = 31774;
      p.equipment[6] = 0;
      p.idleAnimation = 808; p.movementAnimation = -1; p.emoteAnimation = -1;
      // appearanceOffset is not accessible, so it is set through reflection, and any reflection
      // failure becomes an IllegalStateException.
      try { Field f = Player.class.getDeclaredField("appearanceOffset"); f.setAccessible(true);
            f.setLong(p, 5207640305834676048L); }
      catch (Exception e) { throw new IllegalStateException(e); }
      return p;
   }
   public static Model model(Npc npc) {
      Player p = PEOPLE.get(npc); if (p == null) PEOPLE.put(npc, p = person());
      p.x = npc.x; p.y = npc.y; p.orientation = npc.orientation;
      p.movementAnimation = npc.movementAnimation; p.displayedMovementFrames = npc.displayedMovementFrames;
      // emoteAnimation is reset to -1 on every call, so only the idle and movement animations
      // reach the model.
      p.emoteAnimation = -1; Model model = p.getRotatedModel();
      // The npc's height follows the model's modelBaseY. When no model comes back, the height and
      // the flag keep their previous values.
      if (model != null) { npc.height = model.modelBaseY; model.fits_on_single_square = true; }
      return model;
   }
}
