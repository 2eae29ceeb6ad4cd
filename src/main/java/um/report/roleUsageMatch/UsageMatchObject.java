package um.report.roleUsageMatch;

import java.util.LinkedHashMap;

/**
 * One user of the role-usage match and, per role, how many of the user's used tcodes the role holds.
 */
class UsageMatchObject {
	
	private final String user;
	/**
	 * Keeps roles in the order they were added; adding the same role again replaces its count.
	 */
	private final LinkedHashMap<Integer, Integer> roleCounts = new LinkedHashMap<>();
	
	UsageMatchObject(String user) {
		this.user = user;
	}
	
	void addRoleCount(Integer roleId, int count) {
		roleCounts.put(roleId, count);
	}
	
	String getUser() {
		return user;
	}
	
	LinkedHashMap<Integer, Integer> getRoleCounts() {
		return roleCounts;
	}
}
