/*
 * Tallies how often each risk id occurs and saves the 20 most frequent, with their counts, as one
 * dashboard row for today's date, system and client. count is called once per risk occurrence to
 * fill the map. saveData sorts by count, binds up to 20 risk/count pairs, pads the remaining slots
 * and runs a single insert.
 */
package ac.dashboard.legacyanalysis;

import ac.risk.Risk;

import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CountMostOccuringRisks {
    /**
     * Maps risk id to the number of times count has seen it; the map starts empty, and each new id
     * enters with 1.
     */
    private final HashMap<Integer, Integer> riskOccurences = new HashMap<>(); // (risk-id, occurences)

    public void count(Risk risk) {
        // adding the number of occurrences of each risk to the hashmap.
        if (riskOccurences.containsKey(risk.id)) {
            int newValue = riskOccurences.get(risk.id) + 1;
            riskOccurences.replace(risk.id, newValue);
        } else {
            riskOccurences.put(risk.id, 1);
        }
    }

    public void saveData(String system, String client){
        // Forty placeholders hold twenty risk/count pairs in order, with risk0/count0 first. The
        // row alias myData lets a duplicate key overwrite every pair in the existing row with the
        // new values.
        PreparedStatement ps = DB.prepareStatement(
                "INSERT IGNORE INTO sod_dashboard_topfiverisks " +
                "\t(date, `system`, client, risk0, count0, risk1, count1, risk2, count2, risk3, count3, risk4, count4, " +
                "\trisk5, count5, risk6, count6, risk7, count7, risk8, count8, risk9, count9, " +
                "\trisk10, count10, risk11, count11, risk12, count12, risk13, count13, risk14, count14, " +
                "\trisk15, count15, risk16, count16, risk17, count17, risk18, count18, risk19, count19) VALUES ("+
                "CURDATE(), '" + system + "', '" + client + "', " +
                "\t?,?,?,?,?,?,?,?,?,?," +
                "?,?,?,?,?,?,?,?,?,?," +
                "?,?,?,?,?,?,?,?,?,?," +
                "?,?,?,?,?,?,?,?,?,?) AS myData ON DUPLICATE KEY UPDATE " +
                "\trisk0 = myData.risk0, count0 = myData.count0, risk1 = myData.risk1, count1 = myData.count1, " +
                "\trisk2 = myData.risk2, count2 = myData.count2, risk3 = myData.risk3, count3 = myData.count3, " +
                "\trisk4 = myData.risk4, count4 = myData.count4, risk5 = myData.risk5, count5 = myData.count5, " +
                "\trisk6 = myData.risk6, count6 = myData.count6, risk7 = myData.risk7, count7 = myData.count7, " +
                "\trisk8 = myData.risk8, count8 = myData.count8, risk9 = myData.risk9, count9 = myData.count9, " +
                "\trisk10= myData.risk10, count10= myData.count10, risk11= myData.risk11, count11= myData.count11, " +
                "\trisk12= myData.risk12, count12= myData.count12, risk13= myData.risk13, count13= myData.count13, " +
                "\trisk14= myData.risk14, count14= myData.count14, risk15= myData.risk15, count15= myData.count15, " +
                "\trisk16= myData.risk16, count16= myData.count16, risk17= myData.risk17, count17= myData.count17, " +
                "\trisk18= myData.risk18, count18= myData.count18, risk19= myData.risk19, count19= myData.count19;");


        // Entries come back ordered by count, highest first; ties keep the order in which the
        // HashMap yielded them, since Collections.sort is stable.
        HashMap<Integer,Integer> sortedByValue = sortHashMapByValue(riskOccurences);
        // creating a prepared statement  to insert all data into the dashboard table.

        int index = 0;
        for (Map.Entry<Integer, Integer> riskOccurence : sortedByValue.entrySet()) {
            // index is the last placeholder bound, two per entry, so once it reaches 40 the
            // remaining, lower-ranked entries are passed over.
            if (index < (20 * 2)) {
                try {
                    ps.setInt(++index, riskOccurence.getKey());
                    ps.setInt(++index, riskOccurence.getValue());
                    Log.log("Setting " + riskOccurence.getKey() + "," + riskOccurence.getValue() + " at " + (index - 1) + "," + index);
                } catch (SQLException e) {
                    Log.log("CountMostOccuringRisks creating prepared statement FAILED!");
                    Log.logException(e);
                }
            }
        }

        // fill all missing DB places (up to 20) with risk -1 and count 0.
        if (index < (20 * 2)) {
            // Unused slots get risk -1 and count 0. Example: with 3 distinct risks, placeholders 1
            // to 6 are filled from the map and this loop binds 17 more pairs, covering 7 to 40.
            while (index < (20 * 2)) {
                try {
                    ps.setInt(++index, -1);
                    ps.setInt(++index, 0);
                    Log.log("Setting -1, 0 at " + (index - 1) + "," + index);
                } catch (SQLException e) {
                    Log.log("CountMostOccuringRisks creating prepared statement with empty values FAILED!");
                    Log.logException(e);
                }
            }
        }

        try {
            Log.log("Executing update for top 20 risks.");
            // Runs as a single statement; a failure is logged, not rethrown.
            ps.execute();
        } catch (SQLException e) {
            Log.log("CountMostOccuringRisks executing prepared statement FAILED!");
            Log.logException(e);
        }
        Log.log("Top 20 risks saved.");

    }

    /**
     * Builds a LinkedHashMap whose insertion order is descending by count, since a plain HashMap
     * keeps no order.
     */
    private static HashMap<Integer, Integer> sortHashMapByValue(HashMap<Integer, Integer> hashmapToSort) {

        //Obtain an entry set
        Set<Map.Entry<Integer, Integer>> entries = hashmapToSort.entrySet();

        // create list of the mappings:
        Comparator<Map.Entry<Integer, Integer>> valueComparator = new Comparator<Map.Entry<Integer, Integer>>() {
            @Override
            public int compare(Map.Entry<Integer, Integer> e1, Map.Entry<Integer, Integer> e2) {
                int v1 = e1.getValue();
                int v2 = e2.getValue();
                // Subtracting v1 from v2 sorts larger counts first; counts are positive tallies,
                // so the difference cannot overflow.
                return v2 - v1;
            }
        };

        //Sort method needs a List, so let's first convert Set to List in Java
        List<Map.Entry<Integer, Integer>> listOfEntries = new ArrayList<Map.Entry<Integer, Integer>>(entries);

        //sorting entries by value, highest first
        Collections.sort(listOfEntries, valueComparator);

        // keeps the sorted order
        LinkedHashMap<Integer, Integer> returnHashMap = new LinkedHashMap<>();

        for(Map.Entry<Integer, Integer> entry : listOfEntries){
            returnHashMap.put(entry.getKey(), entry.getValue());
        }

        return returnHashMap;
    }

}
