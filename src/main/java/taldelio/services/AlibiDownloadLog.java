package taldelio.services;

import taldelio.Core;
import taldelio.model.AlibiDownloadLogEntry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Keeps the update log as a CSV file inside an AES-encrypted zip. Each operation extracts the CSV
 * next to the zip, works on it, and deletes it again, so the plain CSV exists only during a call.
 */
public class AlibiDownloadLog
{
    static String storagePath = Core.getInstance().basePath + "/log/"; 
    static String storageFilename = Core.getInstance().basePath + "/log/alibi_update_log.csv"; 
    static String storageZipFilename = Core.getInstance().basePath + "/log/alibi_update_log.zip"; 
    static File storageFile = new File(storageFilename);
    static File storageZipFile = new File(storageZipFilename);
    /**
     * A CSV line needs at least this many semicolon-separated fields to count as an entry. Shorter
     * lines are skipped when reading.
     */
    private static int numberOfElements = 4;
	
    FileWriter fw;
    BufferedWriter bw;
    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date threeMonthAgo;
    long currentCounter = 0;
	
	/**
	 * Stores a log entry with the next counter value.
	 * @param entry
	 * @return Whether the operation was successful.
	 */
	public Boolean storeEntry(AlibiDownloadLogEntry entry)
	{
	    // Zero means the counter has not been read from the log yet. If reading fails it stays 0,
	    // so numbering restarts at 1.
	    if(this.currentCounter == 0)
	    {
		try
		{
		    this.currentCounter = currentCounter();
		}
		catch(IOException e1)
		{
		    e1.printStackTrace();
		}
	    }
			
	    // Incremented before it is assigned, so an empty log's first entry gets counter 1 and the
	    // next gets 2.
	    this.currentCounter++;
	    entry.counter = Long.toString(this.currentCounter);
			
	    return writeLine(entry.lineWithSignature());
	}
	
	/**
	 * Extracts the zip and deletes the extracted csv file, if it exists.
	 * @return Whether the operation was successful.
	 */
	public Boolean checkLog()
	{	
	    // Returns true only if the zip could be opened and it held the CSV. The extracted copy is
	    // deleted again straight away.
	    if(openLog())
	    {	
		if(storageFile.exists())
		{
		    storageFile.delete();
		    return true;
		}
		else
		{
		    return false;
		}
	    }
	    else
	    {
		return false;
	    }
	}
	
	/**
	 * Tries to decrypt the zip with the zip password and extract its contents.
	 * @return Whether the operation was successful.
	 */
	private Boolean openLog()
	{
	    // Any zip4j failure returns false, and nothing is extracted.
	    ZipFile zipFile = null;
	    try 
	    {
		zipFile = new ZipFile(storageZipFilename);
	    }
	    catch (ZipException e1) 
	    {
		e1.printStackTrace();
		return false;
	    }
	    try 
	    {
		if (zipFile.isEncrypted()) 
		{
		    zipFile.setPassword(Core.getInstance().zip_password);
		}
		else
		{
		    // An unencrypted archive is treated as unreadable and is not extracted.
		    return false;
		}
	    } 
	    catch (ZipException e) 
	    {
		e.printStackTrace();
		return false;
	    }
	    try 
	    {
		// The archive is built from storageFile, so extracting into the log directory recreates
		// the CSV at storageFilename.
		zipFile.extractAll(storagePath);
	    } 
	    catch (ZipException e) 
	    {
		e.printStackTrace();
		return false;
	    }
			
	    return true;
	}
	/**
	 * Zips the current log file in a file encrypted with the zip password.
	 * @return Whether the operation was successful.
	 */
	private Boolean closeLog()
	{
	    // Packs the current CSV into the zip with AES-256 and the shared zip password. Callers
	    // delete the old zip first, so a new archive is written.
	    ZipParameters zipParameters = new ZipParameters();

	    // set compression method to deflate
	    zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
	    // set compression level to the highest value
	    zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_ULTRA);
	    // Set the encryption flag to true
	    zipParameters.setEncryptFiles(true);
	    // Set the encryption method to AES Zip Encryption
	    zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
	    // The key strength to 256 bit
	    zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
	    // Set password
	    zipParameters.setPassword(Core.getInstance().zip_password);
			
	    ZipFile zipFile = null;
	    try 
	    {
		zipFile = new ZipFile(storageZipFilename);
	    } 
	    catch (ZipException e1) 
	    {
		e1.printStackTrace();
		return false;
	    }
	    try 
	    {	    
		zipFile.addFile(storageFile, zipParameters);
	    } 
	    catch (ZipException e) 
	    {
		e.printStackTrace();
		return false;
	    }
			
