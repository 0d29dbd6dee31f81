/*
 * Drives a packing workstation screen in Swing, where scanner keys and scale readings arrive
 * through listeners and the string field state decides what each event does. The usual path is: a
 * box barcode is attached to a delivery through ApiConnection, Space takes the box weight as tare,
 * the panel enters balancing and colours each scale reading against the ordered quantity, and
 * Space or a function key submits the line item. After that, line_update_result picks the next
 * item, the next delivery or the end of the tour. Shared data lives in the Core singleton
 * (current_item, current_delivery, current_weight, current_box, current_ride), mirrored by the
 * local delivery and last_box_weight fields and the undo buffers. Two more tabs show ride demands,
 * fetched each time the tab is selected, and the customer list, where a click switches the
 * delivery being packed.
 */
package taldelio.views;

import taldelio.ApiConnection;
import taldelio.Application;
import taldelio.Core;
import taldelio.model.Delivery;
import taldelio.model.LineItem;
import taldelio.model.Notice;
import taldelio.model.PackingStation;
import taldelio.renderer.CustomersRenderer;
import taldelio.renderer.DemandsRenderer;
import taldelio.renderer.LineItemsRenderer;
import taldelio.renderer.NoticesRenderer;
import taldelio.services.BalanceReader;
import taldelio.services.BarcodeReader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Array;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * One valueChanged method serves both the line item list and the customer list, which it tells
 * apart by the component name set on each list.
 */
public class PackingView extends JPanel implements ListSelectionListener {
	
	
	// INTERFACE
	JPanel packingPanel;
	JPanel demandPanel;
	 // ride infos
	JLabel rideLabel;
	JLabel dateLabel;
	JLabel customerLabel;
	JLabel boxLabel;
	JPanel boxLabelContainer;
	
	JTextArea infosLabel;
	JList lineItemsList;
	JList noticesList;
	private JScrollPane listScrollPane;
	private JScrollPane listInfosScrollPane;
	// line items infos
	JTextArea itemNameLabel;
	JTextArea packed_forLabel;
	JPanel packedPanel;

	JPanel parentPackedPanel;
	JTextArea replaced_component_forLabel;
	
	JLabel orderedValueLabel;
	
	JLabel packedValueLabel;
	
	JLabel orderedPriceLabel;
	
	JLabel packedPriceLabel;
	// order infos
	JLabel orderNameLabel;
	JLabel packedLabel;
	JLabel packedOrderValueLabel;
	JLabel orderedOrderValueLabel;
	JPanel packedOrderPanel;
	
	JTabbedPane tabbedPane;
	
	JLabel parentValueLabel;
	JLabel parentNewPriceValueLabel;
	JPanel parentNewPricePanel;
	JLabel parentPriceLabel;
	JLabel parentNewPriceLabel;
	JLabel packedOrderLabel;
	JTextArea todosLabel;

	// STATE
	BarcodeReader barcodeReader; // handles keyboard inputs
	/**
	 * Gate for box scans: barCodeFromScanner clears it before attaching a box, so further scans
	 * are dropped until a later step sets it back to true.
	 */
	Boolean can_read_barcode=true;
	Boolean can_submit_weight = false;
	
	/**
	 * Shared by setWeightColors and setTodo, which switch panels between these colours and the
	 * panel's own background and foreground.
	 */
	Color whiteColor = new Color(255, 255, 255);
	Color greenColor = new Color(0, 150, 0);
	Color orangeColor = new Color(150, 150, 0);
	Color redColor = new Color(150, 0, 0);
	
	/**
	 * Tare reading: the weight on the item is current_weight minus this value, so a reading of
	 * 3.40 with a tare of 2.00 gives 1.40 kg.
	 */
	Float last_box_weight = 0f;

	
	/**
	 * Every comparison uses equalsIgnoreCase, and a value that no branch names makes the keys that
	 * depend on state do nothing. The constructor replaces init before any event can arrive.
	 */
	String state="init"; // init | waiting_for_box_weight | waiting_for_item_weight | waiting_for_nothing_to_pack | waiting_for_box | balancing | waiting_for_dialog_answer | waiting_for_dialog
	/**
	 * Restored into state when Space is pressed in waiting_for_dialog.
	 */
	String old_state="";
	KeyEventDispatcher keyboard_listener;
	/**
	 * Local view of Core's current_delivery, reassigned after each API call that can change the
	 * delivery, such as attaching or releasing a box, splitting or submitting an item.
	 */
	Delivery delivery;
	
	// UNDO buffers 
	LineItem undo_item;
	Float undo_balance;
	Delivery undo_delivery;

