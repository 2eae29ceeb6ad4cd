/*
 * Represents one role row from um_role and loads its description, star category step and role
 * journal attributes lazily. The prepared statements are created on first use and kept in static
 * fields that every instance shares. getById builds a role from a single query. The getters fill
 * missing attributes through loadAttributes with the same statement, and getSapStarLicense passes
 * the role's system, client and step to SapStarLicense to get a license text.
 */
package cn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import um.RoleJournalAttribute;

public class Role
{

    /**
     * Holds nanoseconds; getTimeSpentLoading truncates to whole milliseconds, so 1_500_000 ns
     * reads as 1 ms.
     */
    protected static long timeSpentLoading = 0;

    public static long getTimeSpentLoading() {
        return TimeUnit.NANOSECONDS.toMillis(timeSpentLoading);
    }

    public final int id;
    public final String name;
    public final String system;
    public final String client;
    public String description;
    /**
     * Zero or below counts as not loaded, so the step getters query again on each call while the
     * stored step stays at 0.
     */
    private int sapStarCategoryStep = 0;
    public boolean isComposite;

    protected Role(final int id,
                   final String name,
                   final String description,
                   final boolean isComposite,
                   final String system,
                   final String client)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.isComposite = isComposite;
        this.system = system;
        this.client = client;
    }

    public String getDescription()
    {
        // A null description means not yet loaded; when no row exists for the id it stays null and
        // each call queries again.
        if (description == null)
        {
            loadAttributes();
        }
        return description;
    }

    public int getSapStarStep()
    {
        if (sapStarCategoryStep <= 0)
        {
            loadAttributes();
        }
        return sapStarCategoryStep;
    }

    public String getSapStarLicense(Translator translator)
    {
        if (sapStarCategoryStep <= 0)
        {
            loadAttributes();
        }
        // The reload above matters because SapStarLicense maps step 0 to the translated
        // "Unassigned" text, so an unloaded step would look unassigned.
        return SapStarLicense.getLicenseText(this.system, this.client, sapStarCategoryStep, translator);
    }

    public void setSapStarStep(final int step)
    {
        this.sapStarCategoryStep = step;
    }

    private void loadAttributes()
    {
        // The statement is shared with getById; each call binds parameter 1 just before executing.
        if (PS_load_role == null)
        {
            Role.createLoadRoleStatement();
        }

        try
        {
            PS_load_role.setInt(1, id);
            ResultSet rs = PS_load_role.executeQuery();
            while (rs.next())
            {
                String description = rs.getString("description");
                // Replaces a null or empty description with "" so getDescription stops querying
                // once a row was found.
                this.description = Utils.isEmpty(description) ? "" : description;
                sapStarCategoryStep = rs.getInt("star_category_step");
            }
        }
        catch (SQLException e)
        {
            Log.log("Role.getDescription() failed loading description.");
            Log.logException(e);
        }
    }

    @Override
    public String toString()
    {
        // Example: id 7, name R1, composite, system P1, client 100 gives "7 R1 C P1 / 100"; S
        // marks a non-composite role.
        return id
          + " " + name
          + " " + (isComposite ? "C" : "S")
          + " " + system + " / " + client;
    }

    private static PreparedStatement ps_rj_attributes = null;
    private String rj_attributes = null;

    public String getRoleJournalAttributeOutput()
    {
        // The attribute text is cached per instance after the first success; on an exception it
        // stays null and the next call retries.
        if (rj_attributes == null)
        {
            if (ps_rj_attributes == null)
            {
                final String sql = "SELECT attribute_choice_id FROM um_role_attributes WHERE role_id = ? ;";
                Log.log("cn.Role preparing statement: " + sql);
                ps_rj_attributes = DB.prepareStatement(sql);
            }
            try
            {
                ps_rj_attributes.setInt(1, id);
                rj_attributes = RoleJournalAttribute.idsToString(system, client, DB.preparedStatementGetOneIntColumn(ps_rj_attributes));
                if (rj_attributes.length() > 0)
                {
                    Log.log("cn.Role found " + rj_attributes + " for role " + name);
                }
            } catch (Exception e) {
                Log.log("cn.Role getRoleJournalAttributes FAILED!");
                Log.logException(e);
            }
        }
        return rj_attributes;
    }

    public static Role getById(int role_id)
    {
        Role role = null;
        if (PS_load_role == null)
        {
            Role.createLoadRoleStatement();
        }
        try
        {
            PS_load_role.setInt(1, role_id);
            ResultSet rs = PS_load_role.executeQuery();
            while (rs.next())
            {
                // Column numbers follow the SELECT in createLoadRoleStatement: 1 role, 2
                // description, 3 type, 4 step, 5 system, 6 client; only C or c as the type makes
                // the role composite.
                role = new Role(role_id, rs.getString(1), rs.getString(2),
                                rs.getString(3).equalsIgnoreCase("C"),
                                rs.getString(5), rs.getString(6));
                role.sapStarCategoryStep = rs.getInt(4);
            }
            rs.close();
        }
        catch (Exception e)
        {
            Log.log("cn.Role.getById FAILED!");
            Log.logException(e);
        }
        // Null when no row matches or when the first row fails to build.
        return role;
    }

    /**
     *
     * @param type "C"/"S"/other
     * @return true if C, else false;
     */
    public static boolean isComposite(String type)
    {
        boolean isC = false;

        if (!Utils.isEmpty(type)) {
            // Case-sensitive, so "c" gives false here although getById accepts it; null or empty
            // gives false.
            isC = type.contentEquals("C");
        }
        return isC;
    }

    private static PreparedStatement PS_load_role = null;

    private static void createLoadRoleStatement()
    {
        PS_load_role = DB.prepareStatement("SELECT `role`, `description`, `type`, `star_category_step`, `system`, `client` FROM um_role WHERE id = ?;");
    }

    public static String getRolenameFromId(int id)
    {
        return DB.getOne("SELECT `role` FROM um_role WHERE id = " + id);
    }
}
