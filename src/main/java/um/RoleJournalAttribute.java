/*
 * Turns role-journal attribute choice ids into their texts, sorted and joined for display in
 * reports.
 */
package um;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;

/**
 * The role-journal attribute choices that roles carry (um_role_attributes.attribute_choice_id),
 * with their texts in um_role_attribute_choice.
 */
public class RoleJournalAttribute {

    /**
     * The texts of the choices, separated by ", "; "" when there are none.
     */
    public static String idsToString(String system, String client, int[] attributeChoiceIds) {
        // Returns before any statement is built, since an empty list would give "IN ()", which SQL
        // rejects.
        if (attributeChoiceIds == null || attributeChoiceIds.length == 0) {
            return "";
        }
        // One placeholder per id, so three ids give "IN (?, ?, ?)".
        PreparedStatement ps = DB.prepareStatement("SELECT `text` FROM um_role_attribute_choice WHERE `system` = ? AND `client` = ? AND id IN ("
                + String.join(", ", Collections.nCopies(attributeChoiceIds.length, "?")) + ") ORDER BY `text`;");
        try {
            ps.setString(1, system);
            ps.setString(2, client);
            for (int i = 0; i < attributeChoiceIds.length; i++) {
                // Ids follow system and client, so the first id (i = 0) binds parameter 3.
                ps.setInt(i + 3, attributeChoiceIds[i]);
            }
            return String.join(", ", DB.preparedStatementGetOneTextColumn(ps));
        } catch (SQLException e) {
            Log.log("um.RoleJournalAttribute idsToString FAILED for " + system + "/" + client);
            Log.logException(e);
            // A failed query gives "" like no ids at all, so callers cannot tell the two apart.
            return "";
        }
    }
}
