/*
 * Scroll pane that wraps a single-selection JTable with fixed column widths, striped rows and text
 * renderers for Boolean, SQL date, timestamp and time values. Tab and Shift+Tab move focus out of
 * the table instead of between cells. The grid listens to the table's focus and switches the
 * selection colour between a focused blue and gray. The remaining methods are null-guarded
 * wrappers over table queries and selection, plus a linear search of one model column.
 */
package com.vallavan.swingext.dbgrid;

import java.awt.Color;
import java.awt.Component;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class Grid extends JScrollPane implements FocusListener {
	private static final long serialVersionUID = 1L;

	protected JTable moTabla = null;
	/**
	 * Odd rows use this colour and even rows use white; setting it to null through setRowHighlight
	 * leaves the renderer's own backgrounds alone.
	 */
	protected Color rowHighlight = new Color(221, 221, 185);
	/**
	 * Used only while the table has focus; focusLost switches the selection background to gray.
	 */
	protected Color selectionBackground = new Color(49, 106, 197);

	/**
	 * Shared by every renderer of every grid, so each renderer applies its own pattern again right
	 * before each format call.
	 */
	private static SimpleDateFormat moSimpleDateFormat = new SimpleDateFormat();
	/**
	 * Reusable Date: Timestamp and Time values are copied into it by their millisecond value
	 * before formatting.
	 */
	private static Date auxDate = new Date();
	
	public Grid() {
		super();
		this.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.gray, 1),
				BorderFactory.createLineBorder(Color.white, 1)
			)
		);
		
		getVerticalScrollBar().setFocusable(false);
		getHorizontalScrollBar().setFocusable(false);

	    moTabla = new JTable() {
			private static final long serialVersionUID = 1L;

			// Selected cells keep the selection colours. Other cells are striped by view row: row
			// 0 white, row 1 rowHighlight, row 2 white.
			public Component prepareRenderer(TableCellRenderer renderer,
			                                 int row, int column) {
	            Component comp = super.prepareRenderer(renderer, row, column);
	            //  Color row based on its index
	            if ((rowHighlight != null) && !isCellSelected(row, column))
	            {
	                if (row % 2 == 0) {
	                	comp.setBackground(Color.white);
	                } else {
	                	comp.setBackground(rowHighlight);
	                }
	                return comp;
	            }
	            return comp;
	        }
	    };
	    // Columns keep their widths and the horizontal scrollbar appears instead of squeezing them
	    // to fit.
	    moTabla.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	    moTabla.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

	    // cambiar los bindings del control tab
		KeyStroke ksTab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB,
	                InputEvent.SHIFT_DOWN_MASK, false);
		// Replaces the table's default Tab/Shift+Tab bindings in this input map, which would move
		// between cells.
		moTabla.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ksTab, "shifttab");
		moTabla.getActionMap().put("shifttab", this.new ShiftTabAction() );

		ksTab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0, false);
		moTabla.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ksTab, "tab");
		moTabla.getActionMap().put("tab", this.new TabAction() );

		// Listens to the table rather than the scroll pane, because the table is what actually
		// takes focus.
		moTabla.addFocusListener(this);

		// necesitamos un renderer para que nos muestra string en vez de un checkbox
		moTabla.setDefaultRenderer(Boolean.class, new BooleanCellRenderer() );
		// JTable picks these by the model's getColumnClass, so a column that reports Object uses
		// none of them.
		moTabla.setDefaultRenderer(java.sql.Date.class, new DateCellRenderer() );
		moTabla.setDefaultRenderer(Timestamp.class, new TimestampCellRenderer() );
		moTabla.setDefaultRenderer(Time.class, new TimeCellRenderer() );
		this.setViewportView(moTabla);
	}
	/**
	 * Passes focus on to the table so that key bindings and the focused selection colour apply.
	 */
	public void requestFocus() {
		super.requestFocus();
		moTabla.requestFocus();
	}
	public void setRowHighlight(Color rowHighlight) {
		this.rowHighlight = rowHighlight;
	}
	
	private class TabAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			// Move focus to the next component in the focus traversal cycle
			Component c = (Component) e.getSource();
			c.transferFocus();
		}

	}

	private class ShiftTabAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			// Move focus to the previous component in the focus traversal cycle
			Component c = (Component) e.getSource();
			c.transferFocusBackward();
		}

	}

	public void focusGained(FocusEvent e) {
		if (moTabla == null) {
			return;
		}
		moTabla.setSelectionBackground(selectionBackground);
	}

	public void focusLost(FocusEvent e) {
		if (moTabla == null) {
			return;
		}
		moTabla.setSelectionBackground(SystemColor.gray);
	}

	public JTable getTable() {
		return moTabla;
	}

	public boolean isEmpty() {
		if (moTabla == null) {
			return true;
		}
		TableModel model = moTabla.getModel();
		if (model == null) {
			return true;
		}
		if (model.getRowCount() == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Returns null both when there is no table and when no column matches the identifier.
	 */
	public TableColumn getColumn(Object identifier) {
		if (moTabla == null) {
			return null;
		}
		try {
			return moTabla.getColumn(identifier);
		} catch (IllegalArgumentException e) {
			// JTable.getColumn throws for an unknown identifier
			return null;
		}
	}

	/**
	 * Returns -1 when there is no table or column.
	 */
	public int getColumnIndexModel(Object identifier) {
		TableColumn c = getColumn(identifier);
		if (c == null) {
			return -1;
		}
		return c.getModelIndex();
	}

	/**
	 * The view position differs from the model index once the user has moved columns; -1 when no
	 * column matches.
	 */
	public int getColumnIndexView(Object identifier) {
		TableColumn c = getColumn(identifier);
		if (c == null) {
			return -1;
		}
		return moTabla.convertColumnIndexToView(c.getModelIndex());
	}

	public int getRowCount() {
		if (moTabla == null) {
			return 0;
		}

		return moTabla.getRowCount();
	}

	public int getSelectedRow() {
		return moTabla.getSelectedRow();
	}

	public int[] getSelectedRows() {
		if (moTabla == null) {
			return null;
		}

		return moTabla.getSelectedRows();
	}

	/**
	 * Replaces any selection with this single view row and scrolls its first cell, including
	 * spacing, into view.
	 */
	public void setSelectedRow(int rowIndex) {
		if (moTabla == null) {
			return;
		}
		ListSelectionModel lsm = moTabla.getSelectionModel();
		if (lsm == null) {
			return;
		}
		lsm.setSelectionInterval(rowIndex, rowIndex);
		moTabla.scrollRectToVisible(moTabla.getCellRect(rowIndex, 0, true));
	}

	public Object getValueAt(int row, int column) {
		if (moTabla == null) {
			return null;
		}

		return moTabla.getValueAt(row, column);
	}

	public int getSelectionCount() {
		if (moTabla == null) {
			return 0;
		}

		return moTabla.getSelectedRowCount();
	}

	/**
	 * Compares with equals() and skips nulls, so a null searchValue is never found.
	 */
	public int findValue(Object searchValue, int columnModelIndex) {
		if (isEmpty()) {
			return -1;
		}

		Object gridValue = null;

		for (int rowIndex = 0; rowIndex < moTabla.getRowCount(); rowIndex++) {
			gridValue = moTabla.getModel().getValueAt(rowIndex, columnModelIndex);
			if (gridValue == null) {
				continue;
			}
			if (gridValue.equals(searchValue)) {
				return rowIndex;
			}
		}

		return -1;
	}

   /**
    * Shows text instead of a checkbox: null gives empty, FALSE gives "No", and any other non-null
    * value gives the affirmative word, centred.
    */
   protected class BooleanCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

		public BooleanCellRenderer() { 
			super();
			setHorizontalAlignment(DefaultTableCellRenderer.CENTER); }
	    protected void setValue(Object value) {
	        if (value == null) {
	            setText("");
	        }
	        else if (Boolean.FALSE.equals(value)) {
	            setText("No");
	        }
	        else {
	            setText("S\u00ed");
	        }
	    }
	}

   protected class DateCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

		public DateCellRenderer() {
			super();
			setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
		}
	    protected void setValue(Object value) {
	        if (value == null) {
	            setText("");
	        }
	        else {
	        	// Applied again on each call because other renderers change the pattern of the
	        	// shared formatter.
	        	moSimpleDateFormat.applyPattern("dd/MM/yyyy");
	        	try {
		            // A value that is not a java.sql.Date throws ClassCastException, which is
		            // printed, and the label keeps its previous text.
		            setText(moSimpleDateFormat.format((java.sql.Date) value));
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
	    }
	}

   protected class TimestampCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

		public TimestampCellRenderer() {
			super();
			setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
		}
	    protected void setValue(Object value) {
	        if (value == null) {
	            setText("");
	        }
	        else {
	        	// 24-hour time with seconds; milliseconds and nanoseconds of the Timestamp are not
	        	// shown.
	        	moSimpleDateFormat.applyPattern("dd/MM/yyyy HH:mm:ss");
	        	try {
	        		auxDate.setTime(((Timestamp) value).getTime());
		            setText(moSimpleDateFormat.format(auxDate));
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
	    }
	}

   protected class TimeCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

		public TimeCellRenderer() { 
			super();
			setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
		}
	    protected void setValue(Object value) {
	        if (value == null) {
	            setText("");
	        }
	        else {
	        	// Shows only hours, minutes and seconds in 24-hour form; any date part held in the
	        	// Time value is ignored.
	        	moSimpleDateFormat.applyPattern("HH:mm:ss");
	        	try {
	        		auxDate.setTime(((Time) value).getTime());
		            setText(moSimpleDateFormat.format(auxDate));
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
	    }
	}

}
