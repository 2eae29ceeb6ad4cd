package ac.risk;

import ac.analysis.AnalysisRole;
import ac.analysis.AuthObject;
import ac.analysis.Authorization;
import ac.analysis.AuthorizationEntry;
import ac.analysis.OrgLevel;

import cn.Log;
import cn.Memory;
import cn.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

class AuthorizationBag {

  static long timeSpentMakingBags = 0;

  private static final ArrayList<AuthorizationBag> CURRENT_BAGS = new ArrayList<>();
  private static AuthorizationBag CURRENT_BAG;
  private static String CURRENT_HASH = "";

  /**
   * Return full bag of roleentries, no orglevel-variabale combinations
   */
  static AuthorizationBag getBag(String roleHash, AnalysisRole[] roles) {
    if (roleHash.contentEquals(CURRENT_HASH)) {
      //current bag is the requested bag
      return CURRENT_BAG;
    }
    final long start = System.nanoTime();
    CURRENT_HASH = roleHash;
    // Set the hash before building so later calls with the same hash reuse this bag.
    CURRENT_BAG = new AuthorizationBag(mergeAuthorizations(roles));
    timeSpentMakingBags += System.nanoTime() - start;
    return CURRENT_BAG;
  }

  // Merges Bags depending on the org-levels. Returns a list of the bags.
  static ArrayList<AuthorizationBag> getBags(String roleHash, AnalysisRole[] roles, RiskSoDFunctionalities risk) {
    final long start = System.nanoTime();
    mergeAuthorizationsBasedOnOrgLvls(risk, roles); // Creates CURRENT_BAGS
    timeSpentMakingBags += System.nanoTime() - start;
    if (CURRENT_BAGS.size() > 1) {
      Log.debug(Memory.statement("Created " + CURRENT_BAGS.size() + " bags of authorizations in " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
          + "ms for risk " + risk.toString()));
    }
    return CURRENT_BAGS;
  }

  /**
   * Authorization entries of the bag, keyed by authorization object id.
   */
  final HashMap<Integer, ArrayList<AuthorizationEntry>> authorizationEntries;

  private AuthorizationBag(HashMap<Integer, ArrayList<AuthorizationEntry>> authEntries) {
    authorizationEntries = authEntries;
  }

  private static final HashMap<Integer, ArrayList<AuthorizationEntry>> mergedEntries = new HashMap<>();

  /**
   * Merges authorization roles and remaps composite roles.
   */
  private static HashMap<Integer, ArrayList<AuthorizationEntry>> mergeAuthorizations(AnalysisRole[] roles) {
    mergedEntries.clear();
    for (AnalysisRole role : roles) {
      if (role.isComposite) {
        for (AnalysisRole child : role.compositeChildren) {
          for (AuthorizationEntry ae : child.authorizationEntries) {
            // fromComposite is written on the shared entry objects, so the last merge decides
            // which composite an entry is attributed to.
            ae.fromComposite = role;
            if (!mergedEntries.containsKey(ae.authObject_id)) {
              mergedEntries.put(ae.authObject_id, new ArrayList<>());
            }
            mergedEntries.get(ae.authObject_id).add(ae);
          }
        }
      } else {
        for (AuthorizationEntry ae : role.authorizationEntries) {
          ae.fromComposite = null;
          if (!mergedEntries.containsKey(ae.authObject_id)) {
            mergedEntries.put(ae.authObject_id, new ArrayList<>());
          }
          mergedEntries.get(ae.authObject_id).add(ae);
        }
      }
    }
    return mergedEntries;
  }

  private static final HashMap<Integer, ArrayList<AuthorizationEntry>> orgLvlEntries = new HashMap<>();
  private static final ArrayList<Integer> varblToRemove = new ArrayList<Integer>();
  private static final ArrayList<Authorization> alreadyIncluded = new ArrayList<>();
  private static final ArrayList<AuthorizationEntry> baseAuths = new ArrayList<>();

