/*
 * Turns each user–role row of the per-user role report into one CSV line. getCSVStatement builds a
 * CREATE TABLE statement followed directly by a SELECT, so one run fills a temporary table whose
 * AUTO_INCREMENT report_id numbers the rows in order. makeData then rebuilds a DetailsUser from
 * one row of that table, and writeContent writes it. The flags addRoleDesc, addCat and addComp
 * must be set the same way for the table, for the SELECT and for the reads in makeData, or a
 * column read fails.
 */
package um.report.rolebased;

import cn.Log;
import cn.SapUser;
import cn.Utils;
import cn.fendalix.CSVline;

import java.sql.ResultSet;
import java.sql.SQLException;

import um.UsageRole;
import um.report.Report;

/**
 * One user–role pair; isUsed starts false and direct starts true until makeData sets them.
 */
class DetailsUser {
	
	private DetailsUser(UsageRole role, SapUser sapUser){
		this.role = role;
		this.sapUser = sapUser;
	}
	private final SapUser sapUser;
	private final UsageRole role;
	private boolean isUsed = false;
	private boolean direct = true;
	
	/**
	 * Reuses a role already known to UsageRole, so each role id yields one shared UsageRole.
	 * Otherwise it creates the role, passing an empty description and category -1 when those
	 * columns were not selected and so are absent from the row. Returns null after logging if any
	 * column read fails.
	 */
	static DetailsUser makeData(RoleBased report, ResultSet rs) {
		try{
			// A role with no assigned user comes through the LEFT JOIN with a NULL user_id, which
			// getInt reads as 0.
			SapUser user = SapUser.getById(rs.getInt("user_id"));
			int role_id = rs.getInt("role_id");
			UsageRole role;
			if(UsageRole.exists(role_id))
				role = UsageRole.getExisting(role_id);
			else{
				String description = report.params.getBoolean("addRoleDesc") ? rs.getString("description") : "";
				int licCatId = report.params.getBoolean("addCat") ? rs.getInt("license_category_id") : -1;
				role = UsageRole.create( role_id, rs.getString("role"), description,
						rs.getString("type").contentEquals(RoleBased.composite), report.params.system, report.params.client, licCatId);
			}					
			DetailsUser rbd = new DetailsUser(role,user);
			// A pair counts as used only if the user has any usage and the role holds at least one
			// tcode; otherwise writeContent skips the per-tcode count and writes 0.
			rbd.isUsed = report.usage.isUsedUser(user.getId()) && role.getTcodeCount() > 0;
			// The direct column exists only with addComp and is read only for a positive user id,
			// so rows for roles without users keep direct true.
			if((report.params.getBoolean("addComp") && user.getId() > 0))
				rbd.direct = rs.getBoolean("direct");
			return rbd;
		}catch(SQLException e) {
			Log.log("DetailsUser makeData FAILED!");
			Log.logException(e);
			return null;
		}
	}
	
	static boolean writeContent(CSVline line, RoleBased report, DetailsUser rbd){		
		line.add(rbd.sapUser.username);			
		// Composite roles go in the second role column and leave the first blank. Single roles
		// fill the first column and, when assigned only through a composite, list the composites
		// that assign them.
		if(rbd.role.isComposite)			
			{line.add(""); line.add(rbd.role.name);}
		else{
			line.add(rbd.role.name);
			if(report.params.getBoolean("addComp") && !rbd.direct)				
				line.add(Report.getCompositesAssigningRole(rbd.sapUser.getId(),rbd.role.id));
			else
				line.add("");
		}
		line.add(rbd.role.getTcodeCount()+"");
		if(rbd.isUsed)
			line.add(RoleBased.tcodesUsedInRoleByUser(rbd.role,rbd.sapUser,report.usage)+"");
		else
			line.add("0");
		// The last-usage column is written blank for unused pairs, so lines keep the same column
		// count whenever the option is on.
		if(report.params.getBoolean("addMonthOfLastUsage"))
			if(rbd.isUsed)
				line.add(report.usage.getLastUsage(rbd.sapUser.getId(),rbd.role));
			else
				line.add("");		
		report.addRoleSelections(line,rbd.role);	
		
		Report.addUserInformation(report.params, line, rbd.sapUser, report.translator);
		
		// A false result from write, for a full file or a failure, is passed back and stops the
		// row loop in RoleBased; reset clears the line either way for the next row.
		boolean goOn = line.write(); 		
		line.reset();
		if(! goOn)
			Log.log("CSVfile has returned FALSE, either because file is maxed out or something FAILED!");
		return goOn;
	}

	static String getCSVStatement(Report report){		
		StringBuilder cre = new StringBuilder(
				"CREATE TABLE `"+report.getCSVtable()+"` (\n"
						+ "\t`report_id` int NOT NULL AUTO_INCREMENT, \n");
				if(report.params.getBoolean("addRoleDesc"))
					cre.append("description varchar(80),\n");
				if(report.params.getBoolean("addCat"))
					cre.append("license_category_id int,\n");
				if(report.params.getBoolean("addComp"))
					cre.append("direct tinyint,\n");
		cre.append(			"\t`user_id` int,\n"
						+ "\t`role_id` int,\n"
						+ "\t`type` CHAR(1),\n"
						+ "\t`role` varchar(30),\n"
						+ "\tPRIMARY KEY (`report_id`) \n"
						+ ") DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci \n");
		// The CREATE TABLE and the SELECT form one statement, so the query result fills the new
		// table; the two ? placeholders in the WHERE take system and client.
		return cre.toString()+getStatement(report);
	}	
	private static String getStatement(Report report) {		
		StringBuilder sql = new StringBuilder("SELECT \n");
		String um_role_tcode_name = "um_role_tcode";
			if(report.params.getBoolean("addRoleDesc"))
				sql.append("r.description,\n");
			if(report.params.getBoolean("addCat"))
				sql.append("r.license_category_id,\n");		
			if(report.params.getBoolean("addComp"))
				sql.append("ur.direct,\n");		
		sql.append("ur.user_id AS user_id,\n"
				+ "r.id AS role_id,\n"
				+ "r.type,\n"
				+ "r.role \n"
				+ "FROM um_role AS r \n"
				+ "LEFT JOIN um_user_role AS ur ON ur.role_id = r.id AND ur.um_delete = 0 \n");	
			// um_user is joined only when user ids, user groups or expired/locked exclusions are
			// set, um_role_tcode only with tcode ids, and um_role_attributes only with journal
			// attributes.
			if( ! Utils.isEmpty(report.user_ids) || ! Utils.isEmpty(report.userGroups)
					|| report.params.excludeUsersExpired() || report.params.excludeUsersLocked())
				sql.append("LEFT JOIN um_user AS u ON u.id = ur.user_id AND u.um_delete = 0 \n");
			if(! Utils.isEmpty(report.tcode_ids))
				sql.append("LEFT JOIN "+um_role_tcode_name+" AS rt ON rt.role_id = r.id AND rt.um_delete = 0 \n");
			if(report.params.getRoleJournalAttributes().length > 0)
				sql.append("LEFT JOIN um_role_attributes AS ra ON ra.role_id = r.id \n");
		sql.append("WHERE\n"
				+ "\tr.system = ? "
				+ "AND r.client = ? "
				+ "AND \tr.um_delete = 0\n");			
		Report.sqlAddRoleSelections(sql, report);
		Report.sqlAddUserSelections(sql, report);
		Report.sqlAddTcodeSelections(sql, report);
		return sql.toString();
	}
}