	/**
	 * Reset whenever a box is weighed and after each item result. The milliseconds since then are
	 * sent with every line item update.
	 */
	long startTime;
	JList  demandList;
	JList  customerList;
	/**
	 * Kept as a field so it can be removed before switching to the home, replacement or
	 * adjustments view, which stops keys from still reaching this panel.
	 */
	BarcodeReader.BarcodeListener barcodeListener;
	/**
	 * Created only in debug mode, where typed values stand in for scale readings.
	 */
	JTextField debugBalanceField;

	
	/**
	 * With is_resume true, the ride, delivery and tare are taken from Core without any API call
	 * and the panel goes straight to balancing. Otherwise the ride is loaded through
	 * ApiConnection.getRide and the first delivery still to pack is shown with a prompt to scan a
	 * box.
	 */
	public PackingView(Boolean is_resume) {
		
		this.setPreferredSize(Core.getInstance().appDimension);
		// setup standard font
		Font font = new Font("Lucida Grande",Font.PLAIN,24);
		// UIManager settings are global, so every option pane opened afterwards in the application
		// uses this 24-point font.
		UIManager.put("OptionPane.messageFont", font);
        UIManager.put("OptionPane.font", font);
        UIManager.put("OptionPane.buttonFont", font);
        UIManager.put("TextField.font", font);
        
		// add keyboard listener
		barcodeReader = new BarcodeReader();
		// Each key is forwarded to the matching hit method. Enter is ignored here because Space is
		// the confirm key of this screen.
		barcodeListener = new BarcodeReader.BarcodeListener() {
			public void onBarcodeRead(String barcode) {
				barCodeFromScanner(barcode);
			}

			@Override
			public void onEnterRead() {
			}

			@Override
			public void onEscRead() {
				hitEsc();
			}

			@Override
			public void onF1Read() {
				hitF1();
			}

			@Override
			public void onF2Read() {
				hitF2();
			}

			@Override
			public void onF3Read() {
				hitF3();
			}

			@Override
			public void onF4Read() {
				hitF4();
			}

			@Override
			public void onF5Read() {
				hitF5();
			}

			@Override
			public void onF8Read() {
				hitF8();
			}

			@Override
			public void onF10Read() {
				hitF10();
			}

			@Override
			public void onF12Read() {
				hitF12();
			}

			@Override
			public void onDeleteRead() {
				hitDelete();
			}

			@Override
			public void onRightRead() {
				hitRight();
			}

			@Override
			public void onSpaceRead() {
				hitSpace();
			}

			@Override
			public void onF6Read() {
				hitF6();
			}

			@Override
			public void onF7Read() {
				hitF7();
			}
		};
		barcodeReader.addBarcodeListener(barcodeListener);
		
		// add listener for the balance
		Core.getInstance().balanceReader.addBalanceReaderListener(new BalanceReader.BalanceReaderListener() {
			public void onBalanceRead() {
				balanceRead();
			}
		});
		
		// Top menue
		JPanel topMenuPanel = new JPanel();
		topMenuPanel.setPreferredSize(new Dimension(Core.getInstance().appDimension.width, 50));
		// Null layout: every child is placed by its setBounds rectangle.
		topMenuPanel.setLayout(null);
		this.add(topMenuPanel, BorderLayout.NORTH);

		// This local label and the rideLabel below are the ones shown and later written in the
		// constructor. They are separate from the fields of the same name.
		JLabel dateLabel = new JLabel("New label");
		dateLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		dateLabel.setBounds(new Rectangle(10, 0, 200, 30));
		topMenuPanel.add(dateLabel);

		JLabel rideLabel = new JLabel("New label");
		rideLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		rideLabel.setBounds(new Rectangle(400, 0, 400, 30));
		rideLabel.setHorizontalAlignment(SwingConstants.CENTER);
		topMenuPanel.add(rideLabel);

		topMenuPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		
		JButton closeBtn = new JButton(Core.getInstance().labels.getString("close"));
		closeBtn.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		// disable the standard space bar behavior of jbutton
		closeBtn.getInputMap().put(KeyStroke.getKeyStroke("SPACE"), "none");
		closeBtn.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				// clear keyboard listener
				barcodeReader.removeBarcodeListener(barcodeListener);
				// The cast needs the panel to sit inside an Application window. The same holds for
				// the F5 and Right arrow handlers.
				Application application = ((Application)SwingUtilities.getWindowAncestor(topMenuPanel));
				application.openHomeView();
				
			}
		});
		closeBtn.setBounds(new Rectangle(1110, 0, 200, 40));
		topMenuPanel.add(closeBtn);
		
		
		// Main page tabs
		tabbedPane = new JTabbedPane();
		tabbedPane.setPreferredSize(new Dimension(
				Core.getInstance().appDimension.width,
				Core.getInstance().appDimension.height-100));
		tabbedPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		this.add(tabbedPane, BorderLayout.CENTER);
		
		state = "waiting_for_box";
	
		// PACKING PANEL
		packingPanel = new JPanel(null);
		packingPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		
		// customer info panel
		JPanel customerPanel = new JPanel(null);
		customerPanel.setBounds(new Rectangle(10,10,Core.getInstance().appDimension.width-40,60));
		packingPanel.add(customerPanel);

		customerLabel = new JLabel(Core.getInstance().labels.getString("packing_view_customer_name_empty"));
		customerLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		customerLabel.setBounds(new Rectangle(0,0,Core.getInstance().appDimension.width-40, 30));
		customerPanel.add(customerLabel);

		boxLabelContainer = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// Sits under the customer name and is emptied and refilled by refreshDelivery with the box
		// names and release buttons.
		boxLabelContainer.setBounds(new Rectangle(-13,30,Core.getInstance().appDimension.width-40, 40));
		
		
		customerPanel.add(boxLabelContainer);
		
		
		// LISTS
		
		listInfosScrollPane = new JScrollPane();
		noticesList = new JList();
		
		NoticesRenderer noticesRenderer = new NoticesRenderer();
		this.noticesList.setCellRenderer(noticesRenderer);
		noticesList.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		listInfosScrollPane.setViewportView(noticesList);
		listInfosScrollPane.setBounds(new Rectangle(10,100,Core.getInstance().appDimension.width-40, 80));
		packingPanel.add(listInfosScrollPane);
		// List to display the different line items
		this.listScrollPane = new JScrollPane();
		lineItemsList = new JList();
		lineItemsList.setName("line_items_list");
		
		LineItemsRenderer renderer = new LineItemsRenderer();
		// Selection events are routed by this name in valueChanged. Any list with another name is
		// handled as the customer list.
		this.lineItemsList.addListSelectionListener(this);
		this.lineItemsList.setCellRenderer(renderer);
		lineItemsList.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		// Space is removed from the list's key map so pressing it while the list has focus does
		// not change the selection instead of confirming a weight.
		lineItemsList.getInputMap().put(KeyStroke.getKeyStroke("SPACE"), "none");
		
		listScrollPane.setViewportView(lineItemsList);
		listScrollPane.setBounds(new Rectangle(10,200,500, 580));
		packingPanel.add(listScrollPane);
		// display the  current item
		itemNameLabel = new JTextArea();
		itemNameLabel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		itemNameLabel.setFont(new Font("Lucida Grande", Font.BOLD, 46));
		itemNameLabel.setBounds(new Rectangle(520,200,400,110));
		itemNameLabel.setLineWrap(true);
		itemNameLabel.setWrapStyleWord(true);
		// Matching the panel background makes the text area read as a label while still wrapping
		// long item names.
		itemNameLabel.setBackground(this.getBackground());
		packingPanel.add(itemNameLabel);
		
		
		
		// display who the packed item is for
		packed_forLabel = new JTextArea();
		packed_forLabel.setLineWrap(true);
		packed_forLabel.setWrapStyleWord(true);
		packed_forLabel.setText(Core.getInstance().labels.getString("packing_view_packed_for_label"));
		packed_forLabel.setBackground(this.getBackground());
		packed_forLabel.setEditable(false);
		packed_forLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 20));
		packed_forLabel.setBounds(new Rectangle(930,200,388, 60));
		packingPanel.add(packed_forLabel);
		
		
		// display who the packed item was replaced for 
		replaced_component_forLabel = new JTextArea();
		replaced_component_forLabel.setLineWrap(true);
		replaced_component_forLabel.setWrapStyleWord(true);
		replaced_component_forLabel.setEditable(false);
		replaced_component_forLabel.setText(Core.getInstance().labels.getString("packing_view_replaced_component_for_label"));
		replaced_component_forLabel.setBackground(this.getBackground());
		replaced_component_forLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 20));
		replaced_component_forLabel.setBounds(new Rectangle(930,260,388, 60));
		packingPanel.add(replaced_component_forLabel);
		
		// Container for line item column
		JPanel orderedPanel = new JPanel(null);
		orderedPanel.setBounds(new Rectangle(520,320,400,130));

		JLabel orderedLabel = new JLabel(Core.getInstance().labels.getString("packing_view_ordered"));
		orderedLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		orderedLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		orderedLabel.setBounds(new Rectangle(5,5,400,30));
		orderedPanel.add(orderedLabel);
		
		// item weight estimate
		orderedValueLabel = new JLabel();
		orderedValueLabel.setFont(new Font("Lucida Grande", Font.BOLD, 48));
		orderedValueLabel.setBounds(new Rectangle(5,35,400,60));
		orderedPanel.add(orderedValueLabel);
		
		// Item price estimate
		orderedPriceLabel = new JLabel();
		orderedPriceLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		orderedPriceLabel.setBounds(new Rectangle(5,100,400,30));
		orderedPanel.add(orderedPriceLabel);
		
		packingPanel.add(orderedPanel);
		
		
		// container for packed weight column
		packedPanel =  new JPanel(null);
		packedPanel.setBounds(new Rectangle(930,320,388,130));
		
		// display current balance container label
		packedLabel = new JLabel(Core.getInstance().labels.getString("packing_view_in_box"));
		packedLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		packedLabel.setBounds(new Rectangle(5,5,400, 30));
		packedPanel.add(packedLabel);
		
		// display current weight
		packedValueLabel = new JLabel("0kg", SwingConstants.LEFT);
		packedValueLabel.setFont(new Font("Lucida Grande", Font.BOLD, 48));
		packedValueLabel.setBounds(new Rectangle(5,35,400,60));
		packedPanel.add(packedValueLabel);
		
		// display current price
		packedPriceLabel = new JLabel("0.00€", SwingConstants.LEFT);
		packedPriceLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		packedPriceLabel.setBounds(new Rectangle(5,100,400,30));
		packedPanel.add(packedPriceLabel);
		
		packingPanel.add(packedPanel);
		
//		 ** WHAT TO DO **
		todosLabel = new JTextArea();
		todosLabel.setBackground(this.getBackground());
		// setTodo only sets text and colours, so it is safe to call before the font and bounds are
		// applied.
		setTodo(Core.getInstance().labels.getString("packing_view_scan_a_box"), "normal");
		todosLabel.setFont(new Font("Lucida Grande", Font.BOLD, 24));
		todosLabel.setBounds(new Rectangle(520,455,798, 110));
		todosLabel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		todosLabel.setEditable(false);
		
		todosLabel.setLineWrap(true);
		todosLabel.setWrapStyleWord(true);
		packingPanel.add(todosLabel);
		
		
		// Holds the parent's name and ordered price, which updatePrices fills and clears.
		JPanel parentOrderedPanel = new JPanel(null);
		parentOrderedPanel.setBounds(new Rectangle(520,595,400,65));