  /**
   * The order matters: conflicts must be computed before clean-up, which drops entries with no
   * conflicts and levels with fewer than two entries, and only what remains is branched into bags.
   */
  private static void mergeAuthorizationsBasedOnOrgLvls(RiskSoDFunctionalities risk, AnalysisRole[] roles) {
    //first stage is to make the hashmap of variables.
    CURRENT_BAGS.clear();
    orgLvlEntries.clear();
    baseAuths.clear();

    for (AnalysisRole role : roles) {
      if (role.isComposite) {
        for (AnalysisRole child : role.compositeChildren) {
          for (AuthorizationEntry ae : child.authorizationEntries) {
            ae.fromComposite = role;
          }
          if (child.hasOrgLvlAuthEntries) {
            addToOrgLvlEntries(risk, child.authorizationEntries);
          } else {
            Utils.addArrayToArrayList(baseAuths, child.authorizationEntries);
          }
        }

      } else {
        for (AuthorizationEntry ae : role.authorizationEntries) {
          ae.fromComposite = null;
        }
        if (role.hasOrgLvlAuthEntries) {
          addToOrgLvlEntries(risk, role.authorizationEntries);
        } else {
          Utils.addArrayToArrayList(baseAuths, role.authorizationEntries);
        }
      }
    }

    //clean up org levels without any entries or only 1 entry, BUT keeps track on the relations.
    alreadyIncluded.clear();
    findOrgLvlConflicts();
    cleanUpOrgLevels();
    createBags();

    if (Log.isDebug()) {
      Log.debug(Memory.statement("AuthorizationBag made " + CURRENT_BAGS.size() + " bags in " + orgLvlEntries.keySet().size() + " levels for risk "
          + risk.toString()));
      int i = 0;
      for (AuthorizationBag ab : CURRENT_BAGS) {
        Log.debug(Memory.statement("AuthorizationBag " + i + " content:"));
        for (ArrayList<AuthorizationEntry> aae : ab.authorizationEntries.values()) {
          for (AuthorizationEntry ae : aae) {
            Log.debug("bag " + i + " contain: " + ae.toString());
          }
        }
        i++;
      }
    }
  }

  /**
   * Each role in the roleentries is added to baseAuths or orgLvlEntries depending if there are no orgLevel authorizations
   * that are concerned by the risk. If there are org-level authorizations relevant then these are placed in orgLvlEntries instead of
   * base auth entries
   *
   * @param roleAuthorizationEntries
   */
  private static void addToOrgLvlEntries(RiskSoDFunctionalities risk, AuthorizationEntry[] roleAuthorizationEntries) {
    for (AuthorizationEntry ae : roleAuthorizationEntries) {

      /**
       * If there are relevant org_analysis valuefields not yet included, then put it as a cross-dependency else put it as a base
       * authorization.
       */
      boolean includeInBaseAuths = true;
      // An entry goes to the org-level lists only for values not seen yet; if all its values were
      // already included it falls back to the base authorizations.
      if (ae.org_lvl_analysis != null && risk.isOrgLevelEntriesRelevant(ae)) {
        for (Authorization a : ae.org_lvl_analysis) {
          if (!OrgLevel.isInList(alreadyIncluded, a)) {
            if (!orgLvlEntries.containsKey(a.field_id)) {
              orgLvlEntries.put(a.field_id, new ArrayList<>());
            }
            orgLvlEntries.get(a.field_id).add(ae);
            alreadyIncluded.add(a);
            includeInBaseAuths = false;
            Log.debug("putting in orgLvlEntries " + ae.toString() + " because of " + a.toString());
          }
        }
      }
      if (includeInBaseAuths) {
        baseAuths.add(ae);
      }

    }
  }

  /**
   * Updates the Authorizationentries with possible conflicting entries related to org-leels if there are more than one organization level variable.
   */
  private static void findOrgLvlConflicts() {
    // Two entries conflict on a field when one's value for that field does not grant the other's;
    // only such conflicts later cause separate bags.
    for (int varbl_field_id : orgLvlEntries.keySet()) {
      if (orgLvlEntries.get(varbl_field_id).size() > 1) {
        for (AuthorizationEntry oae : orgLvlEntries.get(varbl_field_id)) {
          oae.currentConflictingOrgLevelEntries.clear();
          for (AuthorizationEntry oea2 : orgLvlEntries.get(varbl_field_id)) {
            if (oae != oea2) {
              for (Authorization a : oae.org_lvl_analysis) {
                for (Authorization a2 : oea2.org_lvl_analysis) {
                  if (a.field_id == varbl_field_id && a2.field_id == varbl_field_id) {
                    if (!Authorization.isGranted(a2, a)) {
                      if (!oae.currentConflictingOrgLevelEntries.contains(oea2)) {
                        oae.currentConflictingOrgLevelEntries.add(oea2);
                      }
                    }
                  }
                }
              }
            }
          }
        }

        //remove duplicates
        orgLvlEntries.put(varbl_field_id, Utils.unique(orgLvlEntries.get(varbl_field_id)));
      }

    }
  }

