package cn.rallalin;

/*
 * Constants for what the Task is performing.
 */

public final class TaskType {
    // USER MANAGEMENT
    public static final int UM_REPORT = 0;
    public static final int UM_DASHBOARD = 1;

    // ACCESS CONTROL
    public static final int AC_REPORT = 7;
    public static final int AC_DASHBOARD_USER = 9;
    public static final int AC_NOTIFICATION = 11;

    // ADVANCED PROCEDURE MODULE
    public static final int APM_REPORT = 13;
    public static final int APM_SCHEDULER = 14;

    // CONTROLLER NAVIGATOR
    public static final int CN_DATACLEANER = 17;
    /**
     * Shares the value 18 with IC_AC_AUTO_REPORT, so a switch cannot have case labels for both
     * constants, and a task of type 18 is handled as the scheduler.
     */
    public static final int CN_SCHEDULER = 18;
    public static final int IC_AC_AUTO_REPORT = 18;

    // ANALYZER
    public static final int AC_DASHBOARD_ROLE = 19;
    public static final int AC_DASHBOARD_USERREPORT = 21;
    public static final int AC_DASHBOARD_REPORTXTAB = 22;
    public static final int AC_DASHBOARD_DATA = 23;

    // AM MODULE
    public static final int AC_SCHEDULE_REPORTS = 36;
}
