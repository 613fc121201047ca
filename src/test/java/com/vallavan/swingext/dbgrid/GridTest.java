/*
 * Tests Grid on its own, with no database, by putting a DefaultTableModel on its table. The grid
 * helper lets a test fix each column's class, so renderers chosen by class can be checked. render
 * prepares a cell the way painting would, so the component it returns carries the background and
 * text that Grid sets. Tests cover row striping and highlight, formatting of booleans, dates,
 * timestamps and times, the Tab keys, selection colour as focus changes, and lookups by model
 * index after columns move.
 */
package com.vallavan.swingext.dbgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class GridTest {

	private static Grid grid(Object[][] rows, Object[] columns, final Class<?>... clases) {
		Grid grid = new Grid();
		grid.getTable().setModel(new DefaultTableModel(rows, columns) {
			private static final long serialVersionUID = 1L;

			public Class<?> getColumnClass(int column) {
				// When no classes are given, every column reports Object, as DefaultTableModel
				// does by default.
				return clases.length > 0 ? clases[column] : Object.class;
			}
		});
		return grid;
	}

	private static Component render(JTable table, int row, int column) {
		return table.prepareRenderer(table.getCellRenderer(row, column), row, column);
	}

	@Test
	public void alternatesRowColoursAndKeepsSelection() {
		Grid grid = grid(new Object[][] { { "a" }, { "b" }, { "c" } }, new Object[] { "x" });
		JTable table = grid.getTable();
		// Even rows are white and odd rows another colour. setRowHighlight replaces the odd-row
		// colour, and a selected row takes the table's selection background instead.
		assertEquals(Color.white, render(table, 0, 0).getBackground());
		assertEquals(new Color(221, 221, 185), render(table, 1, 0).getBackground());
		grid.setRowHighlight(Color.pink);
		assertEquals(Color.pink, render(table, 1, 0).getBackground());
		grid.setSelectedRow(1);
		assertEquals(table.getSelectionBackground(), render(table, 1, 0).getBackground());
	}

	@Test
	public void rendersBooleansDatesTimestampsAndTimes() {
		// Calendar months start at zero, hence the MARCH constant; 14:07:09 is the time-of-day
		// part the expected strings show.
		Calendar c = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 7, 9);
		long ms = c.getTimeInMillis();
		Grid grid = grid(new Object[][] {
				{ Boolean.TRUE, new java.sql.Date(ms), new Timestamp(ms), new Time(ms) },
				{ Boolean.FALSE, null, null, null } },
				new Object[] { "b", "d", "ts", "t" },
				Boolean.class, java.sql.Date.class, Timestamp.class, Time.class);
		JTable table = grid.getTable();
		// Dates are expected day first, then month, then year, and null cells render as empty
		// text.
		String[][] esperado = { { "S\u00ed", "05/03/2024", "05/03/2024 14:07:09", "14:07:09" },
				{ "No", "", "", "" } };
		for (int row = 0; row < 2; row++) {
			for (int column = 0; column < 4; column++) {
				assertEquals(esperado[row][column], ((JLabel) render(table, row, column)).getText());
			}
		}
	}

	@Test
	public void tabAndShiftTabLeaveTheTable() {
		JTable table = new Grid().getTable();
		final StringBuilder llamadas = new StringBuilder();
		// The action event's source receives the focus calls, so a component that only records
		// them shows which way each key moved focus.
		JComponent source = new JComponent() {
			private static final long serialVersionUID = 1L;

			public void transferFocus() {
				llamadas.append("forward ");
			}

			public void transferFocusBackward() {
				llamadas.append("backward");
			}
		};
		for (String key : new String[] { "TAB", "shift TAB" }) {
			// Finds the action bound to each key in the ancestor input map and runs it directly,
			// so no window or real focus is needed.
			Object name = table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
					.get(KeyStroke.getKeyStroke(key));
			table.getActionMap().get(name).actionPerformed(new ActionEvent(source, 0, key));
		}
		assertEquals("forward backward", llamadas.toString());
	}

	@Test
	public void selectionTurnsGrayWithoutFocus() {
		Grid grid = new Grid();
		JTable table = grid.getTable();
		// Calls the listener methods directly. Losing focus turns the selection background gray,
		// and gaining focus sets a fixed colour again.
		grid.focusLost(new FocusEvent(table, FocusEvent.FOCUS_LOST));
		assertEquals(SystemColor.gray, table.getSelectionBackground());
		grid.focusGained(new FocusEvent(table, FocusEvent.FOCUS_GAINED));
		assertEquals(new Color(49, 106, 197), table.getSelectionBackground());
	}

	@Test
	public void selectsAndFindsByModelIndex() {
		Grid grid = grid(new Object[][] { { "a", 1 }, { "b", 2 }, { "c", null } },
				new Object[] { "letra", "numero" });
		grid.setSelectedRow(2);
		assertEquals(2, grid.getSelectedRow());
		assertEquals(1, grid.getSelectionCount());

		// With numero moved to view 0, findValue still takes model column indexes: value 2 in
		// column 1 is row 1. null is not found even though row 2 holds one, and getColumnIndexView
		// reports the moved position.
		grid.getTable().moveColumn(1, 0);
		assertEquals(1, grid.findValue(2, 1));
		assertEquals(1, grid.findValue("b", 0));
		assertEquals(-1, grid.findValue(null, 1));
		assertEquals(-1, grid.findValue("z", 0));
		assertEquals(1, grid.getColumnIndexModel("numero"));
		assertEquals(0, grid.getColumnIndexView("numero"));
		assertEquals(-1, grid.getColumnIndexModel("nada"));
		assertEquals(-1, grid.getColumnIndexView("nada"));

		// A grid with no rows counts as empty.
		assertTrue(grid(new Object[0][0], new Object[] { "x" }).isEmpty());
	}
}
