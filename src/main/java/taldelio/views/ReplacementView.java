/*
 * Lets the operator pick a substitute demand for the item being packed, then rewrites that item
 * from the choice. The constructor builds a headline and then one of two layouts. If the packing
 * line's replacement mode is "search", it shows SKU and name fields above a demand list. Otherwise
 * it shows a plain list, but only when the full-station replacement call returns true. Both lists
 * render with the current item's total and report selections to valueChanged. Enter and Esc arrive
 * through a BarcodeReader listener. Every exit path removes that listener before the window opens
 * the packing view.
 */
package taldelio.views;

import taldelio.ApiConnection;
import taldelio.Application;
import taldelio.Core;
import taldelio.model.Demand;
import taldelio.model.LineItem;
import taldelio.renderer.ReplacementRenderer;
import taldelio.services.BarcodeReader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ReplacementView extends JPanel implements ListSelectionListener {

	/**
	 * Each view creates its own reader, and the listener added to it in the constructor is removed
	 * on every way out of this view.
	 */
	BarcodeReader barcodeReader = new BarcodeReader();
	/**
	 * Only Enter and Esc are acted on; scanned barcode text and every other key are ignored while
	 * this view is active.
	 */
	BarcodeReader.BarcodeListener barcodeListener = new BarcodeReader.BarcodeListener() {

		@Override
		public void onBarcodeRead(String barcode) {
		}

		@Override
		public void onEnterRead() {
			hitEnter();
		}

		@Override
		public void onEscRead() {
			hitEsc();
		}

		@Override
		public void onF1Read() {

		}

		@Override
		public void onF2Read() {
		}

		@Override
		public void onF3Read() {
		}

		@Override
		public void onF4Read() {
		}

		@Override
		public void onF5Read() {
		}

		@Override
		public void onF8Read() {
		}

		@Override
		public void onF10Read() {
		}

		@Override
		public void onF12Read() {
		}

		@Override
		public void onDeleteRead() {

		}

		@Override
		public void onRightRead() {

		}

		@Override
		public void onSpaceRead() {
		}

		@Override
		public void onF6Read() {
			// Don't need
		}

		@Override
		public void onF7Read() {
			// Don't need
		}

	};

	JList demandList;
	final JPanel panel;
	JTextField searchSkuField;
	JTextField searchNameField;

	public ReplacementView() {
		barcodeReader.addBarcodeListener(barcodeListener);
		panel = new JPanel();
		add(panel, BorderLayout.CENTER);

		// Fills the application width and leaves 100 pixels of height for the rest of the window.
		panel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width, Core.getInstance().appDimension.height - 100));
		panel.setLayout(new BorderLayout(0, 0));

		JPanel headlinePanel = new JPanel(null);
		panel.add(headlinePanel, BorderLayout.NORTH);
		headlinePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		JLabel headlineLabel = new JLabel(Core.getInstance().labels.getString("replacement_headline"));
		headlineLabel.setFont(new Font("Lucida Grande", Font.BOLD, 36));
		headlinePanel.add(headlineLabel);

		// The mode is compared case-insensitively; in the other branch demandList and both search
		// fields stay null when no list is built.
		if (Core.getInstance().current_packing_line.replacement_mode.equalsIgnoreCase("search")) {
			JPanel mainPanel = new JPanel(null);

			JPanel searchPanel = new JPanel(null);
			searchPanel.setBounds(new Rectangle(0, 0, 1200, 50));
			JLabel searchLabel = new JLabel(Core.getInstance().labels.getString("replacement_search_sku"));
			searchLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 18));
			searchLabel.setBounds(new Rectangle(0, 0, 300, 50));
			searchPanel.add(searchLabel);

			// Requests focus once the field joins a displayed component tree, so the SKU field has
			// the cursor as soon as the view appears.
			searchSkuField = new JTextField() {
				public void addNotify() {
					super.addNotify();
					requestFocus();
				}
			};
			searchSkuField.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
			searchSkuField.setBounds(new Rectangle(130, 5, 200, 40));
			searchPanel.add(searchSkuField);
			
			JLabel searchNameLabel = new JLabel(Core.getInstance().labels.getString("replacement_search_name"));
			searchNameLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 18));
			searchNameLabel.setBounds(new Rectangle(390, 0, 80, 50));
			searchPanel.add(searchNameLabel);
			
			searchNameField = new JTextField();
			searchNameField.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
			searchNameField.setBounds(new Rectangle(450, 5, 200, 40));
			searchPanel.add(searchNameField);

			mainPanel.add(searchPanel);

			JScrollPane listScrollPane = new JScrollPane();
			demandList = new JList(
					Core.getInstance().current_packing_station_demands);
			// The renderer receives the same current-item total that valueChanged divides by each
			// demand's offer price.
			ReplacementRenderer renderer = new ReplacementRenderer(
					Core.getInstance().current_item.total);
			demandList.addListSelectionListener(this);
			demandList.setCellRenderer(renderer);
			listScrollPane.setViewportView(demandList);
			listScrollPane.setBounds(new Rectangle(0, 50, 1200, 500));
			mainPanel.add(listScrollPane);

			panel.add(mainPanel, BorderLayout.CENTER);
		} else {
			if (ApiConnection.getFullStationReplacement()) {
				JScrollPane listScrollPane = new JScrollPane();
				demandList = new JList(
						Core.getInstance().current_packing_station_demands);
				ReplacementRenderer renderer = new ReplacementRenderer(
						Core.getInstance().current_item.total);
				demandList.addListSelectionListener(this);
				demandList.setCellRenderer(renderer);
				listScrollPane.setViewportView(demandList);
				panel.add(listScrollPane, BorderLayout.CENTER);
			}
		}

		JPanel buttonPanel = new JPanel();
		panel.add(buttonPanel, BorderLayout.SOUTH);
		FlowLayout flowLayout = new FlowLayout(FlowLayout.RIGHT);
		flowLayout.setVgap(5);
		flowLayout.setHgap(5);
		buttonPanel.setLayout(flowLayout);

		JButton closeBtn = new JButton(Core.getInstance().labels.getString("close"));
		closeBtn.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		closeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				barcodeReader.removeBarcodeListener(barcodeListener);
				Application application = (Application) SwingUtilities.getWindowAncestor(panel);
				application.openPackingView(true);
			}
		});
		buttonPanel.add(closeBtn);

	}

	@Override
	public void valueChanged(ListSelectionEvent e) {

		// Reacts only to a settled, single selection: intermediate drag events, a cleared
		// selection (index -1) and multi-selections are skipped.
		if (!e.getValueIsAdjusting() && demandList.getSelectedIndex() != -1 && demandList.getSelectedIndices().length <= 1) {
			Demand demand = (Demand) demandList.getSelectedValue();
			LineItem item_to_pack = Core.getInstance().current_item;
			// Example: total 6.00 and offer_price 2.50 give quantity 2.4, and offer_value 500
			// gives full_quantity 1200. For a unit other than g or kg, quantity rounds to 2 while
			// full_quantity, built from the unrounded 2.4, stays 1200.
			float quantity = item_to_pack.total / demand.offer_price;
			float full_quantity = quantity * demand.offer_value;
			if (!demand.unit.equalsIgnoreCase("g") && !demand.unit.equalsIgnoreCase("kg")) {
				quantity = Math.round(quantity);
				full_quantity = Math.round(full_quantity);
			}
			// Rounding can reach zero. For example, total 1.00 and price 2.50 give 0.4, which
			// becomes 0 for a piece unit. In that case the item is untouched, a warning is shown
			// and the view stays open; a g or kg unit keeps 0.4.
			if (quantity > 0) {
				// The shared current item is changed in place, so the packing view opened next
				// shows the substitute; ordered_full_quantity is set to the same value as
				// full_quantity.
				item_to_pack.name = demand.name;
				item_to_pack.unit = demand.unit;
				item_to_pack.quantity = quantity;
				item_to_pack.full_quantity = full_quantity;
				item_to_pack.ordered_full_quantity = full_quantity;
				item_to_pack.sku = demand.sku;
				item_to_pack.is_balancing = demand.is_balancing;
				barcodeReader.removeBarcodeListener(barcodeListener);
				Application application = (Application) SwingUtilities.getWindowAncestor(panel);
				application.openPackingView(true);
			} else {
				JOptionPane.showMessageDialog(null, Core.getInstance().labels.getString("error_no_replacement_quantity"), Core.getInstance().labels.getString("error"), JOptionPane.WARNING_MESSAGE);
			}
		}

	}

	/**
	 * Searches with the text of both fields; the list is refreshed from Core's demands only when
	 * the search call returns true.
	 */
	public void hitEnter() {
		// the search fields are there in the search mode only
		if (searchSkuField == null) {
			return;
		}
		String skuToSearch = searchSkuField.getText();
		String nameToSearch = searchNameField.getText();
		if(ApiConnection.searchForReplacement(skuToSearch, nameToSearch)){
			demandList.setListData(Core.getInstance().current_packing_station_demands);
		}
	}

	/**
	 * Leaves the same way as the close button, detaching the key listener first.
	 */
	public void hitEsc() {
		barcodeReader.removeBarcodeListener(barcodeListener);
	
		Application application = (Application) SwingUtilities.getWindowAncestor(panel);
		application.openPackingView(true);
	}

}
