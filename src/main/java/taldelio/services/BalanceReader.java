/*
 * Reads weights from a serial balance and notifies registered listeners when a new reading
 * arrives. Calls need to happen in order: searchForPorts fills portMap, connect opens the port
 * named in Core.current_com_port, initIOStream opens the streams and sends the start bytes, and
 * initListener starts event delivery. serialEvent then collects incoming bytes in buffer, cuts out
 * the latest complete line, and parses the weight using the current balance model's byte offsets.
 * Results go into Core.current_weight and Core.current_is_stable instead of being returned.
 */
package taldelio.services;

import taldelio.Core;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.concurrent.CopyOnWriteArrayList;

public class BalanceReader implements SerialPortEventListener
{
    private Enumeration ports = null;
    /**
     * Maps port name to its identifier; filled by searchForPorts and read by connect.
     */
    private HashMap portMap = new HashMap();
    private CommPortIdentifier selectedPortIdentifier = null;
    private SerialPort serialPort = null;
    private InputStream input=null;
    private OutputStream output=null;
    private boolean bConnected = false;
    /**
     * Milliseconds that open waits for a port held by another owner.
     */
    final static int TIMEOUT = 2000;
    final static int SPACE_ASCII = 32;
    final static int DASH_ASCII = 45;
    final static int NEW_LINE_ASCII = 10;
		
    String current_input = "";
    String tmp_input = "";
    String old_input = "";
    Boolean wait = false;
		
    String selectedPort = "";
    /**
     * Bytes carried across serial events until their count exceeds the balance's buffer_length;
     * emptied after each parse attempt.
     */
    byte[] buffer = new byte[0];
		
    DecimalFormat decimalFormat = new DecimalFormat("#.###");
		
    String logText = "";
	
    /**
     * A copy-on-write list, so the loop in serialEvent walks a snapshot even if listeners are
     * added or removed meanwhile.
     */
    private final List<BalanceReaderListener> listeners = new CopyOnWriteArrayList<BalanceReaderListener>();
    
    public interface BalanceReaderListener
    {
        public abstract void onBalanceRead();
    }
	
    public BalanceReader()
    {
	
    }

    public void searchForPorts()
    {
	ports = CommPortIdentifier.getPortIdentifiers();
		
	while(ports.hasMoreElements())
	{
	    CommPortIdentifier curPort = (CommPortIdentifier)ports.nextElement();
				
            // Every discovered port name is also added to Core.com_ports.
            Core.getInstance().com_ports.add(curPort.getName());
	    Core.getInstance().print(curPort.getName());
				
	    portMap.put(curPort.getName(), curPort);
	}
    
    }
    
    public void connect()
    {	
	selectedPort = Core.getInstance().current_com_port;
	// A name not found by searchForPorts gives a null identifier, so open throws a
	// NullPointerException and the generic catch logs "Failed to open".
	selectedPortIdentifier = (CommPortIdentifier)portMap.get(Core.getInstance().current_com_port);
	CommPort commPort = null;
	try
	{
            commPort = selectedPortIdentifier.open("TigerControlPanel",TIMEOUT);
            serialPort = (SerialPort)commPort;			
            setConnected(true);
            logText = selectedPort + " opened successfully.";
	}
	catch (PortInUseException e)
	{
            logText = selectedPort + " is in use. (" + e.toString() + ")";
            Core.getInstance().print(logText);
	}
	catch (Exception e)
	{
            logText = "Failed to open " + selectedPort + "(" + e.toString() + ")";
            Core.getInstance().print(logText);
	}
    }
    
	
    //Open the input and output streams
    //@return boolean true on success
    public boolean initIOStream()
    {
	boolean successful = false;

	try 
	{
            input = serialPort.getInputStream();
            output = serialPort.getOutputStream();
            // Sends the four-byte zero frame before the model's activator bytes, if the model has
            // any.
            writeData(0,0);
            if(Core.getInstance().current_balance.activator != null)
            {
                output.write(Core.getInstance().current_balance.activator.getBytes());
            }
            successful = true;
            return successful;
	}
	catch (IOException e)
	{			
            logText = "I/O Streams failed to open. (" + e.toString() + ")";
            Core.getInstance().print(logText);
            return successful;
	}
    }
    
	
    //Starts the event listener that knows whenever data is available to be read
    public void initListener()
    {
	try
	{
            // serialEvent reads input, so initIOStream must already have run.
            serialPort.addEventListener(this);
            serialPort.notifyOnDataAvailable(true);
	}
	catch (TooManyListenersException e)
	{
            logText = "Too many listeners. (" + e.toString() + ")";
            Core.getInstance().print(logText);
	}
    }

    //Disconnect the serial port
    //You should call this method when you are done using the Serial Communicator
	
