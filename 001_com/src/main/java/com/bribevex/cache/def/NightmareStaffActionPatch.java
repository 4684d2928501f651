/*
 * For ids 24423 to 24425 only, copies the actions into a new five-slot array, fills slot 1 with
 * Wield if it is empty, and always sets slot 2 to Dismantle.
 */
package com.bribevex.cache.def;

public final class NightmareStaffActionPatch {
  private NightmareStaffActionPatch() {}

  public static void apply(ItemDefinition definition, int id) {
    if (definition == null) return;
    if (id != 24423 && id != 24424 && id != 24425) return;

    String[] actions = new String[5];
    if (definition.actions != null) {
      System.arraycopy(definition.actions, 0, actions, 0, Math.min(actions.length, definition.actions.length));
    }

    if (actions[1] == null) {
      actions[1] = "Wield";
    }
    actions[2] = "Dismantle";
    definition.actions = actions;
  }
}
