/*
 * Builds a "Day/night" Swing menu on a dialog's menu bar. Its items take their starting state from
 * DayNightCycle's static fields, and every change goes straight back through
 * DayNightCycle.configure or configureCelestials. Each listener passes the complete set of
 * settings, filling the parts it does not change from the current static values, so one click
 * never resets another setting. The disabled phase row at the top is re-read from
 * DayNightCycle.phaseName each time the menu opens. Each call to install adds one more menu to the
 * dialog's bar.
 */
package com.dravatra.hd;

import java.awt.Color;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/** The "Day/night" menu of the HD & Audio dialog; every choice is stored at once through DayNightCycle. */
final class SkyCycleMenu
{
	/**
	 * Cycle lengths offered as radio items. The item equal to DayNightCycle.minutes starts
	 * selected; if none is equal, no length starts selected.
	 */
	static final int[] MINUTES = {15, 30, 60, 120, 240};
	/**
	 * A mode's position in this array is the number stored as skyMode, so reordering the array
	 * changes stored meanings; index 3 is the one that opens the colour chooser.
	 */
	static final String[] MODES = {"Area sky, follows the cycle", "Fixed day sky", "Area sky", "Custom colour…"};

	static void install(JDialog dialog)
	{
		JMenu menu = new JMenu("Day/night");
		JMenuItem phase = new JMenuItem(DayNightCycle.phaseName());
		phase.setEnabled(false);
		menu.add(phase);
		menu.addSeparator();
		JCheckBoxMenuItem cycle = new JCheckBoxMenuItem("Day/night cycle", DayNightCycle.enabled);
		JCheckBoxMenuItem sky = new JCheckBoxMenuItem("Sky colour", DayNightCycle.skybox);
		JCheckBoxMenuItem bodies = new JCheckBoxMenuItem("Sun and moon", DayNightCycle.celestials);
		// The cycle and sky boxes read each other's on-screen isSelected state rather than the
		// static fields, so toggling one sends the other's current value along with it.
		cycle.addActionListener(e -> store(cycle.isSelected(), sky.isSelected(), DayNightCycle.minutes,
			DayNightCycle.skyMode, DayNightCycle.customColor));
		sky.addActionListener(e -> store(cycle.isSelected(), sky.isSelected(), DayNightCycle.minutes,
			DayNightCycle.skyMode, DayNightCycle.customColor));
		bodies.addActionListener(e -> DayNightCycle.configureCelestials(bodies.isSelected()));
		menu.add(cycle);
		menu.add(sky);
		menu.add(bodies);

		JMenu length = new JMenu("Cycle length");
		ButtonGroup lengths = new ButtonGroup();
		for (int minutes : MINUTES)
		{
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(minutes + " minutes", DayNightCycle.minutes == minutes);
			item.addActionListener(e -> store(DayNightCycle.enabled, DayNightCycle.skybox, minutes,
				DayNightCycle.skyMode, DayNightCycle.customColor));
			lengths.add(item);
			length.add(item);
		}
		menu.add(length);

		JMenu mode = new JMenu("Sky");
		ButtonGroup modes = new ButtonGroup();
		for (int i = 0; i < MODES.length; i++)
		{
			// An effectively final copy of i, so each lambda keeps its own index.
			int chosen = i;
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(MODES[i], DayNightCycle.skyMode == i);
			item.addActionListener(e ->
			{
				int colour = DayNightCycle.customColor;
				// For the custom mode the chooser starts at the stored colour. If it is cancelled
				// (null), the old colour is kept but mode 3 is still stored. getRGB carries alpha
				// in its top byte, and the mask keeps only 0xRRGGBB.
				if (chosen == 3)
				{
					Color picked = JColorChooser.showDialog(dialog, "Sky colour", new Color(colour));
					if (picked != null)
						colour = picked.getRGB() & 0xFFFFFF;
				}
				store(DayNightCycle.enabled, DayNightCycle.skybox, DayNightCycle.minutes, chosen, colour);
			});
			modes.add(item);
			mode.add(item);
		}
		menu.add(mode);

		// The phase line is refreshed each time the menu opens.
		menu.addMenuListener(new MenuListener()
		{
			@Override
			public void menuSelected(MenuEvent e)
			{
				phase.setText(DayNightCycle.phaseName());
			}

			@Override
			public void menuDeselected(MenuEvent e)
			{
			}

			@Override
			public void menuCanceled(MenuEvent e)
			{
			}
		});

		// An existing bar is reused so menus already on the dialog stay; otherwise a new bar is
		// made and set.
		JMenuBar bar = dialog.getJMenuBar() != null ? dialog.getJMenuBar() : new JMenuBar();
		bar.add(menu);
		dialog.setJMenuBar(bar);
	}

	/**
	 * The one place the menu writes cycle, sky, length, mode and colour together.
	 */
	private static void store(boolean cycle, boolean sky, int minutes, int mode, int colour)
	{
		DayNightCycle.configure(cycle, sky, minutes, mode, colour);
	}

	private SkyCycleMenu()
	{
	}
}
