/*
 * Looks up a replacement transaction, program and type for a usage triple in the um_usage_mapping
 * table of one system and client, caching each answer by triple. setSystemClient must run first,
 * since it sets the system and client and prepares the statement that loadMapping uses. getMapping
 * then queries once per distinct triple.
 */
package um;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class UsageMapping {
    private static String mappingSystem = "";
    private static String mappingClient = "";

    public static void setSystemClient(final String system, final String client){
        mappingSystem = system;
        mappingClient = client;
        // An empty transaction, program or type in a mapping row matches any value.
        loadMapping = DB.prepareStatement("SELECT \n"+
                                          "\tmapped_transaction, \n"+
                                          "\tmapped_program, \n"+
                                          "\tmapped_type \n"+
                                          "FROM um_usage_mapping \n"+
                                          "WHERE `system` = ? AND `client` = ? AND \n"+
                                          "\t(transaction = ? OR transaction = '') AND \n"+
                                          "\t(program = ? OR program = '') AND \n"+
                                          "\t(type = ? OR type = '');");
    }

    private static HashMap<String, UsageMapping> loaded = new HashMap<>();
    public static UsageMapping getMapping(String transaction, String program, String type) {
        // The key is the tab-separated triple; system and client are not part of it.
        String key = transaction + "\t" + program + "\t" + type;
        if (!loaded.containsKey(key)) {
            loaded.put(key, loadMapping(transaction, program, type));
        }
        return loaded.get(key);
    }

    private static PreparedStatement loadMapping = null;
    private static UsageMapping loadMapping(String transaction, String program, String type) {
        UsageMapping mapping = null;
        try {
            loadMapping.setString(1, mappingSystem);
            loadMapping.setString(2, mappingClient);
            loadMapping.setString(3, transaction);
            loadMapping.setString(4, program);
            loadMapping.setString(5, type);
            ResultSet rs = loadMapping.executeQuery();
            // When several rows match, the last one read is kept.
            while (rs.next()) {
                mapping = new UsageMapping(
                    rs.getString("mapped_transaction"),
                    rs.getString("mapped_program"),
                    rs.getString("mapped_type")
                );
            }
            rs.close();
        } catch (SQLException e) {
            Log.log("UsageMapping.loadMapping Failed loading mapping.");
            Log.logException(e);
        }

        // No match or a query error gives a mapping of three empty strings, which is cached like
        // any other.
        if (mapping == null) {
            mapping = new UsageMapping("","","");
        }
        return mapping;
    }

    private UsageMapping(String mapped_transaction, String mapped_program, String mapped_type) {
        this.mapped_transaction = mapped_transaction;
        this.mapped_program = mapped_program;
        this.mapped_type = mapped_type;
    }

    public String mapped_transaction;
    public String mapped_program;
    public String mapped_type;
}
