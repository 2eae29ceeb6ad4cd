package ac.dashboard.legacyanalysis;

import ac.dashboard.DashboardUserSettings;
import ac.risk.Risk;

import cn.Config;
import cn.DB;
import cn.Language;
import cn.Log;
import cn.Translator;
import cn.fendalix.Spreadsheet;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

/**
 * Builds the per-language risk frequency spreadsheets from the newest top-risk data set of one
 * system and client.
 */
class RiskOccurenceDocuments {


    /**
     * Rows stay null for slots with no occurrences; the write loop still passes all 20 rows, nulls
     * included, to the spreadsheet.
     */
    public static void createNewDocuments(String system, String client){

        //Get data
        Log.log("AnalyzeRiskOccurrence (6/6) - analyzing data");
        //new string[entries, fields] to store risk data
        String[][] reportData = new String[20][12];
 
        //sod_dashboard_topfiverisks -> get latest data set
        //Get data set for that system,client
        //Order by date descending
        //LIMIT to 1 to get most recent dataset
        PreparedStatement latestQuery = DB.prepareStatement("SELECT * FROM sod_dashboard_topfiverisks "
            + "WHERE sod_dashboard_topfiverisks.system = ? AND sod_dashboard_topfiverisks.client = ? "
            + "ORDER BY sod_dashboard_topfiverisks.date DESC "
            + "LIMIT 1; ");
        try (latestQuery) {
            latestQuery.setString(1, system);
            latestQuery.setString(2, client);
            ResultSet result = latestQuery.executeQuery();

            //fields to extract from each entry
            while(result.next()){
                // The loop bound 20 must match the count0..count19 and risk0..risk19 columns and
                // the 20 rows of reportData.
                for (int i = 0; i < 20; i++) {
                    
                    //Get number of occurrences from "count0"..."count19"
                    int count = result.getInt("count" + i);
                    //get the risk id from "risk0"..."risk19"
                    int risk_id = result.getInt("risk" + i);
        
                    // Slots with a zero or negative count are skipped, so their row stays null and
                    // is left out of translation below.
                    if(count > 0){
                        //select data for risk id
                        try (ResultSet riskdata = DB.getData("SELECT"
                            +" 	sod_rule.*,"
                            +" 	sod_warning_types.type,"
                            +" 	sod_group.name AS groupname,"
                            +" 	sod_approvers.approver"
                            +" FROM sod_rule"
                            +" 	LEFT JOIN sod_group ON sod_group.id = sod_rule.group_id"
                            +" 	LEFT JOIN sod_approvers ON sod_approvers.id = sod_rule.approver_id"
                            +" 	JOIN sod_warning_types ON sod_warning_types.id = sod_rule.warning_id"
                            +" WHERE sod_rule.id = '" + risk_id + "'; ")) {
        
                            //Assign data for each result
                            while(riskdata.next()){
                                // If the rule id has no matching row, or no warning type (inner
                                // join), this row stays null even though count is positive.
                                reportData[i][0] = ""+count;
                                reportData[i][1] = Risk.formatId(risk_id); 
                                reportData[i][2] = riskdata.getString("name");
                                // Line breaks become spaces so each risk stays on one spreadsheet
                                // row; a null description or mitigation is empty.
                                reportData[i][3] = Objects.toString(riskdata.getString("description"), "").replace("\n"," ").replace("\r", " ");
                                reportData[i][4] = Objects.toString(riskdata.getString("mitigation"), "").replace("\n"," ").replace("\r", " ");
                                reportData[i][5] = riskdata.getString("type");
                                reportData[i][6] = riskdata.getString("risk_level");
                                // The approver name is used only when approver_id is positive;
                                // otherwise the cell is an empty string.
                                reportData[i][7] = riskdata.getInt("approver_id") > 0 ? riskdata.getString("approver") : "";
                                reportData[i][8] = Risk.riskTypeLookUp(riskdata.getString("rule_type"));
                                reportData[i][9] = riskdata.getString("groupname");
                                reportData[i][10] = riskdata.getString("origin");
                                // Column 11 holds group_id only to steer translation of the group
                                // name and is never exported.
                                reportData[i][11] = riskdata.getString("group_id");
                            }
                            //Data set close!
                        }
                    }
                }
            }
            // On an exception the try still closes the statement and the data sets; whatever rows
            // were filled before the failure are still written out.
            result.close();
            latestQuery.close();
        } catch (SQLException e) {
            Log.log("RiskOccurenceDocuments createNewDocuments getting data FAILED!");
            Log.logException(e);
        }
       
        //Create new document!
        Log.log("AnalyzeRiskOccurrence (6/6) - starting documents");
        //Headers without translation
        String[] headers = new String[]{"Assigned risks","Risk ID","Name","Description","Mitigation description"
        ,"System reaction","Level","Approver"
        ,"Risk type","Group","Origin"};


        // Only languages active in the dashboard settings for this system and client get a
        // document.
        DashboardUserSettings dus = new DashboardUserSettings(system,client);

        // Creating Excel document for each active language one by one
        for(Language language : Language.getAvailableLanguages()){
            if(dus.isLanguageActive(language.isoString)){
                //creating nextTranslator
                Translator translator = Translator.getInstance(language.isoString);
                Log.log("Translating content for document for language " + language.title);
                
                // Create new string to hold translated data, 11 exported fields (group_id is left out)
                String[][] translatedData = new String[20][11];

                // Index j runs over all 12 source columns, but translatedData has only 11; j == 11
                // must never be written or it would overflow.
                for (int i = 0; i < 20; i++) {
                    for (int j = 0; j < 12; j++) {
                        // Column 0, the count, marks a filled row; empty rows stay all null in the
                        // output.
                        if(reportData[i][0]!=null){
                            //Translating risk type, level, system reaction
                            if (j == 8 || j == 6 || j == 5) {
                                // System reaction (5), level (6) and risk type (8) are stored as
                                // text keys and are translated.
                                translatedData[i][j] = translator.getText(reportData[i][j]);
        
                            }else if (j == 9 && reportData[i][11].contentEquals("0")){
        
                                // A group name is translated only when group_id is "0"; other
                                // group names are written as stored.
                                translatedData[i][j] = translator.getText(reportData[i][j]);
        
                            }else if (j == 11){
                                // group_id is only used to decide on translating the group name
                            }else{
                                translatedData[i][j] = reportData[i][j];
        
                            }	
                        }
                    }
                }
                //Creating Excel document!
                Log.log("Creating document for language "+ language.title);

                // headers has 11 entries, matching the 11 exported columns from count through
                // origin.
                Spreadsheet ss = new Spreadsheet(translator);

                ss.addSheet("Data");
                ss.writeHeaders(headers);
                for (String[] content : translatedData) {
                    ss.writeRow(content);
                }
                // The auto filter spans exactly the header columns, so headers and row width must
                // stay in step.
                ss.addAutoFilter(headers.length);
                String filename = getFilenameForDashboardDocument(system, client, language.isoString);
                ss.save(filename);
                Log.log("AnalyzeRiskOccurrence (6/6) - saved " + filename);
    
            }
        }


    }

