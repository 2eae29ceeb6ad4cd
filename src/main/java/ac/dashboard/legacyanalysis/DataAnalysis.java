/*
 * Runs the legacy-violation dashboard analysis for the system and client of the task named by the
 * taskid argument. Every row id of the legacy violation table is loaded and split into chunks of
 * 1000. Each chunk's rows are fed to the counter objects, which only accumulate in memory, and
 * rows whose risk is auto-workflow also go through the workflow starter. After the scan,
 * irrelevant workflows are cancelled, each counter writes its results, the risk occurrence
 * documents are recreated, the user statistics are saved, unused approvals are removed and pending
 * notifications are handled. DB.close and Log.close are called last, so every save has to come
 * before them.
 */
package ac.dashboard.legacyanalysis;

import ac.dashboard.ViolationLegacy;
import ac.notification.NotificationTaskHandler;
import ac.risk.Risk;

import cn.Arguments;
import cn.DB;
import cn.Log;
import cn.Memory;
import cn.SapUser;
import cn.Utils;
import cn.rallalin.Task;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class DataAnalysis  {

	public static void main(String[] args) {
		Arguments myArgs = Arguments.handle(args);
		Task task = Task.getById(myArgs.getInt("taskid"));
		Log.log("Starting dashboard analysis for " + task.system + " / " + task.client);
		String legacyTable = ViolationLegacy.getLegacyTableName(task.system, task.client);
		
		// Only ids are loaded up front; the full rows are fetched chunk by chunk below.
		int[] ids = DB.getOneNumberColumn("SELECT id FROM " + legacyTable);
		
		
		long numberOfViolations = ids.length;
		Log.log("Found " + ids.length + " legacy violations to analyze");
		
		CountApprovedMitigated countApprovedMitigated = new CountApprovedMitigated();
		CountReactionWarnings countReactionWarnings = new CountReactionWarnings();
		CountMostOccuringRisks countMostOccuringRisks = new CountMostOccuringRisks();
		CountRiskPerGroup countRiskPerGroup = new CountRiskPerGroup();
		CountUserRisks countUserRisks = new CountUserRisks();
		WorkflowAutoStarter workflowAutoStarter = new WorkflowAutoStarter();
		
		task.setName("Analyzing data");
		
		int[][] chunks = Utils.chunk(ids, 1000);
		int i=0;
		// Dropping the reference to the full id array leaves only the chunk arrays reachable.
		ids = null;
		
		for (int j=0; j<chunks.length; j++) {
			int[] chunk = chunks[j];
			
			// On low memory the loop stops and the remaining chunks are skipped, yet everything
			// after the loop still runs and saves the partial counts.
			if (!Memory.ok4Analysis()) {
				Log.log("Trouble with available memory on chunk " + j + ". This should be handled!!!" + " ..but as for right now we just BREAK!");
				break;
			}
		
			// The chunk's ids are joined into the IN list, e.g. {4, 7, 9} gives id IN (4,7,9).
			ResultSet rs = DB.getData("SELECT risk_id, user_id, approved, preventive_check_handle, id "
					+ "FROM `" + legacyTable + "` WHERE id IN (" + StringUtils.join(ArrayUtils.toObject(chunk), ",") + "); ");
			
			Risk risk;
			SapUser user;
			boolean approved;
			
			try {
				while(rs.next()) {
					risk = Risk.getById(rs.getInt(1));
					user = SapUser.getById(rs.getInt(2));
					approved = rs.getBoolean(3);
					// Rows whose risk id resolves to no risk are logged, skipped by all counters
					// and not added to i.
					if (risk != null) {					
						countApprovedMitigated.count(risk, approved);
						countReactionWarnings.count(risk);
						countMostOccuringRisks.count(risk);
						countRiskPerGroup.count(risk);
						countUserRisks.count(risk, user.getUserName());
						
						
						if (risk.isAutoWorkflow) {
							// Passes preventive_check_handle and the legacy row id along with the
							// risk, user and approved flag.
							workflowAutoStarter.checkWorkflow(risk, user, approved, rs.getString(4), rs.getInt(5) );
						}
						i=i+1;
					} else {
						Log.log("RISK IS NULL for r: '" + rs.getInt("risk_id") + "' u: '" + rs.getInt("user_id") + "' ");
					}
				}
				Log.log(Memory.statement("Analyzed " + i + " ; " + numberOfViolations + " violations. Chunk "  + j + " ; " + chunks.length));
				rs.close();
			} catch (SQLException e) {
				// A SQL error ends only this chunk's loop; the next chunk is still read.
				Log.log("ac.dashboard.DataAnalysis go() failed! Error code: " + e.getErrorCode());
				Log.logException(e);
			}
		}
		Log.log(Memory.statement("Analyzed " + i + " ; " + numberOfViolations + " violations in " + chunks.length + " chunks."));
		Log.log(Memory.statement("WorkflowAutoStarter found " + WorkflowAutoStarter.nullWorkflows + " NULL workflows."));
	
		WorkflowAutoStarter.autoCancelIrrelevantWorkflows(task.system, task.client);
		
		countApprovedMitigated.saveData(task.system, task.client);
		countReactionWarnings.saveData(task.system, task.client);
		
		/********************************************************/
		/*															*/
		/*	1 : setRiskGrouping (Defined Risks per Group )	*/
		/*															*/
		/********************************************************/
		
		Log.log(Memory.statement("AnalyzeRiskOccurrence (1/5) - setRiskGrouping - Defined Risks per Group"));
		countRiskPerGroup.saveRiskGrouping(task.system, task.client);	
		
		
		/********************************************************/
		/*															*/
		/*	2 : setRiskStats (Top 20 risks )					*/
		/*															*/
		/********************************************************/
		Log.log(Memory.statement("AnalyzeRiskOccurrence (2/5) - setRiskStats - Top 20 risks"));
		countMostOccuringRisks.saveData(task.system, task.client);
		
		/********************************************************/
		/*															*/
		/*	3 : setRiskOccurrenceStats (Risk per Group )	*/
		/*															*/
		/********************************************************/
		Log.log(Memory.statement("AnalyzeRiskOccurrence (3/5) - setRiskOccurrenceStats - Risk per Group"));
		countRiskPerGroup.saveData(task.system, task.client);
		
		/********************************************************/
		/*															*/
		/*	4 : findCriticalTcodeUsage (separate job)				*/
		/*															*/
		/********************************************************/
		Log.log(Memory.statement("AnalyzeRiskOccurrence (4/6) - findCriticalTcodeUsage now in separate job"));
		task.setName("Risk occurrence document");
		
		/********************************************************/
		/*															*/
		/*	5 : deleteOldDocuments									*/
		/*															*/
		/********************************************************/
		Log.log(Memory.statement("AnalyzeRiskOccurrence (5/5) - deleteOldDocuments"));
		RiskOccurenceDocuments.deleteOldDocuments(task.system, task.client);
		Log.log(Memory.statement("AnalyzeRiskOccurrence (6/5) - createRiskOccurrenceDocument"));
		RiskOccurenceDocuments.createNewDocuments(task.system, task.client);
		
		
		task.setName("Dashboard user analysis");
		/********************************************************/
		/*															*/
		/*	1 : Dashboard user analyzer							*/
		/*															*/
		/********************************************************/
		Log.log(Memory.statement("Dashboard user analyzer (1/3) UserRisksStats"));
		// The three CountUserRisks writers only read its collected state, so they do not depend on
		// each other's order.
		countUserRisks.saveData(task.system, task.client);
		
		Log.log(Memory.statement("Dashboard user analyzer (2/3) TopTwentyUsers"));
		countUserRisks.saveTop20Data(task.system, task.client);	
		
		Log.log(Memory.statement("Dashboard user analyzer (3/3) UsersStats"));
		countUserRisks.saveUserStats(task.system, task.client);
		
		AnalyzeUserLegacy.removeUnusedApprovals(task.system, task.client);
		
		Log.log(Memory.statement("sending pending legacy emails"));
		
		// Hands the same command-line arguments to the notification handler, after all dashboard
		// data has been saved.
		NotificationTaskHandler.main(args);
		Log.log(Memory.statement("Ending dashboard analysis for " + task.system + " / " + task.client));
		DB.close();
		Log.close();
	}

}
