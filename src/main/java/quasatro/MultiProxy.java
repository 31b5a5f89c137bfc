/*
 * Launches one PlanLink Java process per unit listed in MultiProxyUnits.ini, each working in its
 * own copy of the source directory under ./agents/<unit name>/. The constructor reads
 * MultiProxy.ini into Settings and the unit file into UnitConfig entries, registers a shutdown
 * hook and, for each unit, copies the source tree, rewrites planlink-config.xml line by line with
 * that unit's names and ports and the server address, then starts the process with a ReaderThread
 * draining its output. Started processes are kept in m_processes, which the shutdown hook
 * destroys; m_shuttingDown, set under that list's lock, stops further launches once exit has
 * begun.
 */
package quasatro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Read its config file, which has a list of proxy processes to be launched.
 * Launched the proxies.
 * Proxies use next numbers for the next proxy set
 * <p/>
 * Start PlanLink multi instances for anesthesia units.
 */
public class MultiProxy {

    private static final Logger logger = Logger.getLogger(MultiProxy.class);

    /**
     * All three file names are relative, so they resolve against the working directory the app is
     * started from.
     */
    private static final String CONFIG_FILE         = "MultiProxy.ini";     //containing setting with KEY=VALUE form
    private static final String UNIT_CONFIG_FILE    = "MultiProxyUnits.ini";    //the devices configured for planlink
    /**
     * getTargetDir appends the unit name to this, so units with distinct names get distinct
     * directories, for example ./agents/Unit1/.
     */
    private static final String TARGET_DIR          = "./agents/";     //holds a sub directory per launched process, named after the unit
    private static final String PLANLINK_CONFIG_FILE= "planlink-config.xml";

    private Settings m_settings;
    /**
     * Replaced by a fresh list when readUnitConfig runs; entries arrive in file order, so launch
     * order and proxy port order follow the file.
     */
    LinkedList<UnitConfig> m_configs = new LinkedList<UnitConfig>();     //listing units configured in MultiProxyUnits.ini
    /**
     * Also used as the lock that orders launchProxies against the shutdown hook.
     */
    private LinkedList<Process> m_processes = new LinkedList<Process>();
    private boolean m_shuttingDown = false;

    /**
     * global settings
     */
    static class Settings {
        public String m_jrePath; //for java (to run planlink.jar)
        public String m_srcPath; //root src directory for planlink files, including planlink.jar
        public String m_serverIp;
        public int m_serverPort;
        /**
         * Static and shared by every unit: prepareTargetDir takes and increments it once for each
         * listen-to line it rewrites. With one such line per config, the first unit gets 6813, the
         * second 6814 and so on; it is never reset.
         */
        public static int m_proxyStartPort = 6813; //the next proxy tcp port should start from this number
        /**
         * Non-empty means launchProxy adds the -playback option with this value.
         */
        public String m_playback;
    }

    /**
     * config per unit
     */
    class UnitConfig {
        public String m_unitName;     //it is unique for devices (no id)
        /**
         * Only a value above 0 makes prepareTargetDir rewrite the comm-port line; 0 or a negative
         * number leaves the copied line as it was.
         */
        public int m_comPort = 0;     //0 = not configured, use default (=only one device)
        /**
         * When null, prepareTargetDir blanks every ethernet-adapter line in that unit's config.
         */
        public String m_etherBoxIp;   //ip addr of ethernet box
        /**
         * Default used when BOX_PORT is absent or not a number.
         */
        public int m_etherBoxPort = 10001;
    }

