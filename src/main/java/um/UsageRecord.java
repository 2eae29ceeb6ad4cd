/*
 * Holds one user's usage of one transaction as plain data with getters and id setters.
 */
package um;

import java.sql.Date;

/**
 * One user's usage of one transaction: the number of days it was used and the last day.
 */
public class UsageRecord {
    private final String user;
    private final String tcode;
    private final String type;
    private final String program;
    /**
     * Neither constructor sets user_id or tcode_id; they stay 0 until setUser_id or setTcode_id is
     * called.
     */
    int user_id;
    int tcode_id;
    final int usage;
    final Date last_used;

    public UsageRecord(String user, String tcode, String type, String program, Date last_used, int usage) {
        this.user = user;
        this.tcode = tcode;
        this.type = type;
        this.program = program;
        this.last_used = last_used;
        this.usage = usage;
    }

    /**
     * Leaves type and program null. Its argument order is usage before last_used, the reverse of
     * the full constructor.
     */
    public UsageRecord(String user, String tcode, int usage, Date last_used) {
        this(user, tcode, null, null, last_used, usage);
    }

    public String getUser() { return user; }
    public String getTcode() { return tcode; }
    public String getType() { return type; }
    public String getProgram() { return program; }
    public int getUsage() { return usage; }
    public Date getLast_used() { return last_used; }
    public int getUser_id() { return user_id; }
    public void setUser_id(int user_id) { this.user_id = user_id; }
    public int getTcode_id() { return tcode_id; }
    public void setTcode_id(int tcode_id) { this.tcode_id = tcode_id; }
}
