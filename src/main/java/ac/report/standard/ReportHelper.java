/*
 * Builds the cells shared by the standard reports: the header row, the risk prefix cells, the user
 * cells and a few joined text values. getHeaders chooses columns from the same Settings flags that
 * getRiskInfo, getUserInfo and ReportDetailed use to fill rows. A flag rule changed in one place
 * must therefore be changed in the other for header and row cells to stay aligned. Risk cells are
 * cached by risk id in static fields. getRiskInfo and getUserInfo share one static scratch list,
 * which each clears before use.
 */
package ac.report.standard;

import ac.analysis.AnalysisUser;
import ac.analysis.Authorization;
import ac.report.RiskOutputHelper;
import ac.report.tools.Settings;
import ac.risk.Risk;
import ac.risk.Violation;

import cn.Translator;
import cn.Utils;
import cn.fendalix.CSVline;

import java.util.ArrayList;
import java.util.HashMap;

class ReportHelper {

    /**
     * Non-summary reports begin with a "No." column, matched by the empty first cell from
     * getRiskInfo. A summary drops "No.", the functionality description, tcode usage, tcode
     * description and both details columns, but keeps "Org level".
     */
    static String[] getHeaders(Settings params) {
        ArrayList<String> documentHeaders = new ArrayList<>();

        if (!params.isSummary()) {
            documentHeaders.add("No.");
        }

        documentHeaders.add("Risk type");
        if (params.getBoolean("showRiskGroup")) {
            documentHeaders.add("Group");
        }
        documentHeaders.add("Risk");
        documentHeaders.add("Risk name");
        if (params.getBoolean("showRiskLevel")) {
            documentHeaders.add("Risk level");
        }
        if (params.getBoolean("showRiskSystemReaction")) {
            documentHeaders.add("System reaction");
        }
        if (params.getBoolean("showRiskApprover")) {
            documentHeaders.add("Approver");
        }
        if (params.getBoolean("showRiskMessage")) {
            documentHeaders.add("Message");
        }
        if (params.getBoolean("showRiskDescription")) {
            documentHeaders.add("Description");
        }
        if (params.getBoolean("showRiskMitigationDescription")) {
            documentHeaders.add("Mitigation description");
        }
        if (params.getBoolean("showRiskOrigin")) {
            documentHeaders.add("Origin");
        }

        if (params.isUserReport()) {
            //User info
            documentHeaders.add("User");
            if (params.getBoolean("showUserType")) {
                documentHeaders.add("User type");
            }
            // showUserNames adds two columns, last name and then first name, in the same order
            // getUserInfo writes them.
            if (params.getBoolean("showUserNames")) {
                documentHeaders.add("Last name");
            }
            if (params.getBoolean("showUserNames")) {
                documentHeaders.add("First name");
            }
            if (params.getBoolean("showUserEmail")) {
                documentHeaders.add("E-mail");
            }
            if (params.getBoolean("showUserGroup")) {
                documentHeaders.add("User group");
            }
            if (params.getBoolean("showUserLockStatus")) {
                documentHeaders.add("Lock Status");
            }
            if (params.getBoolean("showUserReferenceUser")) {
                documentHeaders.add("Reference user");
            }
            // The "Approved" cell is not produced by getUserInfo; ReportDetailed appends it right
            // after the user cells.
            if (params.getBoolean("showUserApprovedForRisk")) {
                documentHeaders.add("Approved");
            }
        }

        //Role info
        documentHeaders.add("Role");
        documentHeaders.add("Composite");
        // A user summary writes none of these three cells, a user report no role assignments.
        if (params.getBoolean("showRoleDescription") && !(params.isSummary() && params.isUserReport())) {
            documentHeaders.add("Role description");
        }
        if (params.getBoolean("showRoleAssignment") && !params.isUserReport()) {
            documentHeaders.add("Role assignments");
        }
        if (params.getBoolean("showRoleSapStar") && !(params.isSummary() && params.isUserReport())) {
            documentHeaders.add("SAP star license");
        }

        //Functionality and tcode info
        documentHeaders.add("Functionality");
        if (!params.isSummary() && params.getBoolean("showFuncDescription")) {
            documentHeaders.add("Functionality description");
        }

        // "Tcode/Service" is present in every report, summary or not, so each row writer must
        // always supply this cell.
        documentHeaders.add("Tcode/Service");
        if (!params.isSummary()) {
            if (params.getBoolean("showUserUsage")) {
                documentHeaders.add("Tcode Usage");
            }
            if (params.getBoolean("showTcodeDescription")) {
                documentHeaders.add("Tcode/Service description");
            }

            //Activity details
            documentHeaders.add("Role details");
            documentHeaders.add("Activity details");
        }
        if (params.getBoolean("showOrgLevels")) {
            documentHeaders.add("Org level");
        }

        return documentHeaders.toArray(Utils.EMPTYSTRINGARRAY);
    }

    /**
     * Risk columns are cached by risk id for the params and translator they were built with; a
     * call with other params or another translator empties the cache first.
     */
    private final static HashMap<Integer,String[]> RiskInfo = new HashMap<>();
    /**
     * Compared by reference in getRiskInfo, so even an equal but different Settings object empties
     * the cache.
     */
    private static Settings riskInfoParams = null;
    private static Translator riskInfoTranslator = null;
    /**
     * Scratch list reused by getRiskInfo and getUserInfo. Each clears it first, so cells from a
     * previous call never leak into a new array.
     */
    private final static ArrayList<String> tmpLine = new ArrayList<>();

