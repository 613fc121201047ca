/*
 * Creates an in-memory H2 table, then on the event thread places a text field, a DBGrid and a
 * Refresh button in a frame and fills the grid once. Pressing Enter in the field calls llenarLista
 * with the field's text as the only parameter, so each new minimum replaces the query. Refresh
 * calls refreshData, which runs again whatever query ran last, including a sorted one.
 */
package com.vallavan.swingext.dbgrid;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Types;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Example: a DBGrid over an in-memory H2 table. The text field holds the minimum saldo; Enter runs
 * the query again with it, and Refresh runs the last query again.
 */
public class DBGridExample {
	private static final String SQL = "SELECT * FROM cuentas WHERE saldo > ?";

	public static void main(String[] args) throws Exception {
		// Every grid query uses this one connection, and the table is created and filled before
		// the UI is built, so the first fill finds it.
		final Connection connection = DriverManager.getConnection("jdbc:h2:mem:ejemplo");
		Statement st = connection.createStatement();
		st.execute("CREATE TABLE cuentas (nombre VARCHAR(30), alta DATE, ultimo_acceso TIMESTAMP,"
				+ " hora_corte TIME, activa BOOLEAN, saldo DECIMAL(10,2))");
		// The rows hold NULLs in the date, timestamp, time and boolean columns, so the grid also
		// shows empty cells of each kind.
		st.execute("INSERT INTO cuentas VALUES"
				+ " ('Ana', DATE '2021-03-15', TIMESTAMP '2026-11-30 09:15:00', TIME '18:00:00', TRUE, 1520.50),"
				+ " ('Luis', DATE '2019-07-01', NULL, TIME '17:30:00', FALSE, 80.00),"
				+ " ('Marta', NULL, TIMESTAMP '2026-12-01 14:42:10', NULL, TRUE, 310.75),"
				+ " ('Pedro', DATE '2024-01-20', TIMESTAMP '2026-10-05 08:00:00', TIME '16:00:00', NULL, 0.00),"
				+ " ('Sara', DATE '2022-11-09', TIMESTAMP '2026-12-10 19:05:33', TIME '20:15:00', TRUE, 2740.00)");

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final JTextField saldoMinimo = new JTextField("10");
				final DBGrid grid = new DBGrid();
				ActionListener llenar = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The text goes in as a String with target type DECIMAL, so the driver
						// does the conversion. With the initial "10", saldo > 10 keeps Ana, Luis,
						// Marta and Sara and drops Pedro at 0.00.
						grid.llenarLista(connection, SQL, new Object[] { saldoMinimo.getText() },
								new Integer[] { Types.DECIMAL });
					}
				};
				saldoMinimo.addActionListener(llenar);
				JButton refresh = new JButton("Refresh");
				refresh.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						grid.refreshData();
					}
				});

				JFrame frame = new JFrame("DBGrid");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(saldoMinimo, BorderLayout.NORTH);
				frame.add(grid, BorderLayout.CENTER);
				frame.add(refresh, BorderLayout.SOUTH);
				frame.setSize(700, 300);
				frame.setVisible(true);
				// Calling the listener directly with a null event does the first fill; the
				// listener never reads its event.
				llenar.actionPerformed(null);
			}
		});
	}
}
