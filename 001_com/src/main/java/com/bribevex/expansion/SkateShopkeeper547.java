/*
 * Supplies two NPC definitions built in code, a shopkeeper and a rewards NPC, and renders each
 * such NPC through a hidden Player. npc() builds each definition once into a fixed slot. model()
 * keeps one Rider per Npc in a weak map and copies the NPC's position, facing and path into the
 * rider's Player. It then runs Rider.update, which drives trick timing in the Skateboard529 state
 * of that Player, and returns the Player's rotated model. Rider.update acts at most once per
 * client tick, using Client.tick as its clock.
 */
package com.bribevex.expansion;

import com.bribevex.Client;
import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.entity.Npc;
import com.bribevex.entity.Player;
import com.bribevex.entity.model.Model;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

public final class SkateShopkeeper547 {
   public static final int NPC = 15406;
   public static final int REWARDS = 15407;

   public static boolean handles(int id) {
      return id == NPC || id == REWARDS;
   }

   private static final NpcDefinition[] definitions = new NpcDefinition[2];
   private static final Map<Npc, SkateShopkeeper547.Rider> riders = new WeakHashMap();

   private SkateShopkeeper547() {
   }

   public static NpcDefinition npc(int id) {
      if (!handles(id)) {
         return null;
      }
      // REWARDS takes slot 1 and NPC slot 0; the cache is filled on first request.
      int index = id == REWARDS ? 1 : 0;
      if (definitions[index] != null) {
         return definitions[index];
      }
      NpcDefinition definition = new NpcDefinition();
      definition.id = id;
      definition.interfaceType = id;
      definition.name = id == REWARDS ? "Trick Rewards" : "Skate shopkeeper";
      definition.description = "Keeping Harborline rolling.".getBytes();
      definition.actions = new String[]{"Trade", null, null, null, null};
      definition.size = 1;
      definition.combatLevel = 0;
      definition.standAnim = 808;
      definition.walkAnim = 819;
      definition.turn180AnimIndex = 820;
      definition.turn90CWAnimIndex = 821;
      definition.turn90CCWAnimIndex = 822;
      definition.clickable = true;
      definition.degreesToTurn = 64;
      definitions[index] = definition;
      return definition;
   }

   /**
    * Builds a Player used only for rendering, with fixed health, equipment and idle animation. The
    * tre flag swaps slots 0, 3, 4, 7 and 10 to a second item set.
    */
   private static Player rider(boolean tre) {
      Player player = new Player();
      player.visible = true;
      player.maxHealth = 99;
      player.currentHealth = 99;
      int[] slots = new int[]{8, 4, 6, 9, 7, 10, 11};
      int[] items = new int[]{3, 18, 26, 34, 38, 42, 14};

      // The loop fills slots 8, 4, 6, 9, 7, 10 and 11. The assignments after it overwrite 4, 6, 7
      // and 10, so only slots 8, 9 and 11 keep a value of the form 256 + items[i].
      for(int i = 0; i < slots.length; ++i) {
         player.equipment[slots[i]] = 256 + items[i];
      }

      player.equipment[0] = 31795;
      player.equipment[3] = 31802;
      player.equipment[4] = 31788;
      player.equipment[6] = 0;
      player.equipment[7] = 31782;
      player.equipment[10] = 31774;
      if (tre) {
         player.equipment[0] = 31796;
         player.equipment[3] = 31805;
         player.equipment[4] = 31789;
         player.equipment[7] = 31779;
         player.equipment[10] = 31773;
      }

      player.idleAnimation = 808;
      player.movementAnimation = -1;
      player.emoteAnimation = -1;
      player.aBoolean1699 = false;

      try {
         // Unique appearance key so each rider variant gets its own cached model.
         Field field = Player.class.getDeclaredField("appearanceOffset");
         field.setAccessible(true);
         // The two variants get keys one apart, so each keeps a separate cached appearance.
         field.setLong(player, 1465322939110727L + (tre ? 1 : 0));
         return player;
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException("Skate shopkeeper appearance", e);
      }
   }

