/*
 * Builds and shows a non-modal two-tab dialog. The dialog edits the renderer options held in the
 * HD plugin config and the sound effect and music switches held in AudioSettings and MusicAudio.
 * install adds a key listener to the game canvas that queues show on the event dispatch thread.
 * show either brings the one open dialog forward or builds a new one, seeding each control from
 * the config and runtime values. Apply compares the controls against those same sources to decide
 * what to push, and a one-second Swing timer refreshes the FPS and status labels until the dialog
 * closes.
 */
package com.dravatra.hd;

import com.dravatra.audio.AudioSettings;
import com.dravatra.audio.EnhancedAudio;
import com.dravatra.audio.MusicAudio;
import com.bribevex.ClientReleaseInfo;
import com.bribevex.ui.SettingsAccess641;
import com.bribevex.ui.SettingsShortcut639;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.Timer;

import net.runelite.client.config.ConfigManager;
import net.runelite.client.plugins.hd.HdPluginConfig;
import net.runelite.client.plugins.hd.config.AntiAliasingMode;
import net.runelite.client.plugins.hd.config.ShadowDistance;
import net.runelite.client.plugins.hd.config.ShadowResolution;

/**
 * Standalone settings window. The window is tabbed: Graphics drives the HD
 * renderer, Audio drives the sound effect and music settings.
 */
public final class HdSettings {
	/**
	 * Holds one dialog at a time: show raises it while it is displayable and builds a replacement
	 * once it has been disposed.
	 */
	private static JDialog window;