    public void disconnect()
    {	
	try
        {
            // Any exception skips the remaining steps, and bConnected stays true.
            writeData(0,0);

            serialPort.removeEventListener();
            serialPort.close();
            input.close();
            output.close();
            setConnected(false);
		
            logText = "Disconnected.";
            Core.getInstance().print(logText);
	}
	catch (Exception e)
	{
            logText = "Failed to close " + selectedPort + "(" + e.toString() + ")";
            Core.getInstance().print(logText);
	}
    }

    final public boolean getConnected()
    {
	return bConnected;
    }

    public void setConnected(boolean bConnected)
    {
	this.bConnected = bConnected;
    }

	
    public void serialEvent(SerialPortEvent evt)
    {
        // get the newly read buffer
        int	numberOfBytes;
        byte[] flush = null;
		
        try 
        {
            // Sized to the bytes available right now; if the read fails, numberOfBytes stays 0 and
            // only the stored buffer is kept.
            flush = new byte[input.available()];
        }
        catch (IOException e1) 
        {
            e1.printStackTrace();
            return;
        }
			
        numberOfBytes = 0;
			
        try 
        {
            numberOfBytes = input.read(flush, 0, flush.length);
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
			
        // add stored buffer with the bytes read
        byte[] tmp_buffer = new byte[buffer.length + numberOfBytes];
        System.arraycopy(buffer, 0, tmp_buffer, 0, buffer.length);
        System.arraycopy(flush, 0, tmp_buffer, buffer.length, numberOfBytes);
        buffer = tmp_buffer;
						
        // Nothing is parsed until more than buffer_length bytes have built up, so short fragments
        // are joined across events.
        if(buffer.length > Core.getInstance().current_balance.buffer_length)
        {
            Boolean firstNewline = false;
            Boolean lastNewline = false;
				
            tmp_input = "";
				
            // search backwards for the first and second newline -> we only want the latest entry
            for (int i=buffer.length-1;i>=0;i--)
            {
                if(firstNewline)
                {
                    tmp_input = tmp_input + new String(new byte[] {buffer[i]});
                    if(buffer[i] == NEW_LINE_ASCII)
                    {
                        lastNewline = true;
                        break;
                    }
                }

                if(buffer[i] == NEW_LINE_ASCII && !firstNewline)
                {
                    tmp_input = "";
                    firstNewline = true;
                }
            }
				
            // Reversed back into reading order; when an earlier newline was found, it is character
            // 0, and start_byte and end_byte count from it.
            String current_input = new StringBuffer(tmp_input).reverse().toString();
				
            // start byte and end byte changes with balance model
            float weight;
            try
            {
                // Decimal commas become dots, and the value is rounded to three places. Example:
                // "12,34567" parses to 12.34567, times 1000 rounds to 12346, and the result is
                // 12.346.
                weight = (float)(Math.round(Float.parseFloat(current_input.substring(Core.getInstance().current_balance.start_byte, Core.getInstance().current_balance.end_byte).replace(",", ".")) * 1000) / 1000.0);
            }
            catch (NumberFormatException | IndexOutOfBoundsException e)
            {
                // a short or garbled line is no reading
                buffer = new byte[0];
                return;
            }
				
            // only update when the weight changed noticeably or the reading starts with the stable marker
            if(Math.abs(Core.getInstance().current_weight - weight) > 0.009 || current_input.startsWith(Core.getInstance().current_balance.stable_check))
            {
                Core.getInstance().current_weight = weight;
                // The first character is compared with start_check, ignoring case.
                Core.getInstance().current_is_stable = current_input.substring(0, 1).equalsIgnoreCase(Core.getInstance().current_balance.start_check);

                for(final BalanceReaderListener listener : listeners)
                {
                    listener.onBalanceRead();
                }
            }
				
            // reset buffer after reading
            buffer = new byte[0];
        }

    }

    /**
     * Each write(int) sends only the low eight bits, so every throttle goes out as one byte. Each
     * byte is flushed on its own.
     */
    public void writeData(int leftThrottle, int rightThrottle)
    {
        try
        {
            output.write(leftThrottle);
            output.flush();

            //this is a delimiter for the data
            output.write(DASH_ASCII);
            output.flush();

            output.write(rightThrottle);
            output.flush();

            //a space character terminates the data
            output.write(SPACE_ASCII);
            output.flush();

        }	
        catch (Exception e)
        {
            logText = "Failed to write data. (" + e.toString() + ")";
            Core.getInstance().print(logText);
        }
    }
    
	public void addBalanceReaderListener(BalanceReaderListener listener)
	{
	    listeners.add(listener);
	}
	
	public void removeBalanceReaderListener(BalanceReaderListener listener)
	{
	    listeners.remove(listener);
	}
}