  /**
   * Cleans up useless entries of org-levels after updating "currentConflictingOrgLevelEntries"
   *
   */
  private static void cleanUpOrgLevels() {
    for (int varbl_field_id : orgLvlEntries.keySet()) {
      // Fields with a single entry cannot conflict, so they are removed and their entries sent
      // back to baseAuths.
      if (orgLvlEntries.get(varbl_field_id).size() < 2) {
        varblToRemove.add(varbl_field_id);
      } else {
        ArrayList<AuthorizationEntry> toRemove = new ArrayList<>();
        for (AuthorizationEntry oae : orgLvlEntries.get(varbl_field_id)) {
          if (oae.currentConflictingOrgLevelEntries.size() == 0) {
            toRemove.add(oae);
          }
        }
        for (AuthorizationEntry oae : toRemove) {
          Log.debug("AuthorizationBag going to remove " + oae.toString() + " in varbl_field_id " + varbl_field_id + " as there are less than 2 entries.");
          orgLvlEntries.get(varbl_field_id).remove(oae);
          baseAuths.add(oae);
        }
      }
    }

    // Second pass catches fields that fell below two entries after the entries without conflicts
    // were removed just above.
    for (int varbl_field_id : orgLvlEntries.keySet()) {
      if (orgLvlEntries.get(varbl_field_id).size() < 2) {
        varblToRemove.add(varbl_field_id);
        Log.debug("AuthorizationBag going to remove varbl_field_id " + varbl_field_id + " as there are less than 2 entries.");
      }
    }

    if (varblToRemove.size() > 0) {
      //Assures no duplicates
      Utils.uniquefyArrayList(varblToRemove);

      for (int varbl_field_id : varblToRemove) {
        // Duplicate ids were removed above, so a null here means the field was already removed.
        if (orgLvlEntries.get(varbl_field_id) == null) {
          Log.debug("AuthorizationBag trying to remove varbl_field_id " + varbl_field_id + " but returns NULL.");
        } else {
          Log.debug("AuthorizationBag removing varbl_field_id " + varbl_field_id + " " + orgLvlEntries.get(varbl_field_id).size() + " entries.");
          //@formatter:off
          /**
           * PLACE ALL ENTRIES IN THE BASE AUTH
           */
          //@formatter:on
          for (AuthorizationEntry ae : orgLvlEntries.get(varbl_field_id)) {
            baseAuths.add(ae);
          }
        }
        orgLvlEntries.remove(varbl_field_id);
      }
      varblToRemove.clear();
    }
  }

  /**
   * Creates bags by branching each combination of the outer hashmap loop and then creates a new node which goes to the next level in the next hashmap loop and
   * if there are multiple entries in the next level they get branches.. then it continues to the last level. When the last level is reached, the full lists of
   * AuthEntries are turned into authorizationBags.
   */
  private static void createBags() {

    //@formatter:off
    /*
     * 1. Create a baseNode with entries from base Auths
     * 2. Loop through authMap, branch on each, add entries in next level of field and continue until all field levels explored
     * 3. Get the full list of hashmaps (baseAuths)
     * 
     * The places where branch occurs --> creates a node with same entries but also with additional entries in that level of the collection
     */
    //@formatter:on

    //first construct the basenode from the baseAuths.
    OrgLevelNode baseNode = OrgLevelNode.createBaseNode(baseAuths);

    // Each remaining field adds a branching level; bag count can grow multiplicatively with the
    // number of conflicting fields.
    for (int key : orgLvlEntries.keySet()) {
      OrgLevelNode.distributeToNextLevel(baseNode, orgLvlEntries.get(key), AuthObject.getFieldById(key));
    }

    //collect all the hashmaps
    ArrayList<HashMap<Integer, ArrayList<AuthorizationEntry>>> fullListOfMaps = baseNode.getAuthorizationEntryMaps();

    //loop through maps and create bag
    for (HashMap<Integer, ArrayList<AuthorizationEntry>> map : fullListOfMaps) {
      CURRENT_BAGS.add(new AuthorizationBag(map));
    }
  }

}
