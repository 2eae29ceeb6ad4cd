/*
 * Reads system and client only to log that role tcode transfer is now done in RTR, then closes the
 * database and the log.
 */
package um.dashboard;

import cn.Arguments;
import cn.DB;
import cn.Log;

public class RT {
	
	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		final String system = myArgs.get("system");
		final String client = myArgs.get("client");
		Log.log("RT for "+system+" / "+client+". Transfer of role tcode is done as part of RTR now.");
		DB.close();
		Log.close();		
	}
}
