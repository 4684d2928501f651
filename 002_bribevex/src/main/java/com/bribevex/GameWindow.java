package com.bribevex;

import com.bribevex.scene.SceneGraph;
import com.bribevex.sign.SignLink;
import com.bribevex.updater.AutoUpdater;
import com.bribevex.util.SystemUtils;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class GameWindow extends JFrame implements ActionListener {

	private static GameWindow instance;
	private final Applet appletInstance;
	/** Set once the game window has been made visible. The startup watchdog
	 * checks this: if it's still false after a while, we dump every thread's
	 * stack so a hang is diagnosable instead of a blank screen. */
	public static volatile boolean windowShown = false;

	public GameWindow(Applet appletInstance) {
		// Look-and-feel failures are only logged; startup continues with the default.
		if (!SystemUtils.isMac()) {
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent windowEvent) {
				exit();
			}
		});
		setTitle("Zenith");
		// Closing is routed through exit() by the listener above; any other close operation would
		// hide or dispose the frame without asking.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setFocusTraversalKeysEnabled(false);
		getContentPane().setBackground(Color.BLACK);
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
		// Only row 1 and the single column take extra space, so the applet at gridy 1 with fill
		// BOTH grows with the frame.
		gridBagLayout.rowWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
		getContentPane().setLayout(gridBagLayout);

		this.appletInstance = appletInstance;
		stage("6 ctor: applet.init() start");
		// init() runs before the applet is sized, added and shown.
		this.appletInstance.init();
		stage("7 ctor: applet.init() done");
		this.appletInstance.setMinimumSize(new Dimension(765, 503));
		this.appletInstance.setPreferredSize(Client.frameDimension());
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 1;
		getContentPane().add(this.appletInstance, gbc_panel);
		pack();
		// The packed size becomes the floor, so the user cannot shrink the frame below the
		// applet's preferred size plus decorations.
		setMinimumSize(getSize());
		stage("8 ctor: about to setVisible");
		setVisible(true);
		stage("8b ctor: setVisible returned");
		requestFocus();
		toFront();
		setLocationRelativeTo(null);
		GameWindow.setInstance(this);
		// Set last, after the frame is visible; the watchdog thread reads this flag, hence
		// volatile.
		windowShown = true;
	}

