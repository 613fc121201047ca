package com.vallavan.swingext.dbgrid;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

/**
 * Grid filled by a JDBC query that a DBGridWorker runs off the event thread. A click on a column
 * header orders the rows by that column.
 */
public class DBGrid extends Grid {
	/**
	 * The worker runs the query off the event thread, but finished() calls mostrar, which changes
	 * the table, so finished() is expected on the event thread.
	 */
	private static final long serialVersionUID = 1L;

	private Connection connection = null;
	private String sql = null;
	private Object[] paramValues = null;
	private Integer[] targetSQLTypes = null;
	// la consulta que se ejecuto por ultima vez, ordenada o no
	private String sqlActual = null;
	/**
	 * Only the newest worker is kept. Starting another query interrupts it, and an interrupted
	 * worker calls neither finished() nor onError().
	 */
	private DBGridWorker worker = null;
	private PreparedStatement preparedStatement = null;
	private Object[] filaSeleccionada = null;

	public DBGrid() {
		super();
		moTabla.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int column = moTabla.getTableHeader().columnAtPoint(e.getPoint());
				if (column >= 0) {
					sortByColumn(moTabla.convertColumnIndexToModel(column));
				}
			}
		});
	}

	public void llenarLista(Connection connection, String sql, Object[] paramValues,
			Integer[] targetSQLTypes) {
		this.connection = connection;
		this.sql = sql;
		this.paramValues = paramValues;
		this.targetSQLTypes = targetSQLTypes;
		ejecutar(sql, DBGridWorker.LLENAR_LISTA);
	}

	/**
	 * Runs the last query again and selects again the row that was selected, if it is still there.
	 */
	public void refreshData() {
		int row = getSelectedRow();
		// Copy the row's values before the query runs, because the new model replaces the one they
		// come from.
		filaSeleccionada = (row < 0) ? null : leerFila(row);
		ejecutar(sqlActual, DBGridWorker.REFRESH_DATA);
	}

	/**
	 * The column position is an int, so it is written into the SQL; the values stay parameters.
	 */
	public void sortByColumn(int columnModelIndex) {
		// ORDER BY takes a 1-based column position, so model column 0 becomes ORDER BY 1. The base
		// sql is always the one wrapped, so a second sort replaces the first instead of nesting
		// it. The same parameters are bound again.
		ejecutar("SELECT * FROM (" + sql + ") t ORDER BY " + (columnModelIndex + 1),
				DBGridWorker.SORT_BY_COLUMN);
	}

	private void ejecutar(String sqlEjecutar, int operacion) {
		// Until llenarLista supplies a connection, refreshes and header clicks do nothing.
		if (connection == null) {
			return;
		}
		// un resultado que llega tarde no reemplaza a uno mas nuevo
		if (worker != null) {
			worker.interrupt();
		}
		// Set before the worker runs, so refreshData repeats a sorted query with its ordering.
		sqlActual = sqlEjecutar;
		worker = new DBGridWorker(connection, sqlEjecutar, paramValues, targetSQLTypes, operacion) {
			public void finished() {
				mostrar(this);
			}

			public void onError(String msg) {
				JOptionPane.showMessageDialog(DBGrid.this, msg, "Error", JOptionPane.ERROR_MESSAGE);
			}
		};
	}

	private void mostrar(DBGridWorker w) {
		try {
			// Set the new model before closing the old statement, so the table never reads a
			// closed result set.
			moTabla.setModel(new ResultSetTableModel(w.getResultSet()));
			if (preparedStatement != null) {
				preparedStatement.close();
			}
			preparedStatement = w.getPreparedStatement();
		} catch (SQLException e) {
			w.onError(e.getMessage());
			// On failure the earlier selection is not restored.
			return;
		}
		if ((w.getOperacionID() == DBGridWorker.REFRESH_DATA) && (filaSeleccionada != null)) {
			// Arrays.equals compares every column. The first row equal to the saved values is
			// selected. If no row matches, nothing is selected.
			for (int row = 0; row < getRowCount(); row++) {
				if (Arrays.equals(filaSeleccionada, leerFila(row))) {
					setSelectedRow(row);
					break;
				}
			}
		}
	}

	/**
	 * Reads by model column, so the order of columns in the view does not matter.
	 */
	private Object[] leerFila(int row) {
		Object[] fila = new Object[moTabla.getModel().getColumnCount()];
		for (int column = 0; column < fila.length; column++) {
			fila[column] = moTabla.getModel().getValueAt(row, column);
		}
		return fila;
	}

	/**
	 * Reads a scrollable ResultSet in place.
	 */
	private static class ResultSetTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		private ResultSet resultSet;
		private int rowCount;
		private String[] nombres;
		private Class<?>[] clases;

		ResultSetTableModel(ResultSet resultSet) throws SQLException {
			this.resultSet = resultSet;
			resultSet.last();
			// The number of the last row is the row count. An empty result gives 0.
			rowCount = resultSet.getRow();
			ResultSetMetaData metaData = resultSet.getMetaData();
			nombres = new String[metaData.getColumnCount()];
			clases = new Class<?>[nombres.length];
			for (int i = 0; i < nombres.length; i++) {
				// The label rather than the name, so column aliases show as headers.
				nombres[i] = metaData.getColumnLabel(i + 1);
				try {
					clases[i] = Class.forName(metaData.getColumnClassName(i + 1));
				} catch (ClassNotFoundException e) {
					// A class name that cannot be loaded makes the column plain Object.
					clases[i] = Object.class;
				}
			}
		}

		public int getRowCount() {
			return rowCount;
		}

		public int getColumnCount() {
			return nombres.length;
		}

		public String getColumnName(int column) {
			return nombres[column];
		}

		public Class<?> getColumnClass(int column) {
			return clases[column];
		}

		public Object getValueAt(int row, int column) {
			try {
				// Every cell read moves the shared cursor. A read that fails shows as an empty
				// (null) cell.
				resultSet.absolute(row + 1);
				return resultSet.getObject(column + 1);
			} catch (SQLException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
}
