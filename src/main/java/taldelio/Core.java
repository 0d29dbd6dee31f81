package taldelio;

import dr_schmidt_alibi.services.AlibiStorage;

import taldelio.model.Balance;
import taldelio.model.Box;
import taldelio.model.Delivery;
import taldelio.model.Demand;
import taldelio.model.LineItem;
import taldelio.model.PackingLine;
import taldelio.model.PackingStation;
import taldelio.model.Ride;
import taldelio.model.User;
import taldelio.services.AlibiUpdater;
import taldelio.services.BalanceReader;
import taldelio.services.WeightReader;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.zip.CRC32;

import javax.swing.JOptionPane;

/**
 * 
 * Hauptklasse welche stellvertretend alle Entitäten sammelt sowie statische Daten
 * Ausgestattet mit dem Singleton Pattern
 *
 */
public class Core {
	/**
	 * Creation in getInstance is not synchronised. The first call must come from a single thread;
	 * main makes it on the event thread.
	 */
	private static Core instance = null;
	
	//Versionierung der App
	public String version = "Version 1.0.8.6 - 01.12.2018";
	
	//Wenn false dann wird die App maximiert geöffnet
	public Boolean is_debug = false;
	
	//Speichert die Replacement Mode, wird beim Start gesetzt
	//Es gibt zwei möglichkeiten
	//search = Geänderte Stückzahl wird mit Replacement gesetzt, packed_unit_count-replacement_unit_count
	//replace_only = Geänderte Stückzahl wird direkt mit Replacement überschrieben
	public String replacement_mode = "search";
	
	/**
	 * Startup overwrites this default with the stored property. alibi_storage_valid compares it
	 * with the Base64 SHA-256 value that createSoftwareId produces.
	 */
	public String alibi_storage_software_id = "dFU3SYCqg1WV7Sgdignf0QoB8u8NE2nunaJGAwu+I/M=";
	
    public String alibi_storage_version = "1.0.2";
	
	//Passwort unter welchem die Archive entpackt werden können
	public String zip_password = "CHANGE_ME";
	
	//Hält Informationen bezüglich Alibi ZIP updates.
	public AlibiUpdater alibiUpdater = null;
	
	//Referenz auf die laufende Anwendung
	public Application application;
	//Sprach-Paket, welches für die Anzeige genutzt wird
	public ResourceBundle labels;
	
	//Speichert die Derzeitige E-Mail des Nutzers
	public String user_email;
	
	//Die Adresse unter welcher der HTTP Server steht
	public String httpRoot = "http://10.10.10.10";
	
	//Der derzeitig angemeldete Benutzer
	public User current_user;
	
	//Tatsächlicher Speicherort der Anwendung
	//Der Wert wird beim Start gesetzt je nachdem wo diese gestartet wurde.
	public String basePath = "..";
	
	/**
	 * Packlinien kommen in zu Beginn über die Rest API
	 */
	public PackingLine[] packing_lines;
	
	/**
	 * Beinhaltet alle beladenen Rides
	 */
	public Ride[] rides;
	
	
	/**
	 * Listet alle derzeitig conectedn Com Verbindungen auf.
	 */
	public List<String> com_ports;
	
	//Keeps the current COMPort which should be used
	//Wird durch getProperty geladen
	public String current_com_port;
	
	/**
	 * Alle definierten Wagetypen mit Parametern
	 * Diese sind fest im Code vorgegeben und beinhalten wichtige Zeichen für die Reader
	 */
	public List<Balance> balances;
	
	/**
	 * Wagetyp welcher derzeitig bevorzugt wird.
	 * Wird durch getProperty geladen
	 */
	public Balance current_balance;

	/**
	 * Die letzte Parent ID welche auf der PackingView als Array gefüllt wurde
	 * Hiermit können wir feststellen ob ein manuelles reseten notwendig ist oder nicht
	 */
	public String current_item_parent_id = null;
	
	public String current_item_category;
	
	
	public String balance_name = "Kern KFB-TAM";
	
	/**
	 * Die derzeitge gewählte PackLinie welche gepackt werden soll
	 */
	public PackingLine current_packing_line;
	
	/**
	 * Die derzeitige PackStation welche gepackt werden soll
	 */
	public PackingStation current_packing_station;
	
	
	public Demand[] current_packing_station_demands;
	
	/**
	 * Die derzeitig aktuelle Kiste welche gepackt wird
	 * Diese wird mit dem eintreffen einer neuen Kiste ersetzt
	 */
	public Box current_box = new Box();
	
