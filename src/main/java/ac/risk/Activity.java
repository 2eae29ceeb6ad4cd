package ac.risk;

import ac.analysis.AuthObject;
import ac.analysis.Authorization;
import ac.analysis.AuthorizationEntry;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class Activity {

  //check functions to be used by SodChecker
  private static final ArrayList<Authorization> grantingTcodeAuths = new ArrayList<>();
  private static final ArrayList<ViolatingAuthorizationEntry> grantingEntries = new ArrayList<>();
  private static final ArrayList<Authorization> grantingAuthorizations = new ArrayList<>();

  /**
   * Checks if a role/user is granting all authorizations, included transaction code if there is one.
   * @param activity The activity to check on
   * @param bagOfAuth The authorization entries to check on
   * @param causingAuthorizations Receives the entries that were granting the required authorizations.
   * @formatter:off
   * Approved policy:
   *    No tcode - AT LEAST one authorization entry per object
   *    BUT
   *    If there is tcode then tcode + >> AT LEAST << one authorization entry per object covering all fields of that object.
   * @formatter:on
   */
  public static boolean isGranted(Activity activity, AuthorizationBag bagOfAuth,
      ArrayList<ViolatingAuthorizationEntry> causingAuthorizations) {
    boolean authGranted = false;
    // The three static lists are shared scratch space reused by every call, so this method is not
    // reentrant and must not run on more than one thread at a time.
    grantingEntries.clear();
    grantingTcodeAuths.clear();
    grantingAuthorizations.clear();

    //check for transactioncode
    if (!activity.isNoneTcode && bagOfAuth.authorizationEntries.containsKey(activity.tcodeAuth.object_id)) {
      // Each bag entry holding a granting tcode value becomes its own cause entry; the scratch
      // list is emptied per entry so causes never mix authorizations of different entries.
      for (AuthorizationEntry bagTcodeAuthEntry : bagOfAuth.authorizationEntries.get(activity.tcodeAuth.object_id)) {
        for (Authorization bagTcodeAuth : bagTcodeAuthEntry.authorizations) {
          if (bagTcodeAuth.field_id == activity.tcodeAuth.field_id) {
            if (Authorization.isGranted(bagTcodeAuth, activity.tcodeAuth)) {
              grantingTcodeAuths.add(bagTcodeAuth);
            }
          }
        }
        if (grantingTcodeAuths.size() > 0) {
          grantingEntries
              .add(new ViolatingAuthorizationEntry(activity, bagTcodeAuthEntry, grantingTcodeAuths.toArray(Authorization.EMPTYARRAY)));
          grantingTcodeAuths.clear();
        }
      }
    }

    //if there was tcode and granting tcode entries exists and/or no tcode then
    if (activity.isNoneTcode || grantingEntries.size() > 0) {

      //check each object; only if all objects are matched the action is possible
      if (activity.authorizationsMap.size() > 0) {
        //for each object in check. IF all objects are found then return TRUE.
        for (Integer risk_object_id : activity.authorizationsMap.keySet()) {
          // Reset per object: every object of the activity must be granted by at least one bag
          // entry, so a single uncovered object ends the check with false.
          authGranted = false;
          if (bagOfAuth.authorizationEntries.containsKey(risk_object_id)) {
            for (AuthorizationEntry ae : bagOfAuth.authorizationEntries.get(risk_object_id)) {
              for (Authorization riskAuth : activity.authorizationsMap.get(risk_object_id).authorizations) {
                for (Authorization roleAuth : ae.authorizations) {
                  if (riskAuth.field_id == roleAuth.field_id && Authorization.isGranted(roleAuth, riskAuth)) {
                    //a specific authorization is granted; find matching
                    grantingAuthorizations.add(roleAuth);
                  }
                }
              }

              // An entry counts only if its granting authorizations cover every field of the risk
              // object, e.g. risk fields {A, B} with the entry granting only A is rejected.
              if (grantingAuthorizations.size() > 0) {
                /**
                 * Ensure that ALL authorization fields within the risk authobject are covered by the granting authorizations.
                 * If so, the entry is put into the granting entries collection.
                 */
                boolean isAllPresent = true;
                for (Authorization a : activity.authorizationsMap.get(risk_object_id).authorizations) {
                  boolean fieldPresent = false;
                  for (Authorization ra : grantingAuthorizations) {
                    if (a.field_id == ra.field_id) {
                      fieldPresent = true;
                    }
                  }
                  if (!fieldPresent) {
                    isAllPresent = false;
                  }
                }

                if (isAllPresent) {
                  grantingEntries.add(new ViolatingAuthorizationEntry(activity, ae, grantingAuthorizations.toArray(Authorization.EMPTYARRAY)));
                  authGranted = true;
                }

                //clear for next authobject
                grantingAuthorizations.clear();
              }
            }
          }
          if (!authGranted) {
            return false;
          }
        }
        //reached here, therefore GRANTED
        causingAuthorizations.addAll(grantingEntries);
        return true;
      } else if (!activity.isNoneTcode) {
        //no objects to consider, but tcode granted.
        causingAuthorizations.addAll(grantingEntries);
        return true;
      }
    }
    //else: none tcode and no additional objects to check or no granting authorizations
    return false;
  }

  /**
   * Shared by every constructor call, so activities must not be built concurrently; it is always
   * empty once the constructor finishes.
   */
  private static final ArrayList<Authorization> tmpAuths = new ArrayList<>();

  public final HashMap<Integer, AuthorizationEntry> authorizationsMap = new HashMap<>();

  public final Functionality functionality;
  public Authorization tcodeAuth = null;
  public final int id;
  public boolean isNoneTcode = false;

  Activity(int id, Functionality functionality) {
    this.id = id;
    this.functionality = functionality;
    // Rows arrive ordered by object_id, so a change of object_id closes the previous object's
    // group; a duplicate put only happens if the same object id shows up again after another.
    int current_object_id = -1;
    try {
      PS_loadActivity.setInt(1, id);
      ResultSet rs = PS_loadActivity.executeQuery();
      while (rs.next()) {
        final int object_id = rs.getInt(1);
        final int field_number = rs.getInt(2);
        final int field_id = AuthObject.getFieldIdByObjectNumber(object_id, field_number);
        final String low = rs.getString(3);
        final String high = rs.getString(4);
        // The transaction code row is kept apart as tcodeAuth rather than in authorizationsMap;
        // with several such rows the last one with a low value wins.
        if (AuthObject.isS_Object(object_id) && AuthObject.isS_Field(field_id)) {
          if (low != null) {
            tcodeAuth = Authorization.create(object_id, field_id, low, high);
          }
        } else {
          if (current_object_id != object_id) {
            if (tmpAuths.size() > 0) {
              if (authorizationsMap.put(current_object_id, new AuthorizationEntry(current_object_id, tmpAuths.toArray(Authorization.EMPTYARRAY))) != null) {
                //hope never to get here...
                Log.log("FATAL ERROR WHEN READING ACTIVITY " + this.id + " in functionality " + this.functionality.getName() + ". " + current_object_id
                    + " AuthorizationEntry HAS BEEN OVERWRITTEN!!!");
              }
              tmpAuths.clear();
            }
            current_object_id = object_id;
          }
          tmpAuths.add(Authorization.create(object_id, field_id, low, high));
        }
      }
      rs.close();
    } catch (SQLException e) {
      Log.log("Failed to load activity " + id);
      Log.logException(e);
    }
    // Flushes the last object group, which the loop never closes because no following row changes
    // object_id. This also runs after a SQL failure, keeping whatever was read.
    if (tmpAuths.size() > 0) {
      if (authorizationsMap.put(current_object_id, new AuthorizationEntry(current_object_id, tmpAuths.toArray(Authorization.EMPTYARRAY))) != null) {
        //hope never to get here...
        Log.log("FATAL ERROR WHEN READING ACTIVITY " + this.id + " in functionality " + this.functionality.getName() + ". " + current_object_id
            + " AuthorizationEntry HAS BEEN OVERWRITTEN!!!");
      }
      tmpAuths.clear();
    }
    // An activity without a tcode row is checked on its objects alone in isGranted.
    if (tcodeAuth == null) {
      isNoneTcode = true;
    }
  }

  @Override
  public String toString() {
    String s = "";
    for (AuthorizationEntry ae : authorizationsMap.values()) {
      for (Authorization a : ae.authorizations) {
        s += a.toString() + "\t";
      }
    }
    if (isNoneTcode) {
      return "NONE TCODE" + "\t" + s;
    } else {
      // tcodeAuth is set whenever isNoneTcode is false, so this does not dereference null.
      return tcodeAuth.low + "\t" + s;
    }
  }

  /**
   * Rows whose low value is null, empty or blank are filtered out here, so every loaded
   * authorization has a non-blank low value.
   */
  private static final PreparedStatement PS_loadActivity = DB
      .prepareStatement("SELECT object_id, field_number, val_low, val_high FROM sod_activity_fieldvalues WHERE act_id = ? "
          + "AND IFNULL(CHAR_LENGTH(TRIM(val_low)), 0) > 0 ORDER BY object_id, field_number;");
}
