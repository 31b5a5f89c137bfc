package mivolin;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import compactunit.CompactUnitDevice;
import fenvemex.DentalUnitProxyImpl;

/** The batch launcher of debug units and the debug client window, through their own code. */
class DebugWindowsTest {

    private static boolean await(BooleanSupplier cond, long ms) throws InterruptedException {
        // Polls every 50 ms until the condition holds, giving false after the deadline.
        for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) return false;
        }
        return true;
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void batchLauncherStartsUnitsFromItsFolderAndKillsTheOldestFirst() throws Exception {
        // The launcher runs java -jar DebugSovereign.jar in its working directory: the run folder's files go here.
        for (String f : new String[] { "DebugSovereign.jar", "GARREREX_classes.jar", "lib/log4j.jar" }) {
            // The jars are copied into the working directory itself, not a temp folder, and
            // REPLACE_EXISTING lets repeated runs overwrite them.
            Files.createDirectories(Path.of("lib"));
            Files.copy(Path.of("../run", f), Path.of(f), StandardCopyOption.REPLACE_EXISTING);
        }
        // Its window needs a display; launch and kill need only the log and the count label.
        DebugSovereignBatchLauncher launcher = new DebugSovereignBatchLauncher() {
            @Override
            protected void createGUI() {
                m_log = new JTextPane();
                m_processCountLabel = new JLabel();
            }
        };
        // Deleting this unit's old log lets the length check below see only output from this run.
        Files.deleteIfExists(Path.of("Sovereign_1_5002_DebugSovereign.log"));
        launcher.launch(2);
        List<ProcessHandle> units = new java.util.ArrayList<>();
        await(() -> { // a process's command line can be read only once it has started
            units.clear();
            // Only children whose command line runs DebugSovereign.jar count. Sorting by command
            // line puts the unit listening on 5002 second.
            units.addAll(ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").contains("-jar DebugSovereign.jar"))
                .sorted(Comparator.comparing(p -> p.info().commandLine().get())).collect(Collectors.toList()));
            return units.size() == 2;
        }, 10000);
        try {
            // The count label must show both units right after launch.
            assertEquals("2", launcher.m_processCountLabel.getText());
            assertEquals(2, units.size());
            assertTrue(units.get(1).info().commandLine().get().endsWith("listenport=5002 name=Sovereign_1 -portname errlevel=0 msglevel=3"));
            // The second unit has started and is writing its log.
            assertTrue(await(() -> new File("Sovereign_1_5002_DebugSovereign.log").length() > 0, 10000));
            // kill is private, so it is reached by reflection.
            Method kill = DebugSovereignBatchLauncher.class.getDeclaredMethod("kill", int.class);
            kill.setAccessible(true);
            kill.invoke(launcher, 1);
            // The first unit must exit within 10 s while the second one keeps running.
            units.get(0).onExit().get(10, TimeUnit.SECONDS);
            assertTrue(units.get(1).isAlive());
        }
        finally {
            // Units still running after a failed assertion are stopped here.
            units.forEach(ProcessHandle::destroy);
        }
    }

    @Test
    void launchingLeavesTheWindowAnswering() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the launcher is a window, which needs a display");
        DebugSovereignBatchLauncher launcher = new DebugSovereignBatchLauncher();
        try {
            launcher.m_startCountField.setText("1");
            // The Launch button is found by its position in the nested panels, so a change in the
            // window layout breaks this lookup.
            JButton launch = (JButton) ((JPanel) ((JPanel) launcher.m_frame.getContentPane().getComponent(0)).getComponent(0)).getComponent(0);
            long start = System.currentTimeMillis();
            // The click runs on the event thread; returning within 1 s shows that launching does
            // not block that thread.
            SwingUtilities.invokeAndWait(launch::doClick);
            assertTrue(System.currentTimeMillis() - start < 1000, "the window waited for the launch");
            // The log reports the launch once the unit has been started.
            assertTrue(await(() -> launcher.m_log.getText().contains("Launched 1 Sovereigns"), 10000));
        }
        finally {
            Method kill = DebugSovereignBatchLauncher.class.getDeclaredMethod("kill", int.class);
            kill.setAccessible(true);
            // The launched unit is killed before the frame is disposed.
            kill.invoke(launcher, 1);
            launcher.m_frame.dispose();
            Field id = DebugSovereignBatchLauncher.class.getDeclaredField("m_id");
            id.setAccessible(true);
            id.setInt(null, 0); // the other test counts its units from the first number
        }
    }

    @Test
    void debugPanelConnectsThroughTheProxyAndPressesAKey(@TempDir File dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "MarkusDebugPanel is a JFrame, which needs a display");
        // The panel reads the unit address from this property.
        System.setProperty("unit.address", "127.0.0.1");
        // the stand-in Compact unit behind its adapter's port, and a proxy for it in this process
        CompactUnitDevice unit = new CompactUnitDevice(1, 3, -1, new int[] { 1, 2, 3, 45, 0 });
        // Backlog 1 on loopback: the proxy is the only expected client, and only one accept is
        // served.
        ServerSocket adapter = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = adapter.accept()) {
                unit.serve(s.getInputStream(), s.getOutputStream());
            }
            catch (IOException e) {
            }
        }).start();
        File config = new File(dir, "planlink-config.xml");
        // Each port comes from a separate freePort call. Nothing listens on the auto-connect port,
        // and -noautoconnect keeps the proxy from using it.
        Files.writeString(config.toPath(), "<proxy-config><dental-unit name=\"Desk\"/><listen-to port=\"" + freePort()
                + "\"/><auto-connect-to ip-address=\"127.0.0.1\" port=\"" + freePort() + "\"/><ethernet-adapter"
                + " ip=\"127.0.0.1\" port=\"" + adapter.getLocalPort() + "\"/><code-base use-local-classes=\"true\"/></proxy-config>");
        DentalUnitProxyImpl proxy = new DentalUnitProxyImpl(new String[] { "-noautoconnect" }, config);
        MarkusDebugPanel panel = new MarkusDebugPanel();
        try {
            // The panel connects to the proxy's RMI port, read back from the proxy itself.
            panel.m_portField.setText(Integer.toString(proxy.getPort()));
            panel.connect();
            assertTrue(await(() -> panel.m_log.getText().contains("CONNECTION_ESTABLISHED: Desk"), 10000));
            // The log must begin with the acquisition message, the unit's name and its address, in
            // that order.
            assertTrue(panel.m_log.getText().startsWith("connection acquired!\nunit name: Desk"
                    + " and address: 127.0.0.1:" + proxy.getPort() + "\n"), panel.m_log.getText());
            panel.m_field.setText("5");
            Method send = MarkusDebugPanel.class.getDeclaredMethod("sendMsg");
            send.setAccessible(true);
            // Sending the field's text "5" must come back from the unit as a help code change of
            // 5.
            send.invoke(panel);
            assertTrue(await(() -> panel.m_log.getText().contains("HELP_CODE_CHANGED: 5"), 5000));
        }
        finally {
            // Teardown goes from client to proxy to adapter socket.
            panel.dispose();
            proxy.killProxy();
            adapter.close();
        }
    }
}
