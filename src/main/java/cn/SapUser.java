/*
 * Models a user row from um_user, identified either by database id or by system, client and user
 * name, with its detail fields filled lazily. Each getter calls loadData when its field is null,
 * and loadData chooses by id. Below zero it queries by name, above zero it copies from the
 * instance cached per id in LOADED_SapUsers, and zero yields empty strings. createUser and getById
 * fill that cache, loadUser reads one row by id, and license texts are cached per system, client
 * and type in licenseTypes.
 */
package cn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class SapUser
{
    public static final SapUser[] EMPTYARRAY = {};

    public final String username;
    public final String system;
    public final String client;
    public String first_name;
    public String last_name;
    /**
     * -1 means not yet known and makes loadData search by system, client and name; 0 marks a blank
     * user with no row.
     */
    protected int id = -1;
    protected String mail;
    protected String user_group;
    protected String locked;
    protected String licenseSU01;
    protected String licenseSU01Text;
    protected String user_type;

    public int count;

    public SapUser(String username, String system, String client)
    {
        this.username =  username;
        this.system = system;
        this.client = client;
    }

    public SapUser(int id, String username, String system, String client)
    {
        this.id = id;
        this.username =  username;
        this.system = system;
        this.client = client;
    }

    @Override
    public String toString()
    {
        // Example: user U1 of system P1, client 100 prints "U1 (P1/100)" without loading any data.
        return String.format("%s (%s/%s)", username, system, client);
    }

    public String getToFullString()
    {
        return String.format("%s %s %s (%s/%s)", getFirstName(), getLastName(), username, system, client);
    }

    public String getUserName()
    {
        if (username == null) {
            loadData(this);
        }
        return username;
    }

    public String getLastName()
    {
        // When loadData finds no row by name the field stays null, so each such getter queries the
        // database again.
        if (last_name == null) {
            loadData(this);
        }
        return last_name;
    }

    public String getFirstName()
    {
        if (first_name == null) {
            loadData(this);
        }
        return first_name;
    }

    public String getName()
    {
        // An empty or null first name gives the last name alone, for example first name "" and
        // last name "X" gives "X".
        if (!Utils.isEmpty(getFirstName())) {
            return getFirstName() + " " + getLastName();
        }
        return getLastName();
    }

    public String getEmail()
    {
        if (mail == null) {
            loadData(this);
        }
        return mail;
    }

    public String getUserGroup()
    {
        if (user_group == null) {
            loadData(this);
        }
        return user_group;
    }

    public boolean isLocked()
    {
        if (locked == null) {
            loadData(this);
        }
        // Only "L" or "l" counts as locked; a status still null after loading gives false.
        return locked == null ? false : locked.equalsIgnoreCase("L");
    }

    public String getSU01License() {
        // Checks the text, not the code, so calling setLicenseType alone still leads to a load,
        // which can replace that code with the stored one.
        if (licenseSU01Text == null) {
            loadData(this);
        }
        return licenseSU01Text;
    }

    public String getUserType() {
        if (user_type == null) {
            loadData(this);
        }
        return user_type;
    }

    public void setFirstName(String first_name) {
        this.first_name = first_name;
    }

    public void setLastName(String last_name) {
        this.last_name = last_name;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public void setLocked(final String lockedStatus) {
        this.locked = lockedStatus;
    }

    public void setUserGroup(String user_group) {
        this.user_group = user_group;
    }

    public void setUserType(String user_type_text) {
        this.user_type = user_type_text;
    }

    public void setLicenseType(final String licenseType) {
        this.licenseSU01 = licenseType;
    }

    public int getId() {
        // If no row matches the name, the id stays -1.
        if (id < 0) {
            loadData(this);
        }
        return id;
    }

    /**
     * Keyed by database id; nothing here removes entries, so each user loaded stays cached.
     */
    private static HashMap<Integer, SapUser> LOADED_SapUsers = new HashMap<Integer, SapUser>();

    public static SapUser createUser(int id, String username, String system, String client)
    {
        // An existing entry wins, so the name, system and client passed here are ignored for an id
        // already cached.
        if (!LOADED_SapUsers.containsKey(id)) {
            LOADED_SapUsers.put(id, new SapUser(id, username, system, client));
        }

        return LOADED_SapUsers.get(id);
    }

    public static boolean exist(final int user_id)
    {
        // Checks only the cache, not the database.
        return LOADED_SapUsers.containsKey(user_id);
    }

    public static SapUser getById(final int user_id)
    {
        if (!exist(user_id)) {
            // A missing or failed row is cached too, as a blank user whose own id is 0 although it
            // is stored under user_id.
            LOADED_SapUsers.put(user_id, loadUser(user_id));
        }
        return LOADED_SapUsers.get(user_id);
    }

    private static PreparedStatement PS_LOAD_USER = null;

    protected static SapUser loadUser(int id)
    {
        // Ids of 0 or below, and ids without a row, give a blank user with id 0 and empty name,
        // system and client.
        if (id > 0)
        {
            if (PS_LOAD_USER == null) {
                PS_LOAD_USER = DB.prepareStatement("SELECT * FROM um_user WHERE id = ?;");
            }

            try
            {
                PS_LOAD_USER.setInt(1, id);

                ResultSet rs = PS_LOAD_USER.executeQuery();
                // Returns on the first row, so further rows are not read.
                while (rs.next())
                {
                    SapUser sapUser = new SapUser(id, rs.getString("user"), rs.getString("system"), rs.getString("client"));
                    sapUser.user_group = rs.getString("user_group");
                    sapUser.first_name =rs.getString("first_name");
                    sapUser.last_name =rs.getString("last_name");
                    sapUser.mail = rs.getString("mail");
                    sapUser.user_type = getUserTypeText(rs.getString("type"));
                    sapUser.locked = rs.getString("locked");
                    sapUser.licenseSU01 = rs.getString("license_type");
                    // A null license code gives an empty text rather than a lookup.
                    sapUser.licenseSU01Text = sapUser.licenseSU01 == null ? "" : getLicenseText(sapUser.licenseSU01, sapUser.system, sapUser.client);

                    return sapUser;
                }

            } catch (SQLException e) {
                Log.log("SapUser failed to load by id " + id + ".");
                Log.logException(e);
            }
        }
        return new SapUser(0, "","","");
    }

    private static PreparedStatement PS_LOAD_USER_DATA = null;

    private static void loadData(SapUser sapUser)
    {
        // Fields read from a row overwrite values set through the setters; with several rows the
        // last one wins.
        if (sapUser.id < 0) // not set
        {
            if (PS_LOAD_USER_DATA == null) {
                PS_LOAD_USER_DATA = DB.prepareStatement("SELECT * FROM um_user WHERE `system` = ? AND `client` = ? AND `user` = ?;");
            }
            try
            {
                PS_LOAD_USER_DATA.setString(1, sapUser.system);
                PS_LOAD_USER_DATA.setString(2, sapUser.client);
                PS_LOAD_USER_DATA.setString(3, sapUser.username);

                ResultSet rs = PS_LOAD_USER_DATA.executeQuery();
                while (rs.next()) {
                    sapUser.id = rs.getInt("id");
                    sapUser.user_group = rs.getString("user_group");
                    sapUser.first_name =rs.getString("first_name");
                    sapUser.last_name =rs.getString("last_name");
                    sapUser.mail = rs.getString("mail");
                    sapUser.user_type = getUserTypeText(rs.getString("type"));
                    sapUser.locked = rs.getString("locked");
                    sapUser.licenseSU01 = rs.getString("license_type");
                    sapUser.licenseSU01Text = sapUser.licenseSU01 == null ? "" : getLicenseText(sapUser.licenseSU01, sapUser.system, sapUser.client);
                }
            } catch (SQLException e) {
                Log.log("SapUser failed to load data by name (" + sapUser.toString() + ").");
                Log.logException(e);
            }
        }
        else if (sapUser.id > 0) // valid id
        {
            // Copies fields from the cached instance, so this object and the cached one stay
            // separate objects. A user cached by createUser has no details yet, so they are loaded.
            SapUser sapUser2 = SapUser.getById(sapUser.id);
            // getById returns this very object when createUser cached it, and copying from itself
            // would leave the null fields null.
            if (sapUser2 == sapUser) {
                sapUser2 = loadUser(sapUser.id);
            }

            // If the row is missing, loadUser's blank user makes this id 0 and the other fields
            // empty strings.
            sapUser.id = sapUser2.id;
            sapUser.user_group = sapUser2.user_group;
            sapUser.first_name =sapUser2.first_name;
            sapUser.last_name =sapUser2.last_name;
            sapUser.mail = sapUser2.mail;
            sapUser.user_type = sapUser2.user_type;
            sapUser.locked = sapUser2.locked;
            sapUser.licenseSU01 = sapUser2.licenseSU01;
            sapUser.licenseSU01Text = sapUser2.licenseSU01Text;
        }
        else // id = 0
        {
            // No query is made; empty strings stop the getters from calling loadData again.
            sapUser.user_group = "";
            sapUser.first_name = "";
            sapUser.last_name = "";
            sapUser.mail = "";
            sapUser.user_type = "";
            sapUser.locked = "";
            sapUser.licenseSU01 = "";
            sapUser.licenseSU01Text = "";
        }
    }

    /**
     * Keys join system, client and type with slashes, for example P1/100/T for type T of system
     * P1, client 100.
     */
    private static HashMap<String, String> licenseTypes = new HashMap<String, String>();

    private static String getLicenseText(String licenseType, String system, String client)
    {
        // One miss loads every type for this system and client into a map keyed by system, client
        // and type.
        String prefix = system + "/" + client + "/";
        // A type absent from the table is never stored, so each request for it queries again and
        // returns null.
        if (!licenseTypes.containsKey(prefix + licenseType))
        {
            // A new statement is prepared on each miss rather than being kept in a static field.
            PreparedStatement ps = DB.prepareStatement("SELECT `type`, `text` FROM um_license_text WHERE `system` = ? AND `client` = ?;");

            try
            {
                ps.setString(1, system);
                ps.setString(2, client);
                ResultSet rs = ps.executeQuery();
                while(rs.next())
                {
                    licenseTypes.put(prefix + rs.getString("type"), rs.getString("text"));
                }
                rs.close();
            }
            catch (SQLException e) {
                Log.log("SapUser Failed while loading license types.");
                Log.logException(e);
                // Nothing is cached on failure, so the next call retries the query.
                return "Load failed!";
            }
        }

        return licenseTypes.get(prefix + licenseType);
    }

    protected static String getUserTypeText(String user_type_code)
    {
        if (user_type_code != null)
        {
            // Example: "B" gives "System"; null or any code outside A, B, C, L and S gives
            // "Unknown". The "L" here is a type code and unrelated to the locked status.
            switch (user_type_code)
            {
                case "A":
                    return "Dialog";
                case "B":
                    return "System";
                case "C":
                    return "Communications Data";
                case "L":
                    return "Reference";
                case "S":
                    return "Service";
            }
        }
        return "Unknown";
    }
}
