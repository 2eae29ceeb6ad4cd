/*
 * Wraps a JSON request string and answers typed questions about it, then turns user and role
 * criteria from it into id lists through parameterized SQL. The constructor parses the text once
 * and fixes system, client and the Excel flag, and every later getter reads that same parsed
 * object. getUserIdsFromParams and getRoleIds split name lists into exact names and '*' wildcard
 * patterns, build a WHERE clause whose '?' placeholders line up one to one with a values list, and
 * hand both to queryIds. Boolean answers are cached per instance, so the first interpretation of a
 * property is kept.
 */
package cn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskParameters {

    /**
     * Marker texts that getBoolean accepts as true; only T is compared ignoring case.
     */
    private static final String X   = "X";
    private static final String T   = "true";
    private static final String O   = "on";
    private static final String N   = "1";



    /**
     * Fixed at construction: true when outputFormat is 1 or -1, and -1 is also what getInt returns
     * when the key is absent or not an int, so a request without outputFormat is treated as Excel.
     */
    private final boolean isExcel;
    protected final JSONObject params;
    public final String system;
    public final String client;

    /**
     * The JSONObject constructor throws JSONException when the text is not a JSON object. system
     * and client are empty strings when the key is absent, but become null when the key holds a
     * non-string value, because getString returns null then.
     */
    public TaskParameters(String data) {
        Log.log(data);
        params = new JSONObject(data);
        system = isSet("system") ? getString("system") : "";
        client = isSet("client") ? getString("client") : "";

        int output = getInt("outputFormat");
        isExcel = (output == 1 || output == -1);
    }

    // params ------------------------------------------------------------------------------------
    public boolean isSet(String property) {
        return params.has(property);
    }
    /**
     * Returns null both when the key is absent and when params.getString throws, so callers cannot
     * tell a missing key from a wrongly typed one.
     */
    public String getString(String property) {
        if (isSet(property)) {
            try {
                return params.getString(property);
            } catch (JSONException e1) {
                Log.log("Parameters cannot find string " + property);
                return null;
            }
        }
        return null;
    }

    /**
     * Entries are never removed or refreshed, so each property is interpreted at most once per
     * instance.
     */
    private HashMap<String, Boolean> booleans = new HashMap<>();
    /**
     * The false stored first is what remains when the value is null or an empty string. Example:
     * "X", "on", "1", "TRUE" and "true" give true, while "x" and "ON" give false because
     * contentEquals is case sensitive.
     */
    public boolean getBoolean(String property) {
        if (!booleans.containsKey(property)) {
            booleans.put(property, false);
            String content = getString(property);
            if (content == null) {
                booleans.put(property, false);
            } else if (content.length() > 0) {
                booleans.put(property, (content.contentEquals(TaskParameters.X) || content.equalsIgnoreCase(TaskParameters.T) || content.contentEquals(TaskParameters.O) || content.contentEquals(TaskParameters.N)));
            }
        }
        return booleans.get(property);
    }
    /**
     * A stored value of -1 and a missing or unconvertible value both come back as -1.
     */
    public int getInt(String property) {
        try {
            return params.getInt(property);
        } catch (JSONException e) {
            return -1;
        }
    }
    /**
     * Returns the shared empty array when the key is absent, the value is not an array, or reading
     * fails.
     */
    public String[] getStringArray(String property) {
        String[] stringarray = Utils.EMPTYSTRINGARRAY;
        if (isSet(property)) {
            try {
                // A property that is present but not an array leaves the empty array in place;
                // numbers in the array are taken as their text.
                JSONArray jsonarray = params.optJSONArray(property);
                if (jsonarray != null) {
                    stringarray = new String[jsonarray.length()];
                    for (int i = 0; i < jsonarray.length(); i++) {
                        stringarray[i] = jsonarray.optString(i);
                    }
                }
            } catch (Exception e) {
                Log.log("Parameters cannot find string array " + property);
            }
        }
        return stringarray;
    }
    /**
     * Each element must be a decimal integer text; otherwise Integer.parseInt throws
     * NumberFormatException, which is not caught here and reaches the caller.
     */
    public int[] getIntArray(String property) {
        int[] intarray = Utils.EMPTYINTARRAY;
        String[] stringarray = getStringArray(property);
        if (stringarray.length > 0) {
            intarray = Stream.of(stringarray).mapToInt(Integer::parseInt).toArray();
        }
        return intarray;
    }
    @Override
    public String toString() {
        return params.toString();
    }

    // comma separated list of bind placeholders
    private static String placeholders(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    // runs a query with bound string values and returns the first column as ints
    private static int[] queryIds(String sql, List<String> values) {
        try (PreparedStatement ps = DB.prepareStatement(sql)) {
            if (ps == null) {
                return Utils.EMPTYINTARRAY;
            }
            for (int i = 0; i < values.size(); i++) {
                ps.setString(i + 1, values.get(i));
            }
            ArrayList<Integer> ids = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ids.add(rs.getInt(1));
                }
            }
            return ids.stream().mapToInt(Integer::intValue).toArray();
        } catch (SQLException e) {
            Log.log("cn.TaskParameters query failed: " + sql);
            Log.logException(e);
            return Utils.EMPTYINTARRAY;
        }
    }

    // general ------------------------------------------------------------------------------------
    public String getLanguageISO() {
        return getString("language");
    }
    public boolean excludeUsersLocked() {
        if (isSet("excludeUsersLocked")) {
            return (getString("excludeUsersLocked").contentEquals("X"));
        } else if (isSet("usersExcludeLocked")) {
            return (getString("usersExcludeLocked").contentEquals("X"));
        } else {
            return false;
        }
    }
    public boolean excludeUsersExpired() {
        if (isSet("excludeUsersExpired")) {
            return (getString("excludeUsersExpired").contentEquals("X"));
        } else if (isSet("usersExcludeExpired")) {
            return (getString("usersExcludeExpired").contentEquals("X"));
        } else {
            return false;
        }
    }
    public boolean isExcel() {
        return isExcel;
    }

    // FIND USERS FROM PARAMS ---------------------------------------------------------------------
    public int[] getUserIdsFromParams() {

        // wildcards -----------------------------------------------------------------
        String[] usernames = getStringArray("user");
        ArrayList<String> directNames = new ArrayList<>();
        ArrayList<String> wildcards = new ArrayList<>();
        if (usernames.length > 0) {
            for (String username : usernames) {
                // A '*' anywhere makes the name a LIKE pattern; example: "AD*" becomes "AD%",
                // while "SMITH" stays an exact name.
                if (username.contains("*")) {
                    wildcards.add(username.replace('*', '%'));
                } else {
                    directNames.add(username);
                }
            }
        }

        // make user id sql ------------------------------------------------------------
        StringBuilder sql = new StringBuilder("SELECT id FROM um_user WHERE `system` = ? AND `client` = ? ");
        ArrayList<String> values = new ArrayList<>();
        values.add(system);
        values.add(client);

        // so we make sql to search for them ---------------------------------------
        if (wildcards.size() > 0 || directNames.size() > 0) {
            sql.append("AND ( ");
        }
        if (directNames.size() > 0) {
            sql.append("user IN (" + placeholders(directNames.size()) + ") ");
            values.addAll(directNames);
        }
        if (wildcards.size() > 0) {
            if (directNames.size() > 0) {
                sql.append("OR ");
            }
            // Joining with "OR " puts one OR between copies: two wildcards give "user LIKE ? OR
            // user LIKE ? ".
            sql.append(String.join("OR ", Collections.nCopies(wildcards.size(), "user LIKE ? ")));
            values.addAll(wildcards);
        }
        if (wildcards.size() > 0 || directNames.size() > 0) {
            sql.append(") ");
        }

        // user groups and types ---------------------------------------------------
        String[] userGroups = getStringArray("userGroup");
        String[] userTypes = getStringArray("userType");
        
        // Group and type values are appended right after their own placeholders, keeping values
        // aligned with the SQL text.
        if (!Utils.isEmpty(userGroups)) {
            sql.append("AND um_user.user_group IN (" + placeholders(userGroups.length) + ") \n");
            Collections.addAll(values, userGroups);
        }
        if (!Utils.isEmpty(userTypes)) {
            sql.append("AND um_user.type IN (" + placeholders(userTypes.length) + ") \n");
            Collections.addAll(values, userTypes);
        }

        // exclude locked and expired users ----------------------------------------
        if (excludeUsersLocked()) {
            // A NULL lock value counts as 'U', so users with no lock state stay in the result.
            sql.append("AND IFNULL(um_user.locked, 'U') <> 'L' \n");
        }
        if (excludeUsersExpired()) {
            // A user is kept when there is no end date, the end date is today or later, or the
            // date holds the zero value.
            sql.append("AND (um_user.valid_to IS NULL OR um_user.valid_to >= CURDATE() OR um_user.valid_to = '0000-00-00') \n");
        }

        // Get the list of user ids from sql -------------------------------------------------
        Log.log("cn.TaskParameters Finding user ids: " + sql.toString());
        return queryIds(sql.toString(), values);
    }

    /**
     * Unlike the user search, an empty role list returns the empty array without querying.
     */
    public int[] getRoleIds() {
        String[] rolenames = getStringArray("role");
        if(rolenames.length > 0) {
            ArrayList<String> wildcards = new ArrayList<String>();
            ArrayList<String> directNames = new ArrayList<String>();
            for(String rolename : rolenames) {
                if(rolename.contains("*")) {
                    wildcards.add(rolename.replace('*', '%'));
                } else {
                    directNames.add(rolename);
                }
            }

            // The parenthesis opened here never stays empty, because this branch runs only when at
            // least one role name exists.
            StringBuilder sql = new StringBuilder("SELECT id FROM um_role WHERE `system` = ? AND `client` = ? AND (");
            ArrayList<String> values = new ArrayList<>();
            values.add(system);
            values.add(client);
            if(directNames.size() > 0) {
                sql.append("role IN (" + placeholders(directNames.size()) + ") ");
                values.addAll(directNames);
            }
            if(wildcards.size() > 0) {
                if (directNames.size() > 0) {
                    sql.append("OR ");
                }
                sql.append(String.join("OR ", Collections.nCopies(wildcards.size(), "role LIKE ? ")));
                values.addAll(wildcards);
            }
            sql.append(") ");

            String roleType = getString("roleType");
            if (!Utils.isEmpty(roleType)) {
                // "S" and "C" restrict the role type; "A" keeps roles assigned to users not marked
                // deleted and binds system and client a second time after the names; any other
                // value adds no filter.
                switch (roleType) {
                    case "S" -> sql.append("AND `type` = 'S' ");
                    case "C" -> sql.append("AND `type` = 'C' ");
                    case "A" -> { // only assigned roles
                        sql.append("AND um_role.id IN (SELECT role_id FROM um_user_role "
                                + "\tJOIN um_user AS u ON u.id = um_user_role.user_id AND u.um_delete = 0 "
                                + "\tWHERE "
                                + "\t\tum_user_role.system = ? AND"
                                + "\t\t\tum_user_role.client = ? AND "
                                + "\t\tum_user_role.um_delete = 0 AND "
                                + "\t    u.um_delete = 0 "
                                + "\t) ");
                        values.add(system);
                        values.add(client);
                    }
                }
            }

            // Results come back sorted by role name, so the returned ids follow that order.
            sql.append(" ORDER BY role;");
            String statement = sql.toString();
            Log.log("cn.TaskParameters getRoleIds as " + statement);
            return queryIds(statement, values);
        } else {
            return Utils.EMPTYINTARRAY;
        }
    }
}