	/**
	 * Der derzeitige Ride, welcher gepackt wird
	 */
	public Ride current_ride;
	
	/**
	 * Lieferung in der sich Boxen und Packzettel befinden
	 */
	public Delivery current_delivery;
	
	/**
	 * Derzeitiges letztes gescanntes Item
	 */
	public LineItem current_item;
	
	/**
	 * Das derzeitige auf der Waage liegende Gewicht.
	 * Wird durch den Reader gesendet
	 */
	public float current_weight = 0f;
	
	/**
	 * Zeigt an ob das derzeitge Gewicht stabil ist oder nicht
	 * Wichtig bei der Berechnung ob das Gewicht jetzt übernommen werden soll oder eben nicht
	 */
	public boolean current_is_stable = false;
	
	/**
	 * Das direkt vorher gewogene Gewicht.
	 */
	public float last_weight;

	/**
	 * Offset Values to determine when a warning should be shown
	 */
	public float sortimentWarnOffset = 0.05f;
	public float sortimentLimitOffset = 0.15f;
	public float orderWarnOffset = 0.05f;
	public float orderLimitOffset = 0.15f;
	
	/**
	 * Reads the actual weight from the balance
	 */
	public BalanceReader balanceReader;
	
	public WeightReader weightReader;
	
    /* Die Dimensionen der Haupanwendung
     * Wichtig: Jeder Knopf sollte mindestens eine Breite von 200px haben
     */
	public Dimension appDimension = new Dimension(1350, 950);
	
	/**
	 * Speicher für die Alibi-Einträge
	 */
	public AlibiStorage alibiStorage;
	
	 /**
	  * file and table are static and only assigned inside getInstance. saveProperties and
	  * loadProperties fail before the first getInstance call.
	  */
	 static File file;
    public static Properties table;
	
	/**
	 * Formated die Ausgabe eines Gewichts
	 */
	public DecimalFormat weightFormater = new DecimalFormat("#0.000");
	/**
	 * "#0" rounds half-even to a whole number, so 1.5 and 2.5 both format as "2". weightFormater
	 * turns 0.2 into "0.200". The decimal separator follows the default locale.
	 */
	public DecimalFormat unitFormater = new DecimalFormat("#0");
	public DecimalFormat moneyFormater = new DecimalFormat("#0.00");
	
	/**
	 * Enthält die letzte aufgetretene Fehlermeldung
	 */
	public String last_error = "";

	public static Core getInstance() {
		if (instance == null) {
			instance = new Core();
			
			
			String test_path = (new File(".")).getAbsolutePath();
			System.out.println(test_path);
			
			// The check is case-insensitive. Any start path containing that directory switches
			// basePath to the fixed documents folder.
			if(test_path.toLowerCase().contains("/home/pi")) {
				instance.basePath = "/home/pi/Dokumente";
			}
			
			instance.labels                        = ResourceBundle.getBundle("LabelsBundle");
			
			file = new File(instance.basePath + "/log/property.dat");
		
			try{
			    // createNewFile leaves an existing file untouched. It throws when the log
			    // directory is missing; the later loadProperties then fails as well.
			    file.createNewFile();
			}
			catch(IOException e2){
			    e2.printStackTrace();
			}
			
			table = new Properties(); 
			
			instance.alibiStorage                  = new AlibiStorage(instance.basePath);
			instance.alibiUpdater                  = new AlibiUpdater();
			instance.balanceReader                 = new BalanceReader();
			instance.com_ports                     = new ArrayList<String>();
			instance.balances                      = new ArrayList<Balance>();
			instance.current_packing_station_demands = new Demand[0];
			
			// Order matters: index 0 becomes the default current_balance just below.
			instance.balances.add(new Balance("Kern KFB-TAM", 7, 14, "ST", "S", 19, null));
			instance.balances.add(new Balance("Soehnle", 15, 22, "U0", "U", 25, "<F>"));
			
			//Standardmäßig den KFB-TAM Wagetyp nutzen
			instance.current_balance = instance.balances.get(0);
				
			//Über diese Methode erhalten wir alle derzeitigen COM-Ports
			instance.balanceReader.searchForPorts();
			
			//Wird beim Start auf den ersten Wert gesetzt
			instance.current_com_port = instance.com_ports.isEmpty() ? null : instance.com_ports.get(0);
			instance.balanceReader.connect(); 
			// && short-circuits, so initIOStream is called only after a successful connect. The
			// listener is attached only when both succeed.
			if ((instance.balanceReader.getConnected() == true) && (instance.balanceReader.initIOStream() == true)) {
			     instance.balanceReader.initListener();
			}    
		}
		return instance;
	}
	
