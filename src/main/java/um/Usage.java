/*
 * Loads per-user, per-transaction usage for one system and client from the database and answers
 * questions about it. A constructor pulls aggregated rows, either from the dated usage table or
 * from a caller-supplied query. handleUsageRecords then resolves user and tcode names to ids and
 * fills two indexes, one keyed by tcode id and one by user id, that share the same record objects.
 * The query methods read those indexes to give day counts and last-use dates per user, tcode or
 * role. Instances are cached statically through getInstance, and a separate static path counts one
 * user's days per tcode over the past year.
 */
package um;

import cn.DB;
import cn.Log;
import cn.SapUser;
import cn.Tcode;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class Usage {
    /**
     * Builds the per-system, per-client table name in lower case, so "PRD" and "100" give
     * um_usage_prd_100.
     */
    public static String getUsageTable(final String system, final String client) {
        return "um_usage_"+system.toLowerCase()+"_"+client.toLowerCase();
    }

    /**
     * Process-wide cache read and filled by getInstance; the shown code only ever adds to it.
     */
    private static final ArrayList<Usage> currentUsage = new ArrayList<>();

    private final String system;
    private final String client;
    private final Date startDate;
    private final Date endDate;
    /**
     * Records that kept a resolved user id in handleUsageRecords; empty when loading failed or
     * found nothing.
     */
    private final UsageRecord[] usageArray;
    /**
     * Returns a cached instance when system and client match ignoring case, the start dates are
     * equal, and the end dates are either both null or equal. Otherwise it builds a new one, which
     * runs the database queries, and caches it. A null end date means a single-day range, so a
     * cached entry without an end date never matches a request that has one, and the reverse.
     */
    public static Usage getInstance(String system, String client, Date startDate, Date endDate) {
        for (Usage u : currentUsage) {
            if (u.endDate == null) {
                if (  u.system.equalsIgnoreCase(system) && u.client.equalsIgnoreCase(client)
                    && u.startDate.compareTo(startDate) == 0
                    && u.endDate == endDate) {
                    return u;
                }
            } else {
                if (  u.system.equalsIgnoreCase(system) && u.client.equalsIgnoreCase(client)
                    && u.startDate.compareTo(startDate) == 0
                        && endDate != null && u.endDate.compareTo(endDate) == 0) {
                    return u;
                }
            }
        }
        final Usage u = new Usage(system, client, startDate, endDate);
        currentUsage.add(u);
        return u;
    }
    /**
     * Both indexes hold the same UsageRecord objects: tcode id to its records, and user id to its
     * records; handleUsageRecords rebuilds them.
     */
    private final HashMap<Integer, ArrayList<UsageRecord>> usageMapTcode = new HashMap<>();
    private final HashMap<Integer, ArrayList<UsageRecord>> usageMapUsers = new HashMap<>();


    /**
     * Field initializers, including both indexes, run before this body, so the loader can fill
     * them.
     */
    private Usage(final String system, final String client, final Date startDate, final Date endDate) {
        this.system    = system;
        this.client    = client;
        this.startDate = startDate;
        this.endDate   = endDate;
        usageArray = loadStandardUsageArray();
    }

    /**
     * The statement must yield the columns user, tcode, type, program, last_used and usage; the
     * rows then go through the same id resolution as standard usage.
     */
    private Usage(final String system, final String client, final Date startDate, final Date endDate, final String sqlStatement) {
        this.system    = system;
        this.client    = client;
        this.startDate = startDate;
        this.endDate   = endDate;
        this.usageArray = loadCustomUsageArray(sqlStatement);
    }

    public UsageRecord[] getUsageArray() { return this.usageArray;}

    /**
     * Counts only users that kept at least one record after id resolution.
     */
    public int getNumberOfUser() {
        return this.usageMapUsers.keySet().size();
    }

    public Set<Integer> getUserIds() {
        return this.usageMapUsers.keySet();
    }

    /**
     * Gives one Tcode per record of the user, in record order; records with unresolved tcodes
     * carry id 0.
     */
    public ArrayList<Tcode> getTcodesUsedByUser(final int user_id) {
        final ArrayList<Tcode> tcodes = new ArrayList<>();
        for (final UsageRecord ur : this.usageMapUsers.get(user_id)) {
            tcodes.add(Tcode.getById(ur.tcode_id));
        }
        return tcodes;
    }

    public boolean isUsedUser(final int user_id) {
        return this.usageMapUsers.containsKey(user_id);
    }
    public boolean isUsedTcode(final int tcode_id) { return this.usageMapTcode.containsKey(tcode_id); }
    /**
     * Returns the distinct-day count of the first record pairing this user and tcode, or 0. It
     * scans whichever index list is shorter: a user with 40 records and a tcode with 5 means only
     * the 5 tcode records are checked.
     */
    public int getDaysUsed(final SapUser user, final Tcode tcode){
        int count = 0;
        if (!this.isUsedUser(user.getId()) || !this.isUsedTcode(tcode.id)) {
            return count;
        }

        if (this.usageMapUsers.get(user.getId()).size() > this.usageMapTcode.get(tcode.id).size()) {
            for (final UsageRecord ur : this.usageMapTcode.get(tcode.id)) {
                if (ur.user_id == user.getId()) {
                    return ur.usage;
                }
            }
        } else {
            for (final UsageRecord ur : this.usageMapUsers.get(user.getId())) {
                if (ur.tcode_id == tcode.id){
                    return ur.usage;
                }
            }
        }
        return count;
    }
    
    /**
     * Cache for the static getDaysUsed: the last user queried and that user's day counts keyed by
     * tcode name.
     */
    private static SapUser currentUser = new SapUser("","","");
    private static HashMap<String, Integer> sapUserDaysUsedTcode = new HashMap<>();
    private static PreparedStatement PS_getDaysUsed = null;
    /**
     * Counts the distinct days, over the year up to now, on which the user ran the named tcode, or
     * 0. Counts for all of a user's tcodes come from one query and are reused while consecutive
     * calls name the same username, so calls grouped by user query once per user.
     */
    public static int getDaysUsed(final SapUser sapUser, final String tcodename) {
    	if (!sapUser.username.contentEquals(currentUser.username)) {
        	// The statement is prepared only once; its table and date window come from the first
        	// call and are reused by every later one.
        	if (PS_getDaysUsed == null) {
        		// lookback 1 yr
        		Date startDate = DB.getDate("SELECT DATE_SUB(NOW(), INTERVAL 1 YEAR);");
        		Date endDate   = DB.getDate("SELECT NOW();");
        		String table = getUsageTable(sapUser.system, sapUser.client);
        		PS_getDaysUsed = DB.prepareStatement(  "SELECT `tcode`, COUNT(DISTINCT(usagetable.date)) AS `usage` "
        											+ "FROM `"+table+"` AS usagetable\n"
        											+ "WHERE \t`user` = ? "
        											+ "AND \t`date` >= '"+startDate.toString()+"' "
        											+ "AND \t`date` <= '"+endDate.toString()+     "' "
        											+ "AND \t`date` <> '0000-00-00' "
        											+ "GROUP BY `tcode`;"
        			  );
        	}
        	
        	// The cache switches to the new user before the query runs, so after a failed query
        	// that user keeps an empty map and later calls for the same user return 0 without
        	// querying again.
        	currentUser = sapUser;
        	sapUserDaysUsedTcode.clear();
        	try {
				PS_getDaysUsed.setString(1, sapUser.username);
				final ResultSet rs = PS_getDaysUsed.executeQuery();
				while (rs.next()) {
					sapUserDaysUsedTcode.put(rs.getString(1), rs.getInt(2));
				}
			} catch (Exception e) {
				Log.log("Usage.getDaysUsed Error getting usage for "+sapUser.getToFullString());
			}
    	}
    	
    	if (sapUserDaysUsedTcode.containsKey(tcodename)) {
    		return sapUserDaysUsedTcode.get(tcodename);
    	} else {
    		return 0;
    	}
    	
    }
    
    /**
     * Uses the same shorter-list scan as the instance getDaysUsed, returning the record's
     * last-used date, or null when the user or the tcode has no usage.
     */
    public Date getLastUsage(final int user_id, final int tcode_id) {
        if (!this.isUsedUser(user_id) || !this.isUsedTcode(tcode_id)) {
            return null;
        }

        if (this.usageMapUsers.get(user_id).size() > this.usageMapTcode.get(tcode_id).size()) {
            for (final UsageRecord ur : this.usageMapTcode.get(tcode_id)) {
                if (ur.user_id == user_id) {
                    return ur.last_used;
                }
            }
        } else {
            for (final UsageRecord ur : this.usageMapUsers.get(user_id)) {
                if (ur.tcode_id == tcode_id){
                    return ur.last_used;
                }
            }
        }
        return null;
    }

    /**
     * Returns the latest last-used date of the tcode among the given users. 0001-01-01 serves as
     * the no-usage marker, returned when the tcode or none of those users has a record. Cost is
     * the tcode's record count times the length of user_ids.
     */
    public Date getLastUsage(final int tcode_id, final int[] user_ids) {
        Date lastUsed = java.sql.Date.valueOf("0001-01-01");
        if (!this.isUsedTcode(tcode_id)) {
            return lastUsed;
        }
        for (final UsageRecord ur : this.usageMapTcode.get(tcode_id)) {
            for (int user_id : user_ids) {
                if (ur.getUser_id() == user_id) {
                    if (ur.getLast_used().compareTo(lastUsed) > 0) {
                        lastUsed = ur.getLast_used();
                    }
                }
            }
        }
        return lastUsed;
    }

    /**
     * Returns the latest last-used date of the tcode across all users, or the 0001-01-01 marker
     * when it has no usage.
     */
    public Date getLastUsage(final int tcode_id) {
        Date lastUsed = java.sql.Date.valueOf("0001-01-01");
        if (!this.isUsedTcode(tcode_id)) {
            return lastUsed;
        }
        for (final UsageRecord ur : this.usageMapTcode.get(tcode_id)) {
            if (ur.getLast_used().compareTo(lastUsed) > 0) {
                lastUsed = ur.getLast_used();
            }
        }
        return lastUsed;
    }

    /**
     * Scans each role user's records once per role tcode used in this period and keeps the latest
     * matching date. The marker date becomes an empty string, so callers get either yyyy-mm-dd
     * text or "".
     */
    public String getLastUsage(final UsageRole role) {
        Date lastUsed = java.sql.Date.valueOf("0001-01-01");
        for (final SapUser su : role.getUsers()) {
            if (!this.isUsedUser(su.getId())) {
                continue;
            }
            for (final Tcode tcode : role.getUMTcodes()) {
                if (!this.isUsedTcode(tcode.id)) {
                    continue;
                }
                for (final UsageRecord ur : this.usageMapUsers.get(su.getId())) {
                    if (ur.getTcode_id() == tcode.id) {
                        if (ur.getLast_used().compareTo(lastUsed) > 0) {
                            lastUsed = ur.getLast_used();
                        }
                    }
                }
            }
        }
        if (lastUsed.toString().equalsIgnoreCase("0001-01-01")) {
            return "";
        } else {
            return lastUsed.toString();
        }
    }

    /**
     * Same as the role variant above but limited to one user; a user without usage gives "" at
     * once.
     */
    public String getLastUsage(final int user_id, final UsageRole role) {
        Date lastUsed = java.sql.Date.valueOf("0001-01-01");
        if (!isUsedUser(user_id)) {
            return "";
        }
        for (final Tcode tcode : role.getUMTcodes()) {
            if (!this.isUsedTcode(tcode.id)) {
                continue;
            }
            for (final UsageRecord ur : this.usageMapUsers.get(user_id)) {
                if (ur.getTcode_id() == tcode.id) {
                    if (ur.getLast_used().compareTo(lastUsed) > 0) {
                        lastUsed = ur.getLast_used();
                    }
                }
            }
        }
        if (lastUsed.toString().equalsIgnoreCase("0001-01-01")) {
            return "";
        } else {
            return lastUsed.toString();
        }
    }

    /**
     * Latest use of one tcode by any user of the role, as yyyy-mm-dd text or "".
     */
    public String getLastUsage(final Tcode tcode, final UsageRole role) {
        Date lastUsed = java.sql.Date.valueOf("0001-01-01");

        if (!isUsedTcode(tcode.id)) {
            return "";
        }
        for (SapUser su : role.getUsers()) {
            if (!this.isUsedUser(su.getId())) {
                continue;
            }
            for (final UsageRecord ur : this.usageMapUsers.get(su.getId())) {
                if (ur.getTcode_id() == tcode.id) {
                    if (ur.getLast_used().compareTo(lastUsed) > 0) {
                        lastUsed = ur.getLast_used();
                    }
                }
            }
        }

        if (lastUsed.toString().equalsIgnoreCase("0001-01-01")) {
            return "";
        } else {
            return lastUsed.toString();
        }
    }

    /**
     * Bypasses the getInstance cache, so each call runs the statement again.
     */
    public static Usage getUsageFromStatement (String sql, String system, String client, Date from, Date to) {
        return new Usage(system, client, from, to, sql);
    }

    private UsageRecord[] loadCustomUsageArray(String statement) {
        Log.log("Loading custom usage for " + this.system + " / " + this.client + " " + this.startDate + " " + this.endDate);
        try {
            ResultSet rs = DB.getData(statement);
            // The array is sized from this row count before iteration, and rows are written from
            // index 0.
            final int totalUsageRows = DB.resultSetGetSize(rs);
            Log.log("Loaded original usage. Found " + totalUsageRows + " rows of usage.");

            UsageRecord[] orgUsage = new UsageRecord[totalUsageRows];
            int i = 0;
            while (rs.next()) {
                final UsageRecord ur = new UsageRecord(
                        rs.getString("user"),
                        rs.getString("tcode"),
                        rs.getString("type"),
                        rs.getString("program"),
                        rs.getDate("last_used"),
                        rs.getInt("usage")
                );
                orgUsage[i++] = ur;
            }
            rs.close();

            // Rows are resolved to ids and indexed like standard usage; any exception falls
            // through to the empty result below.
            return handleUsageRecords(orgUsage);

        } catch (Exception e) {
            Log.log("um.Usage loadCustomUsageArray FAILED! Statement:\n" + statement);
            Log.logException(e);
        }
        Log.log("NO USAGE EXISTS for " + this.system + " / " + this.client);
        return new UsageRecord[]{};
    }

    /**
     * When the table is missing or the query fails, this returns an empty array and the indexes
     * stay empty.
     */
    private UsageRecord[] loadStandardUsageArray() {
        Log.log("Loading standard usage for " + this.system + " / " + this.client  + " " + this.startDate + " " + this.endDate);
        final String usageTable = Usage.getUsageTable(this.system, this.client);
        if (DB.isTable(usageTable)) {
            String dateClaus;
            // Without an end date only the start day is read; with one, BETWEEN includes both
            // ends.
            if (endDate == null) {
                dateClaus = "`date` = '"+this.startDate + "' ";
            } else {
                dateClaus = "`date` BETWEEN '"+this.startDate+"' AND '"+this.endDate+"'";
            }
            // Gives one row per user and tcode: usage is the count of distinct days and last_used
            // the latest day. Empty tcodes, names listed as services or starts for this system and
            // client, and zero dates are left out.
            final String statement = "SELECT user, tcode, COUNT(DISTINCT(`date`)) AS `usage`, MAX(date) AS last_used " +
                    "FROM `"+usageTable+"` " +
                    "WHERE ("+dateClaus+") "+
                    "AND \t`tcode` <> '' "+
                    "AND \t`tcode` NOT IN (SELECT service FROM um_service WHERE `system` = ? AND `client` = ?) "+
                    "AND \t`tcode` NOT IN (SELECT `start` FROM um_start WHERE `system` = ? AND `client` = ?) " +
                    "AND \t`date` <> '0000-00-00' " +
                    "GROUP BY user, tcode;";
            try {
                final PreparedStatement ps = DB.prepareStatement(statement);
                // Parameters 1 and 2 fill the service subquery, and 3 and 4 the start subquery.
                ps.setString(1, this.system);
                ps.setString(2, this.client);
                ps.setString(3, this.system);
                ps.setString(4, this.client);
                ResultSet rs = ps.executeQuery();

                final ArrayList<UsageRecord> rows = new ArrayList<>();
                while (rs.next()) {
                    final UsageRecord ur = new UsageRecord(rs.getString("user"),rs.getString("tcode"), rs.getInt("usage"), rs.getDate("last_used"));
                    rows.add(ur);
                }
                rs.close();
                ps.close();

                Log.log("Loaded original usage. Found "+rows.size()+" rows of usage.");
                UsageRecord[] orgUsage = rows.toArray(new UsageRecord[0]);
                
                Log.log("DONE Loading standard usage for " + this.system + " / " + this.client  + " " + this.startDate + " " + this.endDate);
                return handleUsageRecords(orgUsage);

            } catch (Exception e) {
                Log.log("um.Usage loadStandardUsageArray FAILED!");
                Log.logException(e);

            }
        }

        Log.log("NO USAGE EXISTS for " + this.system + " / " + this.client);
        return new UsageRecord[]{};
    }

    /**
     * Resolves names to ids and rebuilds both indexes; it returns only the records whose user was
     * found, so the result can be shorter than the input.
     */
    private UsageRecord[] handleUsageRecords(UsageRecord[] orgUsage) {
        Log.log("Organizing and analyzing usage records. Found " + orgUsage.length + " rows of usage.");
        UsageRecord[] tmpUsageArray = null;

        try {
            String[] users  = new String[orgUsage.length];
            String[] tcodes  = new String[orgUsage.length];

            for (int i = 0; i < orgUsage.length; i++) {
                users[i]   = orgUsage[i].getUser();
                tcodes[i]  = orgUsage[i].getTcode();		//if tcode is a webdynpro or other non-mapped object, it has id 0
            }
            // Each name once, so the IN lists below hold one placeholder per distinct user and tcode.
            users  = Arrays.stream(users).distinct().toArray(String[]::new);
            tcodes = Arrays.stream(tcodes).distinct().toArray(String[]::new);

            HashMap<String, Integer> userMap = new HashMap<>();
            HashMap<String, Integer> tcodeMap = new HashMap<>();
            // With no input rows this block is skipped, tmpUsageArray stays null and the indexes
            // are not cleared.
            if (orgUsage.length > 0 && users.length > 0) {
                Log.log("Reading user ids.");
                final PreparedStatement psUsers = DB.prepareStatement("SELECT DISTINCT(id) AS id, user "+
                        "FROM um_user WHERE um_delete = 0 "+
                        "AND `system` = ? " +
                        "AND `client` = ? "+
                        "AND `user` IN ("+placeholders(users.length)+");");
                psUsers.setString(1, this.system);
                psUsers.setString(2, this.client);
                for (int i = 0; i < users.length; i++) {
                    // Indexes 1 and 2 are system and client, so name i goes to i + 3: with three
                    // users, parameters 3, 4 and 5.
                    psUsers.setString(i + 3, users[i]);
                }
                ResultSet rs = psUsers.executeQuery();
                int totalNumberOfUsers = 0;
                while (rs.next()) {
                    // If a username has several active ids, the first row read wins; the counter
                    // counts rows, so it can exceed the map size.
                    userMap.putIfAbsent(rs.getString("user"), rs.getInt("id"));
                    totalNumberOfUsers++;
                }
                rs.close();
                psUsers.close();
                Log.log("Loaded " + totalNumberOfUsers + " user ids.");

                if (tcodes.length > 0) {
                    Log.log("Loading tcode ids.");
                    // Tcodes whose um_delete is null also count as active here, unlike users.
                    final PreparedStatement psTcodes = DB.prepareStatement("SELECT DISTINCT(id) AS id, tcode "+
                            "FROM um_tcode WHERE"+
                            "\t(um_delete=0 OR um_delete IS NULL) "+
                            "AND `system` = ? " +
                            "AND `client` = ? "+
                            "AND `tcode` IN ("+placeholders(tcodes.length)+");");
                    psTcodes.setString(1, this.system);
                    psTcodes.setString(2, this.client);
                    for (int i = 0; i < tcodes.length; i++) {
                        psTcodes.setString(i + 3, tcodes[i]);
                    }
                    rs = psTcodes.executeQuery();
                    while (rs.next()) {
                        tcodeMap.putIfAbsent(rs.getString("tcode"), rs.getInt("id"));
                    }
                    rs.close();
                    psTcodes.close();
                    Log.log("Loaded " + tcodeMap.size() + " tcode ids.");
                } else {
                    Log.log("NO tcode ids to load.");
                }

                final ArrayList<UsageRecord> usageAcc = new ArrayList<>();
                usageMapTcode.clear();
                usageMapUsers.clear();
                int zeroTcodeIds = 0;
                ArrayList<String> webdynprousage = new ArrayList<>();
                for ( final UsageRecord record : orgUsage) {
                    // Records whose user has no active id are dropped from the array and from both
                    // indexes.
                    if (userMap.containsKey(record.getUser())) {
                        record.setUser_id(userMap.get(record.getUser()));

                        //If tcodeMap does not contain tcode_id, set id to 0 -> webdynpro
                        int myTcodeId = tcodeMap.containsKey(record.getTcode())?tcodeMap.get(record.getTcode()) : 0;
                        if (myTcodeId == 0) {
                            // Each unresolved tcode name is logged once, however many records
                            // carry it.
                            if (!webdynprousage.contains(record.getTcode())) {
                                Log.log("Usage.loadUsage will consider usage on '"+record.getTcode() + "' as webdynpro usage.");
                                webdynprousage.add(record.getTcode());
                            }
                            zeroTcodeIds++;
                        }
                        record.setTcode_id(myTcodeId);
                        usageAcc.add(record);

                        if (!usageMapTcode.containsKey(myTcodeId)) {
                            usageMapTcode.put(myTcodeId, new ArrayList<>());
                        }
                        usageMapTcode.get(myTcodeId).add(record);

                        if (!usageMapUsers.containsKey(record.getUser_id())) {
                            usageMapUsers.put(record.getUser_id(), new ArrayList<>());
                        }
                        usageMapUsers.get(record.getUser_id()).add(record);
                    }
                }
                webdynprousage.clear();

                tmpUsageArray = usageAcc.toArray(new UsageRecord[0]);
                Log.log("Found "+zeroTcodeIds+" tcodes where id is set to zero. WebDynpro assumed for these usage records.");

            }
        } catch (Exception e) {
            Log.log("um.Usage loadUsage FAILED!");
            Log.logException(e);
        }

        // Any failure above, or empty input, yields an empty array rather than null.
        if (tmpUsageArray == null) {
            tmpUsageArray = new UsageRecord[]{};
        }

        Log.log("DEBUG: this.usageArray contains " + tmpUsageArray.length + " records.");
        Log.log("Loaded usage for " + this.system + " / " + this.client + " " + this.startDate + " " + this.endDate + " DONE.\n");
        return tmpUsageArray;
    }

    /**
     * Builds a comma-separated list of count question marks for an IN clause, so 3 gives "?, ?,
     * ?".
     */
    private static String placeholders(final int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    /**
     * Loaded lazily on the first getTypeDescription call and then kept for the life of the
     * instance.
     */
    private HashMap<String, String> typeDescriptions = null;
    public String getTypeDescription(final String type) {
        if (typeDescriptions == null) {
            typeDescriptions = loadTypeDescriptions(system, client);
        }
        if (typeDescriptions.containsKey(type)) {
            return typeDescriptions.get(type);
        } else {
            return "";
        }
    }
    /**
     * On failure this returns the rows read before the error, possibly none, and the caller keeps
     * that map from then on.
     */
    private static HashMap<String, String> loadTypeDescriptions(String system, String client) {
        Log.log("Usage loading usage type description for " + system+"/"+client);
        final HashMap<String, String> tmpTypeDescriptions = new HashMap<>();
        try {
            final PreparedStatement ps = DB.prepareStatement("SELECT `type`, `description` FROM um_usage_type WHERE `system` = ? AND `client` = ?;");
            ps.setString(1, system);
            ps.setString(2, client);
            final ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                tmpTypeDescriptions.put(rs.getString(1),rs.getString(2));
                Log.log("Usage loaded usage type description " + rs.getString(1) + " " + rs.getString(2));
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            Log.log("um.Usage getTypeDescriptions FAILED!");
            Log.logException(e);
        }
        return tmpTypeDescriptions;
    }
}