    /**
     * Returns the cached array for the risk id when present. For example, a second violation of
     * risk 7 under the same params and translator receives the very same array as the first. A
     * caller that changed an element would therefore change later rows too.
     */
    static String[] getRiskInfo(Violation entry, Translator translator, Settings params) {
        if (params != riskInfoParams || translator != riskInfoTranslator) {
            RiskInfo.clear();
            riskInfoParams = params;
            riskInfoTranslator = translator;
        }
        if(! RiskInfo.containsKey(entry.risk.id) ){
            tmpLine.clear();
            
            // Empty placeholder under the "No." header, added only when that header exists.
            if (!params.isSummary()) {
                tmpLine.add("");
            }

            tmpLine.add(translator.getText(Risk.riskTypeLookUp(entry.risk.type)));

            if (params.getBoolean("showRiskGroup")) {
                // Groups with a positive id print their stored name. Other groups pass the name
                // through the translator.
                tmpLine.add(entry.risk.group_id > 0 ? entry.risk.getGroup().name : translator.getText(entry.risk.getGroup().name));// Risk Group
            }
            tmpLine.add(entry.risk.signature);	// Risk static ID
            tmpLine.add(entry.risk.name);	// Risk name

            if (params.getBoolean("showRiskLevel")) {
                tmpLine.add(translator.getText(entry.risk.level));
            }
            if (params.getBoolean("showRiskSystemReaction")) {
                tmpLine.add(translator.getText(RiskOutputHelper.warningLookUp(entry.risk.warning)));
            }
            if (params.getBoolean("showRiskApprover")) {
                tmpLine.add(RiskOutputHelper.getApproversAsText(entry.risk));
            }
            if (params.getBoolean("showRiskMessage")) {
                tmpLine.add(RiskOutputHelper.getMsgFromId(entry.risk.text_response_id));
            }
            if (params.getBoolean("showRiskDescription")) {
                tmpLine.add(entry.risk.description);
            }
            if (params.getBoolean("showRiskMitigationDescription")) {
                tmpLine.add(entry.risk.mitigation);
            }

            if (params.getBoolean("showRiskOrigin")) {
                tmpLine.add(entry.risk.origin);
            }
            
            // Each cell is CSV-formatted once here, so the cache holds already formatted cells and
            // cache hits skip the formatting.
            String[] data = tmpLine.toArray(Utils.EMPTYSTRINGARRAY);
            for (int i = 0; i < data.length; i++) {
                data[i] = CSVline.formatCSVcontent(data[i]);
            }            
            
            RiskInfo.put(entry.risk.id, data);
        }
        return RiskInfo.get(entry.risk.id);

    }

    /**
     * Not cached: the user cells are rebuilt on every call, in the same order as the user headers.
     * The approval cell is left to ReportDetailed.
     */
    static String[] getUserInfo(AnalysisUser user, Translator translator, Settings params) {

        tmpLine.clear();
        tmpLine.add(user.username);

        if (params.getBoolean("showUserType")) {
            tmpLine.add(user.getUserType());
        }
        if (params.getBoolean("showUserNames")) {
            tmpLine.add(user.getLastName());
        }
        if (params.getBoolean("showUserNames")) {
            tmpLine.add(user.getFirstName());
        }
        if (params.getBoolean("showUserEmail")) {
            tmpLine.add(user.getEmail());
        }
        if (params.getBoolean("showUserGroup")) {
            tmpLine.add(user.getUserGroup());
        }
        if (params.getBoolean("showUserLockStatus")) {
            tmpLine.add(user.isLocked() ? translator.getText("Locked") : translator.getText("Not locked"));
        }
        if (params.getBoolean("showUserReferenceUser")) {
            tmpLine.add(user.referenceUser);
        }
        
        String[] data = tmpLine.toArray(Utils.EMPTYSTRINGARRAY);
        for (int i = 0; i < data.length; i++) {
            data[i] = CSVline.formatCSVcontent(data[i]);
        }        
        return  data;
    }

    /**
     * Joins the text of each authorization with ", ". For example, two authorizations give "a, b",
     * and an empty array gives an empty string.
     */
    static String getViolatingTcodeDetails(Authorization[] violatingAuthorizations) {
        ArrayList<String> tmp = new ArrayList<>();
        for(Authorization authorization : violatingAuthorizations){
            tmp.add(authorization.toString());
        }
        return String.join(", ", tmp.toArray(Utils.EMPTYSTRINGARRAY));
    }

    /**
     * Maps each user type code to a name, translates it and joins the results with ", ". For
     * example, {"A","L"} becomes the translations of "Dialog" and "Reference", and any unlisted
     * code becomes "Unknown".
     */
    static String getUserTypeNames(String[] userTypes, Translator translator) {
        String[] typeNames = new String[userTypes.length];
        for(int i=0; i < userTypes.length; i++){
            typeNames[i] = translator.getText(getUserTypeName(userTypes[i]));
        }
        return String.join(", ", typeNames);
    }
    
    private static String getUserTypeName(String userType){
        switch (userType){
            case "A" : return "Dialog";
            case "B" : return "System";
            case "C" : return "Communications Data";
            case "L" : return "Reference";
            case "S" : return "Service";
            default : return "Unknown";
        }            
    }    
    
    
}
