/*
 * Turns Ctrl+B into a single bank command, after first letting ShopSellAll409 handle the key
 * event.
 */
package com.bribevex;

import java.awt.event.KeyEvent;

public final class BankHotkey344 {

	private static boolean held;

	private BankHotkey344() {}

	public static boolean press(KeyEvent event) {
		if (ShopSellAll409.press(event)) {
			return true;
		}
		if (event == null || event.getKeyCode() != KeyEvent.VK_B
				|| !event.isControlDown() || event.isAltDown() || event.isMetaDown()
				|| event.isShiftDown() || !Client.loggedIn || Client.instance == null
				|| Client.instance.packetSender == null) {
			return false;
		}
		// Every qualifying press is consumed. held limits key repeat to one command until B or
		// Ctrl is released or reset runs.
		event.consume();
		if (!held) {
			held = true;
			Client.instance.packetSender.sendCommand("bank");
		}
		return true;
	}

	public static void release(KeyEvent event) {
		ShopSellAll409.release(event);
		if (event != null && (event.getKeyCode() == KeyEvent.VK_B
				|| event.getKeyCode() == KeyEvent.VK_CONTROL)) {
			held = false;
		}
	}

	public static void reset() {
		ShopSellAll409.reset();
		held = false;
	}
}
