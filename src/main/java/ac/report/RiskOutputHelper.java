/*
 * Static helpers that turn risk and authorization data into report text: warning codes into names,
 * message and approver ids into text, activity field values, transaction descriptions and
 * org-level authorizations. Message texts and three kinds of description are read from the
 * database on first request. The prepared statements for these reads are created lazily, and the
 * results are kept in static maps for the life of the process, so every caller shares them. A
 * failed query logs the error and caches nothing. The method then returns null for that call and
 * queries again on the next one.
 */
package ac.report;

import ac.analysis.AuthObject;
import ac.analysis.Authorization;
import ac.analysis.AuthorizationEntry;
import ac.analysis.OrgLevel;
import ac.risk.Activity;
import ac.risk.Approver;
import ac.risk.Risk;

import cn.DB;
import cn.Log;
import cn.Translator;
import cn.Utils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class RiskOutputHelper {
    
    /**
     * Codes 0 to 4, the same set that warningLookUp names; it shows any other code as Unknown.
     */
    public static int[] getWarningReactions() {
        return new int[]{0, 1, 2, 3, 4};
    }
    
    public static String warningLookUp(int warning) {
        switch (warning) {
            case 0: return "None";
            case 1: return "Display Message";
            case 2: return "Require Documentation";
            case 3: return "Prevent Action";
            case 4: return "Approval Workflow";
        }
        // Reached for any code outside 0 to 4, e.g. 5 or -1.
        return "Unknown";
    }
    
    
    
//  ###########   TEXT LOOKUPS   ###########
    
    private static PreparedStatement PS_LOAD_MESSAGE = null;
    /**
     * Cache of message text by sod_text_responses id. Entries are never removed, so a text changed
     * in the table is seen only by a new process.
     */
    private static final HashMap<Integer, String> RISK_MESSAGES = new HashMap<>();
    public static String getMsgFromId(int text_response_id) {
        if (!RISK_MESSAGES.containsKey(text_response_id)) {
            try {
                if (PS_LOAD_MESSAGE == null) {
                    PS_LOAD_MESSAGE = DB.prepareStatement(""
                            + "SELECT text_response FROM sod_text_responses WHERE id = ?;");
                }
                PS_LOAD_MESSAGE.setInt(1, text_response_id);
                String msg = DB.preparedStatementGetOne(PS_LOAD_MESSAGE);
                // A value is stored only when the query did not throw. After a SQLException the
                // map has no entry, so the final get returns null and a later call queries again.
                RISK_MESSAGES.put(text_response_id, msg);
            } catch (SQLException e) {
                Log.log("Risk utils Failed to get msg from msgId");
                Log.logException(e);
            }
        }
        return RISK_MESSAGES.get(text_response_id);
    }
    
    /**
     * Looks up each id with Approver.getById and joins their toString texts with ", ", e.g. ids
     * {5, 9} give "text of 5, text of 9". An array that Utils.isEmpty treats as empty gives "".
     */
    public static String getApproversAsText(int[] approver_ids) {
        if (!Utils.isEmpty(approver_ids)) {
            ArrayList<String> approverText = new ArrayList<>();
            for (int id : approver_ids) {
                Approver ap = Approver.getById(id);
                approverText.add(ap.toString());
            }
            return String.join(", ", approverText.toArray(Utils.EMPTYSTRINGARRAY));
        }
        return "";
    }
    
    /**
     * Only reactions 2 (Require Documentation) and 4 (Approval Workflow) carry approvers here.
     * Reaction 2 uses the single approver_id when it is positive, 4 uses the multi_approver array,
     * and every other case, including 2 with id 0, gives "".
     */
    public static String getApproversAsText(Risk risk) {
        if (risk.warning == 2) {
            if (risk.approver_id > 0) {
                return getApproversAsText(new int[]{risk.approver_id});
            }
        } else if (risk.warning == 4) {
            return getApproversAsText(risk.multi_approver);
        }
        return "";
    }
    
    
    /**
     * Builds "(FIELD values)" for one field of an activity, with FIELD taken from
     * AuthObject.getFieldById.
     */
    public static String getActivityText(Activity activity, int field_id) {
        // S fields show the activity's transaction low value, or "*" for an activity without a
        // tcode.
        if (AuthObject.isS_Field(field_id)) {
            return !activity.isNoneTcode ? "(" + AuthObject.getFieldById(field_id) + " "+activity.tcodeAuth.low+")" : "(" + AuthObject.getFieldById(field_id) + " *)";
        }
        // Collects "low", or "low-high" when high is set, from every authorization on this field
        // across all entries. An authorization with a nested list contributes its list items
        // instead of itself, e.g. items (01, "") and (10, 20) give "01" and "10-20".
        ArrayList<String> fvs = new ArrayList<>();
        for (AuthorizationEntry ae : activity.authorizationsMap.values()) {
            for (Authorization a : ae.authorizations) {
                if (field_id == a.field_id) {
                    if (a.listOfAuthorizations != null) {
                        for (Authorization la : a.listOfAuthorizations) {
                            String end = Utils.isEmpty(la.high) ? "" : "-"+la.high;
                            fvs.add(la.low+end);
                        }
                    } else {
                        String end = Utils.isEmpty(a.high) ? "" : "-"+a.high;
                        fvs.add(a.low+end);
                    }
                }
            }
        }
        // Duplicates are dropped by Utils.unique before joining, giving e.g. "(NAME 01, 10-20)".
        // With no matching value the field shows "?".
        if (fvs.size() > 0) return "(" + AuthObject.getFieldById(field_id) + " " + String.join(", ", Utils.unique(fvs).toArray(Utils.EMPTYSTRINGARRAY)) + ")";
        return "(" + AuthObject.getFieldById(field_id) + " ?)";
    }
    
    /**
     * Non-tcode activities give the translated "Non tcode". Otherwise the result is the tcode
     * range low-high, or just low when high is empty; high is dereferenced, so it must be
     * non-null.
     */
    public static String getActivityTcode(Activity activity, Translator translator) {
        if (activity.isNoneTcode) {
            return translator.getText("Non tcode");
        }
        return activity.tcodeAuth.high.length() > 0 ? activity.tcodeAuth.low+"-"+activity.tcodeAuth.high : activity.tcodeAuth.low;
    }
    
    
    /**
     * Statements and caches for the three description tables are created on first use. A cache
     * stays null until an authorization of its object type is seen.
     */
    private static PreparedStatement PS_getTcodeDescription = null;
    private static PreparedStatement PS_getStartDescription = null;
    private static PreparedStatement PS_getServiceDescription = null;
    private static HashMap<String, String> sTcodeDescriptions = null;
    private static HashMap<String, String> sStartDescriptions = null;
    private static HashMap<String, String> sServiceDescriptions = null;
    public static String getAuthorizationDescription(Authorization authorization, String system, String client) {
        // One key format serves all three caches, e.g. system "S1", client "100" and low "X" give
        // "S1/100/X". Only low is looked up, so high plays no part in the description.
        String key = system+"/"+client+"/"+authorization.low;
        // The object id is compared with the tcode, start and service object ids for this system
        // and client. Any other object gets "" without touching the database.
        if (authorization.object_id == AuthObject.s_TcodeId(system, client)) {
            // Each cache is keyed by system, client and low value; each statement is prepared
            // once and takes the system and client as parameters.
            if (sTcodeDescriptions == null) {
                sTcodeDescriptions = new HashMap<>();
            }
            if (!sTcodeDescriptions.containsKey(key)) {
                if (PS_getTcodeDescription == null) {
                    PS_getTcodeDescription = DB.prepareStatement(""
                            + "SELECT `description` FROM um_tcode WHERE `tcode` = ? AND `system` = ? AND `client` = ?;"
                    );
                }
                try {
                    PS_getTcodeDescription.setString(1, authorization.low);
                    PS_getTcodeDescription.setString(2, system);
                    PS_getTcodeDescription.setString(3, client);
                    sTcodeDescriptions.put(key, DB.preparedStatementGetOne(PS_getTcodeDescription));
                } catch (SQLException e) {
                    Log.log("ac.report.tools.RiskUtils getAuthorizationDescription FAILED to get description for tcode '"+authorization.low+"'.");
                    Log.logException(e);
                }
            }
            return sTcodeDescriptions.get(key);
        } else if (authorization.object_id == AuthObject.s_StartId(system, client)) {
            if (sStartDescriptions == null) {
                sStartDescriptions = new HashMap<>();
            }
            if (!sStartDescriptions.containsKey(key)) {
                if (PS_getStartDescription == null) {
                    PS_getStartDescription = DB.prepareStatement(""
                            + "SELECT `description` FROM um_start WHERE `start` = ? AND `system` = ? AND `client` = ?;"
                    );
                }
                try {
                    PS_getStartDescription.setString(1, authorization.low);
                    PS_getStartDescription.setString(2, system);
                    PS_getStartDescription.setString(3, client);
                    sStartDescriptions.put(key, DB.preparedStatementGetOne(PS_getStartDescription));
                } catch (SQLException e) {
                    Log.log("ac.report.tools.RiskUtils getAuthorizationDescription FAILED to get description for start '"+authorization.low+"'.");
                    Log.logException(e);
                }
            }
            return sStartDescriptions.get(key);
        }  else if (authorization.object_id == AuthObject.s_ServiceId(system, client)) {
            if (sServiceDescriptions == null) {
                sServiceDescriptions = new HashMap<>();
            }
            if (!sServiceDescriptions.containsKey(key)) {
                if (PS_getServiceDescription == null) {
                    PS_getServiceDescription = DB.prepareStatement(""
                            + "SELECT `description` FROM um_service WHERE `service` = ? AND `system` = ? AND `client` = ?;"
                    );
                }
                try {
                    PS_getServiceDescription.setString(1, authorization.low);
                    PS_getServiceDescription.setString(2, system);
                    PS_getServiceDescription.setString(3, client);
                    sServiceDescriptions.put(key, DB.preparedStatementGetOne(PS_getServiceDescription));
                } catch (SQLException e) {
                    Log.log("ac.report.tools.RiskUtils getAuthorizationDescription FAILED to get description for service '"+authorization.low+"'.");
                    Log.logException(e);
                }
            }
            return sServiceDescriptions.get(key);
        } 
        return "";
    }
    
    /**
     * Keeps only authorizations whose field OrgLevel reports as monitored and renders each with
     * toString. It then removes duplicates and joins them with ", ", giving "" when none qualify.
     */
    public static String getOrgLevelAuth(Authorization[] authorizations) {
        ArrayList<String> auths = new ArrayList<>();
        for (Authorization au : authorizations) {
            if (OrgLevel.isMonitoredField(au.field_id)) {
                auths.add(au.toString());
            }
        }
        if (auths.size() > 0) {
            auths = Utils.unique(auths);
            return String.join(", ", auths.toArray(Utils.EMPTYSTRINGARRAY));
        }
        return "";
    }
}
