/*
 * Mails queued scheduled reports for the system and client given on the command line. main reads
 * the arguments and calls go. go reads the matching queued_reports rows into report/user pairs and
 * a list of row ids. Each pair whose user has a valid address goes to sendReport, which loads the
 * task, finds its exported file and mails it. Afterwards every row id that was read is deleted
 * from the queue, whether its mail went out or not.
 */
package ac;

import ac.report.tools.Settings;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Email;
import cn.Log;
import cn.SapUser;
import cn.Translator;
import cn.fendalix.ReportStarter;
import cn.rallalin.Task;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Emails out the scheduled reports queued in the table queued_reports
 * for one SAP system / client, and removes the processed entries from the queue.
 */
public class EmailReports
{
	public static void main(String[] args)
	{
		Arguments myArgs = Arguments.handle(args);
		String system = myArgs.get("system");
		String client = myArgs.get("client");
		Log.log("Starting EmailReports for "+ system +" / "+ client);
		go(system, client);
		Log.log("Ending EmailReports for "+ system +" / "+ client);
		DB.close();
		Log.close();
	}
	


	/**
	 * This method triggers the entire process.
	 * @param system the SAP system
	 * @param client the SAP client
	 */
	private static void go(String system, String client)
	{
		// Sorting by user and then by report id makes each user's reports go out one after
		// another.
		PreparedStatement ps_get = DB.prepareStatement("SELECT * FROM queued_reports WHERE `system` = ? AND client = ? ORDER BY `user`, `report_id`;");
		
		// get all reports that need to be put in an email.
		ArrayList<Integer> processedIds = new ArrayList<>();
		// A list of entries rather than a map keeps every row, even when the same report id is
		// queued for several users.
		ArrayList<Map.Entry<Integer, SapUser>> data = new ArrayList<>();
		try
		{
			ps_get.setString(1, system);
			ps_get.setString(2, client);
			ResultSet rs = ps_get.executeQuery();
			while(rs.next())
			{
				SapUser su = new SapUser(rs.getString("user"), system, client);
				int report_id = rs.getInt("report_id");
				data.add(new AbstractMap.SimpleEntry<>(report_id, su));
				
				// The queue row id is kept apart from the report id, because the delete at the end
				// targets row ids.
				int id = rs.getInt("id");
				processedIds.add(id);
				
				Log.log("Found "+id+" w "+ report_id +" for "+ su.toString() +" @ "+ su.getEmail());
			}
			rs.close();
		}
		catch (SQLException e)
		{
			// Rows read before a failure stay in both lists, so they are still mailed and deleted
			// below.
			Log.log("ac.EmailReports could not get reports.");
		}
		
		
		Log.log("Found "+ data.size() +" reports in "+ processedIds.size() +" entries.");
		Iterator<Map.Entry<Integer, SapUser>> iterator = data.iterator();
		while(iterator.hasNext())
		{
			Map.Entry<Integer, SapUser> entry = iterator.next();
			SapUser su = entry.getValue();
			if(Email.isValidEmail(su.getEmail()))
			{
				Log.log(su.toString() +" does have a valid email address to mail report "+ entry.getKey() +" to ("+ su.getEmail() +").");
				sendReport(entry.getKey(), entry.getValue());
			}
			else
			{
				Log.log(su.toString() +" does not have a valid email address to mail report "+ entry.getKey() +" to ("+ su.getEmail() +").");
			}
		}
		
		// The guard avoids an empty IN () list, which MySQL rejects. Rows skipped for an invalid
		// address are deleted too.
		if(processedIds.size() > 0)
		{
			String[] ids = new String[processedIds.size()];
			int i = 0;
			for(int id : processedIds)
				ids[i++] = ""+ id;
			DB.update("DELETE FROM queued_reports WHERE id IN ("+ String.join(",", ids) +");");
		}
	}
	
	

	private static void sendReport(int report_id, SapUser su)
	{
		Task task = Task.getById(report_id);
		Settings params = new Settings(task.params);
		Translator translator = Translator.getInstance(params.getLanguageISO());
		String fileType     = params.isExcel()?".xlsx":".csv";
		// For example, an Excel task gets the report path, then the base name built from its type
		// and id, then .xlsx.
		String filename = Config.getReportPath() + ReportStarter.getBaseFilename(task.type, task.id) + fileType;

		String reportName = task.getAttributes().getString("name");
		String from = Email.getFromAC(su.system, su.client);
		String subject = translator.getText("AC Scheduled report '{1}'", new String[]{reportName});
		String body    = "<h1>"+ translator.getText("Report") +" '"+ reportName +"'</h1><p>"+ translator.getText("Scheduled by {1}", new String[]{su.toString()}) +"</p>";
		Email email    = new Email(from, Email.convertEmailString(su.getEmail()), subject, body);
		email.attachFile(filename);
		email.send();
	}
}