	/** Installs the settings shortcut on the canvas. */
	public static void install(Canvas canvas) {
		SettingsAccess641.install(canvas);
		canvas.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent event) {
				if (SettingsShortcut639.isMenuKey(event)) {
					// The show call is queued rather than run inline, and the event is marked
					// consumed once the menu key is recognised.
					EventQueue.invokeLater(HdSettings::show);
					event.consume();
				}
			}
		});
	}

	/**
	 * A vertical box with 12 px top and bottom and 16 px left and right margins, used as the body
	 * of each tab.
	 */
	private static JPanel panel() {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
		return p;
	}

	/**
	 * Adds a label-and-control line plus an 8 px gap below it. The 48 px height cap keeps
	 * BoxLayout from stretching the row into spare vertical space, while the unbounded width lets
	 * the row fill the tab.
	 */
	private static void row(JPanel p, String label, JComponent control) {
		JPanel r = new JPanel(new BorderLayout(10, 4));
		r.add(new JLabel(label), BorderLayout.WEST);
		r.add(control, BorderLayout.CENTER);
		r.setMaximumSize(new Dimension(Integer.MAX_VALUE, 48));
		p.add(r);
		p.add(Box.createVerticalStrut(8));
	}

	public static void show() {
		// Swing components must be built on the event dispatch thread, so a call from any other
		// thread re-enters through invokeLater and returns at once.
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(HdSettings::show);
			return;
		}
		// Once the dialog is disposed, isDisplayable turns false, so the next call builds a new
		// dialog with fresh values instead of raising the old one.
		if (window != null && window.isDisplayable()) {
			window.toFront();
			return;
		}
		// The config whose getters seed the renderer controls and are compared against again when
		// Apply is pressed.
		HdPluginConfig config = new ConfigManager().getConfig(HdPluginConfig.class);
		// The null owner and the false modal flag leave the game window usable while the dialog is
		// open.
		window = new JDialog((Frame) null, "Planet Progress — HD & Audio", false);
		window.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		JTabbedPane tabs = new JTabbedPane();

		// --- GRAPHICS tab ---
		JPanel graphics = panel();
		// The status text starts from HdRuntime and is refreshed each second by the timer below.
		JLabel status = new JLabel(HdRuntime.status);
		graphics.add(status);
		graphics.add(Box.createVerticalStrut(8));
		JCheckBox enable = new JCheckBox("Enable 117 HD", HdRuntime.enabled);
		graphics.add(enable);

		JComboBox<String> preset = new JComboBox<>(new String[] {
			"Custom", "Performance (skatepark)", "Balanced", "Quality" });
		row(graphics, "Preset", preset);
		JCheckBox shadows = new JCheckBox("Dynamic shadows", config.shadowsEnabled());
		JCheckBox textures = new JCheckBox("HD ground textures", config.groundTextures());
		JCheckBox blend = new JCheckBox("Ground blending", config.groundBlending());
		graphics.add(shadows);
		graphics.add(textures);
		graphics.add(blend);
		JComboBox<ShadowResolution> shadowRes = new JComboBox<>(new ShadowResolution[] {
			ShadowResolution.RES_1024, ShadowResolution.RES_2048, ShadowResolution.RES_4096 });
		shadowRes.setSelectedItem(config.shadowResolution());
		row(graphics, "Shadow quality", shadowRes);
		JComboBox<AntiAliasingMode> msaa = new JComboBox<>(AntiAliasingMode.values());
		msaa.setSelectedItem(config.antiAliasingMode());
		row(graphics, "Anti-aliasing", msaa);
		// The stored view distance is clamped into the slider's 16..50 range, so a stored 80 shows
		// as 50 and a stored 10 shows as 16.
		JSlider drawDistance = new JSlider(16, 50, Math.max(16, Math.min(50, config.drawDistance())));
		drawDistance.setMajorTickSpacing(10);
		drawDistance.setPaintTicks(true);
		drawDistance.setPaintLabels(true);
		row(graphics, "View distance", drawDistance);
		JSlider brightness = new JSlider(1, 50, config.brightness());
		row(graphics, "Brightness", brightness);
		graphics.add(new JLabel("Performance keeps HD textures; disables shadows and MSAA."));
		JLabel fps = new JLabel("Measuring FPS…");
		graphics.add(Box.createVerticalStrut(8));
		graphics.add(fps);

		// Presets only rewrite the controls, and nothing is saved until Apply; Custom leaves them
		// as they are. Performance turns shadows off and uses no MSAA, 1024 shadows and distance
		// 20. Balanced keeps shadows with no MSAA, 1024 and 35. Quality uses MSAA_4, 2048 and 50.
		// Every preset turns textures and blending on and leaves brightness untouched.
		preset.addActionListener(e -> {
			String p = (String) preset.getSelectedItem();
			if ("Custom".equals(p)) {
				return;
			}
			boolean performance = p.startsWith("Performance");
			boolean quality = p.equals("Quality");
			shadows.setSelected(!performance);
			textures.setSelected(true);
			blend.setSelected(true);
			msaa.setSelectedItem(quality ? AntiAliasingMode.MSAA_4 : AntiAliasingMode.DISABLED);
			shadowRes.setSelectedItem(quality ? ShadowResolution.RES_2048 : ShadowResolution.RES_1024);
			drawDistance.setValue(performance ? 20 : quality ? 50 : 35);
		});

		// --- AUDIO tab ---
		JPanel audio = panel();
		// The audio controls start from the static values in AudioSettings and MusicAudio as they
		// stand when the dialog is built.
		JCheckBox audioEnable = new JCheckBox("Enable current OSRS sound effects", AudioSettings.enabled);
		audio.add(audioEnable);
		audio.add(Box.createVerticalStrut(8));
		audio.add(new JLabel(EnhancedAudio.packSize() + " OSRS action and combat cues."));
		audio.add(new JLabel("Off restores the original sound effects."));
		audio.add(Box.createVerticalStrut(14));
		JSlider level = new JSlider(0, 100, AudioSettings.volume);
		level.setMajorTickSpacing(25);
		level.setPaintTicks(true);
		level.setPaintLabels(true);
		row(audio, "Effects level", level);
		JSlider reflections = new JSlider(0, 50, AudioSettings.space);
		reflections.setMajorTickSpacing(25);
		reflections.setPaintTicks(true);
		reflections.setPaintLabels(true);
		row(audio, "Stereo reflections", reflections);
		audio.add(new JLabel("The game’s existing sound mute and volume still apply."));
		JPanel previews = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton originalPreview = new JButton("Preview original");
		JButton enhancedPreview = new JButton("Preview OSRS");
		// The preview calls pass only which set to play; the level and reflection sliders reach
		// AudioSettings only through Apply.
		originalPreview.addActionListener(e -> EnhancedAudio.preview(false));
		enhancedPreview.addActionListener(e -> EnhancedAudio.preview(true));
		previews.add(originalPreview);
		previews.add(enhancedPreview);
		audio.add(previews);
		JLabel audioStatus = new JLabel(EnhancedAudio.status);
		audio.add(audioStatus);
		audio.add(Box.createVerticalStrut(12));
		JCheckBox musicEnable = new JCheckBox(
			"New instruments — OSRS music catalogue", MusicAudio.enabled);
		audio.add(musicEnable);
		audio.add(new JLabel("893 OSRS tracks and instruments; off restores the original list."));
		JLabel musicStatus = new JLabel(MusicAudio.status);
		audio.add(musicStatus);
		audio.add(Box.createVerticalStrut(12));
		audio.add(new JLabel("Apply saves your choices for the next launch."));

		tabs.addTab("Graphics", graphics);
		tabs.addTab("Audio", audio);

		// --- footer ---
		JPanel footer = new JPanel(new BorderLayout());
		footer.setBorder(BorderFactory.createEmptyBorder(8, 14, 12, 14));
		footer.add(new JLabel("F12 or Ctrl+Alt+P · Planet Progress v"
			+ Integer.toString(ClientReleaseInfo.version())), BorderLayout.WEST);
		JButton apply = new JButton("Apply");
		footer.add(apply, BorderLayout.EAST);

		// Apply puts every renderer setting into one map under the config key names that
		// HdRuntime.configure receives, then pushes the audio, music and renderer settings
		// separately.
		apply.addActionListener(e -> {
			Map<String, Object> changes = new HashMap<>();
			changes.put("shadowsEnabled", shadows.isSelected());
			changes.put("groundTextures", textures.isSelected());
			changes.put("groundBlending", blend.isSelected());
			changes.put("antiAliasingMode", msaa.getSelectedItem());
			changes.put("brightness2", brightness.getValue());
			changes.put("shadowResolution", shadowRes.getSelectedItem());
			changes.put("drawDistance", drawDistance.getValue());
			// Shadow distance and expanded shadow drawing are always written with fixed values and
			// have no control, so they play no part in the change test below.
			changes.put("shadowDistance", ShadowDistance.DISTANCE_20);
			changes.put("expandShadowDraw", false);
			// The renderer is reconfigured only when the enable box or one of the listed controls
			// differs from its current value. Enum items can be compared with != because each enum
			// constant is a single instance.
			boolean renderChanged = enable.isSelected() != HdRuntime.enabled
				|| shadows.isSelected() != config.shadowsEnabled()
				|| textures.isSelected() != config.groundTextures()
				|| blend.isSelected() != config.groundBlending()
				|| msaa.getSelectedItem() != config.antiAliasingMode()
				|| brightness.getValue() != config.brightness()
				|| shadowRes.getSelectedItem() != config.shadowResolution()
				|| drawDistance.getValue() != config.drawDistance();

			// Sound effect settings are pushed on every Apply, while music is reconfigured only
			// when its box was toggled.
			AudioSettings.configure(audioEnable.isSelected(), level.getValue(), reflections.getValue());
			if (musicEnable.isSelected() != MusicAudio.enabled) {
				MusicAudio.configure(musicEnable.isSelected());
			}
			if (renderChanged) {
				HdRuntime.configure(enable.isSelected(), changes);
			}
			// Disposing closes the dialog and fires windowClosed, which stops the timer; focus
			// then returns to the game canvas when one is set.
			window.dispose();
			if (HdRuntime.canvas != null) {
				HdRuntime.canvas.requestFocusInWindow();
			}
		});

		// Holds the last sample time in nanoseconds and the frame count, in an array so the timer
		// lambda can update both.
		long[] sample = { System.nanoTime(), HdRuntime.presentedFrames };
		Timer fpsTimer = new Timer(1000, e -> {
			long now = System.nanoTime();
			long frames = HdRuntime.presentedFrames;
			// Frames presented since the last tick are divided by the elapsed seconds; for
			// example, 59 frames over 0.98e9 ns gives about 60.2 FPS.
			double measured = (frames - sample[1]) * 1_000_000_000d / (now - sample[0]);
			fps.setText(String.format(Locale.ROOT, "HD output: %.1f FPS", measured));
			sample[0] = now;
			sample[1] = frames;
			// The same tick also refreshes the three status labels so they follow progress made
			// elsewhere.
			status.setText(HdRuntime.status);
			audioStatus.setText(EnhancedAudio.status);
			musicStatus.setText(MusicAudio.status);
		});
		fpsTimer.start();
		// Stopping the timer on close keeps it from firing after the dialog is gone.
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				fpsTimer.stop();
			}
		});
		window.add(tabs, BorderLayout.CENTER);
		window.add(footer, BorderLayout.SOUTH);
		SkyCycleMenu.install(window);
		window.pack();
		// The minimum is set after pack, so the packed size stands unless it is smaller than 520
		// by 500.
		window.setMinimumSize(new Dimension(520, 500));
		// The dialog is centred over the game canvas; with a null canvas, Swing centres it on the
		// screen.
		window.setLocationRelativeTo(HdRuntime.canvas);
		window.setVisible(true);
	}
}
