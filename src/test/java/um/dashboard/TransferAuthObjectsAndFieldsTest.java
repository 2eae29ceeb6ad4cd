/*
 * Runs the import of authorization fields, classes and objects twice for DEV/100, each time on the
 * temp rows of one guiid. The first run must add new entries, give known ones the imported text,
 * and set deleted on DEV entries missing from the import. It must leave QAS alone and empty the
 * temp tables. The second run hits triggers that fail every insert into the field and object
 * tables; it still exits 0, but must change neither table and must keep its temp rows.
 */
package um.dashboard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.Harness;

/**
 * The import of authorization fields, object classes and objects from the GUI's temp tables.
 */
class TransferAuthObjectsAndFieldsTest {

    @Test
    void transferAddsNewAndFlagsMissingObjectsAndFields() throws Exception {
        // The Harness drops and recreates sec_transfer, so only the rows inserted here exist.
        Harness h = new Harness("transfer");
        // Already known: BUKRS, class FI and object F_BKPF_BUK stay; OLDFLD, OLD and Z_OLD are no
        // longer in the import. QAS is another system.
        h.exec("INSERT INTO sod_auth_field (id, `system`, client, field, text) VALUES "
                + "(1, 'DEV', '100', 'BUKRS', 'old text'), (2, 'DEV', '100', 'OLDFLD', 'gone'), (3, 'QAS', '100', 'BUKRS', 'other system')");
        // The class OLD is not in the import, so the run should flag it deleted.
        h.exec("INSERT INTO sod_auth_class (id, `system`, client, class, text) VALUES (1, 'DEV', '100', 'FI', 'Finance'), (2, 'DEV', '100', 'OLD', 'gone')");
        h.exec("INSERT INTO sod_auth_object (id, `system`, client, class_id, object, text, field1_id) VALUES "
                + "(1, 'DEV', '100', 1, 'F_BKPF_BUK', 'old', 1), (2, 'DEV', '100', 2, 'Z_OLD', 'gone', 2)");
        // ACTVT and WERKS are new fields. BUKRS exists already and should take the text Company
        // code.
        h.exec("INSERT INTO temp_field (guiid, field, text) VALUES ('g1', 'BUKRS', 'Company code'), ('g1', 'ACTVT', 'Activity'), ('g1', 'WERKS', 'Plant')");
        h.exec("INSERT INTO temp_object_class (guiid, class, text) VALUES ('g1', 'FI', 'Financial Accounting')");
        // M_NEW's class MM is only named by the object.
        h.exec("INSERT INTO temp_object (guiid, object, text, class, field1, field2) VALUES "
                + "('g1', 'F_BKPF_BUK', 'Company code auth', 'FI', 'BUKRS', 'ACTVT'), ('g1', 'M_NEW', 'Plant auth', 'MM', 'WERKS', NULL)");

        // guiid picks which temp rows are imported. system and client pick which stored rows are
        // compared with them.
        assertEquals(0, h.run("um.dashboard.TransferAuthObjectsAndFields", "guiid=g1", "system=DEV", "client=100"),
                h.log("TransferAuthObjectsAndFields.log"));

        // OLDFLD is kept with deleted set to 1 rather than removed. QAS's BUKRS keeps its text
        // even though it has the same field name.
        assertRows(h, "SELECT `system`, field, text, deleted FROM sod_auth_field ORDER BY `system`, field",
                "DEV ACTVT Activity 0", "DEV BUKRS Company code 0", "DEV OLDFLD gone 1", "DEV WERKS Plant 0", "QAS BUKRS other system 0");
        // MM is created only because M_NEW names it. With no text it reads as two spaces once
        // joined.
        assertRows(h, "SELECT class, text, deleted FROM sod_auth_class ORDER BY class", "FI Financial Accounting 0", "MM  0", "OLD gone 1");
        // F_BKPF_BUK now links field2 to ACTVT, which was added in the same run. Z_OLD keeps its
        // links but is flagged deleted.
        assertRows(h, "SELECT o.object, o.text, c.class, f1.field, IFNULL(f2.field, '-'), o.deleted FROM sod_auth_object AS o "
                + "JOIN sod_auth_class AS c ON c.id = o.class_id JOIN sod_auth_field AS f1 ON f1.id = o.field1_id "
                + "LEFT JOIN sod_auth_field AS f2 ON f2.id = o.field2_id ORDER BY o.object",
                "F_BKPF_BUK Company code auth FI BUKRS ACTVT 0", "M_NEW Plant auth MM WERKS - 0", "Z_OLD gone OLD OLDFLD - 1");
        // The sum is 0 only if all three temp tables were emptied after the import.
        assertRows(h, "SELECT (SELECT COUNT(*) FROM temp_field) + (SELECT COUNT(*) FROM temp_object_class) + (SELECT COUNT(*) FROM temp_object)", "0");

        // A second import whose field upsert and object insert fail leaves fields and objects as
        // they were and keeps its temp rows for another run.
        h.exec("INSERT INTO temp_field (guiid, field, text) VALUES ('g2', 'BUKRS', 'Company code')");
        h.exec("INSERT INTO temp_object (guiid, object, text, class, field1) VALUES ('g2', 'F_BKPF_BUK', 'Company code auth', 'FI', 'BUKRS')");
        // SIGNAL in a BEFORE INSERT trigger makes each insert into sod_auth_field fail with the
        // given message.
        h.exec("CREATE TRIGGER field_fails BEFORE INSERT ON sod_auth_field FOR EACH ROW SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'fails'");
        h.exec("CREATE TRIGGER object_fails BEFORE INSERT ON sod_auth_object FOR EACH ROW SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'fails'");
        // A failed import still gives exit code 0, so the checks below test the tables, not the
        // exit code.
        assertEquals(0, h.run("um.dashboard.TransferAuthObjectsAndFields", "guiid=g2", "system=DEV", "client=100"),
                h.log("TransferAuthObjectsAndFields.log"));
        // The rows match the end of the first run, with no row added or flag changed.
        assertRows(h, "SELECT field, deleted FROM sod_auth_field WHERE `system` = 'DEV' ORDER BY field", "ACTVT 0", "BUKRS 0", "OLDFLD 1", "WERKS 0");
        assertRows(h, "SELECT object, deleted FROM sod_auth_object ORDER BY object", "F_BKPF_BUK 0", "M_NEW 0", "Z_OLD 1");
        // The 2 rows are g2's single field and single object, both kept for another run.
        assertRows(h, "SELECT (SELECT COUNT(*) FROM temp_field) + (SELECT COUNT(*) FROM temp_object)", "2");
    }

    private static void assertRows(Harness h, String sql, String... expected) throws Exception {
        List<String[]> rows = h.query(sql);
        assertArrayEquals(expected, rows.stream().map(r -> String.join(" ", r)).toArray(String[]::new), sql);
    }
}
