package um.dashboard;

import cn.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

import um.RoleAssignments;
import um.Usage;
import um.UsageRecord;

/**
 * This is the complex algorithm to get which roles with applied to which user
 * with usage data.
 */
class Algorithm {

    /**
     * Counts roles in this system/client that at least one usage record matches on both an
     * assigned user and a tcode in the role. Returns 0 when the usage array is null.
     */
    public static int getUsedRolesCount( String system, String client, Usage usage ) {

        int roleCount = 0; // number of used roles
        UsageRecord[] uts = usage.getUsageArray();
        if (uts != null) {
            Log.log("Algorithm.getUsedRolesCount " + uts.length + " usage records");
            for (int role_id : RoleAssignments.getRoleIds(system, client)) { // Get all roles for system / client
                boolean roleShouldBeCounted = true;
                int[] users = RoleAssignments.getUsersWithRole(role_id); 
                int[] tcodes = RoleAssignments.getTcodesInRole(role_id);
                for (UsageRecord ut : uts) { 
                    // The flag stops counting a role more than once, but the loop still visits
                    // every remaining record. A role with no users or no tcodes is never counted.
                    if (roleShouldBeCounted 
                        && ArrayUtils.contains(users, ut.getUser_id()) 
                        && ArrayUtils.contains(tcodes, ut.getTcode_id()) ) { 
                        roleCount++;
                        roleShouldBeCounted = false; 
                    }
                }
            }
        }

        return roleCount;

    } // method getUsedRolesCount

    /**
     * Counts distinct (user, role) pairs where the user holds the role and used one of its tcodes.
     * If user 7 matched role 3 by two records, the key "7-3" is stored once and adds 1.
     */
    public static int getRoleUsageCount(String system, String client, Usage usage){
        final HashMap<String,Integer> allUserRoles = new HashMap<>(); //key: user_id + "-" + role_id
        final UsageRecord[] uts = usage.getUsageArray(); // usage records
        if (uts != null) {
            Log.log("Algorithm.getRoleUsageCount " + uts.length + " usage records");
            for (final int role_id : RoleAssignments.getRoleIds( system, client)) { // get ids of all roles assigned to system / client
                final int[] users = RoleAssignments.getUsersWithRole( role_id ); // get users of the current role  
                final int[] tcodes = RoleAssignments.getTcodesInRole( role_id ); // get tcodes in the current role
                for (final UsageRecord ut : uts) {  //loop through all possible user - role combinations 
                    if (ArrayUtils.contains(users, ut.getUser_id()) && ArrayUtils.contains( tcodes, ut.getTcode_id() )) { // see if the current role can be used to the current usage record 
                        // A joined string key removes duplicate pairs. The map values are never
                        // read.
                        final String userRoleKey = ut.getUser_id() + "-" + role_id;
                        allUserRoles.put(userRoleKey,1); // mark this user-role pair as used
                    }
                }
        }
    }
        
        return allUserRoles.size(); // usageCount is equal to the size of allUserRoles.
    }

    /**
     * roleUsage: Get all list of roles for each user and count how many used
     */ 
    public static HashMap<Integer,int[]> getUserRoleUsageLazy( String system, String client, Usage usage ) { 
        HashMap<Integer,ArrayList<Integer>> allUserRoles = new HashMap<>();
        HashMap<Integer,int[]> userRoleIds = new HashMap<>();

        UsageRecord[] uts = usage.getUsageArray();
        HashMap<Integer,Integer> tcodeCountPerUser = new HashMap<>();
        for (UsageRecord ut : uts) { // create one object per distinct user.
            if (! allUserRoles.containsKey( ut.getUser_id() )) {
                allUserRoles.put( ut.getUser_id(), new ArrayList<>() );
                tcodeCountPerUser.put( ut.getUser_id(), 0 );
            }
            if (ut.getTcode_id() == 0) { // tcode_id zero means the user ran a program we don't know about so we count him as having one because we can't make the right calculations.
                ArrayList<Integer> value = allUserRoles.get( ut.getUser_id() );
                // Every record with tcode 0 inserts another 0 at the front, so such a user can
                // hold several leading zeros.
                value.add( 0, 0 ); // add a zero to the beginning to inform other code that this user has unknown tcode usage. 
                allUserRoles.put( ut.getUser_id(), value );
            }
            else
                tcodeCountPerUser.put( ut.getUser_id(), tcodeCountPerUser.get( ut.getUser_id() ) + 1);
        }
        // Runs after all records are read, so a user with any known tcode loses the 0 markers even
        // when they were added first. Only users with nothing but tcode 0 keep the markers.
        for (Map.Entry<Integer, Integer> entry : tcodeCountPerUser.entrySet()) // reset those with known tcode usage.
            if (entry.getValue() > 0) // has some tcodes
                allUserRoles.put( entry.getKey(), new ArrayList<>() );
        
        for (int role_id : RoleAssignments.getRoleIds( system, client)) { // for each role
            int[] users = RoleAssignments.getUsersWithRole( role_id ); // get the users this role is assigned to
            int[] tcodes = RoleAssignments.getTcodesInRole( role_id ); // get the tcodes this role has 
            for (UsageRecord ut : uts) { // for each usage record
                if (ArrayUtils.contains( users, ut.getUser_id() )  // if this user has this role for this system/client
                    && ArrayUtils.contains( tcodes, ut.getTcode_id() )) { // if this record has used this role.     
                    ArrayList<Integer> role_ids = allUserRoles.get( ut.getUser_id() ); // get currently assigned roles for this user 
                    // Each role is kept at most once per user, however many records match it.
                    if (!role_ids.contains( role_id )) {
                        role_ids.add( role_id ); // add current role to the user
                        allUserRoles.put( ut.getUser_id(), role_ids ); 
                    }
                } // if
            } // for
        } // for
        for (Map.Entry<Integer, ArrayList<Integer>> entry : allUserRoles.entrySet()) { // convert to ints
            // Unboxes to int[]; role order follows role iteration, after any leading 0 markers.
            int[] roleIds = entry.getValue().stream().mapToInt(i->i).toArray();
            userRoleIds.put( entry.getKey(), roleIds );
        }
    
        return userRoleIds;
    }

}
