/*
 * Runs a debug listener that accepts dental unit connections on a port and logs the events each
 * unit reports. main loads the log4j configuration, then the constructor reads an optional
 * listenport= argument, logs the port and the log file, and starts a background thread. That
 * thread's run loop polls for connections with a 5000 timeout, creates a unit for each one,
 * attaches a new EventListener and asks the unit to post update events. Each listener logs events
 * by type, tagged with the unit name it learns on CONNECTION_ESTABLISHED.
 */
package mivolin;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.GARREREX;
import garrerex.UnitConnection;

public class DebugServer implements Runnable {

    /**
     * Static and shared by the inner EventListener, so every unit's events go to the same
     * appenders.
     */
    private static final Logger logger = Logger.getLogger(DebugServer.class);
    /**
     * Must name a FileAppender attached to this class's logger in the loaded configuration,
     * because the constructor casts it and reads its file name.
     */
    private static final String APPENDER_NAME = "GARREREXLogFileAppender";

    /**
     * Default port, replaced only by a valid listenport= argument.
     */
    private int m_listenPort = GARREREX.DEFAULT_AUTOCONNECT_IP_PORT;

    public DebugServer(String[] args) {
        for (String arg : args) {
            // The prefix match ignores case, and 11 is the length of "listenport=", so
            // "ListenPort=6000" yields 6000. If several such arguments are given, the last valid
            // one wins.
            if (arg.toLowerCase().startsWith("listenport=")) {
                try {
                    this.m_listenPort = Integer.parseInt(arg.substring(11));
                } catch (NumberFormatException e) {
                    // A non-numeric value is only logged at debug level, and the previous port is
                    // kept.
                    logger.debug(e);
                }
            }
        }
        logger.info("-- GARREREX Debug Server ------------------------");
        logger.info("| listening connections into port: " + this.m_listenPort);
        FileAppender appender = (FileAppender) logger.getAppender(APPENDER_NAME);
        logger.info("| logging events to file: " + appender.getFile());
        // Started last so the thread sees the final port value.
        this.startServer();
    }

    private void startServer() {
        // A non-daemon thread, so the JVM keeps running after main returns.
        Thread connWaitThread = new Thread(this);
        connWaitThread.start();
    }

    // method to wait for connections from Dental Units
    @Override
    public void run() {
        // The loop has no exit, so the server runs until the process is stopped.
        while (true) {
            try {
                // A null result is skipped and the loop simply polls again.
                UnitConnection conn = GARREREX.acceptConnection(this.m_listenPort, 5000);
                if (conn != null) {
                    logger.info("new unit connection!");
                    DentalUnit unit = GARREREX.createDentalUnit(conn);
                    // register a listener to get events from the Dental Unit
                    if (unit != null) {
                        logger.info("unit name: " + unit.getUnitName() + " and address: " + unit.getUnitAddress());

                        // Each unit gets its own listener instance, so each keeps its own m_name.
                        unit.addEventListener(new EventListener());
                        // Called after the listener is registered so that the events this triggers
                        // reach it.
                        unit.postUpdateEvents();
                    }
                }
            } catch (Exception ex) {
                // Any failure is logged and followed by a one-second pause, so a repeating error
                // does not spin the loop.
                logger.debug(ex.toString(), ex);
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {}
            }
        }
    }

    /**
     * An inner, non-static class, so it uses the outer class's logger.
     */
    class EventListener implements DentalUnitEventListener {

        /**
         * Shown in every log line until a CONNECTION_ESTABLISHED event replaces it.
         */
        String m_name = "unknown";

        public EventListener() {
        }

