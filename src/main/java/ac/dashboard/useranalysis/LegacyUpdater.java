/*
 * Writes legacy table changes on a background thread so the analysis does not wait on the
 * database. sendToDatabase copies each non-empty list into an array on an unbounded queue. run
 * takes the first array, then peeks, drains and passes each array to handle, which batches the
 * rows on one shared connection and commits them together. An empty array is the stop signal, sent
 * only by close, which then waits for the thread and logs totals. initialize must run after the
 * listener has set system and client, since the statements use the legacy table name.
 */
package ac.dashboard.useranalysis;

import cn.DB;
import cn.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class LegacyUpdater implements Runnable {

	private static final String S_SLEEP_MESSAGE = "LegacyUpdater sleeping thread while waiting for violations.";
	private static final String S_QUE_HANDLING = "LegacyUpdater handling LegacyData array with %s entries.";
	private static final String S_QUE_HANDLED = "LegacyUpdater handled LegacyData arrays with %s combined entries.";

	/**
	 * The queue is unbounded, so put does not block the analysis thread.
	 */
	private static final BlockingQueue<LegacyData[]> dataQueue = new LinkedBlockingQueue<>();
	private static final Collection<LegacyData[]> data = new ArrayList<>();
	
	private static final String S_COMMITTED = "LegacyUpdater committed saved: %s / %s, updated: %s / %s, deleted: %s / %s.";
	private static final String S_COMMIT_FAILED = "LegacyUpdater FAILED to commit save: %s, update: %s, delete: %s.";
	
	/**
	 * Each initialize replaces this instance, and close works only on the latest one.
	 */
	private static LegacyUpdater currentInstance; 

	static void initialize() {
		currentInstance = new LegacyUpdater();
	}

	/**
	 * Empty lists are skipped, so an empty array on the queue can only mean stop. The copy lets
	 * the caller clear and reuse its list.
	 */
	static void sendToDatabase(ArrayList<LegacyData> data) {
		if(data.size()>0) {
			try {
				dataQueue.put(data.toArray(LegacyData.EMPTYARRAY));
			} catch (Exception e) {
				Log.log("LegacyUpdater FAILED to send data to database thread.");
				Log.logException(e);
			}
		}
	}
	
	static void close() {
		Log.log("LegacyUpdater sending close message to database thread.");
		try {
			dataQueue.put(LegacyData.EMPTYARRAY);
		} catch (Exception e) {
			Log.log("LegacyUpdater FAILED to send stop message to database thread.");
			Log.logException(e);
		}
		
		// Polls until running is false. If the thread has not taken its first array yet, running
		// is still false and the poll returns at once; the join below waits for the thread itself.
		while(currentInstance.isRunning()) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				Log.log("LegacyUpdater Thread.sleep FAILED while waiting for database thread to close.");
				Log.logException(e);
			}
		}
		
		try {
			// Waits until the thread has handled every array before the stop message and ended.
			currentInstance.runner.join();
		} catch (Exception e) {
			Log.log("LegacyUpdater FAILED while trying to join thread.");
			Log.logException(e);
		}
		
		Log.log("LegacyUpdater has closed database thread.");
		Log.log("LegacyUpdater "+saveCount+" saved, "+updateCount+" updated, "+deleteCount+" deleted.");
		Log.log("LegacyUpdater spent "+TimeUnit.NANOSECONDS.toMillis(waitingForMySQL)+"ms waiting for database.");
	}

	/**
	 * Field initializers, including the prepared statements, run before this body, so the started
	 * thread always sees them set.
	 */
	LegacyUpdater() {
		runner = new Thread(this);
		runner.setPriority(Thread.MIN_PRIORITY);
		runner.start();
	}

	private synchronized boolean isRunning() { return running; }
	
	private volatile boolean running = false;
	private Thread runner;
	

	
	/**
	 * Blocks on take for the first array. If that array is the stop signal, running stays false
	 * and the thread ends without writing. After that it peeks, sleeping 333 ms whenever the queue
	 * is empty. When the stop signal arrives, running turns false, but the other arrays drained
	 * with it are still handled before the loop ends.
	 */
	@Override
	public void run() {
		
		LegacyData[] dataPeek = null;
		
		try {
			dataPeek = dataQueue.take();
			running = dataPeek.length > 0;
		} catch (Exception e) {
			running = false;
			Log.log("LegacyUpdater FAILED to recieve first data.");
			Log.logException(e);
		}
		
		if(running) {
			Log.log("LegacyUpdater is running.");
			handle(dataPeek);
		}
		
		while(running) {
			dataPeek = dataQueue.peek();
			if(dataPeek == null) {
				try {
					Log.debug(S_SLEEP_MESSAGE);
					Thread.sleep(333);
				} catch (Exception e) {
					Log.log("LegacyUpdater FAILED while sleeping thread.");
					Log.logException(e);
				}
			} else {
				dataQueue.drainTo(data);
				int count = 0;
				for(LegacyData[] ld : data) {
					if(ld.length > 0) {
						Log.debug(String.format(S_QUE_HANDLING, ld.length));
						handle(ld);
						count += ld.length;
					} else {
						running = false;
						Log.log("LegacyUpdater set running to FALSE.");
					}
				}
				Log.log(String.format(S_QUE_HANDLED, count));
				data.clear();
			}
		}
	}

	/**
	 * Operation 1 adds an insert, 2 an update and 3 a delete; any other value is skipped and not
	 * counted. Totals grow only when the commit succeeds. The batches are cleared either way, so
	 * failed rows are not run again with the next array.
	 */
	private void handle(LegacyData[] recievedData) {
		int s=0, u=0, d=0;
		for(LegacyData data : recievedData) {
			switch(data.operation) {
				case 1: // save
					save(data);
					s++;
					break;
				case 2: // update
					update(data);
					u++;
					break;
				case 3: // delete
					delete(data);
					d++;
					break;
				default:
					break;
			}
		}

		if(commitBatches()) {
			saveCount+=s;
			updateCount+=u;
			deleteCount+=d; 
			Log.debug(String.format(S_COMMITTED, s, saveCount, u, updateCount, d, deleteCount));
		} else {
			Log.log(String.format(S_COMMIT_FAILED, s, u, d));
		}

		try {
			PS_saveViolation.clearBatch();
			PS_updateViolation.clearBatch();
			PS_deleteViolations.clearBatch();
		} catch (Exception e) {
			Log.log("LegacyUpdater handle() FAILED to clearBatch().");
			Log.logException(e);
		}
	}
	
	/**
	 * These running totals are changed only on the writer thread and read by close after the join.
	 */
	private static int saveCount = 0;
	private static int updateCount = 0;
	private static int deleteCount = 0;
	private static long waitingForMySQL = 0l;
	
	/**
	 * Runs the insert, update and delete batches in that order, then commits. Any exception counts
	 * as failure and triggers a rollback.
	 */
	private boolean commitBatches() {
		boolean success = true;
		final long start = System.nanoTime();

		try {
			PS_saveViolation.executeBatch();
			PS_updateViolation.executeBatch();
			PS_deleteViolations.executeBatch();
			conn.commit();
		} catch (Exception e) {
			Log.log("LegacyUpdater commitBatches() did not obtain lock.");
			success = false;
			try {
				// Undoes the batches that did run, so the next commit does not take them along.
				conn.rollback();
			} catch (Exception e2) {
				Log.log("LegacyUpdater commitBatches() FAILED to roll back.");
				Log.logException(e2);
			}
		}

		waitingForMySQL += System.nanoTime() - start;
		return success;
	}
	
	/**
	 * Parameters follow the INSERT column order: user, risk, approved, handle, causes.
	 */
	private void save(LegacyData ld) {
		try {
			PS_saveViolation.setInt(1, ld.user_id);
			PS_saveViolation.setInt(2, ld.risk_id);
			PS_saveViolation.setBoolean(3, ld.approved);
			PS_saveViolation.setString(4, ld.pc_handle);
			PS_saveViolation.setString(5, ld.causes);
			PS_saveViolation.addBatch();
		} catch (Exception e) {
			Log.log("LegacyUpdater.save FAILED!");
			Log.logException(e);
		}
	}
	
	/**
	 * Only approved and causes change, and the row is matched by its legacy id.
	 */
	private void update(LegacyData ld) {
		try {
			PS_updateViolation.setBoolean(1, ld.approved);
			PS_updateViolation.setString(2, ld.causes);
			PS_updateViolation.setInt(3, ld.legacy_id);
			PS_updateViolation.addBatch();
		} catch (Exception e) {
			Log.log("LegacyUpdater.update FAILED!");
			Log.logException(e);
		}
	}

	private void delete(LegacyData ld) {
		try {
			PS_deleteViolations.setInt(1, ld.legacy_id);
			PS_deleteViolations.addBatch();
		} catch (Exception e) {
			Log.log("LegacyUpdater.delete FAILED!");
			Log.logException(e);
		}
	}

	// We make our own connection which we use to do transactions on.
	// Using the same connection for all statements lets us control the commit of each batch.
	private static final Connection conn = DB.getNewConnection();

	/**
	 * These statements are built with each updater, which needs getLegacyTable to work, so the
	 * listener's constructor has to set system and client first.
	 */
	private final PreparedStatement PS_saveViolation = DB.prepareStatementOnConnection(conn, "INSERT INTO `"
			+LegacyComparisonListener.getLegacyTable()+"` (user_id, risk_id, approved, preventive_check_handle, causes) VALUES (?, ?, ?, ?, ?);");
	private final PreparedStatement PS_updateViolation = DB.prepareStatementOnConnection(conn, "UPDATE `"
			+LegacyComparisonListener.getLegacyTable()+"` SET approved = ?, causes = ? WHERE `id`= ?;");
	private final PreparedStatement PS_deleteViolations = DB.prepareStatementOnConnection(conn, "DELETE FROM `"
			+LegacyComparisonListener.getLegacyTable()+"` WHERE `id` = ?;");

}
