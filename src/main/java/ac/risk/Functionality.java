/*
 * Represents one functionality: it loads the activities listed for its id in sod_activities, then
 * its name, description, system and client from sod_functionalities. Instances are created once
 * per id and cached. isGranted checks the functionality against an authorization bag by testing
 * each of its activities. The granting entries of every activity that passes are added to the
 * caller's list.
 */
package ac.risk;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class Functionality {

  /**
   * Checks whether one or more activities in [functionality] are granted by the bag of authorizations.
   * @param functionality : Functionality whose activities are checked
   * @param bagOfAuthorizations : Bag of authorizationEntries
   * @param activityCauses : Receives the entries granting the activities
   * @return true if any activity is granted.
   */
  public static boolean isGranted(Functionality functionality, AuthorizationBag bagOfAuthorizations, ArrayList<ViolatingAuthorizationEntry> activityCauses) {
    boolean anyActivityGranted = false;
    //Ensure that each activity is checked in the loop.. do NOT assume true on the first.
    for (Activity activity : functionality.activities) {
      // Every activity is tested, even after one has passed. Activity.isGranted appends its
      // granting entries only when it returns true, so activityCauses ends up holding the entries
      // of all granting activities, not just the first.
      if (Activity.isGranted(activity, bagOfAuthorizations, activityCauses)) {
        anyActivityGranted = true;
      }
    }
    return anyActivityGranted;
  }

  private static HashMap<Integer, Functionality> LoadedFunctionalities = new HashMap<>();

  public static Functionality getById(int id) {
    if (!LoadedFunctionalities.containsKey(id)) {
      // The instance is cached even if loading hit an SQLException. In that case it keeps whatever
      // activities were read before the failure, and later calls do not retry.
      LoadedFunctionalities.put(id, new Functionality(id));
    }
    return LoadedFunctionalities.get(id);
  }

  private final static PreparedStatement PS_loadFunctionality = DB.prepareStatement("SELECT id FROM sod_activities WHERE func_id = ? ;");

  public final int id;

  final Activity[] activities;

  private String name = null;
  private String description = null;
  private String system = null;
  private String client = null;

  private Functionality(int id) {
    this.id = id;
    ArrayList<Activity> acts = new ArrayList<>();
    try {
      PS_loadFunctionality.setInt(1, id);
      ResultSet rs = PS_loadFunctionality.executeQuery();
      while (rs.next()) {
        // Each Activity runs its own query in its constructor. This runs before loadInformation,
        // so name is still null while activities are being built.
        acts.add(new Activity(rs.getInt(1), this));
      }
      rs.close();
    } catch (SQLException e) {
      Log.log("Failed to read Activities in Functionality " + this.id);
      Log.logException(e);
    }
    this.activities = acts.toArray(new Activity[0]);
    loadInformation(this);
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getSystem() {
    return system;
  }

  public String getClient() {
    return client;
  }

  private static PreparedStatement PS_loadInformation = null;

  private static void loadInformation(Functionality functionality) {
    // The statement is prepared on first use and reused afterwards.
    if (PS_loadInformation == null) {
      PS_loadInformation = DB.prepareStatement("SELECT `name`, `description`, `system`, `client` FROM sod_functionalities WHERE id = ?;");
    }
    try {
      PS_loadInformation.setInt(1, functionality.id);
      ResultSet rs = PS_loadInformation.executeQuery();
      // With no matching row, the four fields stay null; with several rows, the last one wins.
      while (rs.next()) {
        functionality.name = rs.getString(1);
        functionality.description = rs.getString(2);
        functionality.system = rs.getString(3);
        functionality.client = rs.getString(4);
      }
      rs.close();
    } catch (SQLException e) {
      Log.log("Functionality failed to set id to load information.");
      Log.logException(e);
    }
  }

  @Override
  public String toString() {
    String s = id + " " + name + ", ";
    for (Activity a : activities) {
      s += a.toString() + "\t";
    }
    return id + " " + name + "\t" + s;
  }
}
