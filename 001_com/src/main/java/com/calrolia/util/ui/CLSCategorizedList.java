/*
 * Shows categories and their items as rows of one flat Swing list model, with each heading
 * followed by its items while it is expanded. Folding removes the items from the model but keeps
 * them in the category's own list, so getAllItems and getCheckedItems still return folded items.
 * Mouse and key listeners turn clicks and keys into folding, check toggles and listener callbacks,
 * and the renderer draws each row from that row's state. Row indices shift whenever a category
 * folds, so rows are looked up with indexOf each time instead of storing indices.
 */
package com.calrolia.util.ui;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A list of items under category headings. An item is a label or a check box; a click on a heading folds or
 * unfolds its items. Listeners hear of each selection and check, and of a double-click or Enter on an item as
 * processSelections.
 */
public class CLSCategorizedList extends JList<CLSCategorizedList.ListComponent> {

	public static enum ListItemType {
		LABEL, CHECKBOX
	}

	/**
	 * itemSelected gets null and -1 when the selection clears, and is called again with the
	 * toggled row after each check toggle.
	 */
	public interface CategorizedListListener {
		void itemSelected(CLSCategorizedList list, ListComponent item, int index);

		void processSelections();
	}

	/**
	 * Empty implementation, so a listener overrides only the callback it needs.
	 */
	public static class CategorizedListAdapter implements CategorizedListListener {
		public void itemSelected(CLSCategorizedList list, ListComponent item, int index) {
		}

		public void processSelections() {
		}
	}

	/** A row of the list: a category heading or an item. */
	public abstract class ListComponent {
		protected final String text;

		ListComponent(String text) {
			this.text = text;
		}

		/**
		 * The index is looked up on every call because folding shifts rows; a folded item has
		 * index -1, for which isSelectedIndex returns false.
		 */
		public boolean isSelected() {
			return isSelectedIndex(model.indexOf(this));
		}
	}

	public class ListCategory extends ListComponent {
		/**
		 * Every item of the category, shown or not; the model holds them only while the category
		 * is expanded.
		 */
		private final List<ListItem> items = new ArrayList<>();
		private boolean bExpanded;

		ListCategory(String name, boolean bExpanded) {
			super(name);
			this.bExpanded = bExpanded;
		}

		/**
		 * When expanded, the item goes right after the category's earlier items: with the heading
		 * at index 3 and this as the second item, it is inserted at 3 + 2 = 5.
		 */
		public ListItem addItem(ListItemType type, String text, Object value) {
			ListItem item = new ListItem(type, text, value);
			items.add(item);
			if (bExpanded) {
				model.add(model.indexOf(this) + items.size(), item);
			}
			return item;
		}

		/**
		 * Expanding inserts the items in order right below the heading, and collapsing removes
		 * each one by identity. The only caller, the mouse listener, passes the opposite of the
		 * current state, so items are never inserted twice.
		 */
		private void setExpanded(boolean bExpand) {
			bExpanded = bExpand;
			int index = model.indexOf(this) + 1;
			for (ListItem item : items) {
				if (bExpand) {
					model.add(index++, item);
				} else {
					model.removeElement(item);
				}
			}
		}
	}

	public class ListItem extends ListComponent {
		private final ListItemType type;
		private final Object value;
		/**
		 * A disabled item is drawn greyed and ignores double-clicks and check toggles, but it can
		 * still be selected.
		 */
		private boolean bEnabled = true;
		private boolean bChecked = false;

		ListItem(ListItemType type, String text, Object value) {
			super(text);
			this.type = type;
			this.value = value;
		}

		public Object getValue() {
			return value;
		}

		public boolean isEnabled() {
			return bEnabled;
		}

		public void setEnabled(boolean bEnabled) {
			this.bEnabled = bEnabled;
			repaint();
		}

		/**
		 * Adds to or removes from the selection without clearing other rows, though in
		 * single-selection mode adding replaces the previous row. Does nothing for a folded item.
		 */
		public void setSelected(boolean bSelected) {
			int index = model.indexOf(this);
			if (index == -1) {
				return;
			}
			if (bSelected) {
				addSelectionInterval(index, index);
			} else {
				removeSelectionInterval(index, index);
			}
		}

		/**
		 * Repaints without notifying listeners; only toggleCheck fires itemSelected after a check
		 * changes.
		 */
		public void setChecked(boolean bChecked) {
			this.bChecked = bChecked;
			repaint();
		}
	}

	/**
	 * The rows on screen: headings, plus the items of expanded categories, in display order.
	 */
	private final DefaultListModel<ListComponent> model = new DefaultListModel<>();
	/**
	 * Kept in the order categories were added; getAllItems walks this list, not the model.
	 */
	private final List<ListCategory> categories = new ArrayList<>();
	private final List<CategorizedListListener> listeners = new ArrayList<>();
	private final boolean bCheckOnClick;

