package cn;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Handles DB interaction
 *
 */
public class DB {
    /**
     * Pool sized by Config.getDBThreadPoolSize on first use; its connections run with autocommit
     * off, so callers must commit themselves.
     */
    private static Connection[] multiConnections = null; // Keeps a (large) number of connections to spread load
    private static int multiConnectionIndex      = -1;   // Where to look in the array of connections
    private static Connection          connection = null;
    /**
     * The last ResultSet getData fetched; a failed query clears it, so the caller gets null.
     */
    private static ResultSet           resultSet  = null;
    
    
    /**
     * Handles SQL SELECT statements
     * @param sqlStatement
     * @return Usually a ResultSet, but be aware of few special cases.
     *              If the query fails, null is returned.
     */
    public static ResultSet getData(String sqlStatement) {
        try {
            // Scrollable updatable statements let resultSetGetSize jump to the last row and back;
            // the Statement is never closed here.
            Statement st = getDB()
                .createStatement(
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_UPDATABLE);
            resultSet = st.executeQuery(sqlStatement);

        } catch (Exception e) {
            resultSet = null;
            Log.log("Failed statement: " + sqlStatement);
            Log.logException(e);
        }
        return resultSet;
    }
    
    /**
     * Handles SQL SELECT statements, but only returns the top left value
     * @param sqlStatement
     * @return null if nothing was found or anything goes wrong.
     */
    public static String getOne(String sqlStatement) {
        String s = null;
        try {
            ResultSet rs = getData(sqlStatement);
            // If getData returned null, rs.next throws and the catch returns null.
            if(rs.next()) {
                s = rs.getString(1);
            }
        } catch (Exception e) {
            Log.log("Failed getOne statement: " + sqlStatement);
            Log.logException(e);
        }
        return s;
    }
    
    /**
     * Handles SQL SELECT statements, but only returns the top left value as an integer
     * @param sqlStatement
     * @return -1 if anything goes wrong.
     */
    public static int getOneInt(String sqlStatement) {
        int s = -1;
        try {
            ResultSet rs = getData(sqlStatement);
            if(rs.next()) {
                // A SQL NULL in the first cell reads as 0, not -1, so 0 and -1 mean different
                // things to callers.
                s = rs.getInt(1);
            }
        } catch (Exception e) {
            Log.log("Failed getCount statement: " + sqlStatement);
            Log.logException(e);
        }
        return s;
    }
    
    /**
     * Handles SQL SELECT statements, but only returns the top left value as a date
     * @param sqlStatement
     * @return null if anything goes wrong.
     */
    public static Date getDate(String sqlStatement) {
        Date date = null;
        try {
            ResultSet rs = getData(sqlStatement);
            if(rs.next()) {
                date = rs.getDate(1);
            }
        } catch (Exception e) {
            Log.log("Failed getDate statement: " + sqlStatement);
            Log.logException(e);
        }
        return date;
    }
    
    public static int[] getOneNumberColumn(String sqlStatement){
        try {
            ResultSet rs = getData(sqlStatement);
            ArrayList <Integer> numbers = new ArrayList<>();
            while(rs.next()){
                numbers.add(rs.getInt(1));
            }
            rs.close();
            return Utils.integerListToIntArray(numbers);
        } catch (Exception e) {
            Log.log("Failed statement: " + sqlStatement);
            Log.logException(e);
            return new int[0];
        }
    }
    
    /**
     * 
     * @param sqlStatement An SQL SELECT string that should be a column of text
     * @return An array of the text elements. Will return 0-length array in case of errors.
     */
    public static String[] getOneTextColumn(String sqlStatement) {
        ArrayList<String> texts = new ArrayList<>();
        try {
            ResultSet rs = getData(sqlStatement);
            while(rs.next()){
                texts.add(rs.getString(1));
            }
            rs.close();
        } catch (Exception e) {
            Log.log("Failed statement (getOneTextColumn): " + sqlStatement);
            Log.logException(e);
        }
        return texts.toArray(Utils.EMPTYSTRINGARRAY);
    }
    
    
    /**
     * handles SQL INSERT, UPDATE and DELETE statements
     * @param sqlStatement
     * @return the number of rows affected by the transaction, -1 if error occured.
     */
    public static int update(String sqlStatement) {
        try {
            return getDB().createStatement().executeUpdate(sqlStatement);
        } catch (Exception e) {
            Log.log("Failed statement: "  + sqlStatement);
            Log.logException(e);
        }
        transactionFailed();
        return -1;
    }

    public static PreparedStatement prepareStatement(String sql) {
        PreparedStatement ps = null;
        try {
            ps = getDB().prepareStatement(
                    sql,
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY
            );
            Log.debug("Prepared statement:\n" + sql);
        } catch(Exception e) {
            Log.log("Failed as preparing statement:\n" + sql);
            Log.logException(e);
        }
        return ps;
    }

