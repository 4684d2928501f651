/*
 * Chooses which other players are drawn with priority. These are players that just started
 * targeting the local player, or keep targeting it while it is hit, and the local player's own
 * target. Each keeps priority for HOLD_CYCLES ticks. prioritized runs update, then shows the local
 * player, the newest attacker, the target, and any other player with an unexpired hold. others
 * then draws every player that prioritized did not admit, so it must run after prioritized in the
 * same frame. The per-index arrays mirror the client's player array and are rebuilt when the
 * client, local player or array length changes, or on logout.
 */
package com.bribevex;

import com.bribevex.entity.Player;

final class CombatRenderPriority {
	private static final int HOLD_CYCLES = 400;
	private static Client owner;
	private static Player local;
	private static Player[] identities = new Player[0];
	private static int[] targets = new int[0];
	private static int[] hitStatuses = new int[0];
	private static int[] expires = new int[0];
	private static boolean[] admitted = new boolean[0];
	private static int lastLocalHit;
	private static int lastLocalTarget = -1;
	private static int newestAttacker = -1;

	private static boolean valid(Player player) {
		return player != null && player != local && player.isVisible();
	}

	private static void update(Client client) {
		Player[] players = client.ppPlayers();
		if (owner != client || local != Client.localPlayer || identities.length != players.length || !Client.loggedIn) {
			owner = client;
			local = Client.localPlayer;
			identities = new Player[players.length];
			targets = new int[players.length];
			hitStatuses = new int[players.length];
			expires = new int[players.length];
			admitted = new boolean[players.length];
			lastLocalHit = local == null ? 0 : local.loopCycleStatus;
			lastLocalTarget = -1;
			newestAttacker = -1;
		}
		if (!Client.loggedIn || local == null) {
			return;
		}
		// A hit on the local player is detected when loopCycleStatus has changed and lies in the
		// future.
		boolean localHitAnimation = local.loopCycleStatus != lastLocalHit && local.loopCycleStatus > Client.tick;
		lastLocalHit = local.loopCycleStatus;
		// Subtracting 32768 from interactingEntity gives a player index. For example, 32773 is
		// player 5.
		int localTarget = local.interactingEntity - 32768;
		int interactionWithLocal = client.localPlayerIndex + 32768;
		int[] indices = client.ppPlayerList();
		for (int p = 0; p < client.ppPlayerCount(); p++) {
			int index = indices[p];
			if (index < 0 || index >= players.length) {
				continue;
			}
			Player player = players[index];
			admitted[index] = false;
			if (!valid(player)) {
				identities[index] = null;
				expires[index] = 0;
				continue;
			}
			// Comparing the Player object detects a slot reused by a different player. A new
			// occupant starts with no hold.
			boolean sameIdentity = identities[index] == player;
			int previousTarget = sameIdentity ? targets[index] : -1;
			boolean newHit = sameIdentity && hitStatuses[index] != player.loopCycleStatus && player.loopCycleStatus > Client.tick;
			if (!sameIdentity) {
				expires[index] = 0;
			}
			identities[index] = player;
			boolean targetsLocal = player.interactingEntity == interactionWithLocal;
			// The hold starts when a player newly targets the local player, or keeps targeting it
			// while the local player shows a new hit.
			if ((targetsLocal && previousTarget != interactionWithLocal) || (targetsLocal && localHitAnimation)) {
				expires[index] = Client.tick + HOLD_CYCLES;
				newestAttacker = index;
			}
			// The hold on the local player's target is refreshed when the local player changes
			// target or that target shows a new hit.
			if (index == localTarget && (lastLocalTarget != local.interactingEntity || newHit)) {
				expires[index] = Client.tick + HOLD_CYCLES;
			}
			targets[index] = player.interactingEntity;
			hitStatuses[index] = player.loopCycleStatus;
		}
		lastLocalTarget = local.interactingEntity;
	}

	private static void show(Client client, int index) {
		// Negative indices, such as newestAttacker at -1, are skipped. admitted stops a player
		// from being shown twice in a frame.
		if (index >= 0 && index < identities.length && !admitted[index] && expires[index] > Client.tick) {
			Player player = client.ppPlayers()[index];
			if (player == identities[index] && valid(player)) {
				admitted[index] = client.ppShowPlayer(player, index << 14, true);
			}
		}
	}

	static void prioritized(Client client) {
		update(client);
		if (!Client.loggedIn || local == null) {
			return;
		}
		client.ppShowPlayer(local, client.ppLocalIndex() << 14, true);
		show(client, newestAttacker);
		show(client, local.interactingEntity - 32768);
		int[] indices = client.ppPlayerList();
		for (int p = 0; p < client.ppPlayerCount(); p++) {
			show(client, indices[p]);
		}
	}

	static void others(Client client) {
		Player[] players = client.ppPlayers();
		int[] indices = client.ppPlayerList();
		for (int p = 0; p < client.ppPlayerCount(); p++) {
			int index = indices[p];
			// Also redraws a player whose slot object changed since update, even if it was
			// admitted.
			if (index >= 0 && index < players.length && (index >= admitted.length || !admitted[index] || identities[index] != players[index])) {
				client.ppShowPlayer(players[index], index << 14, false);
			}
		}
	}
}
