/*
 * Runs one SQL query on a daemon background thread started by the constructor, then reports back
 * on the Swing event thread through finished() or onError(). The constructor puts the SQL,
 * parameters, parameter types and operation id into a map. The worker thread, holding the
 * instance's lock, prepares and runs the statement and adds the statement and result set to that
 * same map. The public getters read the map through getSharedData, which joins the worker until
 * its thread reference is cleared, so callers see results only after the query has ended.
 * interrupt() sets a cancel flag that both callbacks check before calling the subclass.
 */
package com.vallavan.swingext.dbgrid;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

abstract class DBGridWorker {
	/**
	 * Operation ids passed as opID and returned by getOperacionID; this class stores them but
	 * never acts on them.
	 */
	public final static int LLENAR_LISTA = 0;
	public final static int REFRESH_DATA = 1;
	public final static int SORT_BY_COLUMN = 2;
	
	private static Logger logger = Logger.getLogger("DBGridWorker");
	private Connection connection = null;

	/**
	 * Holds the inputs and, after a successful query, "preparedStatement" and "resultSet"; the
	 * worker writes it while holding the instance's lock, and getSharedData reads it only after
	 * the worker has cleared its thread reference.
	 */
	private HashMap hmSharedData = new HashMap();

	private String msgError = null;
	/**
	 * Volatile because it is set on the caller's thread and read by the callbacks on the event
	 * thread.
	 */
	private volatile boolean cancelado = false;
	
	private DBGridWorkerThread threadDBGridWorker; // objeto compartido
	// envuelvo la referencia al Thread real (compartido) en una clase que
	// haga synchronized los metodos
	private static class DBGridWorkerThread {
		private Thread thread;
		DBGridWorkerThread(Thread t) {
			thread = t;
		}
		synchronized Thread get() {
			return thread;
		}
		synchronized boolean isAlive() {
			if (thread == null) { 
				return false;
			}
			return thread.isAlive();
		}
		synchronized void interrupt() {
			if (thread == null) {
				return;
			}
			thread.interrupt();
		}
		synchronized void clear() {
			thread = null;
		}
	}

