/*
 * Process-wide cache of tcodes, filled on demand from um_tcode by id, by exact name, by LIKE
 * pattern, or in bulk for one system and client. Two static maps are the shared state:
 * loadedTcodes maps id to object and loadedNames maps name to id; loadFromId writes only the id
 * map, while the other loaders write both. Prepared statements are created on first use and kept
 * in static fields for later calls. getDaysUsed is separate from the cache and counts distinct
 * usage dates from a usage table.
 */
package cn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import um.Usage;

public class Tcode {

    /**
     * Shared zero-length array that callers can return instead of allocating a new empty array.
     */
    public static final Tcode[] EMPTYARRAY = new Tcode[] {};

    // id map
    private static HashMap<Integer, Tcode> loadedTcodes = new HashMap<>();

    //name -> id map
    private static HashMap<String, Integer> loadedNames = new HashMap<>();

    public static boolean isLoaded(int tcode_id) {
        return loadedTcodes.containsKey(tcode_id);
    }

    // sums -------------------------------------------------------------------------------------
    public static long timeUsedLoadingTcodesById = 0;

    // data -------------------------------------------------------------------------------------
    public final int id;
    public final String name;
    public final String description;

    // constructors -----------------------------------------------------------------------------
    /** Get tcode. If not found we return dummy tcode */
    public static Tcode getById(int tcode_id) {
        if (!loadedTcodes.containsKey(tcode_id)) {
            long start = System.currentTimeMillis();

            if (tcode_id > 0) {
                loadFromId(tcode_id);
            }
            if (tcode_id  < 1 || !loadedTcodes.containsKey(tcode_id)) {
                // insert dummy
                loadedTcodes.putIfAbsent(tcode_id, Tcode.create(tcode_id, "", ""));
            }
            timeUsedLoadingTcodesById += System.currentTimeMillis() - start;
        }
        return loadedTcodes.get(tcode_id);
    }

