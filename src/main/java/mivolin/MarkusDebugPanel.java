/*
 * Builds a small Swing window for exercising a dental unit over a network connection: the connect
 * button opens a connection to a fixed address on the port typed into a field, the send button
 * forwards a key-press command with a numeric value, and unit events are appended as text to a log
 * pane. The current unit is held in a single field that connect replaces and exit closes. All the
 * handlers run from button clicks or window events, and log writes are queued onto the Swing event
 * thread.
 */
package mivolin;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.GARREREX;
import garrerex.UnitConnection;

class MarkusDebugPanel extends JFrame {

    private static final Logger logger = Logger.getLogger(MarkusDebugPanel.class);

    private DentalUnit m_unit;

    // the unit's address: the system property unit.address, else the fixed one
    private static final String SOVEREIGN_IP = System.getProperty("unit.address", "10.0.0.1");
    /**
     * Shown as the port field's starting text and used by connect when that field is left empty.
     */
    private static final int DEFAULT_PORT = GARREREX.DEFAULT_IP_PORT;

    /**
     * Receives one line per addToLog call; the whole text is rewritten each time.
     */
    JTextPane m_log;
    JComboBox m_eventBox;
    JTextField m_field;
    JTextField m_portField;

    /**
     * Static list backing the command combo box; the static block puts in its single entry, the
     * key-press command.
     */
    private static Vector<String> m_Events = new Vector<String>();
    /**
     * sendMsg compares the combo box selection against this exact string, so the entry and the
     * check must stay the same.
     */
    private static final String CMD_KEY_PRESSED = "key pressed";

    static {
        m_Events.add(CMD_KEY_PRESSED);
    }

    public MarkusDebugPanel() {
        super("I Am Romexis, connecting to sovereign at: " + SOVEREIGN_IP);
        createGUI();
    }