    /**
     * Deletes the file for every available language, not just active ones, so documents of
     * disabled languages are also removed.
     */
    public static void deleteOldDocuments(String system, String client){

        for (Language language : Language.getAvailableLanguages()) {
            //Create filename
            String filename = getFilenameForDashboardDocument(system, client, language.isoString);
            Log.log("RiskOccurenceDocuments.deleteOldDocuments(" + system + "," + client + ") will look for '" + filename + "'." );
            
            //Delete old filename
            File fd = new File(filename);
            try{ 
                Path fp = fd.toPath();    
                // A missing file is logged, not treated as an error; other failures are logged and
                // the loop continues with the next language.
                if(Files.deleteIfExists(fp)){
                    Log.log("Deleted " + filename);
                }else {
                    Log.log("Did not find " + filename + " to delete.");
                }
            } catch (Exception e) {
                Log.log("RiskOccurenceDocuments deleteOldDocuments FAILED!");
                Log.logException(e);
            }
    
        }

        
    }

    /**
     * Both create and delete use this name, so any change here must keep them in step.
     */
    private static String getFilenameForDashboardDocument(String system, String client, String language){
        //e.g. AC_RiskFrequency-<system>_<client>-<language>.xlsx

        return Config.getReportPath() 
        + "AC_RiskFrequency-" + system + "_" + client + "-" + language + ".xlsx";
    }
    
}
