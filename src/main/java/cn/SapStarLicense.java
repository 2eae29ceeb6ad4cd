/*
 * Caches the step-to-rule texts of um_starfile_cat for one system and client at a time and maps a
 * role's star category step to its text, reloading when a caller asks for a different system or
 * client.
 */
package cn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class SapStarLicense
{

    /**
     * Loaded for the system and client in licensesFor, and loaded again when a caller asks for
     * another system or client.
     */
    private static HashMap<Integer, String> licenses = null;
    private static String licensesFor = null;

    public static String getLicenseText(String system, String client, int sapStarCategoryStep, Translator translator)
    {
        String systemClient = system + "/" + client;
        if (licenses == null || !systemClient.equals(licensesFor)) {
            loadLicenses(system, client);
            // Set even when the load failed, so the empty map is kept and not retried until
            // another system or client is requested.
            licensesFor = systemClient;
        }

        // Example: step 2 with a row for 2 gives its rule; step 0 gives the translated
        // "Unassigned"; a negative step or one without a row gives "".
        if (sapStarCategoryStep > 0 && licenses.containsKey(sapStarCategoryStep))
        {
            return licenses.get(sapStarCategoryStep);
        }
        else  if (sapStarCategoryStep == 0)
        {
            return translator.getText("Unassigned");
        }
        return "";
    }

    private static void loadLicenses(String system, String client)
    {
        licenses = new HashMap<Integer, String>();

        PreparedStatement ps = DB.prepareStatement("SELECT step, rule FROM um_starfile_cat WHERE `system` = ? AND `client` = ?;");

        try
        {
            ps.setString(1, system);
            ps.setString(2, client);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                licenses.put(rs.getInt(1), rs.getString(2));
            }

            Log.log("SapStarLicenses " + licenses.toString());

        } catch (SQLException e) {
            Log.log("cn.SapStarLicense FAILED to load categories.");
            Log.logException(e);
        }
    }

}