   /**
    * Creates the Rider lazily; an NPC whose desc is REWARDS gets the tre variant, while a null
    * desc or any other id gets the plain one.
    */
   public static Model model(Npc npc) {
      SkateShopkeeper547.Rider rider = riders.get(npc);
      if (rider == null) {
         rider = new SkateShopkeeper547.Rider(npc.desc != null && npc.desc.id == REWARDS);
         riders.put(npc, rider);
      }

      Player player = rider.player;
      player.x = npc.x;
      player.y = npc.y;
      player.orientation = npc.orientation;
      player.remainingPath = npc.remainingPath;
      // Copies as many path steps as the Player's arrays hold, so the NPC's path arrays must be at
      // least that long.
      System.arraycopy(npc.pathX, 0, player.pathX, 0, player.pathX.length);
      System.arraycopy(npc.pathY, 0, player.pathY, 0, player.pathY.length);
      // Both animations are cleared on every call, before update runs and before the model is
      // built.
      player.movementAnimation = -1;
      player.emoteAnimation = -1;
      rider.update(npc);
      Model model = player.getRotatedModel();
      if (model != null) {
         // The NPC's height follows the model just built, so it tracks the rider's current shape.
         npc.height = model.modelBaseY;
         model.fits_on_single_square = true;
      }

      return model;
   }

   private static final class Rider {
      final Player player;
      /**
       * Integer.MIN_VALUE marks a rider that has never updated; started = -1 means no trick is
       * running.
       */
      int tick = Integer.MIN_VALUE;
      int x;
      int y;
      int started = -1;
      int still;
      int nextTrick;
      /**
       * tre is flipped as each trick starts, so the first trick runs with tre false.
       */
      boolean tre = true;

      Rider(boolean tre) {
         this.player = SkateShopkeeper547.rider(tre);
      }

      void update(Npc npc) {
         Skateboard529.State state = Skateboard529.state(this.player);
         int now = Client.tick;
         // A second call in the same tick returns at once, so state advances once per tick however
         // often the model is drawn.
         if (this.tick == now) {
            return;
         }
         // The first update counts as 0 elapsed, which takes the reset branch below.
         int elapsed = this.tick == Integer.MIN_VALUE ? 0 : now - this.tick;
         double movement = Math.hypot(npc.x - this.x, npc.y - this.y);
         // Large gaps or teleports reset the trick timing.
         if (elapsed < 1 || elapsed > 50 || movement > 256.0D) {
            this.started = -1;
            this.still = 0;
            this.nextTrick = now + 120;
            movement = 0.0D;
            elapsed = 0;
         }

         this.tick = now;
         this.x = npc.x;
         this.y = npc.y;
         // Moving more than 0.1 units since the last update counts as moving and clears the still
         // counter.
         if (movement > 0.1D) {
            this.still = 0;
         } else {
            this.still += elapsed;
         }

         // After more than 60 still ticks any trick is cancelled and the shared state's start and
         // phase are cleared.
         if (this.still > 60) {
            this.started = -1;
            state.started = -1;
            state.phase = -1;
         } else {
            // A trick ends after Skateboard529.TRICK_TICKS, and the next one waits at least 180
            // ticks.
            if (this.started >= 0 && now - this.started >= Skateboard529.TRICK_TICKS) {
               this.started = -1;
               this.nextTrick = now + 180;
            }

            // A new trick starts only while moving and past the cooldown, and each start
            // alternates tre.
            if (this.started < 0 && movement > 0.1D && now >= this.nextTrick) {
               this.started = now;
               this.tre = !this.tre;
            }

            state.started = this.started;
            state.phase = this.started < 0 ? -1 : now - this.started;
            // While a trick runs, the push fields of the shared state are reset.
            if (this.started >= 0) {
               state.tre = this.tre;
               state.pushStarted = -1;
               state.pushPhase = -1;
               state.pushesLeft = 0;
            }
         }
      }
   }
}
