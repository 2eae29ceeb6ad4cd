package ac.dashboard.reportrole;

import ac.dashboard.DashboardUserSettings;

/**
 * The role part of the "AC Settings -> Nightly job" settings: whether the role analysis runs and
 * writes its report, with report params for a role report.
 */
class DashboardRoleSettings extends DashboardUserSettings {

    DashboardRoleSettings(String system, String client) {
        // The same row as the user settings, with "roles" as the report's analysis.
        super(system, client, "roles");
    }

    boolean doAnalysis() {
        return roleAnalysis;
    }

    @Override
    public boolean makeReport() {
        return roleReport;
    }
}
