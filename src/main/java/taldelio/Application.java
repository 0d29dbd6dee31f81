/*
 * Builds the main window and switches its central panel between the application's screens, using
 * the shared Core singleton for all state. The constructor first restores saved settings from the
 * property file (scale type, COM port, packing line and station, API endpoint), reconnects to the
 * scale and then shows either the settings or the login screen. Each open method empties the
 * central panel, adds one freshly built view and then validates and repaints. Views reach these
 * methods through the frame reference that main stores in Core. The frame must therefore be built
 * before any view can navigate.
 */
package taldelio;

import dr_schmidt_alibi.views.AlibiStorageView;

import taldelio.model.PackingLine;
import taldelio.model.PackingStation;
import taldelio.views.AdjustmentsView;
import taldelio.views.AlibiDownloadView;
import taldelio.views.DemandsView;
import taldelio.views.HomeView;
import taldelio.views.LoginView;
import taldelio.views.PackingLinesView;
import taldelio.views.PackingStationsView;
import taldelio.views.PackingView;
import taldelio.views.ReplacementView;
import taldelio.views.RidesView;
import taldelio.views.SettingsView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class Application extends JFrame {

	private JPanel contentPane;
	private JPanel mainPane;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
	    
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				Application frame = new Application();
				// With is_debug false, the default in Core, the window opens maximized; in debug
				// mode it keeps the bounds set in the constructor.
				if(!Core.getInstance().is_debug) {
					frame.setExtendedState(frame.MAXIMIZED_BOTH);
				}
				frame.setVisible(true);
				// The frame is stored in Core so that views can call the open methods on it to
				// navigate.
				Core.getInstance().application = frame;
				try {
                    // The alibi history is cleaned only after the window is visible; an
                    // IOException here is printed and startup goes on.
                    Core.getInstance().alibiStorage.cleanHistory();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public Application() {
	    
	        
	    //Stammdaten laden
        try {
            
            // getInstance must run before loadProperties, because it creates the static property
            // file and the Properties table that loadProperties reads into.
            Core.getInstance();
            Core.loadProperties();

            //Alibi-Verion lesen
            Core.getInstance().alibi_storage_software_id = Core.getInstance().getProperty("alibi_storage_software_id");
            // Properties.getProperty returns null for a missing key, so if the property file lacks
            // these keys, both fields lose their defaults from Core and become null.
            Core.getInstance().alibi_storage_version = Core.getInstance().getProperty("alibi_storage_software_version");
            
            //Wenn eine alte Wage lokal gespeichert ist diese setzen
            if(Core.getInstance().getProperty("balance_name") != null) {
                // Names match ignoring case, so a stored "soehnle" selects the "Soehnle" entry.
                // There is no break, so the last match wins. If nothing matches, the default set
                // in getInstance (the first balance) stays.
                for(int i=0; i < Core.getInstance().balances.size(); i++) {
                    if(Core.getInstance().balances.get(i).name.equalsIgnoreCase(Core.getInstance().getProperty("balance_name"))) {
                        Core.getInstance().current_balance = Core.getInstance().balances.get(i);
                    }
                }
            }
            
            //Wenn ein bereits gespeicherter COM Port übergeben wurde
            if(Core.getInstance().getProperty("current_com_port") != null) {
                // The saved port is taken only if it is among the ports detected at startup;
                // otherwise the first detected port, or null, stays in place.
                for(int i=0; i < Core.getInstance().com_ports.size(); i++) {
                    if(Core.getInstance().com_ports.get(i).equalsIgnoreCase(Core.getInstance().getProperty("current_com_port"))) {
                        Core.getInstance().current_com_port = Core.getInstance().getProperty("current_com_port");
                    }
                }
            }
            //Mit der gespeicherten Waage und dem gespeicherten Port neu verbinden
            Core.getInstance().reconnectToBalance();
            
            //Packlinie
            if(Core.getInstance().getProperty("current_packing_line_id") != null) {
                // The line is rebuilt only from its stored id and name, without asking the server,
                // so other PackingLine fields keep their defaults.
                Core.getInstance().current_packing_line        = new PackingLine();
                Core.getInstance().current_packing_line.id     = Core.getInstance().getProperty("current_packing_line_id");
                Core.getInstance().current_packing_line.name   = Core.getInstance().getProperty("current_packing_line_name");
            }
            
            //Packstation
            if(Core.getInstance().getProperty("current_packing_station_id") != null) {
                Core.getInstance().current_packing_station        = new PackingStation();
                Core.getInstance().current_packing_station.id     = Core.getInstance().getProperty("current_packing_station_id");
                Core.getInstance().current_packing_station.name   = Core.getInstance().getProperty("current_packing_station_name");
                // Only the stored value "1", in any case, marks the station as first; every other
                // value sets is_first to false.
                if (Core.getInstance().getProperty("current_packing_station_is_first").equalsIgnoreCase("1")) {
                    Core.getInstance().current_packing_station.is_first = true;
                }
                else {
                    Core.getInstance().current_packing_station.is_first = false;
                }
            }
            
            //API Endpoint
            if(Core.getInstance().getProperty("api_endpoint") != null) {
                // A stored endpoint replaces the built-in default of httpRoot.
                Core.getInstance().httpRoot = Core.getInstance().getProperty("api_endpoint");
            }

        } catch (IOException e1) {
            // If loading the properties fails, the error is only printed and the window is built
            // with whatever values Core already holds.
            e1.printStackTrace();
        }
        
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// The frame is 200 pixels wider than the app area; with the default 1350 by 950, that
		// gives 1550 by 950.
		setBounds(0, 0, Core.getInstance().appDimension.width + 200, Core.getInstance().appDimension.height);

		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout(0, 0));
		
		//Dieses Panel dient der Darstellung aller Komponenten welche auf der App angezeigt werden sollen
		mainPane = new JPanel();
		// Every screen is added into mainPane, so its preferred size (the app dimension) is the
		// area all views share.
		mainPane.setPreferredSize(Core.getInstance().appDimension);
		contentPane.add(mainPane, BorderLayout.CENTER);
		
		//Einstellungen anzeigen sofern kein API Endpoint gesetzt ist, sonst die Anmeldemaske
		if (Core.getInstance().httpRoot == null) {
		    // Without an endpoint, no login is possible, so the settings screen comes first.
		    this.openSettingsView();
		}
		else {
            this.openLoginView();        
		}
		
		//Größe ermitteln
		Dimension objDimension = Toolkit.getDefaultToolkit().getScreenSize();
        
        //Berechnungen zur Zentrierung nach Dimensionen des Anwendungsfensters
        int iCoordX = (objDimension.width - this.getWidth()) / 2;
        int iCoordY = (objDimension.height - this.getHeight()) / 2;
 
        //Positionierung oben links
        this.setLocation(0, 0);
		
        //Beim Schließen des Hauptfensters die Verbindung zur Wage beenden
        addWindowListener(
            new WindowAdapter() {
                // The scale connection is closed when the window closes; EXIT_ON_CLOSE then ends
                // the process.
                public void windowClosing(WindowEvent e){
                    if(Core.getInstance().balanceReader != null && Core.getInstance().balanceReader.getConnected()) {
                        Core.getInstance().balanceReader.disconnect();
                    }
                }
            }
        );
	}
	
	/**
     * Einstiegsseite der Anwendung laden
     */
    public void openHomeView() {
        // Clearing first keeps exactly one view in mainPane; validate lays out the new child and
        // repaint redraws it. The other open methods follow the same three steps.
        mainPane.removeAll();
        
        //Sofern zu diesem Zeitpunkt kein Nutzer angemeldet ist müssen wir direkt wieder zu diesem redirecten
        if(Core.getInstance().current_user == null) {
            // Without a logged-in user, the home screen is never shown; the login view replaces
            // it.
            this.openLoginView();  
        }
        else {
        
        //Wenn die PackLine und Packstation nicht gesetzt wurden diese zuerst auswählen
        if(Core.getInstance().current_packing_line == null || Core.getInstance().current_packing_station == null) {
            // Packing needs both a line and a station, so either one missing sends the user to
            // line selection first.
            this.openPackingLinesView();
        }
        else {
           
            HomeView homeView = new HomeView();
            mainPane.add(homeView);
            mainPane.validate();
            mainPane.repaint(); 
        }
        }
    }
    
    /**
     * Packanlinien anzeigen
     */
    public void openPackingLinesView() {
        mainPane.removeAll();
       
        PackingLinesView packingLinesView = new PackingLinesView();
        mainPane.add(packingLinesView);
        mainPane.validate();
        mainPane.repaint(); 

    }
    
    /**
     * Packstationen anzeigen
     */
    public void openPackingStationsView() {
        mainPane.removeAll();
       
        PackingStationsView packingStationsView = new PackingStationsView();
        mainPane.add(packingStationsView);
        mainPane.validate();
        mainPane.repaint(); 
    }
    
    public void openRidesView() {
        mainPane.removeAll();
       
        RidesView ridesView = new RidesView();
        mainPane.add(ridesView);
        mainPane.validate();
        mainPane.repaint(); 
    }
    
    public void openDemandsView() {
        mainPane.removeAll();
       
        DemandsView demandsView = new DemandsView();
        mainPane.add(demandsView);
        mainPane.validate();
        mainPane.repaint(); 
    }
    
    /**
     * The resume flag is passed unchanged to the new PackingView, which decides how to use it.
     */
    public void openPackingView(Boolean is_resume) {
        mainPane.removeAll();
        
        PackingView packingView = new PackingView(is_resume);
        mainPane.add(packingView);
        mainPane.validate();
        mainPane.repaint(); 
    }
    
    public void openReplacementView() {
        mainPane.removeAll();
        
        ReplacementView replacementView = new ReplacementView();
        mainPane.add(replacementView);
        mainPane.validate();
        mainPane.repaint(); 
    }
    
    public void openAdjustmentsView() {
        mainPane.removeAll();
        
        AdjustmentsView adjustmentsView = new AdjustmentsView();
        mainPane.add(adjustmentsView);
        mainPane.validate();
        mainPane.repaint(); 
    }
    
    public void openLoginView() {
        mainPane.removeAll();
       
        LoginView loginView = new LoginView();
        mainPane.add(loginView);
        mainPane.validate();
        mainPane.repaint(); 
    }
    
    public void openSettingsView() {
        mainPane.removeAll();

        SettingsView settingsView = new SettingsView();
        mainPane.add(settingsView);
        mainPane.validate();
        mainPane.repaint(); 
    }
    
    public  void openAlibiStorageView() {
        
        mainPane.removeAll();
        
        // Stays null if reading the entries fails; the view is still built, after the warning
        // dialog.
        List<String[]> alibiEntries = null;
        
        try {

            alibiEntries = Core.getInstance().alibiStorage.loadEntriesArray();
            
        } catch (IOException e1) {
            e1.printStackTrace();
            // The dialog text and title come from the localized labels bundle held by Core.
            JOptionPane.showMessageDialog(null, Core.getInstance().labels.getString("error_not_able_to_read_alibi_entries"), Core.getInstance().labels.getString("error"), JOptionPane.WARNING_MESSAGE);
        }

        JPanel alibiContainer = new JPanel(new BorderLayout());
        
        // The storage view gets the full app width and 200 pixels less height, leaving room for
        // the button row below it.
        AlibiStorageView alibiStorageView = new AlibiStorageView(alibiEntries, Core.getInstance().appDimension.width, Core.getInstance().appDimension.height - 200);
        alibiStorageView.setBounds(new Rectangle(0, 0, Core.getInstance().appDimension.width, Core.getInstance().appDimension.height - 100));
        alibiContainer.add(alibiStorageView, BorderLayout.CENTER);
        
        JPanel buttonPanel = new JPanel();
        
        // Buttons line up at the right edge with 5-pixel gaps.
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        
        
        JButton updateLogBtn = new JButton(ResourceBundle.getBundle("LabelsBundle").getString("application_alibi_show_update_log"));
        updateLogBtn.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
        updateLogBtn.addActionListener(new ActionListener() {
           
            public void actionPerformed(ActionEvent e) {
                
                // Replaces the whole alibi screen with the download view rather than opening a
                // separate window.
                openUpdateLogView();
            }
        });
        buttonPanel.add(updateLogBtn);
        
        alibiContainer.add(buttonPanel, BorderLayout.SOUTH);
        
        

        
        JButton closeBtn = new JButton(ResourceBundle.getBundle("LabelsBundle").getString("close"));
        closeBtn.setFont(new Font("Lucida Grande", Font.PLAIN, 24));
        closeBtn.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                
                // Going home runs the same checks for login, line and station as any other call to
                // openHomeView.
                openHomeView();
            }
        });
        buttonPanel.add(closeBtn);
        
        alibiContainer.add(buttonPanel, BorderLayout.SOUTH);
        mainPane.add(alibiContainer);
        mainPane.validate();
        mainPane.repaint();
        
        // The update check starts only after the alibi screen is on display, so the panel is
        // visible while it runs.
        Core.getInstance().alibiUpdater.checkUpdate();

        
    }
    
    public void openUpdateLogView() {
        mainPane.removeAll();
        
        // The download view fills mainPane alone; this method adds no close button of its own.
        AlibiDownloadView alibiDownloadView = new AlibiDownloadView();
        mainPane.add(alibiDownloadView);
        mainPane.validate();
        mainPane.repaint();
        
        
    }
}
