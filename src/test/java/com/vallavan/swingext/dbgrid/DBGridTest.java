/*
 * Drives a DBGrid over the three-row database from DBGridWorkerTest.abrirBase. setUp fills it with
 * the rows whose saldo is above zero, ordered by nombre. Queries finish on a worker thread, so
 * every action goes through ejecutar: it runs the action on the event thread, then polls until the
 * table holds a different model object, and fails if it never does. The tests check labels and
 * classes, sorting by a clicked header, a refresh that keeps the selected row, and a newer query
 * winning over a slower one.
 */
package com.vallavan.swingext.dbgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DBGridTest {
	private Connection connection;
	private DBGrid grid;
	private JTable table;

	@Before
	public void setUp() throws Exception {
		connection = DBGridWorkerTest.abrirBase();
		grid = new DBGrid();
		table = grid.getTable();
		ejecutar(new Runnable() {
			public void run() {
				grid.llenarLista(connection, "SELECT * FROM cuentas WHERE saldo > ? ORDER BY nombre",
						new Object[] { BigDecimal.ZERO }, new Integer[] { Types.DECIMAL });
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		connection.close();
	}

	/** Runs accion on the event thread, then polls until the grid shows a new model. */
	private void ejecutar(final Runnable accion) throws Exception {
		final TableModel[] modelo = new TableModel[1];
		Runnable leer = new Runnable() {
			public void run() {
				modelo[0] = table.getModel();
			}
		};
		SwingUtilities.invokeAndWait(leer);
		TableModel anterior = modelo[0];
		SwingUtilities.invokeAndWait(accion);
		// Polls every 20 ms, up to 500 times, for about ten seconds in all. It stops as soon as
		// leer sees a new model instance, because DBGrid sets a fresh model for each result.
		for (int i = 0; i < 500 && modelo[0] == anterior; i++) {
			Thread.sleep(20);
			SwingUtilities.invokeAndWait(leer);
		}
		assertNotSame(anterior, modelo[0]);
	}

	private List<Object> nombres() {
		List<Object> nombres = new ArrayList<Object>();
		for (int row = 0; row < table.getRowCount(); row++) {
			nombres.add(table.getModel().getValueAt(row, 0));
		}
		return nombres;
	}

	@Test
	public void llenarListaShowsRowsNamesAndClasses() {
		assertEquals(Arrays.asList("a", "b", "c"), nombres());
		TableModel model = table.getModel();
		// H2 reports the label in upper case, and model index 3 is saldo.
		assertEquals("SALDO", model.getColumnName(3));
		assertEquals(Arrays.asList(String.class, java.sql.Date.class, Boolean.class, BigDecimal.class),
				Arrays.asList(model.getColumnClass(0), model.getColumnClass(1), model.getColumnClass(2),
						model.getColumnClass(3)));
		// Row 0 is 'a' with saldo 10. DECIMAL(10,2) returns scale 2, and BigDecimal.equals
		// compares scale, so the expected value must be "10.00".
		assertEquals(new BigDecimal("10.00"), model.getValueAt(0, 3));
	}

	@Test
	public void headerClickSortsByThatColumn() throws Exception {
		// Moving saldo to view position 0 checks that the click is mapped back to model index 3.
		// That gives ORDER BY 4, which sorts by saldo: c (5), a (10), b (20).
		table.moveColumn(3, 0);
		ejecutar(new Runnable() {
			public void run() {
				JTableHeader header = table.getTableHeader();
				Rectangle r = header.getHeaderRect(0);
				header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED,
						System.currentTimeMillis(), 0, r.x + 5, r.y + 5, 1, false));
			}
		});
		assertEquals(Arrays.asList("c", "a", "b"), nombres());
	}

	@Test
	public void refreshShowsNewRowsAndKeepsTheSelection() throws Exception {
		ejecutar(new Runnable() {
			public void run() {
				grid.sortByColumn(3);
			}
		});
		// In saldo order, row 1 is 'a'.
		grid.setSelectedRow(1);
		// The insert bypasses the grid. Its saldo of 1 sorts first and pushes 'a' to row 2, where
		// refreshData has to find it again by comparing every column value.
		connection.createStatement().execute("INSERT INTO cuentas (nombre, saldo) VALUES ('aa', 1)");
		ejecutar(new Runnable() {
			public void run() {
				grid.refreshData();
			}
		});
		assertEquals(Arrays.asList("aa", "c", "a", "b"), nombres());
		assertEquals(2, grid.getSelectedRow());
	}

	@Test
	public void newQueryReplacesASlowOne() throws Exception {
		// on a connection of its own, the slow query would end last if it were not interrupted
		final Connection otra = DBGridWorkerTest.abrirBase();
		ejecutar(new Runnable() {
			public void run() {
				grid.llenarLista(otra, "SELECT SLEEP(500) x", null, null);
				grid.llenarLista(connection, "SELECT nombre FROM cuentas WHERE saldo > ?",
						new Object[] { new BigDecimal(15) }, new Integer[] { Types.DECIMAL });
			}
		});
		// ejecutar returns at the first new model, so all worker threads are joined to make sure a
		// late slow result would already have appeared.
		DBGridWorkerTest.esperarWorkers();
		otra.close();
		// Only b has saldo above 15. The SLEEP result, with its single column x, never replaced
		// it.
		assertEquals(Arrays.asList("b"), nombres());
	}
}
