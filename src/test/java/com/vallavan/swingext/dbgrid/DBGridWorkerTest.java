/*
 * Tests DBGridWorker directly through a subclass whose finished and onError callbacks record an
 * event and release a latch. The tests only construct a worker and then wait, which shows that the
 * constructor alone starts the query. Each test gets a fresh database from abrirBase; DBGridTest
 * also uses that method and esperarWorkers.
 */
package com.vallavan.swingext.dbgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DBGridWorkerTest {
	private Connection connection;
	/**
	 * The callbacks write to this list and the test thread reads it, so access is synchronized.
	 */
	private final List<String> eventos = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * A count of one: the first callback releases the test, and any second callback would still
	 * appear in eventos.
	 */
	private final CountDownLatch fin = new CountDownLatch(1);

	/** A new in-memory H2 database with three rows and a SLEEP(ms) function. */
	static Connection abrirBase() throws SQLException {
		// An unnamed H2 in-memory URL gives each connection a private database, so tests never
		// share rows.
		Connection connection = DriverManager.getConnection("jdbc:h2:mem:");
		Statement st = connection.createStatement();
		st.execute("CREATE TABLE cuentas (nombre VARCHAR(20), alta DATE, activa BOOLEAN, saldo DECIMAL(10,2))");
		st.execute("INSERT INTO cuentas VALUES ('b', DATE '2024-01-02', TRUE, 20),"
				+ " ('c', NULL, FALSE, 5), ('a', DATE '2023-05-06', NULL, 10)");
		// Maps SQL SLEEP(ms) to Thread.sleep, so a query can be made to stall for a chosen number
		// of milliseconds.
		st.execute("CREATE ALIAS SLEEP FOR 'java.lang.Thread.sleep'");
		return connection;
	}

	/** Joins every worker thread, then lets the event thread run what they posted. */
	static void esperarWorkers() throws Exception {
		// Finds worker threads by name among all live threads, waits up to 10 s for each, and
		// fails if one is still running.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("DBGridWorkerThread-")) {
				t.join(10000);
				assertFalse(t.isAlive());
			}
		}
		// The event queue runs in order, so this empty task runs only after everything the joined
		// workers posted before it.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	@Before
	public void setUp() throws SQLException {
		connection = abrirBase();
	}

	@After
	public void tearDown() throws SQLException {
		connection.close();
	}

	private DBGridWorker worker(String sql, Object[] paramValues, Integer[] targetSQLTypes) {
		return new DBGridWorker(connection, sql, paramValues, targetSQLTypes, DBGridWorker.LLENAR_LISTA) {
			public void finished() {
				// Records whether finished ran on the event thread.
				eventos.add("finished " + SwingUtilities.isEventDispatchThread());
				fin.countDown();
			}

			public void onError(String msg) {
				eventos.add("error " + msg);
				fin.countDown();
			}
		};
	}

	@Test
	public void bindsParametersAndFinishesOnTheEventThread() throws Exception {
		// Only b passes. c has saldo 5, and a has activa NULL, which does not match = TRUE.
		DBGridWorker w = worker("SELECT nombre FROM cuentas WHERE saldo > ? AND activa = ?",
				new Object[] { new BigDecimal(6), Boolean.TRUE },
				new Integer[] { Types.DECIMAL, Types.BOOLEAN });
		assertTrue(fin.await(10, TimeUnit.SECONDS));
		assertEquals("[finished true]", eventos.toString());
		ResultSet rs = w.getResultSet();
		assertTrue(rs.first());
		assertEquals("b", rs.getString(1));
		assertFalse(rs.next());
	}

	@Test
	public void badSqlReportsTheDatabaseMessage() throws Exception {
		String sql = "SELECT nada FROM cuentas";
		String esperado = null;
		try {
			// Takes H2's own message for the unknown column, so the test checks that the worker
			// passes the text on unchanged without depending on its wording.
			connection.prepareStatement(sql);
			fail();
		} catch (SQLException e) {
			esperado = e.getMessage();
		}
		DBGridWorker w = worker(sql, null, null);
		assertTrue(fin.await(10, TimeUnit.SECONDS));
		assertEquals(Collections.singletonList("error " + esperado), eventos);
		assertNull(w.getResultSet());
	}

	@Test
	public void interruptedWorkerCallsNoCallback() throws Exception {
		// The 2 s sleep keeps the query running when the interrupt arrives. After the thread ends,
		// no event may have been recorded.
		worker("SELECT SLEEP(2000)", null, null).interrupt();
		esperarWorkers();
		assertEquals(Collections.emptyList(), eventos);
	}

	@Test
	public void getResultSetWaitsForASlowQuery() throws Exception {
		DBGridWorker w = worker("SELECT nombre, SLEEP(300) FROM cuentas WHERE nombre = ?",
				new Object[] { "c" }, new Integer[] { Types.VARCHAR });
		// The thread is still running when getResultSet is called. The assertions that follow show
		// that the call returned a result that can be read.
		assertTrue(w.isAlive());
		ResultSet rs = w.getResultSet();
		assertTrue(rs.first());
		assertEquals("c", rs.getString(1));
	}
}
