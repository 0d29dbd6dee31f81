package taldelio.services;

import taldelio.Core;
import taldelio.model.AlibiDownloadLogEntry;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.AmbiguousObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.errors.RevisionSyntaxException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;

/**
 * Keeps the alibi storage up to date through a local git working copy, and logs each update's
 * start and outcome.
 */
public class AlibiUpdater
{	
    public String currentSoftwareID = "";
    public AlibiDownloadLog alibiDownloadLog;
    private Git git = null;
	
    public AlibiUpdater()
    {
	alibiDownloadLog = new AlibiDownloadLog();
	try
	{
	    // If opening fails, git stays null and checkUpdate reports no update.
	    this.git = Git.open(new File(Core.getInstance().basePath + "/dr_schmidt_alibi_storage"));
	}
	catch (IOException e)
	{
	    e.printStackTrace();
	}		
    }
	
	/**
	 * Fetches the remote repository and compares its tree with the local one.
	 * @return Whether the fetched tree differs from the local tree.
	 */
	public Boolean checkUpdate()
	{
		// without a repository there is nothing to update
		if(git == null)
		{
			return false;
		}
		// Fetch repository
		try
		{
			git.fetch().call();
	
			Repository repo = git.getRepository();
			  
			// Stays empty if resolving fails, so a failure on only one side counts as a
			// difference.
			String originName = "";
			try
			{
				// Trees are compared, not commits, so commits with identical contents count as up
				// to date.
				ObjectId fetchHead = repo.resolve("FETCH_HEAD^{tree}");
				// a clone that has fetched nothing new since has no FETCH_HEAD: the origin's branch as known
				if(fetchHead == null)
				{
					fetchHead = repo.resolve("origin/" + repo.getBranch() + "^{tree}");
				}
				originName = fetchHead.getName();
			}
			catch(RevisionSyntaxException e)
			{
				e.printStackTrace();
			}
			catch(AmbiguousObjectException e)
			{
				e.printStackTrace();
			}
			catch(IncorrectObjectTypeException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			
			// The local tree is taken from HEAD, i.e. what is checked out now.
			String localName = "";
			try
			{
				ObjectId head = repo.resolve("HEAD^{tree}");
				localName = head.getName();
			}
			catch(RevisionSyntaxException e)
			{
				e.printStackTrace();
			}
			catch(AmbiguousObjectException e)
			{
				e.printStackTrace();
			}
			catch(IncorrectObjectTypeException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			
			System.out.println(originName);
			System.out.println(localName);
			

			// Both names are hex object ids, so case does not matter.
			if(originName.equalsIgnoreCase(localName))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		catch(NoWorkTreeException e)
		{
			e.printStackTrace();
			return false;
		}
		catch(GitAPIException e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Writes a log entry in the alibi log file.
	 * @param entry_string
	 */
	public void writeLogEntry(String entry_string)
	{
            AlibiDownloadLogEntry logEntry = new AlibiDownloadLogEntry("", getCurrentTimeStamp(), entry_string, "");
            alibiDownloadLog.storeEntry(logEntry);
	}
	
	/**
	 * Starts to update the alibi storage.
	 */
	public void startUpdate()
	{
            // The start entry is logged before pulling, so a failed pull leaves a start entry
            // followed by a failure entry.
            AlibiDownloadLogEntry logEntry = new AlibiDownloadLogEntry("", getCurrentTimeStamp(), ResourceBundle.getBundle("LabelsBundle").getString("ability_log_start_update"), "");
            alibiDownloadLog.storeEntry(logEntry);
            
            // pull the new git files
            try
            {
                git.pull().call();
            }
            catch (GitAPIException e)
            {
                e.printStackTrace();
                logEntry = new AlibiDownloadLogEntry("", getCurrentTimeStamp(), ResourceBundle.getBundle("LabelsBundle").getString("ability_log_end_update_failure"), "");
                alibiDownloadLog.storeEntry(logEntry);
                JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("LabelsBundle").getString("ability_log_end_update_failure"), Core.getInstance().labels.getString("alibi_log_update_title"), JOptionPane.INFORMATION_MESSAGE);
                return;
            }

		// if the remote tree still differs from the local one, the update was not successfull
            if(checkUpdate())
            {	
                logEntry = new AlibiDownloadLogEntry("", getCurrentTimeStamp(), ResourceBundle.getBundle("LabelsBundle").getString("ability_log_end_update_failure"), "");
		alibiDownloadLog.storeEntry(logEntry);
		JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("LabelsBundle").getString("ability_log_end_update_failure"), Core.getInstance().labels.getString("alibi_log_update_title"), JOptionPane.INFORMATION_MESSAGE);
            }
            else
            {
                // update the properties with the new version
                String version = Core.getInstance().getAlibiStorageVersion();
                // The version and id are read after the pull and are only stored when the trees
                // match.
                String id = Core.getInstance().getAlibiStorageId();
			
                logEntry = new AlibiDownloadLogEntry("", getCurrentTimeStamp(), ResourceBundle.getBundle("LabelsBundle").getString("ability_log_end_update_successfull") + " " + version, "");
                alibiDownloadLog.storeEntry(logEntry);
                // Persisted as properties and mirrored into the in-memory fields, so both agree
                // without a restart.
                Core.getInstance().setProperty("alibi_storage_software_version", version);
                Core.getInstance().setProperty("alibi_storage_software_id", id);
                Core.getInstance().alibi_storage_software_id = id;
                Core.getInstance().alibi_storage_version = version;
                JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("LabelsBundle").getString("ability_log_end_update_successfull"), Core.getInstance().labels.getString("alibi_log_update_title"), JOptionPane.INFORMATION_MESSAGE);
            }
	}
	
	/**
	 * Returns a timestamp of the current date and time in the format used in the csv.
	 * @return The formatted timestamp.
	 */
	private static String getCurrentTimeStamp()
	{
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date now = new Date();
            String strDate = sdfDate.format(now);
            return strDate;
        }
}