	private long threadIdAux = 0;


	
	/**
	 * Reads the thread under the lock. Null means the worker is done and the map is complete;
	 * otherwise it joins and checks again. If interrupted while waiting, it restores the interrupt
	 * flag and returns null.
	 */
	private Object getSharedData(String key) {
		// usa join como primitiva de sincronizacion para recoger los datos
		while (true) {
			Thread t = null;
			// esto tiene que ser sincronizado con el metodo run
			// del thread ya que se usa como objeto compartido
			synchronized (this) {
				t = threadDBGridWorker.get();
				if (t == null) {
					return hmSharedData.get(key);
				}
			}
			
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}

	public String getSQL() {
		return (String) getSharedData("sql");
	}

	public Object[] getParamValues() {
		return (Object[]) getSharedData("paramValues");
	}

	public Integer[] getTargetSQLTypes() {
		return (Integer[]) getSharedData("targetSQLTypes");
	}

	public PreparedStatement getPreparedStatement() {
		return (PreparedStatement) getSharedData("preparedStatement");
	}

	public ResultSet getResultSet() {
		return (ResultSet) getSharedData("resultSet");
	}
	
	/**
	 * The constructor always stores "operacion", so -1 appears only when the wait in getSharedData
	 * was interrupted.
	 */
	public int getOperacionID() {
		Integer operacion = (Integer) getSharedData("operacion");
		if (operacion == null) {
			return -1;
		} else {
			return operacion.intValue();
		}
	}

	/**
	 * On success the statement stays open and is passed on through the map together with its
	 * result set.
	 */
	private void executeQuery() throws SQLException, InterruptedException {
		long tiempo = System.currentTimeMillis();
		PreparedStatement preparedStatement = null;
		try {
			String sql = (String) hmSharedData.get("sql");
			Object[] paramValues = (Object[]) hmSharedData.get("paramValues");
			Integer[] targetSQLTypes = (Integer[]) hmSharedData.get("targetSQLTypes");
			preparedStatement = connection.prepareStatement(sql, 
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			if ((paramValues != null) && (targetSQLTypes != null)) {
				// JDBC positions are 1-based, so element i binds to position i+1; targetSQLTypes
				// must be at least as long as paramValues.
				for (int i = 0; i < paramValues.length; i++) {
					preparedStatement.setObject(i + 1, paramValues[i], targetSQLTypes[i].intValue());
				}
			}
		
			ResultSet resultSet = preparedStatement.executeQuery();
			hmSharedData.put("preparedStatement", preparedStatement);
			hmSharedData.put("resultSet", resultSet);
		} catch (SQLException | RuntimeException e) {
			// no caller gets the statement of a failed query, so it is closed here
			if (preparedStatement != null) {
				preparedStatement.close();
			}
			throw e;
		} finally {
			tiempo = System.currentTimeMillis() - tiempo;
			logger.info("executeQuery: " + tiempo + " ms [id:" + threadIdAux + "]");
		}
	}

	public abstract void finished();
	public abstract void onError(String msg);

	/**
	 * The flag is set before interrupting, so a callback already queued on the event thread still
	 * sees it and stays silent.
	 */
	public void interrupt() {
		cancelado = true;
		if (threadDBGridWorker != null) {
			threadDBGridWorker.interrupt();
		}
		logger.info("interrupt:  [id:" + threadIdAux + "]");
	}
	
	public boolean isAlive() {
		if (threadDBGridWorker == null) {
			return false;
		}
		return threadDBGridWorker.isAlive();
	}
	
	public DBGridWorker(Connection connection,
			String sql,
			Object[] paramValues,
			Integer[] targetSQLTypes,
			int opID) {
		this.connection = connection;
		hmSharedData.put("sql", sql);
		hmSharedData.put("paramValues", paramValues);
		hmSharedData.put("targetSQLTypes", targetSQLTypes);
		hmSharedData.put("operacion", new Integer(opID));
		Runnable doFinished = new Runnable() {
			public void run() {
				// si fue interrumpido
				// no mostrar nada
				logger.info("doFinished: " + " [id:" + threadIdAux + ", " + cancelado + "]");
				if (cancelado) {
					return;
				}
				finished();
			}
		};
		Runnable doOnError = new Runnable() {
			public void run() {
				// si fue interrumpido
				// no mostrar nada
				logger.info("doOnError: " + " [id:" + threadIdAux + ", " + cancelado + "]");
				if (cancelado) {
					return;
				}
				onError(msgError);
			}
		};
		// Holding the instance lock for the whole query keeps getSharedData from reading a
		// half-filled map.
		Runnable doExecuteQuery = new Runnable() {
			public void run() {
				// necesito sincronizar este metodo ya que se usa como objeto lock
				// para operaciones en hashmap
				synchronized (DBGridWorker.this) {
					try {
						// Any exception becomes msgError; one without a message gives its class name.
						executeQuery();
					} catch (Exception e) {
						msgError = (e.getMessage() != null) ? e.getMessage() : e.toString();
						e.printStackTrace();
					} finally {
						// Clearing happens inside the lock, so any reader that sees null also sees
						// the final map; dropping the connection makes each worker good for one
						// query only.
						threadDBGridWorker.clear();
						// quitamos esta referencia para que la liberara el GC
						DBGridWorker.this.connection = null;
					}
				}
				// The callback is chosen after the lock is released; a null msgError means the
				// query succeeded.
				if (msgError == null) {
					SwingUtilities.invokeLater(doFinished);
				} else {
					SwingUtilities.invokeLater(doOnError);
				}
			}
		};
		// The clock value serves only as an id in thread names and log lines.
		threadIdAux = System.currentTimeMillis();
		Thread t = new Thread(doExecuteQuery);
		t.setName("DBGridWorkerThread-" + threadIdAux);
		t.setDaemon(true);
		threadDBGridWorker = new DBGridWorkerThread(t);
		t.start();
		logger.info("DBGridWorkerThread.start()...  [id:" + threadIdAux + "]");
	}

}