	    return true;
	}
	
	/**
	 * Writes a line in the csv log file and updates the zip file with the new data.
	 * @param line
	 * @return Whether the operation was successful.
	 */
	private Boolean writeLine(String line)
	{
	    // Order matters: extract the old CSV, delete the old zip, append, re-zip, delete the CSV.
	    // If no zip can be opened, the append starts a new CSV that holds only this line.
	    if(openLog())
	    {
		storageZipFile.delete();
	    }
			
	    try 
	    {
		fw = new FileWriter(storageFilename, true); //the true will append the new data
		fw.write(line + "\n");
		fw.close();
	    } 
	    catch (IOException e) 
	    {
		e.printStackTrace();
		return false;
	    }
		
	    if(closeLog())
	    {
		// Success requires the plain CSV to be gone after zipping.
		if(storageFile.delete())
		{
		    return true;
		}
		else
		{
		    return false;
		}
	    }
	    else
	    {
		return false;
	    }
	}
	
	/**
	 * Initializes the log csv file.
	 * @return Whether the operation was successful.
	 */
	public Boolean setUpLog()
	{
            // an existing log keeps its entries
            if(openLog())
            {
                // The extracted CSV now holds the entries, so the zip is rebuilt from it below.
                storageZipFile.delete();
            }
            try
            {
                // Append mode creates the file if missing and never truncates existing entries.
                fw = new FileWriter(storageFilename, true);
                fw.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
            if(closeLog())
            {
                if(storageFile.delete())
                {
                    List<String[]> entries = null;
                    try
                    {
                        entries = loadEntriesArray();
                        // Only an empty log gets the first-install entry, so repeated setup adds
                        // it once.
                        if(entries.size() == 0)
                        {
                            AlibiDownloadLogEntry logEntry = new AlibiDownloadLogEntry("", getCurrentTimeStamp(), ResourceBundle.getBundle("LabelsBundle").getString("ability_log_first_install"), "");
                            storeEntry(logEntry);
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        return false;
                    }
        
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
	}
	
	/**
	 * Returns the current counter of the log entries.
	 * @return The counter of the last entry, or 0 if there is none.
	 * @throws IOException 
	 */
	public Long currentCounter() throws IOException
	{
            // check for zip secret and if succesful -> unzip csv
            if(!openLog())
            {
                // create new csv file
                try
                {
                    // An empty CSV lets the reader below run when no log could be extracted; the
                    // counter is then 0.
                    fw = new FileWriter(storageFilename, true);
                    fw.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
	    
            // parse the csv into array of selected entries
            String line = null;
            String cvsSplitBy = ";";
            String lastLine = null;

            try (BufferedReader br = new BufferedReader(new FileReader(storageFilename)))
            {
                while((line = br.readLine()) != null)
                {
                    // use semicolon as separator
                    String[] elem = line.split(cvsSplitBy);
                    // The last line with enough fields wins. Shorter trailing lines do not affect
                    // the counter.
                    if(elem.length >= numberOfElements)
                    {
                        lastLine = line;
                    }
                }
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }

            // delete the extracted csv
            storageFile.delete();
            if(lastLine == null)
            {
                return 0L;
            }
            String[] elem = lastLine.split(cvsSplitBy);
            // The first field is the counter, e.g. "17;a;b;c" yields 17. A non-numeric first field
            // throws NumberFormatException out of this method.
            return Long.parseLong(elem[0]);
	}
	
	/**
	 * Loads log entries from csv file into an array and deletes the csv file.
	 * @return List of arrays of each entry
	 * @throws IOException
	 */
	public List<String[]> loadEntriesArray() throws IOException
	{
		// check for zip secret and if succesful -> unzip csv
		if(!openLog())
		{
                    // create new csv file
                    try
                    {
                        fw = new FileWriter(storageFilename, true);
                        fw.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
		}
	    
		// parse the csv into array of selected entries
		String line = "";
		String cvsSplitBy = ";";
		List<String[]> alibiEntries = new ArrayList<String[]>();
	
		try (BufferedReader br = new BufferedReader(new FileReader(storageFilename)))
		{
			while((line = br.readLine()) != null) 
			{
				// use semicolon as separator
				String[] elem = line.split(cvsSplitBy);
				if(elem.length >= numberOfElements)
				{
					// Only the first four fields are used; any further fields on the line are
					// ignored.
					AlibiDownloadLogEntry entry = new AlibiDownloadLogEntry(elem[0], elem[1], elem[2], elem[3]);
					alibiEntries.add(entry.toArray());
				}
			}
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
		}
		
		// delete the extracted csv
		storageFile.delete();
		// return raw data for further processing
        return alibiEntries;
    }
	
	/**
	 * Returns a timestamp of the current date and time in the format used in the csv.
	 * @return The formatted timestamp.
	 */
	private static String getCurrentTimeStamp() {
        // Same format as the log lines: 24-hour clock, zero-padded fields, seconds precision.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        String strDate = sdfDate.format(now);
        return strDate;
    }
}