    public static PreparedStatement prepareStatementSilent(String sql) {
        PreparedStatement ps = null;
        try {
            ps = getDB().prepareStatement(
                    sql,
                    ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY
            );
        } catch(Exception e) {
            Log.log("Failed as preparing statement:\n" + sql);
            Log.logException(e);
        }
        return ps;
    }
    
    public static PreparedStatement prepareStatementOnConnection(Connection conn, String sql) {
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(
                    sql,
                    ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY
            );
            Log.debug("Prepared statement on separate connection: \n" + sql);
        } catch(Exception e) {
            Log.log("Failed as preparing statement to specific connection:\n" + sql);
            Log.logException(e);
        }
        return ps;
    }
    
    public static PreparedStatement prepareStatementInsert(String sql){
        PreparedStatement ps = null;
        try {
            ps = getDB().prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
        } catch(Exception e){
            Log.log("Failed as preparing insert statement.\nstatement: " + sql);
            Log.logException(e);
        }
        return ps;
    }
    
    /**
     * Handles prepared statement SELECT statements, but only returns the top left value as an integer
     * @param preparedStatement
     * @return -1 if anything goes wrong.
     */
    public static int preparedStatementGetCount(PreparedStatement preparedStatement) {
        int i = -1;
        try{
            ResultSet rs = preparedStatement.executeQuery();
            if(rs.next())i = rs.getInt(1);
            rs.close();
        } catch(Exception e){
            Log.log("Failed prepared statement preparedStatementGetCount.");
            Log.logException(e);
        }
        return i;
    }
    
    /**
     * Handles prepared statement SELECT statements, but only returns the top left value as a String
     * @param preparedStatement
     * @return an empty string if nothing was found or anything goes wrong.
     */
    public static String preparedStatementGetOne(PreparedStatement preparedStatement) {
        String s = "";
        try{
            ResultSet rs = preparedStatement.executeQuery();
            if(rs.next())s = rs.getString(1);
            rs.close();
        } catch(Exception e){
            Log.log("Failed prepared statement preparedStatementGetOne.");
            Log.logException(e);
        }
        return s;
    }
    
    public static Date preparedStatementGetDate( PreparedStatement preparedStatement ){
        Date d = null;
        try{
            ResultSet rs = preparedStatement.executeQuery();
            if(rs.next())d = rs.getDate(1);
            rs.close();
        } catch(Exception e){
            Log.log("Failed prepared statement preparedStatementGetDate.");
            Log.logException(e);
        }
        return d;
    }
    
    public static String[] preparedStatementGetOneTextColumn( PreparedStatement preparedStatement ){
        ArrayList <String> data = new ArrayList<>();
        try {
            ResultSet rs = preparedStatement.executeQuery();
            while(rs.next()) data.add(rs.getString(1));
            rs.close();
        } catch(Exception e){
            Log.log("Failed prepared statement preparedStatementGetOneTextColumn.");
            Log.logException(e);
        }
        return data.toArray(Utils.EMPTYSTRINGARRAY);
    }
    
    public static int[] preparedStatementGetOneIntColumn( PreparedStatement preparedStatement ){
        ArrayList <Integer> data = new ArrayList<>();
        try {
            ResultSet rs = preparedStatement.executeQuery();
            while(rs.next()) data.add(rs.getInt(1));
            rs.close();
        } catch(Exception e){
            Log.log("Failed prepared statement preparedStatementGetOneIntColumn.");
            Log.logException(e);
        }
        return Utils.integerListToIntArray(data);
    }
    
    /**
     * Check if a table exist in the database being used
     */
    public static boolean isTable(String tablename) {
        // The table name is a parameter; '%' or '_' in it act as LIKE wildcards.
        try (PreparedStatement ps = prepareStatement("SHOW TABLES LIKE ?;")) {
            ps.setString(1, tablename);
            return ps.executeQuery().next();
        } catch (Exception e) {
            Log.log("DB isTable failed on '" + tablename + "'");
            Log.logException(e);
            return false;
        }
    }
    
    
    /**
     * Make and/or get a connection from a round-robin pool, to speed up multiple 
     * threads that execute SQL statements.
     * @return
     */
    public static synchronized Connection getNewConnection() {
        // The array is sized once; later changes to the thread count setting do not resize it.
        if(multiConnections == null) {
            multiConnections = new Connection[Config.getDBThreadPoolSize()];
        }
        // Round robin: each call takes the next slot, wrapping to 0 at the end, so several threads
        // may end up sharing one connection.
        multiConnectionIndex++;
        if(multiConnectionIndex >= multiConnections.length) {
            multiConnectionIndex = 0;
            Log.debug("DB connections resetting the connection pool " + (multiConnections.length) + "");
        }
        // A recycled connection that is no longer valid is dropped, so a new one is made below.
        try {
            if(multiConnections[multiConnectionIndex] != null && !multiConnections[multiConnectionIndex].isValid(30)) {
                multiConnections[multiConnectionIndex] = null;
            }
        } catch(Exception e) {
            multiConnections[multiConnectionIndex] = null;
        }
        if(multiConnections[multiConnectionIndex] == null){
            multiConnections[multiConnectionIndex] = connect();
            Log.debug(Memory.statement("DB created connection ID " + multiConnectionIndex));
            try {
                multiConnections[multiConnectionIndex].setAutoCommit(false);
                if(multiConnections[multiConnectionIndex].isValid(30)){
                    return multiConnections[multiConnectionIndex];
                } else if(multiConnections[multiConnectionIndex].isClosed()) {
                    multiConnections[multiConnectionIndex] = connect();
                } else {
                    if(!multiConnections[multiConnectionIndex].isValid(30)){
                        multiConnections[multiConnectionIndex] = connect();
                    }
                }
            } catch(Exception e) {
                Log.log("cn.DB.getNewConnection() FAILED to get a valid connection. Will retry in a second.");
                Log.logException(e);
                try {
                    Thread.sleep(1000); // Wait a second
                } catch (Exception e2) {
                    Log.log("cn.DB.getNewConnection() FAILED to wait before retrying.");
                    Log.logException(e2);
                }
                // Retries with no limit, each time moving to the next slot, while the failed slot
                // keeps its connection.
                return getNewConnection();
            }
        } else {
            Log.log(Memory.statement("DB recycling connection ID "+multiConnectionIndex));
        }
        return multiConnections[multiConnectionIndex];
    }
    
    /**
     * Make and/or get the main valid connection to use from threads that run SQL statements
     * @return
     */
    public static Connection getDB() {
        if (connection != null) {
            try{
               // isValid waits up to 30 seconds; if it returns false the connection is replaced
               // via the isClosed or second isValid branch.
               if(connection.isValid(30)){
                   // Just reuse
               } else if(connection.isClosed()) {
                    connection = connect();
                } else if(!connection.isValid(30)){
                    connection = connect();
                }
            } catch(Exception e){
                Log.log("cn.DB getDB() reconnecting af closed FAILED");
                Log.logException(e);
            }
        } else {
            connection = connect();
        }
        return connection;
    }
    
    /**
     * Establishes a MySQL connection with all settings described in the Config class
     */
    private static Connection connect() {
        Connection conn = null;
        try {
            // connect ends the process on failure, so callers never receive null from it.
            conn = DriverManager.getConnection(Config.getDBurl(), Config.getDBproperties());
        } catch (Exception e) {
            Log.log("Getting DB connection failed!\n" + Config.getDBurl());
            Log.logException(e);
            e.printStackTrace();
            System.exit(1);
        }
        return conn;
    }
    
    /**
     * Requests all DB connections to close
     */
    public static void close() {
        try {
            if(connection != null){
                connection.close();
            }
            if(multiConnections != null) {
                for(Connection c : multiConnections) {
                    if (c!=null) c.close();
                }
            }
        } catch (Exception e) {
            Log.log("DB class failed while closing connection.");
            Log.logException(e);
            // A failure closing any connection ends the whole process, and later connections in
            // the pool are left open.
            System.exit(1);
        }
    }
    
    private static PreparedStatement PS_getRowCount = null;
    private static Connection PS_getRowCountConnection = null; // The connection PS_getRowCount was prepared on
    public static int getRowCount() {
        // found_rows is per connection, so this only makes sense after a SQL_CALC_FOUND_ROWS query
        // on the main connection from getDB; the statement is prepared again when getDB replaced it.
        if(PS_getRowCount == null || PS_getRowCountConnection != getDB()) {
            PS_getRowCount = DB.prepareStatement("SELECT found_rows() AS t;"); // Does the SQL call switch to main connection?
            PS_getRowCountConnection = connection;
        }
        return DB.preparedStatementGetCount(PS_getRowCount);
    }
    
    
    /**
     * Returns the number of rows in a ResultSet. Move the cursor back to the previous position after the operation.
     * @param rs ResultSet to analyze
     * @return size of the ResultSet in rows
     */
    public static int resultSetGetSize(ResultSet rs){
        int numberOfRows = 0;
        try{
            // getRow is 0 before the first row; absolute(0) then puts the cursor back before the
            // first row.
            int pointer = rs.getRow();
            if(rs.last()){
                numberOfRows = rs.getRow();
                rs.absolute(pointer);
            } else {
                Log.log("DB trying to get size of empty resultset.");
            }
        } catch(Exception x) {
            Log.log("DB class failed while trying to get result size.");
            Log.log(x.getMessage());
        }
        return numberOfRows;
    }
    
    
    /**
     * Clear rows of an internal table that have been stored more than a day ago.
     * @param guiid
     * @param tablename Name of a table from the MySQL database
     */
    public static void clearTempTable(String guiid, String tablename){
        // Backtick quoting plus doubling of inner backticks keeps the table name one identifier;
        // the values are bound parameters.
        updateWithParams(
            "DELETE FROM `"+quoteIdentifier(tablename)+"` "
            +"WHERE guiid=?"
            +" OR guiid IN (\tSELECT guiid FROM temp_mgr "
            +"\tWHERE `table`=?"
            +" AND timestamp < TIMESTAMPADD(DAY, -1, NOW()));",
            guiid, tablename
        );
        // Clear registration of Temp table content if it is more than one a day old.
        updateWithParams(
            "DELETE FROM temp_mgr "
            +"WHERE `table`=?"
            +" AND (guiid=?"
            +" OR timestamp < TIMESTAMPADD(DAY, -1, NOW())"
            +");",
            tablename, guiid
        );
    }

    public static int updateWithParams(String sqlStatement, String... params) {
        try (PreparedStatement ps = getDB().prepareStatement(sqlStatement)) {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } catch (Exception e) {
            Log.log("Failed statement: "  + sqlStatement);
            Log.logException(e);
        }
        transactionFailed();
        return -1;
    }

    private static String quoteIdentifier(String name) {
        return name == null ? null : name.replace("`", "``");
    }

    public static void resetAutoIncrement(String tablename, String id_property) {
        String id = Utils.isEmpty(id_property) ? "id" : id_property;
        // On an empty table MAX is NULL, read as 0, so the counter is set to 1; on a query error
        // -1 becomes 0.
        int autoValue = DB.getOneInt("SELECT MAX(`"+quoteIdentifier(id)+"`) FROM `"+quoteIdentifier(tablename)+"`;");
        autoValue++;
        DB.update("ALTER TABLE `"+quoteIdentifier(tablename)+"` AUTO_INCREMENT = "+autoValue+";");
        Log.log("resetAutoIncrement sat " + tablename + " auto_increment value to " + autoValue);
        
    }
    
    private static boolean dbTxActive = false;
    private static boolean dbTxErrOccurred = false;
    private static Savepoint dbTxSavepoint = null;

    /**
     * !! Note that if no valid connection exists at the moment transaction is started the, 
     * transaction will NOT work !!
     * use this function with care!
     */
    public static void transactionStart(){
        // Transaction state is static and shared by all threads that use the main connection.
        Connection c = DB.getDB();
        if(dbTxActive) {
            Log.log("Invalid state for DB_TX_START. Transaction already active.");
        } else {
            dbTxActive = true;
            dbTxErrOccurred = false;
            try {
                c.setAutoCommit(false);
                // The savepoint lets a rollback undo only work done since transactionStart.
                dbTxSavepoint = c.setSavepoint();
            } catch(Exception e) {
                Log.log("DB failed while starting transaction.");
                Log.logException(e);
            }
        }
    }
    
    /**
     * A failure inside the active transaction only flags the error; the rollback happens later in
     * transactionCommit.
     */
    public static void transactionFailed(){
        if(dbTxActive) {
            dbTxErrOccurred = true;
            Log.log("Error occurred during transaction. Rollback will be initiated during commit.");
        }
    }

    /**
     * Commits the active transaction, or rolls back to its savepoint if errors occurred.
     * @return true if the transaction was committed
     */
    public static boolean transactionCommit(){
        Connection c = DB.getDB();
        if(dbTxActive) {
            // Cleared first so the transaction counts as ended even if commit or rollback throws.
            dbTxActive = false;
            try {
                if(!dbTxErrOccurred) {
                    c.commit();
                    // Autocommit is turned back on so later update calls commit at once again.
                    c.setAutoCommit(true);
                    return true;
                } else {
                    dbTxErrOccurred = false;
                    Log.log("Errors occurred during transaction. Rolling back.");
                    c.rollback(dbTxSavepoint);
                    c.setAutoCommit(true);
                    return false;
                }
            } catch(Exception e ){
                Log.log("DB transaction failed during commit. Trying to roll back.");
                Log.logException(e);
                try{
                    c.rollback(dbTxSavepoint);
                    c.setAutoCommit(true);
                } catch (Exception e2){
                    Log.log("DB transaction failed during rollback.");
                    Log.logException(e2);
                }
                return false;
            }
        } else {
            Log.log("Invalid state for DB_TX_COMMIT. No active transaction.");
            return false;
        }
    }
}