    /**
     * Log4j reads its settings from a file in the working directory before any logging, and the
     * window is built on the event thread as Swing requires.
     */
    public static void main(String[] args) {
        PropertyConfigurator.configure("log4j.properties");
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new MarkusDebugPanel().setVisible(true);
            }
        });
    }

    /**
     * Sends a window close through exit(), so the unit connection is closed before the JVM stops.
     */
    private class RxWAdapter extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent e) {
            exit();
        }
    }

    /**
     * Writes the message to the debug log with a prefix and a timestamp formatted to the second.
     */
    public static void print(String print) {
        String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        logger.debug("DebugServer:  " + sdf.format(cal.getTime()) + "  " + print);
    }

    protected void createGUI() {
        // The default close action is turned off so that closing runs only the RxWAdapter, which
        // calls exit().
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new RxWAdapter());

        // Create and set up the content pane.
        JPanel contentPane = (JPanel) getContentPane();
        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // main panel
        JPanel btnPanel = new JPanel();
        // Stacks the connect row, the command row and the log vertically, with 10-pixel gaps
        // between them.
        BoxLayout layout = new BoxLayout(btnPanel, BoxLayout.Y_AXIS);
        btnPanel.setLayout(layout);
        btnPanel.setAlignmentX(LEFT_ALIGNMENT);

        JPanel connPanel = createConnectPanel();
        btnPanel.add(connPanel);
        btnPanel.add(Box.createVerticalStrut(10));

        JPanel cmdPanel = createCmdPanel();
        btnPanel.add(cmdPanel);
        btnPanel.add(Box.createVerticalStrut(10));

        m_log = new JTextPane();
        m_log.setEditable(true);
        JScrollPane js = new JScrollPane();
        js.getViewport().add(m_log);
        // pack() sizes the frame from preferred sizes, so this 600 by 600 log sets most of the
        // window's size.
        m_log.setPreferredSize(new Dimension(600, 600));
        btnPanel.add(js);

        // finish up
        contentPane.add(btnPanel);
        pack();
        validate();
    }

    /*
     * Create command panel for sending messages to the unit
     */
    private JPanel createCmdPanel() {
        JPanel panel = new JPanel();
        BoxLayout layout = new BoxLayout(panel, BoxLayout.X_AXIS);
        panel.setLayout(layout);
        panel.setAlignmentX(LEFT_ALIGNMENT);

        // Each click sends the command picked in the combo box, using the number in the text field
        // beside it.
        JButton button = new JButton("sendMsg ");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendMsg();
            }
        });
        panel.add(button);

        m_eventBox = new JComboBox(m_Events);
        panel.add(m_eventBox);

        m_field = new JTextField(20);
        panel.add(m_field);

        return panel;
    }

    /*
     * Create connect panel
     */
    private JPanel createConnectPanel() {
        JPanel panel = new JPanel();
        BoxLayout layout = new BoxLayout(panel, BoxLayout.X_AXIS);
        panel.setLayout(layout);
        panel.setAlignmentX(LEFT_ALIGNMENT);

        // Each click runs connect() with the port field's current text, replacing any unit already
        // held.
        JButton btn = new JButton("connect");
        btn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                connect();
            }
        });
        panel.add(btn);

        panel.add(Box.createHorizontalStrut(10));
        panel.add(new JLabel("port: "));
        panel.add(Box.createHorizontalStrut(10));

        m_portField = new JTextField(20);
        // Starts with the default port so a plain click on connect uses it.
        m_portField.setText(Integer.toString(DEFAULT_PORT));
        panel.add(m_portField);

        return panel;
    }

    /**
     * Reads the command and its value only after checking for a unit; the field must hold a
     * decimal integer, because parseInt throws NumberFormatException on anything else, including
     * empty text.
     */
    private void sendMsg() {
        if (m_unit == null) {
            addToLog("Unit null, cannot send msg");
            return;
        }

        String cmd = (String) m_eventBox.getSelectedItem();
        int value = Integer.parseInt(m_field.getText());

        // Only the key-press command is handled; for example a selection of key pressed with the
        // field set to 7 calls pressKey(7, 500).
        if (cmd.equals(CMD_KEY_PRESSED)) {
            m_unit.pressKey(value, 500);
        }
    }

    /**
     * Can be called from any thread because the text change is queued with invokeLater; lines
     * appear in the order they were queued.
     */
    private void addToLog(final String line) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                String oldText = m_log.getText();
                String newText = oldText + line + "\n";
                m_log.setText(newText);
            }
        });
    }

    /**
     * An empty port field falls back to the default port, and text such as 5000 is parsed to 5000.
     * A null connection leaves the held unit unchanged and logs nothing. An IOException from any
     * step is logged, then the held unit is closed and the field set to null.
     */
    public void connect() {
        try {
            int nPort = DEFAULT_PORT;

            String port = m_portField.getText();
            if (port.length() > 0) {
                nPort = Integer.parseInt(port);
            }

            UnitConnection conn = GARREREX.getConnection(SOVEREIGN_IP, nPort);
            if (conn != null) {
                addToLog("connection acquired!");
                // If this close throws, control passes to the catch, which tries to close the same
                // unit again and clears the field, so no new unit is created.
                if (m_unit != null) m_unit.closeConnection(); // the unit of an earlier connect
                m_unit = GARREREX.createDentalUnit(conn);
                if (m_unit != null) {
                    addToLog("unit name: " + m_unit.getUnitName()
                            + " and address: " + m_unit.getUnitAddress());

                    // The listener is added before postUpdateEvents, so events posted by that call
                    // can reach the log.
                    m_unit.addEventListener(new EventListener());
                    m_unit.postUpdateEvents();
                }
            }
        } catch (IOException ex) {
            // Only the debug log records the failure; the window's log pane shows nothing.
            logger.debug(ex.toString(), ex);

            if (m_unit != null) {
                try {
                    m_unit.closeConnection();
                } catch (IOException ex2) {
                    logger.debug(ex2.toString(), ex2);
                }
            }
            // Cleared even when closing failed, so sendMsg then reports that the unit is null.
            m_unit = null;
        }
    }

    /**
     * A failure to close is logged but does not stop the exit.
     */
    private void exit() {
        if (m_unit != null) {
            try {
                m_unit.closeConnection();
            } catch (IOException ex) {
                logger.debug(ex.toString(), ex);
            }
        }

        System.exit(0);
    }

    /**
     * GUI listener.
     *
     */
    class EventListener implements DentalUnitEventListener {

        @Override
        public void eventReceived(DentalUnitEvent e) {

            DentalUnitEvent.Types type = e.getType();

            switch (type) {
                case DISPLAY_DATA_CHANGED:
                    addToLog("DISPLAY_DATA_CHANGED: " + e.getValue());
                    break;
                case INDICATORS_CHANGED:
                    addToLog("INDICATORS_CHANGED: " + e.getValue());
                    break;
                case CHAIR_SEAT_HEIGHT:
                    addToLog("CHAIR_SEAT_HEIGHT: " + e.getValue());
                    break;
                case CHAIR_BACKREST_ANGLE:
                    addToLog("CHAIR_BACKREST_ANGLE: " + e.getValue());
                    break;
                case ACTIVE_INSTRUMENT_CHANGED:
                    addToLog("ACTIVE_INSTRUMENT_CHANGED: " + e.getValue());
                    break;
                case INST_PARAM_CHANGED:
                    addToLog("INST_PARAM_CHANGED: " + e.getValue());
                    break;
                case HELP_CODE_CHANGED:
                    addToLog("HELP_CODE_CHANGED: " + e.getValue());
                    break;
                case DIAGNOSTIC_CONDITION_ASSERTED:
                    addToLog("DIAGNOSTIC_CONDITION_ASSERTED: " + e.getValue());
                    break;
                case DIAGNOSTIC_CONDITION_NEGATED:
                    addToLog("DIAGNOSTIC_CONDITION_NEGATED: " + e.getValue());
                    break;
                case INSTRUMENT_POWER_LEVEL:
                    addToLog("INSTRUMENT_POWER_LEVEL: " + e.getValue());
                    break;
                case OPLIGHT_LEVEL_CHANGED:
                    addToLog("OPLIGHT_LEVEL_CHANGED: " + e.getValue());
                    break;
                case SYRINGE_ACTIVE_CHANGED:
                    addToLog("SYRINGE_ACTIVE_CHANGED: " + e.getValue());
                    break;
                case CHAIR_HEADREST_POSITION:
                    addToLog("CHAIR_HEADREST_POSITION: " + e.getValue());
                    break;
                // This case reads the name and numeric type from the event's source unit and does
                // not use the event value.
                case CONNECTION_ESTABLISHED:
                    DentalUnit unit = e.getSource();
                    String name = unit.getUnitName();
                    int utype = unit.getUnitType();
                    addToLog("CONNECTION_ESTABLISHED: " + name + ". unit type = " + utype);
                    break;
                case CHAIR_LEGREST_ANGLE:
                    addToLog("CHAIR_LEGREST_ANGLE: " + e.getValue());
                    break;
                case SERVICE_MODE_CHANGED:
                    addToLog("SERVICE_MODE_CHANGED: " + e.getValue());
                    break;
                case SUCTION_CHANGED:
                    addToLog("SUCTION_CHANGED: " + e.getValue());
                    break;
                case WC_OPERATION_STATUS_CHANGED:
                    addToLog("WC_OPERATION_STATUS_CHANGED: " + e.getValue());
                    break;
                case ACTIVE_INSTR_POS_CHANGED:
                    addToLog("ACTIVE_INSTR_POS_CHANGED: " + e.getValue());
                    break;
                case INST_PARAM_CHANGED_FOR_POSITION:
                    addToLog("INST_PARAM_CHANGED_FOR_POSITION: " + e.getValue());
                    break;
                case SETTINGS_TRANSFER_SUCCESS:
                    addToLog("SETTINGS_TRANSFER_SUCCESS: " + e.getValue());
                    break;
                // Settings transfer success and failure are logged as separate types, each with
                // its own value.
                case SETTINGS_TRANSFER_FAILED:
                    addToLog("SETTINGS_TRANSFER_FAILED: " + e.getValue());
                    break;
            }
        }
    }
}
