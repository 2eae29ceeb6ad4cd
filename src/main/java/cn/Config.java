/*
 * Holds one shared configuration, created by initialize for a user name, filled from an INI file
 * by readConfig, and then read through static getters by the rest of the program. The calls must
 * come in that order: every getter dereferences currentConfig, so calling one before initialize
 * throws a NullPointerException. While reading, only the [main] section and the section named
 * after the remote user are used, and a later key overwrites an earlier one. The database and mail
 * Properties are built once, on first request, and later changes to the config are not seen in
 * them.
 */
package cn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.util.HashMap;
import java.util.Properties;
import java.util.Scanner;

import org.apache.commons.lang3.SystemUtils;

/**
 * Holder for config data from apm.ini
 *
 */
public class Config {
    /**
     * The single shared instance, replaced on every call to initialize.
     */
    private static Config currentConfig  = null; // to hold user info
    private String remote_user           = null; // User name to find correct configuration in apm.ini
    private String   dbname;
    private String   dbhost;
    private String   dbusername;
    private String   dbpassword;
    private String   dbport;
    private String mailhost, mailport, mailauth, mailusername, mailpassword, mailssl;
    private String   report_path;
    private String  background_log_path;
    private String java_path;
    private String java_xmx;
    private int threadpoolsize;
    private String inifilename;
    /**
     * With the default of 7, isDebugLogOn is true unless the ini sets a lower
     * log.background.level.
     */
    private int    log_level = 7;
    private String fallbackLanguage = "en";
    private long   csvLimit = Memory.toBytes("2G");
    /**
     * Used when the ini has no resources.java.dbthreadcount; a non-numeric value in the ini gives
     * 6 instead.
     */
    private int    dbthreadcount = 3;
    
    /**
     * Flags from feature.* keys, plus the defaults that isFeature stores for names it could not
     * find.
     */
    private HashMap<String, Boolean> features = new HashMap<>();
    
    
    
    /**
     * Creates specific instance of the config based on the given remote user name
     */
    private Config(String remote_user) {
        // Trimmed so the "[name]" section match and the REMOTE_USER substitution get no stray
        // spaces; a null name throws a NullPointerException here.
        this.remote_user = remote_user.trim();
    }
    
    /**
     * Retrieves the login name registered for the calling systems user
     */
    public static String getRemoteUser() {
        return currentConfig.remote_user;
    }
    
    /**
     * Makes an object to keep all current config information
     */
    public static void initialize(String remote_user) {
        currentConfig = new Config(remote_user);
    }
    
    /**
     * Find configuration in apm.ini corresponding to current remote user
     * @param filename 
     */
    public static void readConfig(String filename) {
        readIniFile(filename);
    }
    
    public static long getCSVlimit(){
        return currentConfig.csvLimit;
    }
    
    /**
     * Get path to be used for logging
     */
    static String getLogPath() {
        // The separator is appended so callers can add a file name directly; if the ini set no
        // background_log_path, string concatenation yields "null" followed by the separator.
        return currentConfig.background_log_path + File.separator;
    }
    
    /**
     * Check if log_level in apm.ini is high enough for debug statements to be written
     */
    static boolean isDebugLogOn() {
        return currentConfig.log_level >= 7;
    }

    /**
     * Returns the path of the ini file that was read.
     */
    public static String getIniPath() {
        return currentConfig.inifilename;
    }

    /**
     * Return path used for storing generated chart reports.
     */
    public static String getReportPath() {
        return currentConfig.report_path + File.separator;
    }
    
    public static String getJavaExecutionPath(){
        // The trailing space lets callers append command-line arguments straight after the
        // executable.
        return currentConfig.java_path+" ";
    }
    
    public static String getJavaPath(){
        // Based on the process working directory, not on the ini; for example, working directory
        // /opt/app gives /opt/app/Java/.
        return FileSystems.getDefault().getPath("").toAbsolutePath().toString() 
                + File.separator + "Java" + File.separator;
    }
    
