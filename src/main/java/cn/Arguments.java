package cn;

import java.util.HashMap;

/**
 * Command line arguments given as key=value, e.g. inifile=apm.ini user=admin taskid=12 logfile=x.log;
 * arguments without '=' are left to the program.
 */
public class Arguments {
    private final HashMap<String, String> values = new HashMap<>();

    private Arguments() {
    }

    /**
     * Parses the arguments; inifile= and user= set up Config, and logfile= names the log.
     */
    public static Arguments handle(String[] args) {
        Arguments arguments = new Arguments();
        for (String arg : args) {
            int equal = arg.indexOf('=');
            // Skips arguments without '=' and those starting with '=' (an empty key). A repeated
            // key keeps its last value.
            if (equal > 0) {
                arguments.values.put(arg.substring(0, equal).trim(), arg.substring(equal + 1).trim());
            }
        }
        String inifile = arguments.get("inifile");
        // The order matters: Config must be initialised and read before Log.open, which takes the
        // log path from Config. Without inifile= nothing is set up and the log stays on standard
        // output.
        if (!Utils.isEmpty(inifile)) {
            // A missing user= is passed as "".
            Config.initialize(Utils.isEmpty(arguments.get("user")) ? "" : arguments.get("user"));
            Config.readConfig(inifile);
            Log.open(arguments.get("logfile"));
        }
        return arguments;
    }

    /**
     * The value of key, or null when it was not given.
     */
    public String get(String key) {
        return values.get(key);
    }

    /**
     * The value of key as a number, or 0 when it was not given or is not a number.
     */
    public int getInt(String key) {
        return Utils.toInteger(values.get(key));
    }
}
