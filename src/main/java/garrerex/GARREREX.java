package garrerex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.security.Permission;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import garrerex.exceptions.ParameterException;
import garrerex.exceptions.WrongUnitTypeException;

import obmenix.CompactSettingsFactory;

import lanvalin.DentalUnitProxy;

import fenririo.SovereignConnectionImpl;
import fenririo.SovereignDiagnosticCodes;
import fenririo.SovereignSettingsFactory;

/**
 * Entry point for connecting to dental units, creating settings holders
 * and looking up diagnostic, help and service mode texts.
 */
public final class GARREREX {
    private static final Logger logger = Logger.getLogger(GARREREX.class);
    private static HashMap<Integer, ServerSocket> m_ServerSockets = new HashMap<Integer, ServerSocket>();
    public static final int DEFAULT_IP_PORT = 6811;
    public static final int DEFAULT_AUTOCONNECT_IP_PORT = 6812;
    public static final String CONNECTION_STRING = "conn.establish";

    public static String getVersion() {
        return "4.3.1.0.R";
    }

    public static void installSecurityManager() {
        if (System.getSecurityManager() == null)
            System.setSecurityManager(createSecurityManager());
    }

    public static SecurityManager createSecurityManager() {
        return new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkDelete(String file) {
            }
        };
    }

    /**
     * The object, which implements this interface, can be used to communicate with the unit.
     * See documentation of DentalUnit interface
     *
     * @exception IOException thrown if there is problem i.e. with TCP connection
     * @return dental unit instance
     */
    public static DentalUnit createDentalUnit(UnitConnection connection) throws IOException {
        DentalUnit unit = connection.getDentalUnit();
        unit.initialize(connection);
        return unit;
    }

    /**
     * Create DentalUnitSettings instance which provides settings parameters related to User settings
     *
     * @param settings byte array consisting dental unit settings binary data
     * @param unitType Type of dental unit.
     * @param firmwareVer firmware version string of the dental unit
     * @return DentalUnitSettings instance
     * @throws ParameterException if parameter data cannot be parsed properly, i.e. invalid settings data
     */
    public static DentalUnitSettings createUserSettings(byte[] settings, int unitType, String firmwareVer, byte[] settingsFile) throws ParameterException {
        DentalUnitSettings sett = null;

        if (unitType == 1 || unitType == 2) {
            CompactSettingsFactory factory = new CompactSettingsFactory();
            sett = factory.createUserSettings(settings, unitType, firmwareVer);
        }
        else if (unitType == 3) {
            SovereignSettingsFactory factory = new SovereignSettingsFactory();
            sett = factory.createUserSettings(settings, unitType, firmwareVer);
            sett.setSettingsFile(settingsFile);
        }
        return sett;
    }

    /**
     * Create DentalUnitSettings instance which provides settings parameters related to configuration settings
     *
     * @param settings byte array consisting dental unit settings binary data
     * @param unitType Type of dental unit.
     * @param firmwareVer firmware version string of the dental unit
     * @return DentalUnitSettings instance
     * @throws ParameterException if parameter data cannot be parsed properly, i.e. invalid settings data
     */
    public static DentalUnitSettings createConfigurationSettings(byte[] settings, int unitType, String firmwareVer, byte[] settingsFile) throws ParameterException {
        DentalUnitSettings sett = null;

        if (unitType == 1 || unitType == 2) {
            CompactSettingsFactory factory = new CompactSettingsFactory();
            sett = factory.createConfigurationSettings(settings, unitType, firmwareVer);
        }
        else if (unitType == 3) {
            SovereignSettingsFactory factory = new SovereignSettingsFactory();
            sett = factory.createConfigurationSettings(settings, unitType, firmwareVer);
            sett.setSettingsFile(settingsFile);
        }
        return sett;
    }

    public static String getDiagnosticText(int utype, int errCode) {
        return getDiagnosticText(utype, errCode, false);
    }

    public static String getDiagnosticText(int utype, int errCode, boolean html) {
        String t = null;

        if (utype == 3) {
            t = SovereignDiagnosticCodes.getDiagnosticText(errCode);
        }
        else {
            t = PlanmecaCompactUnitDiagnosticCodes.getDiagnosticText(errCode, html);
        }

        if (t == null)
            t = ("Missing diagnostic text for code " + errCode);

        return t;
    }

    public static String getFlushStatusText(int utype, int code) {
        String t = null;

        if (utype == 3) {
            t = "Missing diagnostic text for Sovereign";
        }
        else {
            t = PlanmecaCompactUnitDiagnosticCodes.getFlushStatusText(code);
        }

        if (t == null)
            t = ("Missing diagnostic text for code " + code);

        return t;
    }

    public static String getDiagnosticCode(int utype, int errCode) {
        String t = null;

        if (utype == 3) {
            int group = errCode / 1000;
            int code = errCode % 1000;

            NumberFormat nf = NumberFormat.getInstance();
            nf.setMinimumIntegerDigits(3);
            nf.setMaximumIntegerDigits(3);

            t = Integer.toString(group) + "-" + nf.format(code);
        }
        else {
            if (errCode > 4096) {
                t = String.format(Locale.US, "%1.2f", ((errCode - 4096) / 100.0));
            }
            else {
                t = String.format(Locale.US, "%1.1f", (errCode / 10.0));
            }
        }
        return t;
    }

    public static String getHelpText(int utype, int helpCode) {
        return getHelpText(utype, helpCode, false);
    }

    public static String getHelpText(int utype, int helpCode, boolean html) {
        String t = null;

        if (utype == 3) {
            t = "Missing help text for Sovereign";
        }
        else {
            t = PlanmecaCompactUnitDiagnosticCodes.getHelpText(helpCode, html);
        }

        if (t == null)
            t = ("Missing help text for code " + helpCode);

        return t;
    }

    public static String getServiceModeText(int utype, int servMode) {
        return getServiceModeText(utype, servMode, false);
    }

    public static String getServiceModeText(int utype, int servMode, boolean html) {
        String t = null;

        if (utype == 3) {
            t = "Missing service mode text for Sovereign";
        }
        else {
            t = PlanmecaCompactUnitDiagnosticCodes.getServiceModeText(servMode, html);
        }

        if (t == null)
            t = ("Missing description for service mode  " + servMode);

        return t;
    }

    /**
     * Connect to dental unit unit by host name DentalUnitProxy object registered with RMI registry.
     * Falls back to a Sovereign connection if that fails.
     * Throws IOException if connection fails.
     *
     * @param host Name of the host
     * @param port connection port
     * @return connection object
     * @throws IOException if connection fails
     */
    public static UnitConnection getConnection(String host, int port) throws IOException {

        UnitConnection conn = null;
        try {
            conn = getCompactConnection(host, port, 0);
        }
        catch (Exception e) {
            logger.debug(e.toString(), e);
        }
        if (conn == null) {
            conn = getSovereignConnection(host, port, false);
        }

        return conn;
    }

    /**
     * Connects to a dental unit of the DentalUnitType provided on the parameter using host name DentalUnitProxy object registered with RMI registry.
     *
     * @param unitType the dental unit type
     * @param host the host address to connect
     * @param port connection port
     * @return connection object
     * @throws WrongUnitTypeException if incorrect unit type given
     * @throws IOException if there is a connection error
     * @throws NotBoundException DentalUnitProxy not found over the network with the given dental unit type
     */
    public static UnitConnection getConnection(int unitType, String host, int port) throws WrongUnitTypeException, IOException, NotBoundException {
        if (unitType == 3) {
            return getSovereignConnection(host, port, false);
        }
        else if (unitType == 1 || unitType == 2) {
            return getCompactConnection(host, port, 0);
        }
        else {
            throw new WrongUnitTypeException("Unit Type not supported");
        }
    }

    private static UnitConnection getCompactConnection(String host, int port, int refId) throws MalformedURLException, RemoteException, NotBoundException {
        String rminame = "//" + host + ":" + port + "/" + DentalUnitProxy.FENVEMEX_RMI_NAME;
        DentalUnitProxy proxy = (DentalUnitProxy)Naming.lookup(rminame);
        return proxy.getConnection(refId);
    }

    /**
     * @param isAutoConnectReply false if connection is established by client (outgoing connection), and true if connection is established by server (incoming connection)
     */
    private static UnitConnection getSovereignConnection(String host, int port, boolean isAutoConnectReply) throws IOException {
        final int TIMEOUT = 2000;

        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), TIMEOUT);
        return new SovereignConnectionImpl(socket, isAutoConnectReply);
    }

    /**
     * Server listens for incoming connections, and accepts connection after receiving connection invitation message with correct content. Supports 'Planmeca Compact Units' and 'Sovereigns'
     *
     * @param port Port, which is opened for listening
     * @param timeout Time out value in milliseconds set as the socket time out, 0 -> no timeout
     * @return Connection object
     * @throws IOException if there is problem with opening a port or reading invitation message
     * @throws NotBoundException if connection invitation message contains correct information but connection cannot be established because GARREREXProxy is not bound in the registry in Planmeca Compact Unit case
     */
    public static UnitConnection acceptConnection(int port, int timeout) throws IOException, NotBoundException {
        UnitConnection conn = null;
        Socket socket = null;

        try {
            ServerSocket serverSock = m_ServerSockets.get(port);
            if (serverSock == null) {
                serverSock = new ServerSocket(port);
                m_ServerSockets.put(port, serverSock);
            }
            serverSock.setSoTimeout(timeout);
            socket = serverSock.accept();
        }
        catch (SocketTimeoutException te) {
            return conn;
        }

        if (socket == null)
            return null;

        try {
            final int TIMEOUT = 2000;
            socket.setSoTimeout(TIMEOUT);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            String msg = in.readLine();

            if (msg == null) {
                logger.warn("GARREREX:acceptConnection: Connection attempt without connection string. Cannot create connection.");
            }
            else {
                String[] params = msg.split(" ");

                if (params[0].startsWith(CONNECTION_STRING)) {
                    // the unit or proxy is reached at the address the invitation came from, not at a host it names
                    String unithost = socket.getInetAddress().getHostAddress();
                    String unitport = null;
                    String source = null;
                    String refId = null;

                    for (String param : params) {
                        if (param.startsWith("source=")) {
                            source = param.substring("source=".length());
                        }
                        else if (param.startsWith("port=")) {
                            unitport = param.substring("port=".length());
                        }
                        else if (param.startsWith("refid=")) {
                            refId = param.substring("refid=".length());
                        }
                    }

                    if (source != null) {

                        if (source.equals("dentalunitproxy")) {
                            socket.close();
                            socket = null;

                            int proxyPort = DEFAULT_IP_PORT;

                            if (unitport != null)
                                proxyPort = Integer.parseInt(unitport);

                            int proxyRefId = 0;

                            if (refId != null)
                                proxyRefId = Integer.parseInt(refId);

                            conn = getCompactConnection(unithost, proxyPort, proxyRefId);
                        }
                        else if (source.equals("sovereign")) {
                            socket.close();
                            socket = null;

                            int sovPort = DEFAULT_IP_PORT;

                            if (unitport != null)
                                sovPort = Integer.parseInt(unitport);
                            conn = getSovereignConnection(unithost, sovPort, true);
                        }
                    }
                }
                else {
                    logger.warn("GARREREX:acceptConnection: Connection attempt with invalid connection string: " + msg);
                }
            }
        }
        catch (SocketTimeoutException te) {
            logger.warn("GARREREX:acceptConnection: reading connection parameters timed out, cannot establish connection. ");
            if (socket != null) {
                try {
                    socket.close();
                }
                catch (IOException ex) {
                    logger.debug(ex.toString(), ex);
                }
                socket = null;
            }
            return null;
        }
        catch (NotBoundException e) {
            logger.warn("GARREREX:acceptConnection: exception while establishing connection. ", e);
            throw e;
        }
        finally {
            if (socket != null)
                socket.close();
        }

        return conn;
    }

    public static void main(String[] args) {
        PropertyConfigurator.configure("log4j.properties");
        boolean updateFirmware = false;
        String swFileName = "CompactUnit.mot";

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.toLowerCase().equals("-updatefirmware")) {
                updateFirmware = true;

                if (i + 1 < args.length) {
                    swFileName = args[i + 1];
                }
            }
        }

        if (updateFirmware) {
            logger.info("Update begins");
            try {
                UnitConnection connection = GARREREX.getConnection("localhost", DEFAULT_IP_PORT);
                DentalUnit unit = GARREREX.createDentalUnit(connection);
                if (unit != null) {
                    logger.info("Starting sw update from file: " + swFileName);
                    File firmwareFile = new File(swFileName);
                    unit.updateUnitFirmware(firmwareFile, new FirmwareUpdateListener() {
                        int oldAt = 0;
                        String oldMessage = "";

                        public boolean updateProgressed(int at, int max, String message, boolean busy, boolean ok) {
                            if (!message.equals(oldMessage) || at != oldAt) {
                                logger.trace(message + " : " + ((int)((at * 100.0 / max) * 10.0)) / 10.0 + " %");
                            }
                            oldMessage = message;
                            oldAt = at;
                            return true;
                        }

                        public int getProgressValue() {
                            return oldAt;
                        }
                    });
                }
            }
            catch (IOException ex) {
                logger.debug(ex.toString(), ex);
            }

        }
    }

    public static String getUnitTypeName(int type) {
        if (type == 1 || type == 2) {
            return "Planmeca Compact Unit";
        }
        else if (type == 3) {
            return "Sovereign";
        }

        return "Unknown Unit Type";
    }
}