    /**
     * Returns the java classpath including jar files to be used by most of the java programs on calling them.
     */
    public static String getJavaStandardIncludes(){
        // The classpath separator differs by platform: ';' on Windows, ':' elsewhere.
        if(SystemUtils.IS_OS_WINDOWS){
            return "-cp "+ Config.getJavaPath() + "CNS.jar;"
                    + Config.getJavaPath() + "lib" + File.separator + "*;"
                    + Config.getJavaPath() + "lib" + File.separator + "apache" + File.separator + "*";
        } else {
            return "-cp "+ getJavaPath() + "CNS.jar:"
                    + getJavaPath() + "lib" + File.separator + "*:"
                    + getJavaPath() + "lib" + File.separator + "apache" + File.separator + "*";
        }
    }
    
    public static String getJavaXmx(){
        return currentConfig.java_xmx;
    }

    public static String getJavaXms(final long xmx) {
        return Memory.bytesToShortText(Utils.ceilDivider(xmx, 3));
    }
    
    public static int getJavaThreadPoolSize(){
        return currentConfig.threadpoolsize;
    }
    
    public static int getDBThreadPoolSize(){
        return currentConfig.dbthreadcount;
    }
    
    public static String getDBstring() {
        return "jdbc:mysql://" + currentConfig.dbhost 
                + ":" + currentConfig.dbport + "/" + currentConfig.dbname 
                + "?autoReconnect=true"
                + "&cmaxReconnets=100"
                + "&initialTimeout=5"
                + "&user=" + currentConfig.dbusername
                + "&password=" + currentConfig.dbpassword
                + "&useServerPrepStmts=true"
                + "&cachePrepStmts=true"
        ;
    }
    
    /**
     * Same host, port, database and options as getDBstring but without credentials, which connect
     * in DB supplies through getDBproperties.
     */
    public static String getDBurl() {
        return "jdbc:mysql://" + currentConfig.dbhost 
                + ":" + currentConfig.dbport + "/" + currentConfig.dbname 
                + "?autoReconnect=true"
                + "&cmaxReconnets=100"
                + "&initialTimeout=5"
        ;
    }
    
    private static Properties DBprops = null;
    public static Properties getDBproperties() {
        if (DBprops == null) {
            DBprops = new Properties();
            // Properties.setProperty throws a NullPointerException for a null value, so a missing
            // username or password in the ini ends the process here.
            try {
                DBprops.setProperty("user", currentConfig.dbusername);
                DBprops.setProperty("password", currentConfig.dbpassword);
            } catch (Exception e) {
                Log.log("cn.Config getDBproperties() FAILED because of dbusername and/or dbpassword");
                Log.logException(e);
                System.exit(1);
            }
            DBprops.setProperty("useServerPrepStmts","true");
            DBprops.setProperty("cachePrepStmts","true");
        }
        return DBprops;
    }
    
    private static Properties MailProps = null;
    /**
     * If any of the six mail settings is missing, an empty Properties is cached and returned on
     * every later call; only the port goes in, while host, username and password come from their
     * own getters.
     */
    public static Properties getMailProperties() {
        if (MailProps == null) {
            MailProps = new Properties();
            if ( currentConfig.mailauth != null
            &&  currentConfig.mailssl != null
            &&  currentConfig.mailhost != null
            &&  currentConfig.mailport != null
            &&  currentConfig.mailusername != null
            &&  currentConfig.mailpassword != null) {
                MailProps.put("mail.transport.protocol", "smtp");
                MailProps.put("mail.smtp.port", currentConfig.mailport);
                MailProps.put("mail.smtp.starttls.enable", "true");
                MailProps.put("mail.smtp.auth", "true");
            } else {
                Log.log("All properties needed to send mail is not present!!!");
            }
        }
        return MailProps;
    }
    
    public static String getMailHost(){
        return currentConfig.mailhost;
    }
    
    public static String getMailUsername(){
        return currentConfig.mailusername;
    }
    
