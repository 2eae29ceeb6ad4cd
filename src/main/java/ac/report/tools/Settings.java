package ac.report.tools;

import cn.TaskParameters;

import org.json.JSONArray;

/**
 * Parameters of an AC risk report. Besides the TaskParameters keys it reads "summary" (X for a
 * summary report), "analysis" ("roles" for a role report, anything else is a user report) and
 * "dashboard" (X when the report is made by the nightly dashboard job).
 */
public class Settings extends TaskParameters {

  public Settings(String data) {
    super(data);
  }

  // getBoolean caches its first answer, so these read the JSON each time to see the setters.
  private boolean isOn(String property) {
    // An unset property counts as off.
    String value = isSet(property) ? params.optString(property) : "";
    // Only "X", "true" in any case, "on" and "1" count as on; "x" is off.
    return value.equals("X") || value.equalsIgnoreCase("true") || value.equals("on") || value.equals("1");
  }

  public boolean isSummary() {
    return isOn("summary");
  }

  public boolean isUserReport() {
    // A missing analysis key makes a user report.
    return !"roles".equals(getString("analysis"));
  }

  public boolean isDashboardReport() {
    return isOn("dashboard");
  }

  public void setRisks(String[] signatures) {
    // Replaces the whole "rule" list.
    params.put("rule", new JSONArray(signatures));
  }

  public void setLanguageISO(String languageISO) {
    params.put("language", languageISO);
  }

  public void setSummary(boolean summary) {
    // Stores "" rather than removing the key; isOn reads "" as off.
    params.put("summary", summary ? "X" : "");
  }
}