// parent price		
		parentPriceLabel = new JLabel();
		parentPriceLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		parentPriceLabel.setBounds(new Rectangle(5,0,400,30));
		parentOrderedPanel.add(parentPriceLabel);
		
		// parent ordered price value
		parentValueLabel = new JLabel();
		parentValueLabel.setFont(new Font("Lucida Grande", Font.BOLD, 24));
		parentValueLabel.setBounds(new Rectangle(5,30,400,30));
		parentOrderedPanel.add(parentValueLabel);
		packingPanel.add(parentOrderedPanel);
		
		
		
		
		
		// Holds the parent's current price. setWeightColors colours it with the sortiment_
		// keywords.
		parentPackedPanel = new JPanel(null);
		parentPackedPanel.setBounds(new Rectangle(930,595,388,65));
		
		// current parent price
		parentNewPriceLabel = new JLabel();
		parentNewPriceLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		parentNewPriceLabel.setBounds(new Rectangle(5,0,400,30));
		parentPackedPanel.add(parentNewPriceLabel);
		
		// current new parent price
		parentNewPriceValueLabel = new JLabel();
		parentNewPriceValueLabel.setFont(new Font("Lucida Grande", Font.BOLD, 24));
		parentNewPriceValueLabel.setBounds(new Rectangle(5,30,400,30));
		parentPackedPanel.add(parentNewPriceValueLabel);
		
		packingPanel.add(parentPackedPanel);
		
		// ***** ORDER INFOS PANEL  *****
		
		// Container for order estimate column
		JPanel orderedOrderPanel = new JPanel(null);
		orderedOrderPanel.setBounds(new Rectangle(520,670,400,65));
		
		// estimate label
		JLabel orderedOrderLabel = new JLabel(Core.getInstance().labels.getString("packing_view_ordered_total"));
		orderedOrderLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		orderedOrderLabel.setBounds(new Rectangle(5,0,400,30));
		orderedOrderPanel.add(orderedOrderLabel);
		
		// estimate value
		orderedOrderValueLabel = new JLabel("0.00 €");
		orderedOrderValueLabel.setFont(new Font("Lucida Grande", Font.BOLD, 24));
		orderedOrderValueLabel.setBounds(new Rectangle(5,30,400,30));
		orderedOrderPanel.add(orderedOrderValueLabel);
		
		packingPanel.add(orderedOrderPanel);
		
		// container for packed order price column
		packedOrderPanel = new JPanel(null);
		packedOrderPanel.setBounds(new Rectangle(930,670,388,65));
		
		// packed order price label
		packedOrderLabel = new JLabel(Core.getInstance().labels.getString("packing_view_in_box_total"));
		packedOrderLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		packedOrderLabel.setBounds(new Rectangle(5,0,400,30));
		packedOrderPanel.add(packedOrderLabel);
		
		// packed order price value
		packedOrderValueLabel = new JLabel("0.00 €");
		packedOrderValueLabel.setFont(new Font("Lucida Grande", Font.BOLD, 24));
		packedOrderValueLabel.setBounds(new Rectangle(5,30,400,30));
		packedOrderPanel.add(packedOrderValueLabel);
		
		packingPanel.add(packedOrderPanel);

		// DEBUG : set the balance by a textfield
		if(Core.getInstance().is_debug){
			debugBalanceField = new JTextField();
			debugBalanceField.setBounds(new Rectangle(520, 740, 400,30));
				debugBalanceField.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						Core.getInstance().current_weight = Core.getInstance().current_weight + Float.parseFloat(debugBalanceField.getText());
						Core.getInstance().current_is_stable = true;
						balanceRead();

					}
				});
			packingPanel.add(debugBalanceField);
			JButton setBalanceButton = new JButton("ok");
			setBalanceButton.setBounds(new Rectangle(930, 740, 400,30));
			setBalanceButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Core.getInstance().current_weight = Core.getInstance().current_weight + Float.parseFloat(debugBalanceField.getText());
					balanceRead();
				}
			});
			packingPanel.add(setBalanceButton);
		}
		tabbedPane.addTab(Core.getInstance().labels.getString("packing_view_packing_card"), packingPanel);
		tabbedPane.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		
		
		// DEMAND PANEL
		demandPanel = new JPanel();
		
		// A new local scroll pane, separate from the listScrollPane field that holds the line item
		// list.
		JScrollPane listScrollPane = new JScrollPane();
		listScrollPane.setBorder(BorderFactory.createEmptyBorder(0,20,0,20));
		listScrollPane.setPreferredSize(new Dimension(
				Core.getInstance().appDimension.width,
				700));
		this.demandList = new JList();
		DemandsRenderer demands_renderer = new DemandsRenderer();
		this.demandList.setCellRenderer(demands_renderer);
		listScrollPane.setViewportView(demandList);
		demandPanel.add(listScrollPane, BorderLayout.CENTER);
		tabbedPane.addTab(
				Core.getInstance().labels.getString("packing_view_demand_card"),
				demandPanel);
		
		// customer panel
		customerPanel = new JPanel();
		JScrollPane customerlistScrollPane = new JScrollPane();
		customerlistScrollPane.setBorder(BorderFactory.createEmptyBorder(0,20,0,20));
		customerlistScrollPane.setPreferredSize(new Dimension(
				Core.getInstance().appDimension.width,
				700));
		this.customerList = new JList();
		CustomersRenderer customers_renderer = new CustomersRenderer();
		this.customerList.setCellRenderer(customers_renderer);
		// Shares this panel as listener with the line item list. The name below sends its events
		// to the customer branch of valueChanged.
		this.customerList.addListSelectionListener(this);
		customerList.setName("customers_list");
		customerlistScrollPane.setViewportView(customerList);
		customerPanel.add(customerlistScrollPane, BorderLayout.CENTER);
		tabbedPane.addTab(
				Core.getInstance().labels.getString("packing_view_customer_card"),
				customerPanel);

		// reset the time counter for statistics tracking 
		startTime = System.currentTimeMillis();
		
		if(is_resume){
			rideLabel.setText(Core.getInstance().current_ride.name);
			dateLabel.setText(Core.getInstance().current_ride.delivery_date);
			setTodo(Core.getInstance().labels.getString("packing_view_start_packing"), "normal");
			// The current reading becomes the tare, so whatever is already on the scale counts as
			// box weight when packing resumes.
			last_box_weight = Core.getInstance().current_weight;			
			delivery = Core.getInstance().current_delivery;
			customerList.setListData(Core.getInstance().current_ride.deliveries);
			refreshDelivery();
			state = "balancing";
		}else{
			// On success getRide fills Core.current_ride, which the lines below read.
			if(ApiConnection.getRide()){
				rideLabel.setText(Core.getInstance().current_ride.name);
				dateLabel.setText(Core.getInstance().current_ride.delivery_date);				
				// Returns null when no delivery is left to pack, which leads straight to
				// tourFinished.
				delivery = Core.getInstance().current_ride.getDeliveryToPack();
				state = "waiting_for_box";
				customerList.setListData(Core.getInstance().current_ride.deliveries);
				if(delivery != null){
					refreshDelivery();
					Core.getInstance().current_item = delivery.order.itemToPack();
					// Shows the box prompt and resets the panel colours, leaving state at
					// waiting_for_box.
					nextDelivery();
				}else{
					tourFinished();
				}
			}else{
				Core.getInstance().showConnectionFailure();
			}
		}
		
		// Selecting tab index 1, the demand tab, fetches demands again each time. The list is only
		// replaced when the call succeeds and demands is non-null.
		tabbedPane.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e) {
				Core.getInstance().print("Tab: "+tabbedPane.getSelectedIndex());
				// if demand tab
				if(tabbedPane.getSelectedIndex() == 1){
					if(ApiConnection.getCurrentRideDemand()){
						if(Core.getInstance().current_ride.demands != null){
							demandList.setListData(Core.getInstance().current_ride.demands);
						}
					}
				}
			}
			
		});
	}
	
	/****************************************
	 * PACKING EVENT HANDLERS
	 */ 
	public void barCodeFromScanner(String barcode){
		// check if it is a box
		if(can_read_barcode){
			// Cleared first so a second scan arriving during the API call is ignored. Each branch
			// below, or attachNewBox, decides when it opens again.
			can_read_barcode=false;
			// Sent as the delivery id when no delivery is taken from the current state.
			String delivery_id = "0";
			//scann box for customer
			if(state.equalsIgnoreCase("balancing") || state.equalsIgnoreCase("waiting_for_box_weight")){
				if(delivery != null){
					delivery_id = delivery.id;
				}
				attachNewBox(barcode, delivery_id);
			}
			
			// scann box on packing station
			else if(state.equalsIgnoreCase("waiting_for_box")){
				// At the first packing station a box is bound to the shown delivery. At other
				// stations, or with no delivery, "0" is sent.
				if(Core.getInstance().current_packing_station.is_first && delivery != null){
					delivery_id = delivery.id;
				}
				attachNewBox(barcode, delivery_id);
			}
			// no box is taken in the other states
			else{
				// Scans in any other state are dropped and the gate reopens at once.
				can_read_barcode=true;
			}
		}
	}
	

	
	/**
	 * On success the API call updates Core.current_delivery and current_box. This method then
	 * picks the item to pack and decides between waiting for more boxes, weighing this box, or
	 * showing that nothing is to be packed.
	 */
	public void attachNewBox(String barcode, String delivery_id){

		if(ApiConnection.attachBoxToDelivery(barcode, delivery_id)){
			delivery = Core.getInstance().current_delivery;
			Core.getInstance().current_item = delivery.order.itemToPack();
			// In this branch can_read_barcode stays false, so scans are ignored until Space in
			// waiting_for_nothing_to_pack reopens the gate.
			if(Core.getInstance().current_item == null){
				refreshDelivery();
				updatePrices();
				setTodo(Core.getInstance().labels.getString("packing_view_nothing_to_pack"), "red");
				state = "waiting_for_nothing_to_pack";
			}else{
				// have to also check if we have 
				// siblings that need to come
				refreshDelivery();
				updatePrices();
				// Number of boxes of the delivery still to come after the current one. With 2, the
				// prompt reads the first label, then 2, then the second label, and the panel waits
				// for the next scan.
				int boxes_behind = delivery.boxes_behind(Core.getInstance().current_box.id);
				if( boxes_behind > 0 ){
					String todo_label = Core.getInstance().labels.getString("packing_view_boxes_to_come_1")+
							" "+
							boxes_behind+
							" "+
							Core.getInstance().labels.getString("packing_view_boxes_to_come_2");
					setTodo(todo_label, "green");
					state = "waiting_for_box";
					can_read_barcode=true;
					
				} // we are the last box, lets get going 
				else{
					can_read_barcode=true;
					state = "waiting_for_box_weight";
					setTodo(Core.getInstance().labels.getString("packing_view_put_on_blance"), "normal");
				}
				
			}
		}else{
			// last_error from Core is used as the key into the label bundle for the message text.
			JOptionPane.showMessageDialog(null, Core.getInstance().labels.getString(Core.getInstance().last_error), Core.getInstance().labels.getString("error"), JOptionPane.WARNING_MESSAGE);
			can_read_barcode = true;
		}
	}
	
	
	/**
	 * Recomputes the displayed weight, price and colours from the latest scale reading. It does
	 * nothing without a current item and only colours or prices while balancing. For example, with
	 * a reading of 3.40, a tare of 2.00 and an ordered_full_quantity of 1.5, the item weighs 1.40
	 * and the difference is -0.10.
	 */
	public void balanceRead(){
		if(Core.getInstance().current_item != null){
			// Change box based state depending on residual weight
			float item_weight = Core.getInstance().current_weight - last_box_weight;
			float difference = item_weight - Core.getInstance().current_item.ordered_full_quantity;
			String packedLabel = Core.getInstance().weightFormater.format(item_weight)+" kg ";
			
			// Price change for the weight difference: total times difference divided by the weight
			// per ordered unit. With total 6.00, ordered_quantity 3 and ordered_full_quantity 1.5,
			// the unit weight is 0.5, so a difference of -0.10 gives 6.00 × -0.10 / 0.5 = -1.20.
			Float money_difference = (Core.getInstance().current_item.total * difference) / (Core.getInstance().current_item.ordered_full_quantity / Core.getInstance().current_item.ordered_quantity);
			
			// While the box is being weighed only the panel colours are reset. No price or offset
			// colour is shown.
			if(state.equalsIgnoreCase("waiting_for_box_weight")){
				packedPanel.setBackground(this.getBackground());
				packedPanel.setForeground(this.getForeground());
			}else if(state.equalsIgnoreCase("balancing")){
				// Items sold by weight: the offset thresholds are fixed amounts, not scaled by the
				// ordered count.
				if(Core.getInstance().current_item.is_balancing && !Core.getInstance().current_item.is_per_piece){
					// School orders use a band instead of offsets: the weight must be between 85%
					// and 100% of the ordered weight. For example, 1.40 / 1.5 ≈ 0.93 is green,
					// while 1.60 / 1.5 ≈ 1.07 is red.
					if(Core.getInstance().current_item.is_school()){
						Float percentage_weight = (item_weight) / (Core.getInstance().current_item.ordered_full_quantity);
						if(percentage_weight < 0.85 || percentage_weight > 1){
							setWeightColors("packed_limit");
						}else{
							setWeightColors("packed_success");
						}
					}else{
						 // The warn and limit offsets are divided by 1000 before being compared
						 // with the absolute weight difference. At or above warn but below limit
						 // is orange, at or above limit is red, and anything smaller is green.
						 if(Math.abs(difference) >= Core.getInstance().current_item.packing_warn_offset_quantity/1000 && Math.abs(difference) < Core.getInstance().current_item.packing_limit_offset_quantity/1000){
							setWeightColors("packed_warn"); 
						 }else if(Math.abs(difference) >= Core.getInstance().current_item.packing_limit_offset_quantity/1000 ){
							setWeightColors("packed_limit");
						 }else{
							 setWeightColors("packed_success");
						 }
					}
					packedLabel += "("+Core.getInstance().weightFormater.format(difference)+")";
					// Rebuilt from the ordered totals on every reading rather than added to, so
					// only the current item's deviation shows and repeated readings do not pile
					// up.
					delivery.order.total = delivery.order.ordered_total + money_difference;
					if(Core.getInstance().current_item.parent != null){
						Core.getInstance().current_item.parent.total = Core.getInstance().current_item.parent.ordered_price + money_difference;
					}
					// Packed price in proportion to weight: 1.40 / 1.5 × (ordered_price 2.00 ×
					// ordered_quantity 3) = 5.60.
					Core.getInstance().current_item.current_total = ((item_weight / Core.getInstance().current_item.ordered_full_quantity) * (Core.getInstance().current_item.ordered_price * Core.getInstance().current_item.ordered_quantity));
					packedPriceLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.current_total)+" €");
					updatePrices();
					
				}else if(Core.getInstance().current_item.is_balancing && Core.getInstance().current_item.is_per_piece){
					
					if(Core.getInstance().current_item.is_school()){
						Float percentage_weight = (item_weight) / (Core.getInstance().current_item.ordered_full_quantity);
						if(percentage_weight < 0.85 || percentage_weight > 1){
							setWeightColors("packed_limit");
						}else{
							setWeightColors("packed_success");
						}
					}else{
						
						// Per-piece items scale both thresholds by the ordered count, so three
						// pieces allow three times the per-piece offset before turning orange or
						// red.
						if(Math.abs(difference) >= Core.getInstance().current_item.per_piece_warn_offset_quantity * Core.getInstance().current_item.ordered_quantity / 1000 && Math.abs(difference) < Core.getInstance().current_item.per_piece_limit_offset_quantity * Core.getInstance().current_item.ordered_quantity / 1000){
							setWeightColors("packed_warn"); 
						}else if(Math.abs(difference) >= Core.getInstance().current_item.per_piece_limit_offset_quantity * Core.getInstance().current_item.ordered_quantity / 1000){
							setWeightColors("packed_limit");
						}else{
							 setWeightColors("packed_success");
						}
					}
					packedLabel += "("+Core.getInstance().weightFormater.format(difference)+")";
					delivery.order.total = delivery.order.ordered_total + money_difference;
					if(Core.getInstance().current_item.parent != null){
						Core.getInstance().current_item.parent.total = Core.getInstance().current_item.parent.ordered_price + money_difference;
					}
					Core.getInstance().current_item.current_total = ((item_weight / Core.getInstance().current_item.ordered_full_quantity) * (Core.getInstance().current_item.ordered_price * Core.getInstance().current_item.ordered_quantity));
					packedPriceLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.current_total)+" €");
					updatePrices();
				}else if(item_weight > 0.05){
					Core.getInstance().current_item.current_total = Core.getInstance().current_item.total;
					packedPriceLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.current_total)+" €");				
					setWeightColors("packed_success");
				}else{ //no visible weight
					Core.getInstance().current_item.current_total = 0;
					packedPriceLabel.setText(Core.getInstance().moneyFormater.format(0)+" €");				
					setWeightColors("packed_warn");
				}
			}
			// Written in every state that has a current item, including item selection and box
			// weighing, where it shows the raw weight without a difference.
			packedValueLabel.setText(packedLabel);
		}
	}

	/**
	 * Each keyword is checked by its own if and only changes the panel it names: packed_ for the
	 * item weight panel, order_ for the order total panel and sortiment_ for the parent panel. A
	 * keyword matching none of these leaves every colour unchanged.
	 */
	public void setWeightColors(String packed_state){
		if(packed_state.equalsIgnoreCase("packed_warn")){
			packedPanel.setBackground(orangeColor);
			packedLabel.setForeground(whiteColor);
			packedValueLabel.setForeground(whiteColor);
			packedPriceLabel.setForeground(whiteColor);
		}
		if(packed_state.equalsIgnoreCase("packed_limit")){
			packedPanel.setBackground(redColor);
			packedLabel.setForeground(whiteColor);
			packedValueLabel.setForeground(whiteColor);
			packedPriceLabel.setForeground(whiteColor);
		}
		if(packed_state.equalsIgnoreCase("packed_success")){
			packedPanel.setBackground(greenColor);
			packedLabel.setForeground(whiteColor);
			packedValueLabel.setForeground(whiteColor);
			packedPriceLabel.setForeground(whiteColor);
		}
		if(packed_state.equalsIgnoreCase("packed_reset")){
			packedPanel.setBackground(this.getBackground());
			packedLabel.setForeground(this.getForeground());
			packedValueLabel.setForeground(this.getForeground());
			packedPriceLabel.setForeground(this.getForeground());
		}
		if(packed_state.equalsIgnoreCase("order_warn")){
			packedOrderPanel.setBackground(orangeColor);
			packedOrderLabel.setForeground(whiteColor);
			packedOrderValueLabel.setForeground(whiteColor);
		}
		if(packed_state.equalsIgnoreCase("order_limit")){
			packedOrderPanel.setBackground(redColor);
			packedOrderLabel.setForeground(whiteColor);
			packedOrderValueLabel.setForeground(whiteColor);
		}
		if(packed_state.equalsIgnoreCase("order_success")){
			packedOrderPanel.setBackground(greenColor);
			packedOrderLabel.setForeground(whiteColor);
			packedOrderValueLabel.setForeground(whiteColor);
		}
		if(packed_state.equalsIgnoreCase("order_reset")){
			packedOrderPanel.setBackground(this.getBackground());
			packedOrderLabel.setForeground(this.getForeground());
			packedOrderValueLabel.setForeground(this.getForeground());
		}
		
		if(packed_state.equalsIgnoreCase("sortiment_warn")){
			parentPackedPanel.setBackground(orangeColor);
			parentNewPriceLabel.setForeground(whiteColor);
			parentNewPriceValueLabel.setForeground(whiteColor);
		}
		if(packed_state.equalsIgnoreCase("sortiment_limit")){
			parentPackedPanel.setBackground(redColor);
			parentNewPriceLabel.setForeground(whiteColor);
			parentNewPriceValueLabel.setForeground(whiteColor);
		}
		if(packed_state.equalsIgnoreCase("sortiment_success")){
			parentPackedPanel.setBackground(greenColor);
			parentNewPriceLabel.setForeground(whiteColor);
			parentNewPriceValueLabel.setForeground(whiteColor);
		}
		if(packed_state.equalsIgnoreCase("sortiment_reset")){
			parentPackedPanel.setBackground(this.getBackground());
			parentNewPriceLabel.setForeground(this.getForeground());
			parentNewPriceValueLabel.setForeground(this.getForeground());
		}
	}
	
	
	// confirms the box weight or submits the line item to the API
	public void hitSpace(){
		// Taken once at the key press, against the tare that was in force before this press.
		float item_weight = Core.getInstance().current_weight - last_box_weight;
		// SCANNING A BOX
		if(state.equalsIgnoreCase("waiting_for_box_weight") || state.equalsIgnoreCase("waiting_for_item_weight")){
			setTodo(Core.getInstance().labels.getString("packing_view_start_packing"), "normal");			
			last_box_weight = Core.getInstance().current_weight;
			can_read_barcode = true;
			state = "balancing";
			refreshDelivery();
			undo_item = null;
			startTime = System.currentTimeMillis();
			// Items that ask for a typed quantity or price open that dialog at once instead of
			// waiting for a weight.
			checkIfEnterPriceOrQuantityOption();

		}else if(state.equalsIgnoreCase("waiting_for_nothing_to_pack")){
			// Leaves a delivery with nothing to pack and moves to the next one still to pack.
			delivery = Core.getInstance().current_ride.getDeliveryToPack();
			state = "waiting_for_box";
			nextDelivery();
			refreshDelivery();
			can_read_barcode = true;
			state = "waiting_for_box";
			undo_item = null;
		}else if(state.equalsIgnoreCase("balancing") ){
			// only a stable weight is taken, a settling one is shown until Space comes again
			if(Core.getInstance().current_is_stable == false){
				balanceRead();
				return;
			}
			
			// Items sold by weight are checked against the ordered weight before submitting. Any
			// other item only needs a positive weight.
			if(Core.getInstance().current_item.is_balancing && !Core.getInstance().current_item.is_per_piece){
				// Absolute gap between ordered and measured weight, in the same unit as the scale
				// reading.
				Float delta = Math.abs(Core.getInstance().current_item.ordered_full_quantity - item_weight);
				// school orders must weigh between 85% and 100% of the ordered quantity
				if(Core.getInstance().current_item.is_school()){
					Float percentage_weight = (item_weight) / (Core.getInstance().current_item.ordered_full_quantity);
					if(percentage_weight < 0.85 ||  percentage_weight > 1){
						state = "waiting_for_dialog_answer";
						setTodo(Core.getInstance().labels.getString("packing_view_school_offset_warning"), "alarm");
					}else{
						submitLineItem(item_weight, false, false);
					}
				}else{
						// Submitted at once only when something is on the scale and the gap is
						// below the limit offset divided by 1000.0. Otherwise an alarm is shown, a
						// further Space submits anyway and Esc returns to balancing.
						if(item_weight > 0 && delta < Core.getInstance().current_item.packing_limit_offset_quantity / 1000.0){
							submitLineItem(item_weight, false, false);
						}else{
							state = "waiting_for_dialog_answer";
							setTodo(Core.getInstance().labels.getString("packing_view_offset_warning"), "alarm");
						}
					}
			}else{
				// For per-piece or unweighed items, any positive weight is enough.
				if(item_weight > 0){
					submitLineItem(item_weight, false, false);
				}else{
					state = "waiting_for_dialog_answer";
					setTodo(Core.getInstance().labels.getString("packing_view_no_weight_warning"), "alarm");
				}
			}
		}else if(state.equalsIgnoreCase("waiting_for_dialog_answer") ){
			// only a stable weight is taken, a settling one is shown until Space comes again
			if(Core.getInstance().current_is_stable == false){
				balanceRead();
				return;
			}
			// Second Space after an alarm: the weight is submitted as measured, whatever the
			// offset.
			setTodo(Core.getInstance().labels.getString("packing_view_start_packing"), "normal");
			submitLineItem(item_weight, false, false);
		}else if(state.equalsIgnoreCase("waiting_for_dialog") ){
			// Returns to the state saved before the dialog.
			state = old_state;
		}
	}
	
	
	/**
	 * Saves the undo buffers, converts the weight into a quantity and sends the item through
	 * ApiConnection.updateLineItem. skip_item is set by F4 and remove_from_packing by F12. Only a
	 * successful call moves on through line_update_result. A failed one leaves state and the
	 * current item as they were.
	 */
	public void submitLineItem(float item_weight, boolean skip_item, boolean remove_from_packing){
		// save the state for undo
		undo_delivery = delivery;
		undo_item = Core.getInstance().current_item;
		undo_balance = last_box_weight;
		
		
		long timePassed = System.currentTimeMillis() - startTime;
		// if this is balancing and not per piece correct the quantity based on weight to ordered ratio
		if(Core.getInstance().current_item.is_balancing && !Core.getInstance().current_item.is_per_piece){
			// Weighed items turn weight into a count of ordered units: 1.40 / (1.5 / 3) = 2.8.
			Core.getInstance().current_item.quantity = (item_weight / (Core.getInstance().current_item.ordered_full_quantity / Core.getInstance().current_item.ordered_quantity));
		}else if(item_weight == 0){
			// Zero weight, as sent by F4, F12 or a typed 0, means none of the item was packed.
			Core.getInstance().current_item.quantity = 0;
		}else{
			// Any other weight counts as the full ordered quantity.
			Core.getInstance().current_item.quantity = Core.getInstance().current_item.ordered_quantity;
		}
		
		if(ApiConnection.updateLineItem(Core.getInstance().current_item,
				item_weight*1000,
				timePassed,
				skip_item,
				Core.getInstance().current_weight,
				last_box_weight,
				item_weight,
				remove_from_packing)){
			line_update_result();
		}
	}

	/**
	 * Handles a successful item update. The timer is reset and the current reading becomes the
	 * tare, so the next item is weighed only by what is added on top. The next item of the
	 * delivery is then picked. When none is left, a control station stays on the delivery, while
	 * other stations move to the next delivery or finish the tour.
	 */
	public void line_update_result(){
		startTime = System.currentTimeMillis();
		last_box_weight = Core.getInstance().current_weight;
		delivery = Core.getInstance().current_delivery;
		Core.getInstance().current_item = delivery.order.itemToPack();
		state = "balancing";
		if(Core.getInstance().current_item == null){
			// Control stations finish the tour after the last delivery. Otherwise they wait for
			// Space before going on.
			if(Core.getInstance().current_packing_station.is_control){
				refreshDelivery();
				if(Core.getInstance().current_delivery.is_last()){
					tourFinished();
				}else{
					setTodo(Core.getInstance().labels.getString("packing_view_nothing_to_pack"), "red");
					state = "waiting_for_nothing_to_pack";
				}
			}else{
				checkNextDelivery();
				delivery = Core.getInstance().current_ride.getDeliveryToPack();
				if(delivery != null){
					state = "waiting_for_box";
					refreshDelivery();
					nextDelivery();
				}else{
					tourFinished();
				}
			}										
		}else{
			// A new collection asks for a new box first. Otherwise packing goes on with the next
			// item.
			if(!checkIfNewCollection()){
				setTodo(Core.getInstance().labels.getString("packing_view_start_packing"), "normal");
				refreshDelivery();
				checkIfEnterPriceOrQuantityOption();
			}
		}
	}
	
	/**
	 * A quantity option takes precedence, so an item with both options only opens the quantity
	 * dialog.
	 */
	public void checkIfEnterPriceOrQuantityOption(){
		if(Core.getInstance().current_item.has_enter_quantity_option){
			showEnterQuantity();
		}else if(Core.getInstance().current_item.has_enter_price_option){
			showEnterPrice();
		}
	}
	
	/**
	 * Returns true when the item's parent is a collection whose id differs from the last
	 * collection id stored by refreshDelivery, switching to waiting_for_box. With no id stored
	 * yet, equalsIgnoreCase(null) is false, so the first collection item also asks for a box.
	 * Items without a parent clear the stored id.
	 */
	public boolean checkIfNewCollection(){
		if(Core.getInstance().current_item.parent != null){
			if(    Core.getInstance().current_item.parent.category.equalsIgnoreCase("collection")
					&& !Core.getInstance().current_item.parent.id.equalsIgnoreCase(Core.getInstance().current_item_parent_id)){
				state = "waiting_for_box";
				setTodo(Core.getInstance().labels.getString("packing_view_new_collection"), "red");
				return true;
			}
		}else{
			Core.getInstance().current_item_parent_id = null;
		}
		return false;
	}
	
	/**
	 * Three independent checks: undo while balancing, leaving a manual item selection, and
	 * cancelling a weight alarm. The undo buffers are not cleared, so repeated Esc restores the
	 * same saved item and tare.
	 */
	public void hitEsc(){
		// can undo last weight box
		if(state.equalsIgnoreCase("balancing") && undo_item != null){
			last_box_weight = undo_balance;
			Core.getInstance().current_item = undo_item;
			delivery = undo_delivery;
			refreshDelivery();
			balanceRead();

		}
		// Leaving a manual selection returns to the item the order would pack next, or to nothing
		// to pack when none is left.
		if(state.equalsIgnoreCase("waiting_for_item_weight") ){
			Core.getInstance().current_item = delivery.order.itemToPack();
			if(Core.getInstance().current_item == null){
				state = "waiting_for_nothing_to_pack";
				refreshDelivery();
				setTodo(Core.getInstance().labels.getString("packing_view_nothing_to_pack"), "red");
			}else{
				state = "balancing";
				refreshDelivery();
				setTodo(Core.getInstance().labels.getString("packing_view_start_packing"), "normal");
				balanceRead();
			}
		}
		// should also  cancel dialogs
		if(state.equalsIgnoreCase("waiting_for_dialog_answer")){
			// Cancels the alarm without submitting, so the item can be weighed again.
			state = "balancing";
			setTodo(Core.getInstance().labels.getString("packing_view_continue_packing"), "normal");
			balanceRead();
		}
	}

	/**
	 * Looks up the next delivery still to pack and prompts for its box, or ends the tour when none
	 * is left.
	 */
	public void checkNextDelivery(){
		delivery = Core.getInstance().current_ride.getDeliveryToPack();
		if(delivery != null){
			state = "waiting_for_box";
			refreshDelivery();
			nextDelivery();
		}else{
			tourFinished();
		}
	}
	/**
	 * Only changes the display: shows the box prompt in place of an item and resets all three
	 * coloured panels. The callers set state themselves.
	 */
	public void nextDelivery(){
	
		itemNameLabel.setText(Core.getInstance().labels.getString("packing_view_box"));
		itemNameLabel.setForeground(whiteColor);
		itemNameLabel.setBackground(greenColor);
		setTodo(Core.getInstance().labels.getString("packing_view_scan_a_box"), "normal");
		orderedValueLabel.setText(Core.getInstance().labels.getString("packing_view_box_value"));
		this.setWeightColors("packed_reset");
		this.setWeightColors("order_reset");
		this.setWeightColors("sortiment_reset");
	}
	/**
	 * Rebuilds everything shown for the delivery and the current item: the box row, the customer
	 * line, the line item list, the item fields, the prices and the notices. It is called after
	 * almost every change of delivery or item, and it always resets the item weight colours first.
	 */
	public void refreshDelivery(){
		
		Notice[] customer_notices = null;
		Notice[] line_item_notices = null;
		Notice[] line_item_preferences = null;
		setWeightColors("packed_reset");
		
		if(delivery != null){
			// The box row is emptied and filled again on every call, so repeated refreshes do not
			// duplicate labels or buttons.
			boxLabelContainer.removeAll();
			boxLabelContainer.repaint();
			JLabel emptyboxlabel = new JLabel();
			if(delivery.has_returning_box){
				emptyboxlabel.setText(" "+Core.getInstance().labels.getString("packing_view_returning_boxes"));
			}else{
				emptyboxlabel.setText("<html><font color='red'>&nbsp;"+Core.getInstance().labels.getString("packing_view_once_boxes")+"</font></html>");

			}
			emptyboxlabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
			boxLabelContainer.add(emptyboxlabel);

			for(int i =0; i< delivery.boxes.length; i++ ){
				JLabel boxlabel = new JLabel();
				String boxes_eans = "";
				final String ean =delivery.boxes[i].ean;
				// The box matching Core.current_box is shown in green, so current_box must be set
				// whenever the delivery has boxes.
				if(delivery.boxes[i].id.equalsIgnoreCase(Core.getInstance().current_box.id)){
					boxes_eans += "<html><font color='green'>"+ delivery.boxes[i].name +"</font></html>";
				}else{
					boxes_eans += "<html>"+ delivery.boxes[i].name +"</html>";	
				}
				boxlabel.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
				boxlabel.setText(boxes_eans);
				boxLabelContainer.add(boxlabel);
				
				JButton releaseBoxButton = new JButton();
				releaseBoxButton.setText("x");
				// A release button is only added when the delivery has more than one box.
				if(delivery.boxes.length > 1 ){
					releaseBoxButton.setFont(new Font("Lucida Grande", Font.PLAIN, 18));
					releaseBoxButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// ean is copied into a final local so the listener releases the box it
							// was created for.
							if(ApiConnection.releaseBox(ean, delivery.id)){
								delivery = Core.getInstance().current_delivery;
								refreshDelivery();
								setTodo(Core.getInstance().labels.getString("packing_view_scan_a_box"), "normal");
							}
						}
					});
					boxLabelContainer.add(releaseBoxButton);
				}

			}
			// Four numbers from the ride, shown as "(a/b | c/d)" after the customer name.
			int positionArray[] = Core.getInstance().current_ride.getPositions(delivery.id);
			customerLabel.setText( 
					delivery.customer.displayName()
				+	" ("+positionArray[0]+"/"+positionArray[1]+" | "+positionArray[2]+"/"+positionArray[3]+")");
			customer_notices = delivery.customer.notices;
			lineItemsList.setListData(delivery.order.line_items);
		}
		
		if(Core.getInstance().current_item != null){
			// Stores the collection id that checkIfNewCollection compares the next item's parent
			// against.
			if(Core.getInstance().current_item.parent != null && Core.getInstance().current_item.parent.category.equalsIgnoreCase("collection")){
				Core.getInstance().current_item_parent_id = Core.getInstance().current_item.parent.id;
			}
			itemNameLabel.setText(Core.getInstance().current_item.name);
			itemNameLabel.setForeground(this.getForeground());
			itemNameLabel.setBackground(this.getBackground());
			packedPriceLabel.setText(Core.getInstance().moneyFormater.format(0)+" €");				
			if(Core.getInstance().current_item.discount > 0){
				orderedPriceLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.total)+"€"+"(-"+Core.getInstance().current_item.discount+"%)");
			}else{
				orderedPriceLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.total)+"€");
			}
			orderedValueLabel.setText(Core.getInstance().weightFormater.format(Core.getInstance().current_item.ordered_full_quantity)+" "+Core.getInstance().current_item.unit);
			packedValueLabel.setText("0 kg");
			line_item_notices =  Core.getInstance().current_item.notices;
			line_item_preferences =  Core.getInstance().current_item.preferences;
			// An item also handled at a later station replaces the prompt with that station's name
			// in green.
			PackingStation laterStation = Core.getInstance().current_item.laterPackingStation();
			if(laterStation != null){
				setTodo(Core.getInstance().labels.getString("packing_view_at_other_stations")+": "+laterStation.name, "green");
			}
			this.setWeightColors("sortiment_reset");
			updatePrices();
			// Notices are listed as item preferences, then customer notices, then item notices.
			// concat reads the length of both arrays, so each must be non-null.
			Notice[] line_item_notices_temp = concat(line_item_preferences, customer_notices);
			Notice[] line_item_notices_final = concat(line_item_notices_temp, line_item_notices);
			noticesList.setListData(line_item_notices_final);
			
			// line item is packed for another item
			if(Core.getInstance().current_item.packed_for != null){
				packed_forLabel.setText(Core.getInstance().labels.getString("packing_view_packed_for")
						+" "+Core.getInstance().current_item.packed_for.name
						+" \n("+Float.toString(Core.getInstance().current_item.packed_for.ordered_full_quantity)
						+" "+Core.getInstance().current_item.packed_for.unit
						+")");
			}else if(
					Core.getInstance().current_item.is_replaceable()
					&& state.equalsIgnoreCase("balancing") 
					){
				packed_forLabel.setText("");
				packed_forLabel.setBackground(parentPriceLabel.getBackground());
			}else{
				packed_forLabel.setText("");
				packed_forLabel.setBackground(parentPriceLabel.getBackground());
			}
			
			// line item replaces a component
			if(Core.getInstance().current_item.replaced_component != null){
				replaced_component_forLabel.setText(Core.getInstance().labels.getString("packing_view_replaced_for")
						+" "+Core.getInstance().current_item.replaced_component.name
						+" ("+Core.getInstance().current_item.replaced_component.sku+")"
						+" \n("+Float.toString(Core.getInstance().current_item.replaced_component.full_quantity)
						+" "+Core.getInstance().current_item.replaced_component.unit
						+")");
			}else if(
					Core.getInstance().current_item.is_replaceable()
					&& state.equalsIgnoreCase("balancing") 
					){
				replaced_component_forLabel.setText("");
				replaced_component_forLabel.setBackground(parentPriceLabel.getBackground());
			}else{
				replaced_component_forLabel.setText("");
				replaced_component_forLabel.setBackground(parentPriceLabel.getBackground());
			}
		}
	}
	/**
	 * Shows the ordered and packed order totals and colours the order panel by their relative
	 * offset. For example, an ordered total of 50.00 and a packed total of 47.00 give 0.06,
	 * compared with Core's warn and limit offsets. With an ordered total of 0, equal totals give
	 * NaN, which fails both comparisons and shows green. The same scheme colours the parent panel
	 * for non-collection parents.
	 */
	public void updatePrices(){
		orderedOrderValueLabel.setText(Core.getInstance().moneyFormater.format(delivery.order.ordered_total)+"€");
		packedOrderValueLabel.setText(Core.getInstance().moneyFormater.format(delivery.order.total)+"€");
		
		Float order_offset = Math.abs((delivery.order.ordered_total - delivery.order.total) / delivery.order.ordered_total);
		if(order_offset >= Core.getInstance().orderWarnOffset && order_offset < Core.getInstance().orderLimitOffset){
			setWeightColors("order_warn");
		}else if(order_offset >= Core.getInstance().orderLimitOffset){
			setWeightColors("order_limit");
		}else{
			setWeightColors("order_success");
		}
		
		
		if(Core.getInstance().current_item != null){
			if(Core.getInstance().current_item.discount > 0){
				orderedPriceLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.total)+" €"+" "+"(-"+Core.getInstance().current_item.discount+"%)");
			}else{
				orderedPriceLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.total)+" €");
			}
			if(Core.getInstance().current_item.parent != null){
				// The later assignment replaces this text, so only the parent's name remains.
				parentPriceLabel.setText(Core.getInstance().current_item.parent.name+Core.getInstance().weightFormater.format(Core.getInstance().current_item.parent.ordered_quantity)+" "+Core.getInstance().current_item.parent.unit);
				parentValueLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.parent.ordered_price)+ "€");
				parentPriceLabel.setText(Core.getInstance().current_item.parent.name);
				// Collection parents have no recalculated price, so the current-price fields stay
				// empty.
				if(Core.getInstance().current_item.parent.category.equalsIgnoreCase("collection")){
					parentNewPriceValueLabel.setText("");
					parentNewPriceLabel.setText("");
				}else{
					parentNewPriceValueLabel.setText(Core.getInstance().moneyFormater.format(Core.getInstance().current_item.parent.total)+ "€");
					parentNewPriceLabel.setText(Core.getInstance().labels.getString("packing_view_current_parent_price"));
					// Same relative offset as the order, e.g. ordered 10.00 and current 9.00 gives
					// 0.10.
					Float sortiment_offset = Math.abs((Core.getInstance().current_item.parent.ordered_price - Core.getInstance().current_item.parent.total)  / Core.getInstance().current_item.parent.ordered_price);
					if(sortiment_offset >= Core.getInstance().sortimentWarnOffset && sortiment_offset < Core.getInstance().sortimentLimitOffset){
						this.setWeightColors("sortiment_warn");
					}else if(sortiment_offset >= Core.getInstance().sortimentLimitOffset){
						this.setWeightColors("sortiment_limit");
					}else{
						this.setWeightColors("sortiment_success");
					}
				}
			}else{
				parentPriceLabel.setText("");
				parentValueLabel.setText("");
				parentNewPriceValueLabel.setText("");
				parentNewPriceLabel.setText("");
				parentPriceLabel.setText("");
				// Without a parent, the item's ordered price is cleared too, after the earlier
				// lines set it.
				orderedPriceLabel.setText("");
			}
		}
		
	}
	/**
	 * The parameter state shadows the field of the same name and only picks colours. Only the four
	 * keywords change colours, and any other value keeps the previous ones.
	 */
	public void setTodo(String text, String state){
		todosLabel.setText(text);
		if(state.equalsIgnoreCase("green")){
			todosLabel.setBackground(whiteColor);
			todosLabel.setForeground(greenColor);
		}
		
		if(state.equalsIgnoreCase("red")){
			todosLabel.setBackground(whiteColor);
			todosLabel.setForeground(redColor);
		}
		if(state.equalsIgnoreCase("alarm")){
			todosLabel.setBackground(redColor);
			todosLabel.setForeground(whiteColor);
		}
		if(state.equalsIgnoreCase("normal")){
			todosLabel.setBackground(this.getBackground());
			todosLabel.setForeground(this.getForeground());
		}
	}
	
	/**
	 * Clears both lists and shows the finished message. The state waiting_for_nothing_to_pack
	 * makes Space look for another delivery.
	 */
	public void tourFinished(){
		state = "waiting_for_nothing_to_pack";
		noticesList.setListData(new Notice[0]);
		lineItemsList.setListData(new LineItem[0]);
		itemNameLabel.setText(Core.getInstance().labels.getString("packing_view_finished"));
		setTodo(Core.getInstance().labels.getString("packing_view_finish_close_tour"), "green");
	}
	
	// POPUP DIALOG EVENTS
	public void hitDelete(){
		// Re-tares at the current reading, so whatever is on the scale now counts as zero item
		// weight.
		last_box_weight = Core.getInstance().current_weight;
		balanceRead();
	}
	/**
	 * A typed box code goes through barCodeFromScanner, so it follows the same gate and state
	 * rules as a scan. Cancel returns null and does nothing.
	 */
	public void hitF1(){
		// enter a box ean code
		JFrame frame = new JFrame(Core.getInstance().labels.getString("packing_view_enter_box")); 
		frame.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
		String box_name = JOptionPane.showInputDialog(      
                frame, Core.getInstance().labels.getString("packing_view_enter_box_description")); 
		if(box_name != null){
			barCodeFromScanner(box_name);
		}
	}
	
	/**
	 * The typed quantity is passed to the API as text. On success the delivery, the next item and
	 * the list are reloaded.
	 */
	public void hitF2(){
		// enter item to pack later
		if(state.equalsIgnoreCase("balancing") ){
			JFrame frame = new JFrame(Core.getInstance().labels.getString("packing_view_enter_pack_later")); 
			String pack_later_quantity = JOptionPane.showInputDialog(      
	                frame, Core.getInstance().labels.getString("packing_view_enter_pack_later_description")); 
			if(pack_later_quantity != null){
				if(ApiConnection.splitItem(Core.getInstance().current_item, pack_later_quantity)){
					
					delivery = Core.getInstance().current_delivery;
					Core.getInstance().current_item = delivery.order.itemToPack();
					lineItemsList.setListData(delivery.order.line_items);
					refreshDelivery();
				}
			}
		}else{
			showNeedBalancingItem();
		}
	}
	
	/**
	 * A typed whole number sets the item's discount percent. On a parse error the discount stays
	 * as it was, but the display is still refreshed.
	 */
	public void hitF3(){
		// enter discount
		if(state.equalsIgnoreCase("balancing") ){
			JFrame frame = new JFrame(Core.getInstance().labels.getString("packing_view_enter_discount")); 
	        frame.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
			String discount = JOptionPane.showInputDialog(      
	                frame, Core.getInstance().labels.getString("packing_view_enter_discount_description")); 
			if(discount != null){
				try{
					Core.getInstance().current_item.discount = Integer.parseInt(discount);
				}catch(NumberFormatException e){
					showNotANumber();
				}
				refreshDelivery();
			}
		}else{
			showNeedBalancingItem();
		}
	}
	
	/**
	 * Only items that have a later packing station can be deferred, and only while balancing. The
	 * item is sent with zero weight and the skip flag.
	 */
	public void hitF4(){
		// pack later
		PackingStation later_station = Core.getInstance().current_item != null ? Core.getInstance().current_item.laterPackingStation() : null;
		if(later_station != null){
			if(state.equalsIgnoreCase("balancing") ){
					submitLineItem(0, true, false);
			}
		}else{
			showNeedBalancingItem();
		}
	}
	
	/**
	 * The scanner listener is removed before switching views, so keys stop reaching this panel.
	 */
	public void hitF5(){
		// replacement view
		if(state.equalsIgnoreCase("balancing") ){
			barcodeReader.removeBarcodeListener(barcodeListener);
			Application application = ((Application)SwingUtilities.getWindowAncestor(demandPanel));
			application.openReplacementView();
		}else{
			showNeedBalancingItem();
		}
	}
	
	/**
	 * The state and item checks are done in showEnterQuantity.
	 */
	public void hitF6(){
		showEnterQuantity();
	}
	
	/**
	 * The state and item checks are done in showEnterPrice.
	 */
	public void hitF7(){
		showEnterPrice();
	}
	

	/**
	 * Sends every item the order marks for skipping in one call, then continues as after a normal
	 * item update.
	 */
	public void hitF8(){
		
		// skip items if balancing
		if(state.equalsIgnoreCase("balancing") ){
			if(ApiConnection.skipItems(delivery.order.itemsToSkip())){
				line_update_result();
			}
		}else{
			showNeedBalancingItem();
		}
	}
	/**
	 * Submits the full ordered weight whatever the scale shows, so the quantity becomes the
	 * ordered count.
	 */
	public void hitF10(){
		// pack the full ordered quantity
		if(state.equalsIgnoreCase("balancing") ){
			submitLineItem(Core.getInstance().current_item.ordered_full_quantity, false, false);
		}else{
			showNeedBalancingItem();
		}
	}
	/**
	 * Sends the item with zero weight and the remove flag, so its quantity becomes 0.
	 */
	public void hitF12(){
		// remove item from packing
		if(state.equalsIgnoreCase("balancing") ){
			submitLineItem(0, false, true);
		}else{
			showNeedBalancingItem();
		}
		
	}
	
	/**
	 * Right arrow opens the adjustments view, again removing the scanner listener first.
	 */
	public void hitRight(){
		if(state.equalsIgnoreCase("balancing") ){
			barcodeReader.removeBarcodeListener(barcodeListener);
			Application application = ((Application)SwingUtilities.getWindowAncestor(demandPanel));
			application.openAdjustmentsView();
		}else{
			showNeedBalancingItem();
		}
	}
	
	/**
	 * Turns a typed price into a weight by the offer rate: 3.00 / 6.00 × 1 kg = 0.5, which is then
	 * submitted as the item weight. A comma is accepted as the decimal separator.
	 */
	public void showEnterPrice(){
		if(state.equalsIgnoreCase("balancing") ){
			if(Core.getInstance().current_item.has_enter_price_option){
				JFrame frame = new JFrame(Core.getInstance().labels.getString("packing_view_enter_price")); 
				String enter_price = JOptionPane.showInputDialog(      
		                frame, Core.getInstance().labels.getString("packing_view_enter_price_description")); 
				if(enter_price != null){
					Float entered_price;
					try{
						entered_price = Float.parseFloat( enter_price.replace(",", "."));
					}catch(NumberFormatException e){
						showNotANumber();
						return;
					}
  					Float quantity_to_submit = entered_price / Core.getInstance().current_item.offer_price * Core.getInstance().current_item.offer_calculation_quantity_in_kilo ;
					
  					submitLineItem(quantity_to_submit, false, false);
				}
			
			}else{
				JOptionPane.showMessageDialog(null, Core.getInstance().labels.getString("error_not_allowed"), Core.getInstance().labels.getString("error"), JOptionPane.WARNING_MESSAGE);
			}
		}else{
			showNeedBalancingItem();
		}
	}
	
	/**
	 * The typed number is submitted as the item weight, so for weighed items it is converted into
	 * a count by the unit weight in submitLineItem. A comma is accepted as the decimal separator.
	 */
	public void showEnterQuantity(){
		if(state.equalsIgnoreCase("balancing") ){
			if(Core.getInstance().current_item.has_enter_quantity_option){
				JFrame frame = new JFrame(Core.getInstance().labels.getString("packing_view_enter_quantity")); 
				String enter_quantity = JOptionPane.showInputDialog(      
		                frame, Core.getInstance().labels.getString("packing_view_enter_quantity_description")); 
				if(enter_quantity != null){
					Float quantity_to_submit;
					try{
						quantity_to_submit = Float.parseFloat( enter_quantity.replace(",", "."));
					}catch(NumberFormatException e){
						showNotANumber();
						return;
					}
  					submitLineItem(quantity_to_submit, false, false);
				}
			
			}else{
				JOptionPane.showMessageDialog(null, Core.getInstance().labels.getString("error_not_allowed"), Core.getInstance().labels.getString("error"), JOptionPane.WARNING_MESSAGE);
			}
		}else{
			showNeedBalancingItem();
		}
	}
	public void showNeedBalancingItem(){
		JOptionPane.showMessageDialog(null, Core.getInstance().labels.getString("error_no_balancing_item"), Core.getInstance().labels.getString("error"), JOptionPane.WARNING_MESSAGE);
	}
	public void showNotANumber(){
		JOptionPane.showMessageDialog(null, Core.getInstance().labels.getString("error_not_a_number"), Core.getInstance().labels.getString("error"), JOptionPane.WARNING_MESSAGE);
	}
	/**
	 * Creates an array typed like the first argument and copies both arrays into it in order, so
	 * lengths 2 and 3 give 5. The elements of the second array must fit that component type.
	 */
	static <T> T[] concat(T[] first, T[] second) {
		  int alen = first.length;
		  int blen = second.length;
		  @SuppressWarnings("unchecked")
		  T[] result = (T[]) Array.newInstance(first.getClass().getComponentType(), alen + blen);
		  System.arraycopy(first, 0, result, 0, alen);
		  System.arraycopy(second, 0, result, alen, blen);
		  return result;
		}
	// List selection listeners
	// on click on a different item or customer
	public void valueChanged(ListSelectionEvent e) {
		if(((JList)e.getSource()).getName().equalsIgnoreCase("line_items_list")){ // line item list
			// Only a single, settled selection counts, and only while balancing or idle on a
			// delivery. Space then re-tares and starts balancing with the picked item, and Esc
			// returns to the item the order would pack next.
			if(!e.getValueIsAdjusting() && lineItemsList.getSelectedIndex() != -1 && lineItemsList.getSelectedIndices().length <= 1
					&& (state.equalsIgnoreCase("balancing") || state.equalsIgnoreCase("waiting_for_nothing_to_pack") )){
				state = "waiting_for_item_weight";
				Core.getInstance().current_item = (LineItem)lineItemsList.getSelectedValue();
				refreshDelivery();
				balanceRead();
				setTodo(Core.getInstance().labels.getString("packing_view_wait_for_item_null"), "red");
			}
		}else{ // customer list
			// Any settled single selection switches the delivery, in any state, and asks for a
			// box. The first line item becomes the current item, or the previous one stays when
			// the order has none.
			if(!e.getValueIsAdjusting() && customerList.getSelectedIndex() != -1 && customerList.getSelectedIndices().length <= 1){
				state = "waiting_for_box";
				Core.getInstance().current_delivery = (Delivery)customerList.getSelectedValue();
				delivery = Core.getInstance().current_delivery;
				if(Core.getInstance().current_delivery.order.line_items.length > 0){
					Core.getInstance().current_item = Core.getInstance().current_delivery.order.line_items[0];
				}
				refreshDelivery();
				tabbedPane.setSelectedIndex(0);
				setTodo(Core.getInstance().labels.getString("packing_view_scan_a_box"), "normal");
			}
		}
		
		
	}
}