    private Tcode(int id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    /** Create new or return saved object */
    public static Tcode create(int id, String name, String description) {
        if (!loadedTcodes.containsKey(id)) {
            loadedTcodes.put(id, new Tcode(id, name, description));
            loadedNames.put(name, id);
        }
        return loadedTcodes.get(id);
    }

    // database -------------------------------------------------------------------------------------
    private static PreparedStatement ps_loadByName = null;
    /** Get tcode id. If not found we return -1 */
    public static int getIdFromName(String tcodename, String system, String client) {
        if (!loadedNames.containsKey(tcodename)) {
            if (ps_loadByName == null) {
                String sql = "SELECT `id`, `tcode`, `description` FROM um_tcode WHERE tcode = ? AND `system` = ? AND `client` = ?;";
                ps_loadByName = DB.prepareStatement(sql);
                Log.log("cn.Tcode prepared statement: " + sql);
            }
            try {
                ps_loadByName.setString(1, tcodename);
                ps_loadByName.setString(2, system);
                ps_loadByName.setString(3, client);
                ResultSet rs = ps_loadByName.executeQuery();
                if (rs.next()) {
                    int tcode_id = rs.getInt(1);
                    String name = rs.getString(2);
                    loadedTcodes.put(tcode_id, new Tcode(tcode_id, name, rs.getString(3)));
                    loadedNames.put(name, tcode_id);
                } else {
                    loadedTcodes.put(-1, new Tcode(-1, tcodename, "Deleted tcode"));
                    loadedNames.put(tcodename, -1);
                }
                rs.close();
            } catch (SQLException e) {
                Log.log("Tcode FAILED loading tcode id for " + tcodename);
                Log.logException(e);
            }
        }
        if (loadedNames.containsKey(tcodename)) {
            return loadedNames.get(tcodename);
        } else {
            return -1;
        }
    }

    private static PreparedStatement ps_loadById = null;
    /**
     * Only the id map is updated here; when no row exists nothing is stored, and getById then
     * inserts its placeholder.
     */
    private static void loadFromId(int tcode_id) {
        if (ps_loadById == null) {
            ps_loadById = DB.prepareStatement("SELECT `tcode`, `description` FROM um_tcode WHERE id = ? ;");
            Log.log("cn.Tcode prepared statement: " + "SELECT `tcode`, `description` FROM um_tcode WHERE id = ? ;");
        }
        try {
            ps_loadById.setInt(1, tcode_id);
            ResultSet rs = ps_loadById.executeQuery();
            if (rs.next()) {
                Tcode tcode = new Tcode(tcode_id, rs.getString(1), rs.getString(2));
                loadedTcodes.put(tcode_id, tcode);
            }
            rs.close();
        } catch (SQLException e) {
            Log.log("Tcode FAILED loading tcode w id " + tcode_id);
            Log.logException(e);
        }
    }

    private static PreparedStatement PS_DaysUsed = null;
    /**
     * The usage table name is built into the SQL when the statement is first prepared, from the
     * first caller's system and client, and later calls reuse that statement. When the table is
     * missing, 0 is returned and nothing is prepared, so the check runs again on the next call. A
     * binding failure is only logged, and the count still runs.
     */
    public static int getDaysUsed(SapUser user, String tcode) {
        if (PS_DaysUsed == null) {
            String table = Usage.getUsageTable(user.system, user.client);

            if (!DB.isTable(table)) {
                Log.log("Usage table `" + table + "` does NOT exist! Tcode getDaysUsed returning 0.");
                return 0;
            }
            PS_DaysUsed = DB.prepareStatement("SELECT COUNT(DISTINCT(`date`)) AS total FROM `" + table + "` WHERE user = ? AND tcode = ? ;");
        }
        try {
            PS_DaysUsed.setString(1, user.username);
            PS_DaysUsed.setString(2, tcode);
        } catch (SQLException e) {
            Log.log("Tcode getDaysUsed FAILED!");
            Log.logException(e);
        }
        return DB.preparedStatementGetCount(PS_DaysUsed);
    }

    /**
     * Rows replace any cached objects with the same id, and the elapsed time is added to the same
     * counter as getById misses.
     */
    public static void loadAllTcodes(String system, String client) {
        long start = System.currentTimeMillis();
        try (PreparedStatement ps = DB.prepareStatement("SELECT id, tcode, description FROM um_tcode WHERE `system` = ? AND `client` = ?;")) {
            ps.setString(1, system);
            ps.setString(2, client);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                int tcode_id = rs.getInt(1);
                String tcode_name = rs.getString(2);
                loadedTcodes.put(tcode_id, new Tcode(tcode_id, tcode_name, rs.getString(3)));
                loadedNames.put(tcode_name, tcode_id);
            }
        } catch (SQLException e) {
            Log.log("FAILED cn.Tcode.loadAllTcodes (" + system + "/" + client + ")");
            Log.logException(e);
        }

        timeUsedLoadingTcodesById += System.currentTimeMillis() - start;
    }

    private static PreparedStatement ps_loadMultipleByNameSearch = null;
    /**
     * Example: "SU*" is searched as "SU%". A name without '*' is still matched with LIKE, so any
     * '%' or '_' in it acts as a wildcard. Each match is cached in both maps; no matches or an
     * SQLException give an empty list.
     */
    public static ArrayList<Integer> getIdsFromAsteriskSearch(String tcodename, String system, String client) {

        ArrayList<Integer> tcode_ids = new ArrayList<>();

        if (ps_loadMultipleByNameSearch == null) {
            String sql = "SELECT `id`, `tcode`, `description` FROM um_tcode WHERE tcode LIKE ? AND `system` = ? AND `client` = ?;";
            ps_loadMultipleByNameSearch = DB.prepareStatement(sql);
            Log.log("cn.Tcode prepared statement: " + sql);
        }
        try {
            String searchPattern = (tcodename.replace('*', '%'));
            ps_loadMultipleByNameSearch.setString(1, searchPattern);
            ps_loadMultipleByNameSearch.setString(2, system);
            ps_loadMultipleByNameSearch.setString(3, client);
            ResultSet rs = ps_loadMultipleByNameSearch.executeQuery();
            while (rs.next()) {
                int tcode_id = rs.getInt(1);
                String name = rs.getString(2);
                loadedTcodes.put(tcode_id, new Tcode(tcode_id, name, rs.getString(3)));
                loadedNames.put(name, tcode_id);
                tcode_ids.add(tcode_id);
            }
            rs.close();
        } catch (SQLException e) {
            Log.log("Tcode FAILED loading tcode id for " + tcodename);
            Log.logException(e);
        }

        return tcode_ids;
    }
}