    public static String getMailPassword(){
        return currentConfig.mailpassword;
    }

    public static String getFallbackLanguageISO() {
        return currentConfig.fallbackLanguage;
    }

    /**
     * Reads the configuration file apm.ini
     */
    private static void readIniFile(String filename) {
        // Set before parsing so that getIniPath still reports the file when reading fails.
        currentConfig.inifilename = filename;
        String  remoteUser = "REMOTE_USER";
        boolean payAttention = false;
        String  quote = "\"";
        String  single = "'";
        String  line = "";
        String[] linecontent = new String[2];
        // A missing or unreadable file is caught below and logged, and every field keeps its
        // default.
        try (Scanner scanner = new Scanner(new File(filename), StandardCharsets.UTF_8)) {
            String remoteUserSection = "["+ currentConfig.remote_user +"]";
            while (scanner.hasNextLine()) {
                line = scanner.nextLine().trim();
                // A line starting with ';' is a remark; a line with a ';' before its first '=' is
                // skipped, while a ';' after the '=' stays in the value, e.g. "a=b;c" gives "b;c".
                int indexOfSemi = line.indexOf(";");
                if(line.length() == 0 || indexOfSemi == 0) {
                    // Just an empty line
                    // or full line remark
                } else if(indexOfSemi < 0 || indexOfSemi >= line.indexOf("=")) {
                    // Both [main] and the user's own section switch reading on, and any other
                    // section header switches it off.
                    if (line.equalsIgnoreCase("[main]")
                    || line.equalsIgnoreCase(remoteUserSection)
                    ) {
                        payAttention = true;
                    } else if (line.startsWith("[")) {
                        payAttention = false;
                    } else if (payAttention) {
                        // String.split drops trailing empty parts, so "key=" yields only one
                        // element.
                        linecontent = line.split("=");
                        if(linecontent.length > 1) {
                            // Remove quotes and trim
                            linecontent[0] = linecontent[0].trim();
                            // Every quote character is removed, not just the enclosing pair, e.g.
                            // 'ab"c' becomes abc.
                            linecontent[1] = linecontent[1].replaceAll(quote, "").replaceAll(single, "").trim();
                            if(linecontent.length > 2) {
                                // Worked example: password=a=b splits into [password, a, b] and is
                                // rebuilt as "a=b".
                                for(int i = 2; i < linecontent.length; i++) {
                                    // Rejoin values that themselves contained '='
                                    linecontent[1] = linecontent[1] +"=" +linecontent[i].replaceAll(quote, "").replaceAll(single, "").trim();
                                }
                            }
                            // A value that is exactly REMOTE_USER (in any case) becomes the user
                            // name; otherwise the case-sensitive substring is replaced, e.g. for
                            // user bob, "db_REMOTE_USER" becomes "db_bob".
                            if(linecontent[1].equalsIgnoreCase(remoteUser)) {
                                linecontent[1] = currentConfig.remote_user;
                            } else if(linecontent[1].indexOf(remoteUser) > -1) {
                                linecontent[1] = linecontent[1].replace(remoteUser, currentConfig.remote_user);
                            }
                        }
                        // Keys match exactly and case-sensitively, except for
                        // log.background.level, and unknown keys are ignored; the two host
                        // spellings fill the same field, so whichever comes last wins.
                        if (linecontent[0].contentEquals("resources.db.params.dbname")) {
                            currentConfig.dbname = linecontent[1];
                        } else if (linecontent[0].contentEquals("resources.db.host")) {
                            currentConfig.dbhost = linecontent[1];
                        } else if (linecontent[0].contentEquals("resources.db.params.host")) {
                            currentConfig.dbhost = linecontent[1];
                        } else if (linecontent[0].contentEquals("resources.db.params.port")) {
                            currentConfig.dbport = linecontent[1];
                        } else if (linecontent[0].contentEquals("resources.db.params.username")) {
                            currentConfig.dbusername = linecontent[1];
                        } else if (linecontent[0].contentEquals("resources.db.params.password")) {
                            currentConfig.dbpassword = linecontent[1];
                        } else if (linecontent[0].contentEquals("resources.smtp.host")) {
                            currentConfig.mailhost = linecontent[1];
                        } else if (linecontent[0].contentEquals("resources.smtp.params.host")) {
                            currentConfig.mailhost = linecontent[1];
                        } else if (linecontent[0].contentEquals("resources.smtp.params.port")) {
                            currentConfig.mailport = linecontent[1];
                        } else if (linecontent[0].contentEquals("resources.smtp.params.auth")) {
                            currentConfig.mailauth = linecontent[1];
                        } else if (linecontent[0].contentEquals("resources.smtp.params.ssl")) {
                            currentConfig.mailssl = linecontent[1];
                        } else if (linecontent[0].contentEquals("resources.smtp.params.username")) {
                            currentConfig.mailusername = linecontent[1];
                        } else if (linecontent[0].contentEquals("resources.smtp.params.password")) {
                            currentConfig.mailpassword = linecontent[1];
                        } else if (linecontent[0].contentEquals("resources.file.background_log_path")) {
                            currentConfig.background_log_path = linecontent[1];
                        } else if (linecontent[0].equalsIgnoreCase("log.background.level")){
                            // A non-numeric level throws here, which stops reading the rest of the
                            // file.
                            currentConfig.log_level = Integer.parseInt(linecontent[1]);
                        } else if (linecontent[0].contentEquals("resources.file.report_path")) {
                            currentConfig.report_path = linecontent[1];
                        } else if (linecontent[0].contentEquals("resources.java.executable")) {
                            currentConfig.java_path = linecontent[1];
                        } else if (linecontent[0].contentEquals("resources.java.memory.xmx")) {
                            currentConfig.java_xmx = linecontent[1];
                        } else if (linecontent[0].contentEquals("resources.java.csvlimit")) {
                            currentConfig.csvLimit = Memory.toBytes(linecontent[1]);
                        } else if (linecontent[0].contentEquals("resources.java.dbthreadcount")) {
                            currentConfig.dbthreadcount = Utils.isNumeric(linecontent[1]) ? Utils.toInteger(linecontent[1]) : 6;
                        } else if (linecontent[0].contentEquals("l10n.fallback_language")) {
                            currentConfig.fallbackLanguage = linecontent[1].toLowerCase();
                        } else if (linecontent[0].startsWith("feature.")){
                            // substring(8) strips the 8-character "feature." prefix; only the
                            // value "1" counts as true, e.g. feature.export=1 stores export=true,
                            // while "true" stores false.
                            currentConfig.features.put( linecontent[0].substring(8, linecontent[0].length()), linecontent[1].equalsIgnoreCase("1"));
                        }
                    }
                }
            }
        } catch(Exception x) {
            // Any exception ends parsing at this line: fields already read keep their values and
            // the rest keep their defaults.
            Log.log("Config file reading crashed at '"+line+"'");
            // Before the first split, linecontent is still the initial two-element array of nulls,
            // so this log line can show null.
            if(linecontent.length > 1){
                Log.log("Config file reading crashed reading '"+linecontent[0]+"' and '"+linecontent[1]+"'");
            }
            Log.logException(x);
        }
    }
    
    public static boolean isFeature(final String featurename, final boolean defaultValue){
        // The unboxing of a stored Boolean is fine because put always stores a primitive-derived
        // value.
        if(currentConfig.features.containsKey(featurename)){
            return currentConfig.features.get(featurename);
        } else {
            Log.log("Did not find feature '"+featurename+"'. Will be set to "+defaultValue + ". Currently set Features in apm.ini:\n" + String.join("\n", currentConfig.features.keySet()));
            // The default is cached, so later lookups of the same name return this first default,
            // even if a different one is passed, and log nothing.
            currentConfig.features.put(featurename, defaultValue);
            return defaultValue;
        }
    }
}