        // this is called when an event comes in from any of the units the listener is installed on.
        @Override
        public void eventReceived(DentalUnitEvent e) {
            // Only the types listed below are logged; any other type produces no output.
            DentalUnitEvent.Types type = e.getType();
            switch (type) {
                case CHAIR_BACKREST_ANGLE:
                    logger.info("* CHAIR_BACKREST_ANGLE: " + m_name + " " + e.getValue());
                    break;
                case CHAIR_HEADREST_POSITION:
                    logger.info("* CHAIR_HEADREST_POSITION: " + m_name + " " + e.getValue());
                    break;
                case CHAIR_LEGREST_ANGLE:
                    logger.info("* CHAIR_LEGREST_ANGLE: " + m_name + " " + e.getValue());
                    break;
                case CHAIR_SEAT_HEIGHT:
                    logger.info("* CHAIR_SEAT_HEIGHT: " + m_name + " " + e.getValue());
                    break;
                case DIAGNOSTIC_CONDITION_ASSERTED:
                    // Besides the raw value, logs the result of GARREREX.getDiagnosticCode called
                    // with the constant 3 and that value.
                    logger.info("* DIAGNOSTIC_CONDITION_ASSERTED: val= "
                            + m_name + " "
                            + e.getValue()
                            + " meaning code: " + GARREREX.getDiagnosticCode(3, e.getValue()));
                    break;
                case DIAGNOSTIC_CONDITION_NEGATED:
                    logger.info("* DIAGNOSTIC_CONDITION_NEGATED: val= "
                            + m_name + " "
                            + e.getValue()
                            + " meaning code: " + GARREREX.getDiagnosticCode(3, e.getValue()));
                    break;
                case DISPLAY_DATA_CHANGED:
                    logger.info("* DISPLAY_DATA_CHANGED: " + m_name + " " + e.getValue());
                    break;
                case HELP_CODE_CHANGED:
                    logger.info("* HELP_CODE_CHANGED: " + m_name + " " + e.getValue());
                    break;
                case INDICATORS_CHANGED:
                    logger.info("* INDICATORS_CHANGED: " + m_name + " " + e.getValue());
                    break;
                case ACTIVE_INSTRUMENT_CHANGED:
                    logger.info("* ACTIVE_INSTRUMENT_CHANGED: " + m_name + " " + e.getValue());
                    break;
                case INST_PARAM_CHANGED:
                    logger.info("* INST_PARAM_CHANGED: " + m_name + " " + e.getValue());
                    break;
                case INSTRUMENT_POWER_LEVEL:
                    logger.info("* INSTRUMENT_POWER_LEVEL: " + m_name + " " + e.getValue());
                    break;
                case NOTHING:
                    logger.info("* NOTHING: " + m_name);
                    break;
                case OPLIGHT_LEVEL_CHANGED:
                    logger.info("* OPLIGHT_LEVEL_CHANGED: " + m_name + " " + e.getValue());
                    break;
                case SERVICE_MODE_CHANGED:
                    logger.info("* SERVICE_MODE_CHANGED: " + m_name + " " + e.getValue());
                    break;
                case SUCTION_CHANGED:
                    logger.info("* SUCTION_CHANGED: " + m_name + " " + e.getValue());
                    break;
                case SYRINGE_ACTIVE_CHANGED:
                    logger.info("* SYRINGE_ACTIVE_CHANGED: " + m_name + " " + e.getValue());
                    break;
                case ACTIVE_INSTR_POS_CHANGED:
                    logger.info("* ACTIVE_INSTR_POS_CHANGED: " + m_name + " " + e.getValue());
                    break;
                case INST_PARAM_CHANGED_FOR_POSITION:
                    logger.info("* INST_PARAM_CHANGED_FOR_POSITION: " + m_name + " " + e.getValue());
                    break;
                case WC_OPERATION_STATUS_CHANGED:
                    logger.info("* WC_OPERATION_STATUS_CHANGED: " + m_name + " " + e.getValue());
                    break;
                case SWIVELS_CHANGED:
                    logger.info("* SWIVELS_CHANGED: " + m_name);
                    break;
                case CONNECTION_ESTABLISHED:
                    // The source unit supplies the name used by all later events from this
                    // listener.
                    DentalUnit unit = e.getSource();
                    m_name = unit.getUnitName();
                    int utype = unit.getUnitType();
                    logger.info("* CONNECTION_ESTABLISHED: " + m_name + ". unit type = " + utype);
                    break;
                case SETTINGS_TRANSFER_FAILED:
                    logger.info("* SETTINGS_TRANSFER_FAILED: " + m_name + " " + e.getValue());
                    break;
                case SETTINGS_TRANSFER_SUCCESS:
                    logger.info("* SETTINGS_TRANSFER_SUCCESS: " + m_name + " " + e.getValue());
                    break;
                case CONNECTION_LOST:
                    // m_name is left unchanged, so the unit stays identified if further events
                    // arrive.
                    logger.info("* CONNECTION_LOST: " + m_name);
                   break;
            }
        }
    }

    public static void main(String[] args) {
        // The path is relative to the working directory, and this must run before the constructor,
        // which reads the configured appender.
        PropertyConfigurator.configure("log4j.properties");
        new DebugServer(args);
    }
}