	/**
	 * @param bCheckOnClick Whether a click on a check box item checks or unchecks it; the space bar always does.
	 * @param bSingleSelection Whether one item at most is selected at a time.
	 */
	public CLSCategorizedList(boolean bCheckOnClick, boolean bSingleSelection) {
		this.bCheckOnClick = bCheckOnClick;
		setModel(model);
		setSelectionMode(bSingleSelection ? ListSelectionModel.SINGLE_SELECTION
				: ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setCellRenderer(new Renderer());

		addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evt) {
				// Reports only the final change of a drag or key sequence. In multiple selection,
				// getSelectedIndex gives the lowest selected row.
				if (!evt.getValueIsAdjusting()) {
					int index = getSelectedIndex();
					fireItemSelected((index == -1) ? null : model.get(index), index);
				}
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				int index = locationToIndex(evt.getPoint());
				// locationToIndex returns the nearest row even for a click below the last one, so
				// the cell-bounds check drops clicks on empty space.
				if (!isEnabled() || index == -1 || !getCellBounds(index, index).contains(evt.getPoint())) {
					return;
				}
				ListComponent row = model.get(index);
				// A heading folds on every click whatever the click count, so a double-click folds
				// it and unfolds it again.
				if (row instanceof ListCategory) {
					((ListCategory) row).setExpanded(!((ListCategory) row).bExpanded);
				} else if (evt.getClickCount() == 2 && ((ListItem) row).bEnabled) {
					// The first click of a double-click has already gone through the check branch.
					// With bCheckOnClick set, a double-click on an enabled item therefore toggles
					// its check once and then processes.
					fireProcessSelections();
				} else if (CLSCategorizedList.this.bCheckOnClick) {
					toggleCheck(index);
				}
			}
		});
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent evt) {
				// Enter processes even when nothing, or only a heading, is selected; the space bar
				// toggles the lowest selected row.
				if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
					fireProcessSelections();
				} else if (evt.getKeyCode() == KeyEvent.VK_SPACE && getSelectedIndex() != -1) {
					toggleCheck(getSelectedIndex());
				}
			}
		});
	}

	/**
	 * @param name The category's heading.
	 * @param bExpanded Whether its items are shown until its heading is clicked.
	 */
	public ListCategory addCategory(String name, boolean bExpanded) {
		// The new heading goes to the end of the model, after the items of the last category if it
		// is expanded.
		ListCategory category = new ListCategory(name, bExpanded);
		categories.add(category);
		model.addElement(category);
		return category;
	}

	/**
	 * Includes the items of folded categories, ordered by category and then by insertion.
	 */
	public ListItem[] getAllItems() {
		List<ListItem> items = new ArrayList<>();
		for (ListCategory category : categories) {
			items.addAll(category.items);
		}
		return items.toArray(new ListItem[items.size()]);
	}

	public ListItem[] getCheckedItems() {
		List<ListItem> checked = new ArrayList<>();
		for (ListItem item : getAllItems()) {
			if (item.bChecked) {
				checked.add(item);
			}
		}
		return checked.toArray(new ListItem[checked.size()]);
	}

	/** @return The selected item, or null when none or a heading is selected. */
	public ListItem getSelectedItem() {
		ListComponent row = getSelectedValue();
		return (row instanceof ListItem) ? (ListItem) row : null;
	}

	/**
	 * Drops all rows and categories but keeps the listeners.
	 */
	public void clearItems() {
		categories.clear();
		model.clear();
	}

	public void addListListener(CategorizedListListener listener) {
		listeners.add(listener);
	}

	/**
	 * Ignores headings, label items and disabled items. After a toggle, listeners get itemSelected
	 * with the toggled row.
	 */
	private void toggleCheck(int index) {
		ListComponent row = model.get(index);
		if (row instanceof ListItem && ((ListItem) row).type == ListItemType.CHECKBOX && ((ListItem) row).bEnabled) {
			((ListItem) row).setChecked(!((ListItem) row).bChecked);
			fireItemSelected(row, index);
		}
	}

	private void fireItemSelected(ListComponent row, int index) {
		for (CategorizedListListener listener : listeners) {
			listener.itemSelected(this, row, index);
		}
	}

	private void fireProcessSelections() {
		for (CategorizedListListener listener : listeners) {
			listener.processSelections();
		}
	}

	/** Headings in bold with their fold mark; items indented, as labels or check boxes. */
	private class Renderer implements ListCellRenderer<ListComponent> {
		/**
		 * One component per row kind, reconfigured and reused for every row that is painted.
		 */
		private final JLabel heading = new JLabel();
		private final JLabel label = new JLabel();
		private final JCheckBox checkBox = new JCheckBox();

		Renderer() {
			heading.setFont(heading.getFont().deriveFont(Font.BOLD));
			heading.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			label.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 2));
			checkBox.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 2));
		}

		public Component getListCellRendererComponent(JList<? extends ListComponent> list, ListComponent row,
				int index, boolean bSelected, boolean bFocused) {
			JComponent component;
			if (row instanceof ListCategory) {
				// The mark before the name shows whether the heading is currently expanded.
				heading.setText((((ListCategory) row).bExpanded ? "\u25be " : "\u25b8 ") + row.text);
				component = heading;
			} else if (((ListItem) row).type == ListItemType.CHECKBOX) {
				checkBox.setText(row.text);
				checkBox.setSelected(((ListItem) row).bChecked);
				component = checkBox;
			} else {
				label.setText(row.text);
				component = label;
			}
			component.setOpaque(true);
			// Selected rows take the list's own selection colours.
			component.setBackground(bSelected ? getSelectionBackground() : getBackground());
			component.setForeground(bSelected ? getSelectionForeground() : getForeground());
			// A row is greyed when the whole list is disabled or, for items, when the item itself
			// is disabled; headings follow only the list.
			component.setEnabled(isEnabled() && (!(row instanceof ListItem) || ((ListItem) row).bEnabled));
			return component;
		}
	}
}
