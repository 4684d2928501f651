/*
 * On install, resizes the applet to the client's frame size, passing resizable and fullscreen
 * flags from the frame mode, then records the desktop install in preferences.
 */
package com.bribevex.expansion;

import com.bribevex.Client;
import com.bribevex.PersistentPreferences;

import java.applet.Applet;
import java.awt.Dimension;

public final class FixedStartup455 {
	private FixedStartup455() {
	}

	public static void installed(Applet canvas) {
		Dimension size = Client.frameDimension();
		DesktopFrameFit454.resize(canvas, size.width, size.height, Client.frameMode == Client.ScreenMode.RESIZABLE, Client.frameMode == Client.ScreenMode.FULLSCREEN);
		PersistentPreferences.desktopInstalled();
	}
}