	public void reconnectToBalance() {
	    // Disconnecting first lets a changed balance or port take effect. The rest repeats the
	    // connect sequence from getInstance.
	    instance.balanceReader.disconnect();
	    instance.balanceReader.connect(); 
        if ((instance.balanceReader.getConnected() == true) && (instance.balanceReader.initIOStream() == true)) {
             instance.balanceReader.initListener();
        }
	}

	private Core() {
		
	}
	
	public void print(Object s) {
		if(getInstance().is_debug == true) {
			System.out.println(s);
		}
	}
	
	public Boolean alibi_storage_valid(String calculated_id) {
	    // The comparison ignores case. A null calculated_id yields false.
	    if(this.alibi_storage_software_id.equalsIgnoreCase(calculated_id)) {
	        return true;
	    }
	    else {
	        return false;
	    }
	}

    /**
     * Every call rewrites the whole table to disk at once. If writing fails, the value remains
     * only in memory.
     */
    public void setProperty(String key,String value) {
        getInstance().table.setProperty(key,value);
        try {
            getInstance().saveProperties();
        } catch (IOException e) {
            e.printStackTrace();
        } 
    }

    /**
     * Returns null when the key is absent, which the callers in Application check for.
     */
    public String getProperty(String key) {
        String value=getInstance().table.getProperty(key);
        return value;
    }
    
    static void saveProperties() throws IOException{
        FileOutputStream fr=new FileOutputStream(file);
        // store writes the header comment and a timestamp line above the entries.
        table.store(fr,"Properties");
        fr.close();
    }
    
    static void loadProperties() throws IOException{
        FileInputStream fi=new FileInputStream(file);
        // load adds to the existing table. Keys missing from the file keep their current values.
        table.load(fi);
        fi.close();
    }
    
    /**
     * Shows a connection failure message on the screen.
     */
    public void showConnectionFailure() {
        
        JOptionPane.showMessageDialog(null, getInstance().labels.getString("error_no_connection"), getInstance().labels.getString("error"), JOptionPane.WARNING_MESSAGE);
            
    
    }
    
    public String getAlibiStorageVersion() {
        String version = null;
        
        try(BufferedReader br = new BufferedReader(
                new FileReader(getInstance().basePath + "/dr_schmidt_alibi_storage/version.txt"))) {
            // Only the first line is used. An empty file or a read error returns null.
            version = br.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return version;
    }
    
    /**
     * Returns either the Base64 hash or a localized error text. alibi_storage_valid treats that
     * text like any non-matching id.
     */
    public String getAlibiStorageId() {
        
        String alibi_software_id = "";
        
        File library_file = new File(getInstance().basePath + "/dr_schmidt_alibi_storage/alibi_storage.jar");
        
        if(library_file.exists()) {
            try {
                alibi_software_id = createSoftwareId(library_file);
            } catch (Exception e) {
              
                e.printStackTrace();
                alibi_software_id =   ResourceBundle.getBundle("LabelsBundle").getString("error_not_able_to_calculate_alibi_libary");
            }
        }
        else {
           alibi_software_id = ResourceBundle.getBundle("LabelsBundle").getString("error_not_able_to_read_alibi_libary");
        }
        
        return alibi_software_id;
    }
    
    private String createSoftwareId(File file) throws Exception {
        CRC32 crc = new CRC32();
        InputStream fis = new FileInputStream(file);
        int n = 0;
        
        MessageDigest hashSum = null;
        try {
            hashSum = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        final int buffSize = 16 * 1024;
        byte[] buffer = new byte[buffSize];
        byte[] partialHash = null;

        long read = 0;
        long offset = file.length();
        int unitsize;
        while (read < offset) {
            // The file is read in chunks of at most 16 KiB. A 40000-byte file is read as 16384,
            // 16384 and 7232 bytes.
            unitsize = (int) (((offset - read) >= buffSize) ? buffSize : (offset - read));
            n = fis.read(buffer, 0, unitsize);
            hashSum.update(buffer,0, unitsize);
            read += unitsize;
        }

        fis.close();
        
        partialHash = new byte[hashSum.getDigestLength()];
        partialHash = hashSum.digest();
        
        // A SHA-256 digest is 32 bytes, which Base64 encodes as 44 characters ending in one "=".
        String encoded = Base64.getEncoder().encodeToString(partialHash);
        System.out.println(encoded);
        
        return encoded;
    }
}
