package ac.risk;

import ac.analysis.AuthorizationEntry;

import cn.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A node of the tree AuthorizationBag branches on org levels: one level per org level field. Each
 * leaf holds the base entries plus, per level, one group of entries that do not conflict with each
 * other (by currentConflictingOrgLevelEntries); each leaf becomes one bag.
 */
class OrgLevelNode {

	/**
	 * The leaf's own list: base entries plus one group per level so far.
	 */
	private final ArrayList<AuthorizationEntry> entries;
	private final ArrayList<OrgLevelNode> branches = new ArrayList<>();

	private OrgLevelNode(final ArrayList<AuthorizationEntry> entries) {
		this.entries = entries;
	}

	static OrgLevelNode createBaseNode(final ArrayList<AuthorizationEntry> baseAuths) {
		// A copy, as the caller reuses its list.
		return new OrgLevelNode(new ArrayList<>(baseAuths));
	}

	/**
	 * Gives every leaf under node one branch per group of levelEntries that do not conflict.
	 */
	static void distributeToNextLevel(final OrgLevelNode node, final ArrayList<AuthorizationEntry> levelEntries, final String fieldName) {
		// Only leaves split; inner nodes pass the level down, so every leaf gets the same groups
		// of this level.
		if (node.branches.size() > 0) {
			for (final OrgLevelNode branch : node.branches) {
				OrgLevelNode.distributeToNextLevel(branch, levelEntries, fieldName);
			}
			return;
		}
		// With no level entries there are no groups, so the leaf gets no branches and stays a
		// leaf.
		for (final ArrayList<AuthorizationEntry> group : OrgLevelNode.groupsWithoutConflicts(levelEntries)) {
			// Each branch gets its own copy, so branches never share a list.
			final ArrayList<AuthorizationEntry> branchEntries = new ArrayList<>(node.entries);
			for (final AuthorizationEntry ae : group) {
				// An entry can be on several levels.
				if (!branchEntries.contains(ae)) {
					branchEntries.add(ae);
				}
			}
			node.branches.add(new OrgLevelNode(branchEntries));
		}
		Log.debug("OrgLevelNode split " + levelEntries.size() + " entries of field " + fieldName + " into " + node.branches.size() + " branches.");
	}

	/**
	 * Starting from each entry in turn, adds every entry that conflicts with none already in the
	 * group; groups with the same members are kept once. Entries with equal values end up in one
	 * group, and an entry that conflicts with all others in a group of its own.
	 */
	private static ArrayList<ArrayList<AuthorizationEntry>> groupsWithoutConflicts(final ArrayList<AuthorizationEntry> levelEntries) {
		// Example: A conflicts with B, C with neither; starting at A gives {A,C}, at B {B,C}, at C
		// {C,A} again, so two groups.
		final ArrayList<ArrayList<AuthorizationEntry>> groups = new ArrayList<>();
		for (final AuthorizationEntry first : levelEntries) {
			final ArrayList<AuthorizationEntry> group = new ArrayList<>();
			group.add(first);
			for (final AuthorizationEntry ae : levelEntries) {
				// The members of a group depend on the order of levelEntries; the contains check
				// keeps each group free of duplicates.
				if (!group.contains(ae) && !OrgLevelNode.conflictsWithAny(ae, group)) {
					group.add(ae);
				}
			}
			boolean isNew = true;
			for (final ArrayList<AuthorizationEntry> g : groups) {
				// With no duplicates, equal size plus containsAll means the same members in any
				// order.
				if (g.size() == group.size() && g.containsAll(group)) {
					isNew = false;
				}
			}
			if (isNew) {
				groups.add(group);
			}
		}
		return groups;
	}

	private static boolean conflictsWithAny(final AuthorizationEntry ae, final ArrayList<AuthorizationEntry> group) {
		for (final AuthorizationEntry g : group) {
			// Both lists are read, so a conflict recorded on one side only still counts; every
			// level entry must have a non-null list.
			if (ae.currentConflictingOrgLevelEntries.contains(g) || g.currentConflictingOrgLevelEntries.contains(ae)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return One map per leaf, of its entries keyed by authorization object id.
	 */
	ArrayList<HashMap<Integer, ArrayList<AuthorizationEntry>>> getAuthorizationEntryMaps() {
		// One map per leaf, depth first; a node without branches gives one map.
		final ArrayList<HashMap<Integer, ArrayList<AuthorizationEntry>>> maps = new ArrayList<>();
		if (this.branches.size() > 0) {
			for (final OrgLevelNode branch : this.branches) {
				maps.addAll(branch.getAuthorizationEntryMaps());
			}
		} else {
			final HashMap<Integer, ArrayList<AuthorizationEntry>> map = new HashMap<>();
			for (final AuthorizationEntry ae : this.entries) {
				// Entries keep their order within each object's list.
				map.computeIfAbsent(ae.authObject_id, k -> new ArrayList<>()).add(ae);
			}
			maps.add(map);
		}
		return maps;
	}
}