public static GameWindow getInstance() {
	return instance;
}
public static void setInstance(GameWindow instance) {
	GameWindow.instance = instance;
}


	/** Main entry point.
	 * Parses CLI args, installs diagnostics, checks for updates
	 * (on a background thread) and launches the client on the EDT.
	 * @param args Command line arguments.
	 */
	public static void main(String[] args) {
		if (Configuration.PRODUCTION_MODE && ProductionRuntime.relaunchIfNeeded(args)) return;
		// Flags are parsed before the updater calls below, so a -updateurl override is already set
		// when they run.
		parseLaunchArgs(args);
		installDiagnostics();          // FIRST: any exception/hang becomes visible
		stage("1 main: diagnostics installed");
		// Apply any downloaded update before anything else is started.
		AutoUpdater.applyPendingUpdateAndMaybeRestart();
		stage("2 main: applyPendingUpdate done");
		AutoUpdater.checkInBackground();
		stage("3 main: checkInBackground done");
		final Client client = new Client();
		
		installChatPrefs();   // persist chat window position/size to chatbox.dat
		stage("4 main: new Client() done");
		// The window is built on the EDT; main returns as soon as this is queued.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				stage("5 EDT: creating GameWindow");
				@SuppressWarnings("unused")
				GameWindow window = new GameWindow(client);
				stage("9 EDT: GameWindow constructor returned");
			}
		});
		stage("5b main: invokeLater queued");
	}

	// Native hook that reports diagnostic messages and startup breadcrumbs.
	public static native void reportDiag(String message);

    /** Records a startup breadcrumb to the live log window. */
    public static void stage(String s) {
        // The native hook throws UnsatisfiedLinkError when no library provides it, so every call
        // is wrapped; breadcrumbs must never break startup.
        try { reportDiag("STAGE " + s); } catch (Throwable ignored) {}
    }

	/** Installs a global uncaught-exception handler and a startup watchdog so
	 *  a hang produces an on-screen dump of all thread stacks instead of a
	 *  silent blank screen. */
    private static void installDiagnostics() {
        // (1) uncaught exceptions
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            showDiagnostic("UNCAUGHT EXCEPTION in thread " + t.getName(), sw.toString());
        });
        // (2) watchdog dumps all stacks if the window never appears
        Thread wd = new Thread(() -> {
            try { Thread.sleep(15000); } catch (InterruptedException ignored) { return; }
            // No dump once the window is up; interruption during the sleep also ends the watchdog
            // silently.
            if (windowShown) return;
            StringBuilder sb = new StringBuilder();
            sb.append("Game window not shown after 15s. Thread dump:\n\n");
            for (Map.Entry<Thread, StackTraceElement[]> en
                    : Thread.getAllStackTraces().entrySet()) {
                Thread th = en.getKey();
                sb.append(th.getName()).append("  [").append(th.getState()).append("]\n");
                for (StackTraceElement el : en.getValue())
                    sb.append("    at ").append(el.toString()).append("\n");
                sb.append("\n");
            }
            showDiagnostic("ZENITH STARTUP DIAGNOSTIC", sb.toString());
        }, "zenith-watchdog");
        // Daemon, so a sleeping watchdog never keeps the JVM alive after the client exits.
        wd.setDaemon(true);
        wd.start();
    }

    /** Shows a diagnostic message the user cannot miss. */
    private static void showDiagnostic(String title, String body) {
        // (a) native diagnostic hook.
        try { reportDiag(title + "\n" + body); } catch (Throwable ignored) {}
        // (b) also mirror to stdout for terminal capture.
        try { System.out.println("[zenith-diag] " + title + "\n" + body); }
        catch (Throwable ignored) {}
        // (c) and try a basic AWT Frame as a last resort.
        try {
            // Each output channel has its own try, so a failing hook or stdout still leaves this
            // plain AWT frame as a last resort.
            Frame f = new Frame(title);
            TextArea ta = new TextArea(body, 34, 100, TextArea.SCROLLBARS_BOTH);
            ta.setEditable(false);
            ta.setBackground(Color.WHITE);
            ta.setForeground(Color.BLACK);
            f.add(ta);
            f.setSize(1000, 640);
            f.setLocation(0, 0);
            f.setVisible(true);
            f.toFront();
        } catch (Throwable ignored) {}
    }

    /** Wires the client's chat-window prefs to chatbox.dat. */
    private static void installChatPrefs() {
        Client.chatPrefsIO = new Client.ChatPrefsIO() {
            private File prefsFile() {
                // The file name is appended directly to the cache directory string; no separator
                // is added here.
                return new File(SignLink.findcachedir() + "chatbox.dat");
            }
            @Override
            public int[] load() {
                BufferedReader reader = null;
                try {
                    File file = prefsFile();
                    // Returns null for a missing or empty file, a line without exactly four
                    // fields, or any parse error; callers must treat null as "no saved prefs".
                    if (!file.exists()) return null;
                    reader = new BufferedReader(new FileReader(file));
                    String line = reader.readLine();
                    if (line == null) return null;
                    // Whitespace around commas is tolerated: " 10 , 20,300,200 " yields {10, 20,
                    // 300, 200}.
                    String[] parts = line.trim().split("\\s*,\\s*");
                    if (parts.length != 4) return null;
                    return new int[] {
                        Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3])
                    };
                } catch (Exception ex) {
                    return null;
                } finally {
                    if (reader != null) { try { reader.close(); } catch (Exception ignored) {} }
                }
            }
            @Override
            public void save(int x, int y, int w, int h) {
                BufferedWriter writer = null;
                try {
                    writer = new BufferedWriter(new FileWriter(prefsFile()));
                    // One line in the same order that load() reads, e.g. save(10, 20, 300, 200)
                    // writes "10,20,300,200". Write failures are silently dropped.
                    writer.write(x + "," + y + "," + w + "," + h);
                    writer.newLine();
                } catch (Exception ignored) {
                } finally {
                    if (writer != null) { try { writer.close(); } catch (Exception ignored) {} }
                }
            }
        };
    }
        
	/** Parses optional CLI flags for tuning Configuration at startup.
	 *  Supported flags:
	 *  <ul>
	 *    <li>-gpu           – enable the GPU renderer (it has the frame; the HD renderer steps aside)</li>
	 *    <li>-gpuhd         – enable the GPU renderer and the HD scene (the HD renderer steps aside, as under -gpu)</li>
	 *    <li>-nogpu         – disable the GPU renderer and the HD scene</li>
	 *    <li>-nohd          – disable the HD scene</li>
	 *    <li>-unlockfps     – unlock the frame rate</li>
	 *    <li>-lockfps       – lock the frame rate</li>
	 *    <li>-fps &lt;N&gt;      – set custom FPS cap (0 = uncapped)</li>
	 *    <li>-aafonts       – enable anti-aliased fonts</li>
	 *    <li>-noaafonts     – disable anti-aliased fonts</li>
	 *    <li>-noplugins     – disable plugin system</li>
	 *    <li>-legacysound   – use the legacy sound pipeline instead of the new
	 *                          audio engine</li>
	 *    <li>-drawdistance &lt;N&gt; – set draw distance (tiles, 15-50)</li>
	 *    <li>-updateurl &lt;url&gt;  – override the update manifest URL</li>
	 *  </ul>
	 *  @param args Raw command-line arguments from main().
	 */
	private static void parseLaunchArgs(String[] args) {
		for (int i = 0; i < args.length; i++) {
			// Flags are matched case-insensitively and applied in order, so later flags override
			// earlier ones: "-gpuhd -nohd" leaves the GPU renderer on and the HD scene off.
			// Unknown arguments are ignored.
			switch (args[i].toLowerCase()) {
			case "-gpu":
				Configuration.gpuRenderer = true;
				break;
			case "-gpuhd":
				// GPU renderer plus the HD scene.
				Configuration.gpuRenderer = true;
				Configuration.gpuHdScene = true;
				break;
			case "-nogpu":
				Configuration.gpuRenderer = false;
				Configuration.gpuHdScene = false;  // HD path needs the GPU renderer
				break;
			case "-nohd":
				Configuration.gpuHdScene = false;
				com.dravatra.hd.HdRuntime.enabled = false; // this run only; the saved HD choice stays
				break;
			case "-unlockfps":
				Configuration.unlockedFps = true;
				break;
			case "-lockfps":
				Configuration.unlockedFps = false;
				break;
			case "-fps":
				// The ++i below consumes the value even when parsing fails, so a bad value is
				// never read as the next flag.
				if (i + 1 < args.length) {
					try {
						// Negative values become 0 (uncapped), e.g. "-fps -5" gives 0, and any
						// valid -fps also unlocks the frame rate.
						Configuration.fpsTarget = Math.max(0, Integer.parseInt(args[++i]));
						Configuration.unlockedFps = true;
					} catch (NumberFormatException e) {
						System.err.println("-fps requires a number (0 = uncapped)");
					}
				} else {
					System.err.println("-fps requires a number (0 = uncapped)");
				}
				break;
			case "-aafonts":
				Configuration.aaFonts = true;
				break;
			case "-noaafonts":
				Configuration.aaFonts = false;
				break;
			case "-noplugins":
				Configuration.enablePlugins = false;
				break;
			case "-legacysound":
				Configuration.newAudioEngine = false;
				break;
			case "-drawdistance":
				if (i + 1 < args.length) {
					try {
						int dist = Integer.parseInt(args[++i]);
						// Out-of-range values are clamped rather than rejected: 10 gives 15 and 80
						// gives 50.
						dist = Math.max(15, Math.min(50, dist)); // clamp 15–50
						SceneGraph.renderRadius = dist;
						System.out.println("[client] Draw distance: " + dist + " tiles");
					} catch (NumberFormatException e) {
						System.err.println("-drawdistance requires a number (tiles, 15-50)");
					}
				} else {
					System.err.println("-drawdistance requires a number (tiles, 15-50)");
				}
				break;
			case "-updateurl":
				if (i + 1 < args.length) {
					Configuration.UPDATE_MANIFEST_URL = args[++i];
				} else {
					System.err.println("-updateurl requires a URL argument");
				}
				break;
			}
		}
	}

	/**
     * Asks for confirmation, then exits this JVM.
     * */
	public void exit() {
		int confirm = JOptionPane.showOptionDialog(null,
				"Are you sure you want to exit", "Confirm",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, null, null);
		// 0 is the Yes button; No or closing the dialog (-1) keeps the client running.
		if (confirm == JOptionPane.YES_OPTION) {
			setTitle("Please wait, the client is closing...");
			if (getInstance() != null) {
				com.bribevex.plugin.PluginManager.get().shutdownAll();
			}
			if (Client.instance != null) Client.instance.saveSettings();
			System.exit(0);
		}
	}

	public int getFrameWidth() {
		Insets insets = getInsets();
		// Client-area width, e.g. a 781-wide frame with 8-pixel side insets gives 765.
		return getWidth() - (insets.left + insets.right);
	}

	public int getFrameHeight() {
		Insets insets = getInsets();
		return getHeight() - (insets.top + insets.bottom);
	}

	public void actionPerformed(ActionEvent e) {
		String s = e.getActionCommand();
		if (s == null)
			return;
	}
}
