/*
 * Tests the compact UI's control panel, extension panel, chair and instrument views against
 * several kinds of unit. One is a device reached through the proxy; the others are dynamic-proxy
 * units that answer from a map and record their listeners, so tests can fire events by hand.
 * Shared helpers read what a component paints, find children by class, read the extension's
 * message text and poll for a condition. Launcher tests start external programs on freed ports and
 * end them by firing a lost connection.
 */
package beltalio;

import static garrerex.DentalUnitEvent.Types.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.swing.DebugGraphics;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import compactunit.CompactUnitDevice;
import fenvemex.DentalUnitProxyImpl;
import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.GARREREX;

import beltalio.chair.Chair;
import beltalio.chair.ChairText;
import beltalio.chair.Simulation;
import beltalio.controlpanel.*;
import beltalio.images.ImageRes;
import beltalio.instruments.Instrument;
import beltalio.instruments.Setting;
import beltalio.instruments.Setting.SettingType;
import beltalio.plangui.GuiLauncher;
import beltalio.plangui.LaunchDataGui2;
import beltalio.plangui.ResourceLocator;
import beltalio.plangui.VncLauncher;

class CompactUITest
{
	/**
	 * One logging DebugGraphics over a 400x400 image. drawn() paints through a copy made by
	 * create(), which carries the log option set below.
	 */
	private static final DebugGraphics LOGGING = new DebugGraphics(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB).createGraphics());
	static {
		LOGGING.setDebugOptions(DebugGraphics.LOG_OPTION);
	}

	/** What a component paints: its strings and colours, as DebugGraphics logs them. */
	static String drawn(JComponent c)
	{
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The log stream is static, so each call sends all DebugGraphics logging to its own fresh
		// buffer, and the last call's buffer stays in use afterwards.
		DebugGraphics.setLogStream(new PrintStream(log));
		// Sizes the component to its preferred size so that it lays out and paints at that size.
		c.setSize(c.getPreferredSize());
		c.paint(LOGGING.create());
		return log.toString();
	}

	/**
	 * Depth-first walk that adds c itself, then every descendant that is an instance of type, to
	 * found, and returns found for chaining.
	 */
	static <T> List<T> find(Component c, Class<T> type, List<T> found)
	{
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				find(child, type, found);
		return found;
	}

	static String messages(UIFactory ui)
	{
		// Takes the first JEditorPane found in the extension UI as the message area. An empty
		// search makes get(0) throw.
		Document d = find(ui.getControlPanelExtensionUI(), JEditorPane.class, new ArrayList<>()).get(0).getDocument();
		try {
			return text(d.getText(0, d.getLength()));
		}
		catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Folds each run of whitespace into one space and trims the ends, so "  a\n b " becomes "a b",
	 * and texts compare the same whatever their line breaks.
	 */
	static String text(String s)
	{
		return s.replaceAll("\\s+", " ").trim();
	}

	/**
	 * Polls cond every 50 ms. It returns true as soon as cond holds, with no sleep if it holds at
	 * once, and false once more than ms milliseconds pass without it holding.
	 */
	static boolean await(BooleanSupplier cond, long ms) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean(); Thread.sleep(50))
			if (System.currentTimeMillis() > end)
				return false;
		return true;
	}

	/** A unit answering from the map by method name (else 0, false or null) that keeps its listeners. */
	static DentalUnit unit(Map<String, Object> answers, List<DentalUnitEventListener> listeners)
	{
		// Every call goes through one handler. addEventListener also records its listener, and
		// every return value is chosen from answers by method name.
		return (DentalUnit) Proxy.newProxyInstance(DentalUnit.class.getClassLoader(), new Class<?>[] { DentalUnit.class },
			(p, m, a) -> {
				if (m.getName().equals("addEventListener"))
					listeners.add((DentalUnitEventListener) a[0]);
				Class<?> r = m.getReturnType();
				// A mapped name, an object return type or void yields answers.get, which is null
				// when the name is unmapped. An unmapped primitive return yields the default
				// element of a new one-element array of that type, so 0 for int and false for
				// boolean.
				return answers.containsKey(m.getName()) || !r.isPrimitive() || r == void.class ? answers.get(m.getName())
					: Array.get(Array.newInstance(r, 1), 0);
			});
	}

	static void fire(DentalUnit u, List<DentalUnitEventListener> listeners, DentalUnitEvent.Types type, int value)
	{
		// Hands a new event of the given type and value to every recorded listener, in list order
		// and on the calling thread.
		for (DentalUnitEventListener l : listeners)
			l.eventReceived(new DentalUnitEvent(u, type, value, false));
	}

	static int freePort() throws Exception
	{
		// Binding port 0 lets the system pick a free port. The socket closes at once and only the
		// number is kept.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The launcher on free ports in place of 6879 and 7000, set once as its server socket stays open. */
	static <T> T onFreePorts(T launcher) throws Exception
	{
		// Only fields still at the default listen or control port are moved, so later calls on the
		// same launcher keep the ports it already has.
		for (String port : new String[] { "m_listenPort", "m_ctrlPort" }) {
			Field f = launcher.getClass().getDeclaredField(port);
			f.setAccessible(true);
			if (f.getInt(launcher) == GuiLauncher.DEFAULT_LISTEN_PORT || f.getInt(launcher) == GuiLauncher.DEFAULT_CONTROL_PORT)
				f.setInt(launcher, freePort());
		}
		return launcher;
	}

	/** A program that ends at once, set as the control-panel program. */
	static File endingProgram(File dir) throws Exception
	{
		File exe = new File(dir, "ends.sh");
		// A shell script that exits with status 0. It needs the execute bit set below and a POSIX
		// shell.
		Files.writeString(exe.toPath(), "#!/bin/sh\nexit 0\n");
		exe.setExecutable(true);
		// Sets the executable property as a side effect, which each caller clears in its finally
		// block.
		System.setProperty(ResourceLocator.EXECUTABLE_PROPERTY, exe.getPath());
		return dir;
	}

	@Test
	void panelsFollowTheStandInUnitThroughTheProxy(@TempDir File dir) throws Exception
	{
		// The device serves one connection on a loopback socket. The thread swallows errors, so
		// closing the adapter in finally ends it without output.
		CompactUnitDevice device = new CompactUnitDevice(1, 3, 5, new int[] { 1, 2, 3, 45, 0 }); // keypad type 1, service mode 5
		ServerSocket adapter = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = adapter.accept()) {
				device.serve(s.getInputStream(), s.getOutputStream());
			}
			catch (Exception e) {
			}
		}).start();
		// The proxy config points the ethernet adapter at the device's port and takes its other
		// ports from freePort().
		File cfg = new File(dir, "planlink-config.xml");
		Files.writeString(cfg.toPath(), "<proxy-config><dental-unit name=\"U\"/><listen-to port=\"" + freePort()
			+ "\"/><auto-connect-to ip-address=\"127.0.0.1\" port=\"" + freePort() + "\"/><ethernet-adapter ip=\"127.0.0.1\" port=\""
			+ adapter.getLocalPort() + "\"/><code-base use-local-classes=\"true\"/><class-server ip-address=\"127.0.0.1\" port=\"0\"/></proxy-config>");
		DentalUnitProxyImpl proxy = new DentalUnitProxyImpl(new String[] { "-noautoconnect" }, cfg);
		try {
			DentalUnit unit = GARREREX.createDentalUnit(GARREREX.getConnection("127.0.0.1", proxy.getPort()));
			// Waits up to 10 s until the configuration holds key 3, the key the other tests set to
			// choose the keypad type.
			assertTrue(await(() -> unit.getConfiguration().containsKey(3), 10000));
			UIFactory ui = unit.getUIFactory();
			Map<DentalUnitEvent.Types, Boolean> shown = new ConcurrentHashMap<>();
			List<String> wrong = new CopyOnWriteArrayList<>();
			AtomicBoolean built = new AtomicBoolean();
			// listeners run last added first, so this one sees each event after the panels did
			unit.addEventListener(e -> {
				// Events that arrive before createUI has finished are ignored, because the views
				// are read below.
				if (!built.get())
					return;
				int v = e.getValue(), t = unit.getUnitType();
				String chair = ChairText.of(ui.getChairUI()) + "\n", panel = drawn(ui.getControlPanelUI()), msgs = messages(ui);
				Boolean ok = null;
				// Each case checks that a view shows the event's value. ok stays null for
				// unchecked types and for help or diagnostic codes of 0, and such events are then
				// not counted.
				switch (e.getType()) {
				case CHAIR_SEAT_HEIGHT: ok = chair.contains("Seat " + v + ","); break;
				// The value is in tenths of a degree, so 250 must show as "Backrest 25.0°".
				case CHAIR_BACKREST_ANGLE: ok = chair.contains("Backrest " + v / 10.0 + "°"); break;
				case OPLIGHT_LEVEL_CHANGED: ok = chair.contains("Light " + v + " "); break;
				case DISPLAY_DATA_CHANGED:
					// The display bytes are read as ISO-8859-1 and every byte outside printable
					// ASCII becomes a dot, so the bytes 0x20 0x41 0x07 must appear as " A.".
					ok = panel.contains(new String(unit.getDisplayData(), StandardCharsets.ISO_8859_1).replaceAll("[^ -~]", "."));
					break;
				case INDICATORS_CHANGED:
					// The number of paints logged in colour r=255,g=200,b=0 must equal the number
					// of indicators below 1 << 24, that is below 16777216.
					ok = panel.split("r=255,g=200,b=0").length - 1 == unit.getDisplayIndicators().stream().filter(i -> i < 1 << 24).count();
					break;
				case ACTIVE_INSTRUMENT_CHANGED:
					// A negative value stands for no active instrument and gives the prefix "-1:
					// ", which no title is expected to start with, so every instrument must be
					// inactive. Otherwise parameter 9 of the active instrument gives the prefix
					// its title must start with, for example "2: ".
					String pos = (v < 0 ? -1 : unit.getInstrumentParameter(v, 9)) + ": ";
					ok = find(ui.getInstrParamsUI(), Instrument.class, new ArrayList<>()).stream()
						.allMatch(i -> i.isActive() == ((TitledBorder) i.getBorder()).getTitle().startsWith(pos));
					break;
				case INST_PARAM_CHANGED:
					// Passes when some instrument titled with its unit instrument name already
					// holds child components.
					ok = find(ui.getInstrParamsUI(), Instrument.class, new ArrayList<>()).stream()
						.anyMatch(i -> ((TitledBorder) i.getBorder()).getTitle().endsWith(unit.getInstrumentName(i.getCode()))
							&& i.getComponentCount() > 0);
					break;
				// Both sides are compared after the same whitespace folding that messages()
				// applies.
				case HELP_CODE_CHANGED: if (v != 0) ok = msgs.contains(text(GARREREX.getHelpText(t, v, false))); break;
				case DIAGNOSTIC_CONDITION_ASSERTED: if (v != 0) ok = msgs.contains(text(GARREREX.getDiagnosticText(t, v, false))); break;
				case SERVICE_MODE_CHANGED: ok = msgs.contains(text(GARREREX.getServiceModeText(t, v, false))); break;
				default:
				}
				// merge keeps a type marked true only while every check of that type has passed.
				// Each failure records the chair and message text for the final assertion.
				if (ok != null && !shown.merge(e.getType(), ok, Boolean::logicalAnd))
					wrong.add(e.getType() + " " + v + ": " + chair + msgs);
			});
			ui.createUI(null, null);
			built.set(true);
			assertEquals(ControlPanelIP.class, ui.getControlPanelUI().getClass());
			assertTrue(unit.pressKey(42, 100)); // shown in the display and as a help code
			// All ten checked types must report within 20 s. The key press sets off the display
			// and help-code events.
			assertTrue(await(() -> shown.size() == 10, 20000), shown.toString());
			assertEquals(List.of(), wrong);
		}
		finally {
			// Stops the proxy and closes the device's socket even when an assertion fails.
			proxy.killProxy();
			adapter.close();
		}
	}

	@Test
	void keypadTypeChoosesControlPanelExtensionAndChair() throws Exception
	{
		// Each row gives a keypad type, the expected control panel class, the single expected
		// extension panel class and the chair class. Types 6 and 7 get a Simulation chair.
		Object[][] cases = { { 1, ControlPanelIP.class, ControlPanelExtensionI.class, Chair.class },
			{ 2, ControlPanelU.class, ControlPanelExtensionU.class, Chair.class },
			{ 3, ControlPanelI.class, ControlPanelExtensionI.class, Chair.class },
			{ 6, ControlPanelIP.class, ControlPanelExtensionI.class, Simulation.class },
			{ 7, ControlPanelIP.class, ControlPanelExtensionI.class, Simulation.class },
			{ 8, ControlPanelCP2.class, ControlPanelExtensionI.class, Chair.class } };
		for (Object[] c : cases) {
			// A unit whose configuration maps key 3 to the row's keypad type; every other call
			// returns its default.
			CompactUI ui = new CompactUI(unit(Map.of("getConfiguration", Map.of(3, c[0])), new ArrayList<>()));
			ui.createUI(null, null);
			assertEquals(c[1], ui.getControlPanelUI().getClass(), "type " + c[0]);
			// Exactly one AbstractControlPanel, of the expected class, must be found in the
			// extension UI.
			assertEquals(List.of(c[2]), find(ui.getControlPanelExtensionUI(), AbstractControlPanel.class, new ArrayList<>())
				.stream().map(Object::getClass).toList(), "type " + c[0]);
			assertEquals(c[3], ui.getChairUI().getClass(), "type " + c[0]);
		}
	}

	@Test
	void settingsTransferResultShowsInTheExtensionAndClearsAfterSevenSeconds() throws Exception
	{
		List<DentalUnitEventListener> listeners = new CopyOnWriteArrayList<>();
		// Keypad type 3 and unit type 1. The test fires events itself through the recorded
		// listeners.
		DentalUnit u = unit(Map.of("getConfiguration", Map.of(3, 3), "getUnitType", 1), listeners);
		CompactUI ui = new CompactUI(u);
		ui.createUI(null, null);
		fire(u, listeners, SETTINGS_TRANSFER_SUCCESS, 0);
		assertEquals("Settings transfer succeeded", messages(ui));
		fire(u, listeners, SETTINGS_TRANSFER_FAILED, 0); // replaces the success
		long start = System.currentTimeMillis();
		fire(u, listeners, DIAGNOSTIC_CONDITION_NEGATED, 6); // a redraw meanwhile does not keep the text
		assertEquals("Settings transfer failed", messages(ui));
		assertTrue(await(() -> messages(ui).isEmpty(), 9000));
		// start is taken after the failure was fired, so the text must stay for more than 6.5 s
		// and must be gone within the 9 s wait.
		assertTrue(System.currentTimeMillis() - start > 6500);
	}

	@Test
	void keypadType9StartsTheControlPanelProgramThatGetsTheDisplayAndWindowCommands(@TempDir File dir) throws Exception
	{
		File exe = new File(dir, "cpgui.sh");
		// The script runs this JVM with the test class path on a Java control-panel program and
		// passes all its arguments on.
		Files.writeString(exe.toPath(), "#!/bin/sh\nexec '" + ProcessHandle.current().info().command().get() + "' -cp '"
			+ System.getProperty("java.class.path") + "' guistandin.ControlPanelProgram \"$@\"\n");
		exe.setExecutable(true);
		System.setProperty(ResourceLocator.EXECUTABLE_PROPERTY, exe.getPath());
		// Moves the launcher's ports off the defaults before anything is launched.
		onFreePorts(GuiLauncher.getInstance(null));
		StringWriter log = new StringWriter();
		// Collects the launcher's log messages, one per line, so the test can check what the
		// launcher sends to the program.
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		Logger.getLogger(GuiLauncher.class).addAppender(appender);
		List<DentalUnitEventListener> listeners = new CopyOnWriteArrayList<>();
		// Keypad type 9 gives the CP3 panel. The display data "  42" is logged as its bytes in
		// hex, 20203432, next to service mode 5 and indicators [1, 8].
		Map<String, Object> answers = new HashMap<>(Map.of("getConfiguration", Map.of(3, 9), "getFirmwareVersion", "1.02.3.045.R",
			"getDisplayData", "  42".getBytes(), "getServiceMode", 5, "getDisplayIndicators", Set.of(1, 8)));
		DentalUnit u = unit(answers, listeners);
		try {
			CompactUI ui = new CompactUI(u);
			ui.createUI(null, null);
			JComponent cp = ui.getControlPanelUI();
			assertTrue(cp instanceof CP3);
			// The display event is fired again on each poll until the program has connected and
			// the logged message appears.
			assertTrue(await(() -> {
				fire(u, listeners, DISPLAY_DATA_CHANGED, 0);
				return log.toString().contains("GUI-APP>> control panel: message: display=20203432 service=5 indicators=[1, 8]");
			}, 15000), log.toString());
			JPanel host = new JPanel();
			assertTrue(await(() -> {
				host.add(cp); // not showing: the program is told to minimise
				return log.toString().contains("window command 2 MINIMIZE x=0 y=0");
			}, 10000), log.toString());
		}
		finally {
			fire(u, listeners, CONNECTION_LOST, 0); // the launcher ends the program
			System.clearProperty(ResourceLocator.EXECUTABLE_PROPERTY);
			Logger.getLogger(GuiLauncher.class).removeAppender(appender);
		}
	}

	@Test
	void aControlPanelOfKeypadType9GivesWayToThatOfTheNewType() throws Exception
	{
		// A mutable map, so the reported configuration can change after the UI is built.
		Map<String, Object> answers = new HashMap<>(Map.of("getConfiguration", Map.of(3, 9)));
		CompactUI ui = new CompactUI(unit(answers, new ArrayList<>()));
		ui.createUI(null, null);
		answers.put("getConfiguration", Map.of(3, 3));
		// Once the unit reports keypad type 3, this call must replace the CP3 panel with
		// ControlPanelI.
		ui.setConfiguration(null);
		assertEquals(ControlPanelI.class, ui.getControlPanelUI().getClass());
	}

	@Test
	void aNumericSettingOfTwoParametersTakesAValueAtIndexOne()
	{
		// An N_VALUES setting with 6 and 58 as its last arguments. Setting index 1 right after
		// index 0 must not throw.
		Setting s = new Setting("Curing time", ImageRes.BLANK, 1, null, SettingType.N_VALUES, 6, 58);
		s.setParameter(0, 20);
		assertDoesNotThrow(() -> s.setParameter(1, 30));
	}

	@Test
	void aControlPanelProgramThatEndsByItselfStartsAgain(@TempDir File dir) throws Exception
	{
		GuiLauncher launcher = onFreePorts(GuiLauncher.getInstance(null));
		List<DentalUnitEventListener> listeners = new CopyOnWriteArrayList<>();
		DentalUnit u = unit(Map.of(), listeners);
		LaunchDataGui2 data = new LaunchDataGui2("1.02.3.045.R", new UIConfiguration());
		try {
			// The first launch starts a program that exits at once. After the launcher sees that
			// it has closed, a second launch into the same directory must succeed.
			assertTrue(launcher.launch(endingProgram(dir), null, u, null, null, data));
			assertTrue(await(() -> !launcher.isAppOpen(), 5000));
			assertTrue(launcher.launch(dir, null, u, null, null, data));
		}
		finally {
			// The lost connection lets the launcher end its program, and the property is cleared
			// so that it does not affect other tests.
			fire(u, listeners, CONNECTION_LOST, 0);
			System.clearProperty(ResourceLocator.EXECUTABLE_PROPERTY);
		}
	}

	@Test
	void aVncProgramThatEndsByItselfStartsAgain(@TempDir File dir) throws Exception
	{
		// The same launch, exit and relaunch cycle, run through the VNC launcher.
		VncLauncher launcher = onFreePorts(VncLauncher.getInstance(null));
		List<DentalUnitEventListener> listeners = new CopyOnWriteArrayList<>();
		DentalUnit u = unit(Map.of(), listeners);
		LaunchDataGui2 data = new LaunchDataGui2("1.02.3.045.R", new UIConfiguration());
		try {
			assertTrue(launcher.launch(endingProgram(dir), null, u, null, null, data));
			assertTrue(await(() -> !launcher.isAppOpen(), 5000));
			assertTrue(launcher.launch(dir, null, u, null, null, data));
		}
		finally {
			fire(u, listeners, CONNECTION_LOST, 0);
			System.clearProperty(ResourceLocator.EXECUTABLE_PROPERTY);
		}
	}
}