    /**
     * 1. Read its config file, which has a list of proxy units to be launched.
     * 2. Launched the proxies. kill them on exiting.
     * @param args ignored
     */
    public MultiProxy(String[] args) {

        //parse settings from ini file
        boolean success = readConfig();
        // The OR means launching goes ahead if either file was read; if MultiProxy.ini failed,
        // m_settings stays null and launchProxies then exits the app.
        success |= readUnitConfig();
        // The hook is registered before any process starts, so every process that reaches
        // m_processes is destroyed on exit.
        addHook();

        if (success) {
            launchProxies();
        }

        // This loop keeps the constructor, and so main, from returning until input ends (readLine
        // returns null) or the user types exit in any letter case.
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String str = "";
            while (str != null) {
                System.out.println("write 'exit' to kill all processes and exit app>  ");
                str = in.readLine();
                if ((str != null) && (str.equalsIgnoreCase("exit"))) {
                    // System.exit runs the shutdown hook from addHook, which destroys the launched
                    // processes.
                    exit();
                }
            }

        } catch (IOException e) {
            logger.debug(e.toString(), e);
        }
    }

    /**
     * Launch all proxies according to config
     */
    private void launchProxies() {
        // A shutdown begun while the config files were being read skips every launch.
        if (m_shuttingDown)
            return;

        if (m_settings == null) {
            logger.fatal("Settings are null, cannot launch proxies, exiting app");
            exit();
        }

        // Launches run one after another; each call copies a directory and rewrites a file before
        // starting its process.
        for (UnitConfig config : m_configs) {

            if (config != null) {
                Process p = launchProxy(config, m_settings);
                if (p != null) {
                    // Checking the flag under the same lock the shutdown hook takes means a
                    // process is either added before the hook sets the flag, so the hook kills it,
                    // or it sees the flag and is killed here; launching then stops for the
                    // remaining units.
                    synchronized (m_processes) {
                        if (m_shuttingDown) {
                            killProcess(p);
                            return;
                        }
                        m_processes.add(p);
                    }
                }
            }
        }
    }

    /**
     * Determines the target directory full path according to proxy id
     * @param id
     * @return
     */
    private static String getTargetDir(String id) {
        return new StringBuilder(TARGET_DIR).append(id).append(File.separator).toString();
    }

    /**
     * 1. Copy the src files to the target directory.
     * 2. Edit the config file.
     * @return - true = success.
     */
    private static boolean prepareTargetDir(String srcDir, String targetDir, UnitConfig unitConf, Settings settings) {

        // Both paths come from launchProxy: the source tree from SRC_PATH and the per-unit
        // directory from getTargetDir.
        File src = new File(srcDir);
        File target = new File(targetDir);

        //copy files
        try {
            // Existing target files are overwritten, so a relaunch starts again from the source
            // config.
            copyDirectory(src, target);

        } catch (IOException e) {
            logger.error(new StringBuilder("Failed to copy src files, cannot launch proxy ").append(unitConf.m_unitName).append(". ")
                            .append(e.getMessage()).toString());
            logger.debug(e.toString(), e);
            return false;
        }

        //edit config file
        FileWriter writer = null;
        try {
            // The new content goes to a .tmp file first, and only after it is fully written is the
            // original deleted and replaced by rename.
            File config = new File(targetDir + PLANLINK_CONFIG_FILE);
            File newConfig = new File(targetDir + PLANLINK_CONFIG_FILE + ".tmp");
            writer = new FileWriter(newConfig, false);

            String LF = "\n";
            // Empty lines are dropped, so the rewritten config has no blank lines except those
            // produced for removed ethernet-adapter lines.
            ArrayList<String> content = readTextFile(config, false); //skip empty lines
            for (int i = 0; i < content.size(); i++) {
                String line = content.get(i);
                String newLine = line; //hopefully as is
                // Each line is matched case-insensitively by a keyword and at most one branch
                // applies, the first that matches in this order; lines matching none are copied
                // unchanged.
                if (line.toLowerCase().contains("comm-port")) {
                    if (unitConf.m_comPort > 0)
                        newLine = replaceAttrValue(line, "name", new StringBuilder("COM").append(unitConf.m_comPort).toString());

                } else if (line.toLowerCase().contains("dental-unit ")) {
                    newLine = replaceAttrValue(line, "name", unitConf.m_unitName);

                } else if (line.toLowerCase().contains("listen-to")) {
                    // Post-increment: the line gets the current shared value and the next
                    // rewritten listen-to line, in this or a later unit, gets one more.
                    int newPort = Settings.m_proxyStartPort++;
                    newLine = replaceAttrValue(line, "port", Integer.toString(newPort));
                }
                else if (line.toLowerCase().contains("ethernet-adapter")) { //support several types of this line
                    if (unitConf.m_etherBoxIp != null) {
                        int newPort = unitConf.m_etherBoxPort;
                        newLine = replaceAttrValue(line, "port", Integer.toString(newPort));
                        newLine = replaceAttrValue(newLine, "ip", unitConf.m_etherBoxIp);

                    } else {
                        // Without a box IP the line is written as an empty line, which drops the
                        // adapter from this unit's config.
                        newLine = "";
                    }
                }
                else if (line.toLowerCase().contains("auto-connect-to")) {
                    newLine = replaceAttrValue(line, "ip-address", settings.m_serverIp);
                    newLine = replaceAttrValue(newLine, "port", Integer.toString(settings.m_serverPort));
                }
                else if (line.toLowerCase().contains("code-base")) {
                    String codebase = new StringBuilder("http://").append(settings.m_serverIp).append(":8081").append("/GARREREX_classes.jar").toString();
                    newLine = replaceAttrValue(line, "url", codebase);
                }
                else if (line.toLowerCase().contains("class-server")) {
                    newLine = replaceAttrValue(line, "ip-address", settings.m_serverIp);
                }
                //now write it
                writer.write(new StringBuilder(newLine).append(LF).toString());
            }

            writer.flush();
            writer.close();
            // The original is removed before the rename, since File.renameTo may fail when the
            // target exists.
            config.delete();
            newConfig.renameTo(config);

        } catch (IOException e) {
            logger.error(new StringBuilder("Failed to edit config file, cannot launch proxy ").append(unitConf.m_unitName).append(". ")
                            .append(e.getMessage()).toString());
            logger.debug(e.toString(), e);
            // The writer is closed here as well so the .tmp file is not left open after a failed
            // write.
            try { if (writer != null) writer.close(); } catch (IOException ee) { logger.debug(ee.toString(), ee); }
            return false;
        }

        return true;
    }

    /**
     * Find the assignment of the @attr, replace its value.
     * example, fixed line: <TAG port="" name="NEW VALUE" ip="13" >
     * @param line
     * @param attr
     * @param newValue
     * @return
     */
    private static String replaceAttrValue(String line, String attr, String newValue) {

        int beginIndex = -1;
        int endIndex = -1;

        // Only the first occurrence of attr in the line is used.
        int index = line.indexOf(attr);
        if (index >=0) {
            index = line.indexOf("=", index);
            if (index >= 0) {
                beginIndex = index+1;
                // beginIndex points at the character after '=', normally the opening quote, so the
                // search for the closing quote starts one past it. For name="Old" beginIndex is at
                // the opening quote and endIndex at the quote after Old.
                endIndex = line.indexOf("\"", beginIndex+1);
            }
        }

        // With no attr, no '=', or no closing quote the line is returned unchanged with a warning.
        if ((beginIndex < 0) || (endIndex <= beginIndex)) {
            logger.warn(new StringBuilder("MultiProxy: replaceAttrValue: missing attribute or internal error, attr: ").append(attr).toString());

        } else {
            String newLine = line.substring(0, beginIndex);
            // The old quoted value is dropped and the new one is written with its own quotes, so
            // name="Old" becomes name="Unit1" with the rest of the line kept.
            newLine += "\"" + newValue + "\"";
            newLine += line.substring(endIndex+1);
            line = newLine;
        }
        return line;
    }

    /**
     * Copy, create dirs
     * @param sourceLocation
     * @param targetLocation
     * @throws IOException
     */
    public static void copyDirectory(File sourceLocation , File targetLocation) throws IOException
    {
        // Recurses through subdirectories, creating missing target directories on the way; regular
        // files are copied byte for byte.
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdirs();
            }

            String[] children = sourceLocation.list();
            for (int i=0; i<children.length; i++) {
                copyDirectory(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        }
        else {

            InputStream in = new FileInputStream(sourceLocation);
            OutputStream out = new FileOutputStream(targetLocation);

            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read reports end of file.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
    }

    /**
     * Read text file
     * @param file
     * @param addEmptyLines - if true, empty lines are also being added.
     * @return ArrayList<String> containing the file's lines.
     */
    public static ArrayList<String> readTextFile(File file, boolean addEmptyLines)
                    throws IOException
    {
        ArrayList<String> lines = new ArrayList<String>();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line = null;
            while ((line = br.readLine()) != null) {
                // Only zero-length lines are skipped when addEmptyLines is false; lines holding
                // only spaces are kept.
                if ((!addEmptyLines) && (line.length() <= 0)) {
                    continue;
                }
                lines.add(line);
            }

        } finally {
            // The finally block closes the reader even when reading fails; the IOException still
            // reaches the caller.
            if (br != null)
                br.close();
        }
        return lines;
    }

    /**
     * Launch a new process for planlink
     * @param config
     * @param settings
     * @return
     */
    private Process launchProxy(UnitConfig config, Settings settings) {

        Process p = null;
        try
        {
            String srcDir = settings.m_srcPath;
            String name = config.m_unitName;
            if (name == null) {
                logger.debug("launch proxy: internal error: name is null!");
                return null;
            }

            /* create new directory and files */
            final String targetDir = getTargetDir(name);
            if (!prepareTargetDir(srcDir, targetDir, config, settings))
                return null;

            // Playback is taken from the instance settings rather than the settings argument;
            // launchProxies passes m_settings, so both are the same object.
            boolean playback = false;
            if (m_settings.m_playback != null && m_settings.m_playback.length() > 0)
                playback = true;

            // The array is sized to the exact number of arguments filled in below, 5 normally and
            // 7 with the two playback arguments, so no slot is left null.
            final int ARG_COUNT = (playback) ? 7 : 5;
            String cmd[] = new String[ARG_COUNT];

            int n=0;
            String jrePath = settings.m_jrePath;
            // Without JRE_PATH the command relies on java being found on the system path.
            if (jrePath != null)
                cmd[n++] = jrePath;
            else
                cmd[n++] = "java";
            cmd[n++] = "-Xmx32m";
            cmd[n++] = "-jar";
            // A relative jar name, resolved in the working directory set below, which is the
            // unit's copied directory.
            cmd[n++] = "PlanLink.jar";
            cmd[n++] = "-nolog";
            if (playback) {
                cmd[n++] = "-playback";
                cmd[n++] = m_settings.m_playback;
            }

            // Built only for the log line; the process gets the array itself, so a path with
            // spaces stays one argument.
            String strCmd = "";
            for (String str : cmd) {
                strCmd = strCmd + str + " ";
            }

            logger.info(new StringBuilder("Launching process, cmd: ").append(strCmd).toString());

            ProcessBuilder builder = new ProcessBuilder();
            builder.command(cmd);
            builder.directory(new File(targetDir));
            // Merging stderr into stdout lets the one ReaderThread drain both streams, so the
            // child is not held up by an unread pipe.
            builder.redirectErrorStream(true);
            p = builder.start();

            ReaderThread t = new ReaderThread(p, config.m_unitName);
            t.start();

        }
        catch (IOException e)
        {
            logger.warn(new StringBuilder("Failed to launch proxy process for id: ").append(config.m_unitName).toString());
            logger.debug(e.toString(), e);
        }

        // Null when the name is missing, the directory could not be prepared or the process failed
        // to start; launchProxies then skips the unit.
        return p;
    }

    /**
     * Destroys the given process
     * @param p
     */
    private static void killProcess(Process p) {

        p.destroy();
    }

    /**
     * Reads output of a process.
     */
    class ReaderThread extends Thread {

        /**
         * The thread reads this process's merged output and waits for it to end; it does not
         * restart the process.
         */
        Process m_process;
        String m_name;

        public ReaderThread(Process p, String name) {
            m_process = p;
            m_name = name;
        }

        /**
         * Logs every output line of the process until it ends
         */
        public void run() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(m_process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Output is logged at trace level, so it shows only when that level is enabled
                    // for this logger.
                    logger.trace(new StringBuilder(m_name).append(" >> ").append(line).toString());
                }

                reader.close();
                // Reaching end of stream usually means the process has exited; waiting makes the
                // finished message follow its actual end.
                m_process.waitFor();

            } catch (Exception e) {
                logger.warn(new StringBuilder("Exception at read thread for process : ").append(m_name)
                                .append(". ").append(e.getMessage()).toString());
            }
            logger.info(new StringBuilder("Read thread finished for process : ").append(m_name).toString());
        }
    }

    /**
     * add the hook to exit. Supposedly it is non-abortable...
     */
    private void addHook() {
        Runtime rt = Runtime.getRuntime();
        rt.addShutdownHook(new Thread() {

           /**
            * overriding run
            */
           public void run() {
                  synchronized (m_processes) {
                      // Setting the flag under the list's lock means launchProxies cannot add a
                      // process after this point without killing it itself.
                      m_shuttingDown = true;
                  }
                  if (m_processes != null && m_processes.size() > 0) {
                      logger.info(new StringBuilder("Exiting app, killing all running processes (count = ").append(m_processes.size()).append(")").toString());
                      // Every recorded process is destroyed, including ones that may already have
                      // ended.
                      for (Process p : m_processes) {
                          killProcess(p);
                      }
                      try { //slight delay
                          // Gives the destroyed processes two seconds to end before the JVM
                          // finishes shutting down.
                          Thread.sleep(2000);

                      } catch (InterruptedException e) {
                          logger.debug(e.toString(), e);
                      }

                      logger.info("Processes killed, exiting app..");

                  } else {
                      logger.info("Exiting app without any running processes..");
                  }
           }
        });
    }

    /**
     * Marks the app as shutting down and exits
     */
    private void exit() {
        // Set before System.exit so that any launch still in progress stops at its next flag
        // check.
        m_shuttingDown = true;
        System.exit(0);
    }

    /**
     * parse settings from config file
     */
    private boolean readConfig() {

        // True only when the file was opened and read to the end; a bad port value only logs a
        // warning and does not change the result.
        boolean suc = false;
        try {
            File file = new File(CONFIG_FILE);
            FileReader reader = new FileReader(file);
            BufferedReader br = new BufferedReader(reader);

            String line = null;
            // Settings are created lazily, so a missing file leaves m_settings null.
            if (m_settings == null)
                m_settings = new Settings();

            while ((line = br.readLine()) != null) {

                String lineLowCase = line.toLowerCase();
                // Keys are matched case-insensitively as line prefixes, and each substring length
                // equals its prefix length, for example 9 for jre_path=. Unknown lines are ignored
                // and a later line overrides an earlier one.
                if (lineLowCase.startsWith("jre_path=")) {
                    String jvmPath = line.substring(9).trim();
                    if (jvmPath.length() > 0) {
                        // Quotes around the path are taken off: the process builder passes it as
                        // one argument, white space and all.
                        if (jvmPath.length() > 1 && jvmPath.startsWith("\"") && jvmPath.endsWith("\""))
                            jvmPath = jvmPath.substring(1, jvmPath.length() - 1); //may be with w/s within its path
                        m_settings.m_jrePath = jvmPath;
                    }
                }
                else if (lineLowCase.startsWith("src_path=")) {
                    String src = line.substring(9).trim();
                    // A trailing separator is added when missing, so C:\planlink becomes
                    // C:\planlink\ on Windows.
                    if (!src.endsWith("/") && !src.endsWith("\\"))
                        src += File.separator;
                    m_settings.m_srcPath = src;
                }
                else if (lineLowCase.startsWith("server_ip=")) {
                    m_settings.m_serverIp = line.substring(10).trim();
                }
                else if (lineLowCase.startsWith("server_port=")) {
                    String port = line.substring(12).trim();
                    if (port.length() > 0) {
                        try {
                            // Left at 0 when the key is missing or not a number.
                            m_settings.m_serverPort = Integer.parseInt(port);
                        } catch (NumberFormatException e) {
                            logger.warn(new StringBuilder("invalid input server port in config file: ").append(port).toString());
                        }
                    }
                }
                else if (lineLowCase.startsWith("playback=")) {
                    m_settings.m_playback = line.substring(9).trim(); //full path
                }
            }

            suc = true;
            br.close();

        } catch (IOException e) {
            logger.warn(new StringBuilder("Failed to read config file: ").append(e.getMessage()).toString());
            logger.debug(e.toString(), e);
        }

        return suc;
    }

    /**
     * parse unit config
     * Format (linux-ini style)
     * [UNIT]
     * NAME=
     * COM=
     * BOX_IP=
     * BOX_PORT=
        [UNIT]
        NAME=Unit1
        COM=2
     */
    private boolean readUnitConfig() {

        boolean suc = false;
        try {
            File file = new File(UNIT_CONFIG_FILE);
            FileReader reader = new FileReader(file);
            BufferedReader br = new BufferedReader(reader);

            String line = null;
            // Replaces the list made by the field initializer, so only units from this read are
            // kept.
            m_configs = new LinkedList<UnitConfig>();
            UnitConfig current = null;

            while ((line = br.readLine()) != null) {

                String lineLowCase = line.toLowerCase();
                // Lines starting with ';' are comments, even inside a unit section.
                if (lineLowCase.startsWith(";")) //remark
                    continue;
                // Any line starting with '[' opens a new unit; the previous unit is kept only if
                // it has a name that is not already listed.
                if (lineLowCase.startsWith("[")) { //new config
                    if ((current != null) && (current.m_unitName != null)) {
                        if (isUnique(current.m_unitName, m_configs)) //ignore dup devices
                            m_configs.add(current);
                        else
                            logger.info(new StringBuilder("Device name already configured, ignoring: ").append(current.m_unitName).toString());
                    }
                    current = new UnitConfig();
                }

                // Lines before the first '[' are ignored.
                if (current == null)
                    continue;

                if (lineLowCase.startsWith("name=")) {
                    String name = line.substring(5).trim();
                    // An empty NAME= leaves the name null, and a unit without a name is dropped
                    // when it is closed.
                    if (name.length() > 0) {
                        current.m_unitName = name;
                    }
                }
                else if (lineLowCase.startsWith("com=")) {
                    String port = line.substring(4).trim();
                    if (port.length() > 0) {
                        try {
                            current.m_comPort = Integer.parseInt(port);
                        } catch (NumberFormatException e) {
                            logger.warn(new StringBuilder("invalid input com port in config file: ").append(port).toString());
                        }
                    }
                }
                else if (lineLowCase.startsWith("box_ip=")) {
                    String ip = line.substring(7).trim();
                    if ((ip != null) && (ip.length() > 0)) {
                        current.m_etherBoxIp = ip;
                    }
                }
                else if (lineLowCase.startsWith("box_port=")) {
                    String port = line.substring(9).trim();
                    if (port.length() > 0) {
                        try {
                            current.m_etherBoxPort = Integer.parseInt(port);
                        } catch (NumberFormatException e) {
                            logger.warn(new StringBuilder("invalid input ethernet port in config file: ").append(port).toString());
                        }
                    }
                }
            }

            //finally
            if ((current != null) && (current.m_unitName != null)) {
                if (isUnique(current.m_unitName, m_configs)) { //ignore dup devices
                    m_configs.add(current);
                }
                else
                    logger.info(new StringBuilder("Device name already configured, ignoring: ").append(current.m_unitName).toString());
            }

            br.close();
            suc = true;

        } catch (IOException e) {
            logger.warn(new StringBuilder("Failed to read unit config file: ").append(e.getMessage()).toString());
            logger.debug(e.toString(), e);
        }

        return suc;
    }

    /**
     * Names are compared ignoring case, so Unit1 and UNIT1 count as the same unit and the later
     * one is dropped.
     */
    private static boolean isUnique(String name, LinkedList<UnitConfig> configs) {

        for (UnitConfig config : configs) {
            if (name.equalsIgnoreCase(config.m_unitName))
                return false;
        }
        return true;
    }

    public static void main(String[] args) {
        // Logging is configured from log4j.properties in the working directory before any config
        // file is read.
        PropertyConfigurator.configure("log4j.properties");
        new MultiProxy(args);
    }
}
