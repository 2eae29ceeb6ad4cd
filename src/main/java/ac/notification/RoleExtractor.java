/*
 * Collects the roles touched by a list of notification violations and splits them by their
 * "assign" flag: true goes to the "assigned" list and false to "unAssigned". For each violation,
 * the rule id picks a Risk, and the risk's type decides how each element of the violation's JSON
 * cause array is parsed. Each parse helper builds two fresh lists and stores them in the static
 * fields. getAffectedRoles reads those fields back right after the call, so a helper must always
 * run before the getters. Both result lists pass through Role_Tuple.uniquify before they are
 * returned.
 */
package ac.notification;

import ac.risk.Risk;

import cn.Log;
import cn.Role;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class RoleExtractor {
    /**
     * These fields pass results from a parse helper to getAffectedRoles. Each helper call replaces
     * both, so they only hold the output of the most recent call.
     */
    private static ArrayList<Role_Tuple> newAssigned;
    private static ArrayList<Role_Tuple> oldAssigned;

    /**
     * Returns a map with the two keys "unAssigned" and "assigned", and an empty violation list
     * gives two empty lists. An exception that escapes for one violation is logged and ends work
     * on that violation, for example when the cause string is not a JSON array. Tuples already
     * added from its earlier cause elements stay in the result.
     */
    public static HashMap<String, ArrayList<Role_Tuple>> getAffectedRoles(ArrayList<NotificationViolation> violations, boolean legacy) {
        ArrayList<Role_Tuple> oldRole = new ArrayList<Role_Tuple>();
        ArrayList<Role_Tuple> newRole = new ArrayList<Role_Tuple>();
        for (NotificationViolation v : violations) {
            try {
                Risk risk = Risk.getById(v.getRuleId());
                String jsonString = v.getCauseString();
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // The risk type is checked once per cause element, so an unregistered type
                    // logs one message per element and nothing at all when the cause array is
                    // empty.
                    switch (risk.type) {
                        case "crit_tcode":
                            JSONObject causeObject = jsonArray.getJSONObject(i);
                            // An empty object has no "role" key, so the helper would fail on it
                            // and log a format error; skipping it avoids that.
                            if (!causeObject.isEmpty()) {
                                getRoleIdsFromTCode(causeObject, legacy);
                                oldRole.addAll(getOldAssigned());
                                newRole.addAll(getNewAssigned());
                            }
                            break;
                        case "sod_func":
                            // Each risk with the type "sod_func" has a set of "acts" inside the cause object.
                            // So we need to parse it accordingly.
                            causeObject = jsonArray.getJSONObject(i);
                            // Same reason as above: an empty object has no "acts" key.
                            if (!causeObject.isEmpty()) {
                                getRoleIdsFromSoDFunc(causeObject, legacy);
                                oldRole.addAll(getOldAssigned());
                                newRole.addAll(getNewAssigned());
                            }
                            break;
                        case "sod_role2":
                            // Each risk with the type "sod_role2" has a list/array of roles inside the cause object.
                            // So we need to parse it accordingly.
                            JSONArray causeArray = jsonArray.getJSONArray(i);
                                // Here the cause element must itself be an array, or getJSONArray
                                // throws and the outer catch drops the rest of this violation.
                                // There is no emptiness check because getRoleIdsFromRoles skips
                                // empty objects inside the array.
                                getRoleIdsFromRoles(causeArray, legacy);
                                oldRole.addAll(getOldAssigned());
                                newRole.addAll(getNewAssigned());
                            break;
                        default:
                            Log.log("unregisted Risk type, no Roles retrieved");
                            break;
                    }
                }
            } catch (Exception e) {
                Log.log("ac.notification.RoleExtractor.getAffectedRoles() LegacyRole failed to set JSON Object");
                Log.logException(e);
            }
        }
        // Deduplication works because Role_Tuple.createTuple returns one shared instance per
        // role/composite key, so repeats across violations collapse to one entry.
        HashMap<String, ArrayList<Role_Tuple>> returnHash = new HashMap<String, ArrayList<Role_Tuple>>();
        returnHash.put("unAssigned", Role_Tuple.uniquify(oldRole));
        returnHash.put("assigned", Role_Tuple.uniquify(newRole));
        return returnHash;
    }

    // Set arrays with assigned/unassigned Role_Tuples
    private static void setNewAssigned(ArrayList<Role_Tuple> newArray) {
        newAssigned = newArray;
    }
    private static void setOldAssigned(ArrayList<Role_Tuple> oldArray) {
        oldAssigned = oldArray;
    }

    // Get Role_Tuples
    private static ArrayList<Role_Tuple> getNewAssigned() {
        return newAssigned;
    }
    private static ArrayList<Role_Tuple> getOldAssigned() {
        return oldAssigned;
    }

    /**
     * Reads cause.role[] entries of the form {r_id, c_id, assign} and sorts their tuples by
     * assign. A malformed entry stops the loop and is logged. The tuples gathered before it are
     * still published, so only that entry and the ones after it are lost.
     */
    private static void getRoleIdsFromTCode(JSONObject jsonCause, boolean legacy) {
        ArrayList<Role_Tuple> roleNew = new ArrayList<Role_Tuple>();
        ArrayList<Role_Tuple> roleOld = new ArrayList<Role_Tuple>();
        try {
            JSONArray roleArray = jsonCause.getJSONArray("role");
            for (int j = 0; j < roleArray.length(); j++) {
                JSONObject roleObject = roleArray.getJSONObject(j);
                // Get the role:
                int r_id = roleObject.getInt("r_id");
                // Get the composite/single role
                int c_id = roleObject.getInt("c_id");
                // Get the role tuple
                Role role = Role.getById(r_id);
                Role comp_role = Role.getById(c_id);
                Role_Tuple roleTuple = Role_Tuple.createTuple(role, comp_role);
                if (roleObject.getBoolean("assign")) {
                    roleNew.add(roleTuple);
                } else {
                    roleOld.add(roleTuple);
                }
            }
        } catch (Exception e) {
            Log.log("ac.notification.RoleExtractor.getRoleIdsFromTCode() unexpected format for T-code cause");
            Log.logException(e);
        }
        // Publishing happens after the try, so both shared lists are replaced even when parsing
        // failed part-way and never keep a previous call's tuples.
        setNewAssigned(roleNew);
        setOldAssigned(roleOld);
    }

    /**
     * Each element of the array is itself a role object {r_id, c_id, assign}, with no "role"
     * wrapper as in the T-code shape.
     */
    private static void getRoleIdsFromRoles(JSONArray causeArray, boolean legacy) {
        ArrayList<Role_Tuple> roleNew = new ArrayList<Role_Tuple>();
        ArrayList<Role_Tuple> roleOld = new ArrayList<Role_Tuple>();
        try {
            for (int j = 0; j < causeArray.length(); j++) {
                JSONObject jsonCause = causeArray.getJSONObject(j);
                // Sometimes there is an empty object in causeArray.
                if (!jsonCause.isEmpty()) {
                    // Get the role:
                    int r_id = jsonCause.getInt("r_id");
                    // Get the composite/single role:
                    int c_id = jsonCause.getInt("c_id");
                    // Get the role tuple
                    Role role = Role.getById(r_id);
                    Role comp_role = Role.getById(c_id);
                    Role_Tuple roleTuple = Role_Tuple.createTuple(role, comp_role);
                    if (jsonCause.getBoolean("assign")) {
                        roleNew.add(roleTuple);
                    } else {
                        roleOld.add(roleTuple);
                    }
                }
            }
        } catch (Exception e) {
            Log.log("ac.notification.RoleExtractor.getRoleIdsFromRoles() unexpected format for Role cause");
            Log.logException(e);
        }
        setNewAssigned(roleNew);
        setOldAssigned(roleOld);
    }

    /**
     * Walks cause.acts[] and reads the same {r_id, c_id, assign} objects from each act that has a
     * "role" array. Acts without "role" are skipped rather than treated as errors, but a cause
     * without "acts" is logged and yields two empty lists.
     */
    private static void getRoleIdsFromSoDFunc(JSONObject jsonCause, boolean legacy) {
        ArrayList<Role_Tuple> roleNew = new ArrayList<Role_Tuple>();
        ArrayList<Role_Tuple> roleOld = new ArrayList<Role_Tuple>();
        try {
            JSONArray actsArray = jsonCause.getJSONArray("acts");
            for (int j = 0; j < actsArray.length(); j++) {
                JSONObject innerObject = actsArray.getJSONObject(j);
                if (innerObject.has("role")) {
                    JSONArray roleArray = innerObject.getJSONArray("role");
                    for (int k = 0; k < roleArray.length(); k++) {
                        JSONObject roleObject = roleArray.getJSONObject(k);
                        Role role = Role.getById(roleObject.getInt("r_id"));
                        Role comp_role = Role.getById(roleObject.getInt("c_id"));
                        Role_Tuple roleTuple = Role_Tuple.createTuple(role, comp_role);
                        if (roleObject.getBoolean("assign")) {
                            roleNew.add(roleTuple);
                        } else {
                            roleOld.add(roleTuple);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.log("ac.notification.RoleExtractor.getRoleIdsFromSoDFunc() json format was unexpected for SOD Functions");
            Log.logException(e);
        }
        setNewAssigned(roleNew);
        setOldAssigned(roleOld);
    }

}
