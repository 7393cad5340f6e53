/*
 * A Swing window lists PC/SC readers and connects to one whose name contains ACR1251 or ACR1252.
 * It then writes or reads that reader's automatic PICC polling settings through the Acr1251U_1252U
 * object held in nfcReader_. The expected order is Initialize, then Connect, then Set Settings or
 * Read Settings, and resetApplication, enableDisableGroupBox and setComponent decide which
 * controls are live at each stage. The frame registers itself as the transmit handler of the
 * reader's ReaderEvents, so commands and responses reported through it are appended to the
 * coloured log pane. A CardException is shown in a dialog and logged in red, and a message naming
 * a resource manager shutdown triggers a context re-establish and a reset.
 */
import Pcsc.PcscProvider;
import Pcsc.ReaderEvents;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.smartcardio.CardException;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * Implementing TransmitApduHandler lets the constructor add this frame as a listener, so
 * onSendCommand and onReceiveCommand receive the reader's command traffic.
 */
public class USBNFCDevicePollingConfiguration extends JFrame implements ReaderEvents.TransmitApduHandler 
{

	private JPanel PanelContent;
	private JPanel PanelAutoPollingSettings;
    private JLabel LabelSelectReader;
	private JLabel LabelPollingInterval;
	private JLabel LabelApduLogs;
	private JTextPane TextPaneLogs;
	private JScrollPane ScrollPaneAPDU;
	private JComboBox<String> ComboBoxReaders;
	private JComboBox<String> ComboBoxInterval;
	private JButton ButtonInitialize;
	private JButton ButtonConnect; 
	private JButton ButtonSetSettings;
	private JButton ButtonReadSettings;
	private JButton ButtonClear;
	private JButton  ButtonReset;
	private JButton ButtonQuit;
	private JCheckBox CheckBoxAutoPiccPolling;
	private JCheckBox CheckBoxNoPICC;
	private JCheckBox CheckBoxInactivePICC;
	private JCheckBox CheckBoxEnforce;
	
	/**
	 * Created once in the constructor and shared by every button handler; its connection state
	 * decides whether Reset, Quit and resetApplication call disconnect.
	 */
	private Acr1251U_1252U nfcReader_;

	// Launch the application.
	public static void main(String[] args) 
	{
		// Swing components are built and shown on the event dispatch thread; an exception from the
		// constructor is only printed, and then no window appears.
		EventQueue.invokeLater( new Runnable() 
		{
			public void run() 
			{
				try 
				{
					USBNFCDevicePollingConfiguration frame = new USBNFCDevicePollingConfiguration();
					frame.setVisible(true);
					// Centring on a null component comes after setBounds, so it replaces the
					// 100,100 origin given there.
					frame.setLocationRelativeTo(null);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();					
				}
			}
		});
	}

	// Create the frame.
	public USBNFCDevicePollingConfiguration() 
	{
		setFont(new Font("Verdana", Font.PLAIN, 12));
		setTitle("ACR1251U and ACR1252U Device Polling Configuration");
		setResizable(false);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 625, 382);
		PanelContent = new JPanel();
		PanelContent.setFont(new Font("Verdana", Font.PLAIN, 12));
		PanelContent.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(PanelContent);
		// With no layout manager each child's setBounds fixes its pixel position, and the frame is
		// not resizable, so moving a control means editing its bounds by hand.
		PanelContent.setLayout(null);
		
		LabelSelectReader = new JLabel("Select Reader");
		LabelSelectReader.setFont(new Font("Verdana", Font.PLAIN, 12));
		LabelSelectReader.setBounds(10, 10, 130, 14);
		PanelContent.add(LabelSelectReader);
		
		ComboBoxReaders = new JComboBox<String>();
		ComboBoxReaders.setFont(new Font("Verdana", Font.PLAIN, 12));
		ComboBoxReaders.setBounds(10, 27, 315, 20);
		PanelContent.add(ComboBoxReaders);
		
		ButtonInitialize = new JButton("Initialize");
		ButtonInitialize.addActionListener( new ActionListener() 
		{
			public void actionPerformed(ActionEvent event) 
			{
				try 
				{
					// Resetting first drops any open connection, clears the log and greys the
					// settings group, so a repeated Initialize starts from the same state as
					// program start.
					resetApplication();	
					String[] readerList = nfcReader_.listTerminals();
					ComboBoxReaders.removeAllItems();
					
					// Readers are added in the order listTerminals returns them, so a combo index
					// matches the index Connect later passes to connectDirect.
					for (int counter = 0; counter < readerList.length && !readerList.equals(""); counter++) 
					{
						ComboBoxReaders.addItem(readerList[counter]);
					}
					
					// With no readers the box stays empty, so the selected index stays -1 and the
					// Connect handler stops at its first check.
					if (ComboBoxReaders.getItemCount() > 0) ComboBoxReaders.setSelectedIndex(0);
						
					// Show successful message.
					addTitleToLog("Initialize Success\r\n");
		 		
					// Set Connect Button enable.
					ButtonConnect.setEnabled(true);
				} 
				catch (CardException ce) 
				{
					// The same converted PC/SC message goes to the modal dialog and, in red, to
					// the log; the dialog call may also reset the window on a shutdown message.
					showPcscException(PcscProvider.getScardErrorMessage(ce), "Error");
					addErrorMessageToLog(PcscProvider.getScardErrorMessage(ce));
				}
				catch (Exception ex) 
				{
					showPcscException(ex.getMessage(), "Exception");
					addErrorMessageToLog(ex.getMessage() + "\r\n");
				}	
			}
		});
		ButtonInitialize.setFont(new Font("Verdana", Font.PLAIN, 12));
		ButtonInitialize.setBounds(200, 57, 125, 25);
		PanelContent.add(ButtonInitialize);
		
		ButtonConnect = new JButton("Connect");
		ButtonConnect.addActionListener( new ActionListener() 
		{
			public void actionPerformed(ActionEvent arg0)
			{
				// Index -1 means nothing is selected, for example after Initialize found no
				// reader.
				if (ComboBoxReaders.getSelectedIndex() < 0)
				{
					showPcscException("Please select smartcard reader", "Select Reader");
					return;
				}
				
				// This is only a substring test on the display name: a name containing ACR1252U
				// passes, and any other model is rejected before a connection is tried.
				if ( !ComboBoxReaders.getSelectedItem().toString().contains("ACR1251") && 
					 !ComboBoxReaders.getSelectedItem().toString().contains("ACR1252"))
				{
					showPcscException("Reader not supported. Please connect to an ACR1251 or ACR1252 Reader.", "Invalid Reader");
					return;
				}
				
				try 
				{																				
					// The combo index, not the name, picks the reader, so this relies on the list
					// order built by Initialize.
					nfcReader_.connectDirect(ComboBoxReaders.getSelectedIndex());
					
					addTitleToLog("Successfully connected to : " + ComboBoxReaders.getSelectedItem() + "\r\n");
					
					// Set buttons.
					ButtonConnect.setEnabled(false);
					// The group box is enabled first; setComponent(true) then re-enables the panel
					// and its children, restores black text and unticks every check box, so a
					// fresh connection starts with all options cleared.
					enableDisableGroupBox(true);
					
					// Set enable options.
					setComponent(true);
							
					// Set polling interval default value.
					ComboBoxInterval.setSelectedIndex(0);
				}
				catch (CardException ce) 
				{
					showPcscException(PcscProvider.getScardErrorMessage(ce), "Error");
					addErrorMessageToLog(PcscProvider.getScardErrorMessage(ce));
				}
				catch (Exception ex) 
				{
					showPcscException(ex.getMessage(), "Exception");
					addErrorMessageToLog(ex.getMessage() + "\r\n");
				}
			}
		});
		ButtonConnect.setFont(new Font("Verdana", Font.PLAIN, 12));
		ButtonConnect.setBounds(200, 87, 125, 25);
		PanelContent.add(ButtonConnect);
		
		PanelAutoPollingSettings = new JPanel();
		PanelAutoPollingSettings.setFont(new Font("Verdana", Font.PLAIN, 12));
		PanelAutoPollingSettings.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Automatic PICC Polling Settings", TitledBorder.LEADING, TitledBorder.TOP, new Font("Verdana", Font.PLAIN, 12), null));
		PanelAutoPollingSettings.setBounds(10, 123, 315, 215);
		PanelContent.add(PanelAutoPollingSettings);
		PanelAutoPollingSettings.setLayout(null);
		
		CheckBoxAutoPiccPolling = new JCheckBox("Auto PICC Polling");
		CheckBoxAutoPiccPolling.setBounds(6, 20, 297, 25);
		CheckBoxAutoPiccPolling.setFont(new Font("Verdana", Font.PLAIN, 12));
		PanelAutoPollingSettings.add(CheckBoxAutoPiccPolling);
		
		CheckBoxNoPICC = new JCheckBox("Turn off Antenna Field if no PICC is found");
		CheckBoxNoPICC.setBounds(6, 50, 297, 25);
		CheckBoxNoPICC.setFont(new Font("Verdana", Font.PLAIN, 12));
		PanelAutoPollingSettings.add(CheckBoxNoPICC);

		CheckBoxInactivePICC = new JCheckBox("Turn off Antenna Field if the PICC is inactive");
		CheckBoxInactivePICC.setBounds(6, 80, 303, 25);
		CheckBoxInactivePICC.setFont(new Font("Verdana", Font.PLAIN, 12));
		PanelAutoPollingSettings.add(CheckBoxInactivePICC);
		
		CheckBoxEnforce = new JCheckBox("Enforce ISO 14443-A Part 4");
		CheckBoxEnforce.setBounds(6, 110, 297, 25);
		CheckBoxEnforce.setFont(new Font("Verdana", Font.PLAIN, 12));
		PanelAutoPollingSettings.add(CheckBoxEnforce);
		
		LabelPollingInterval = new JLabel("Polling Interval :");
		LabelPollingInterval.setBounds(16, 147, 111, 14);
		LabelPollingInterval.setFont(new Font("Verdana", Font.PLAIN, 12));
		PanelAutoPollingSettings.add(LabelPollingInterval);
		
		ComboBoxInterval = new JComboBox<String>();
		// The order of these four entries must match the switch in Set Settings and the if-chain
		// in Read Settings: index 0 is 250 ms, rising to index 3 at 2500 ms.
		ComboBoxInterval.setModel(new DefaultComboBoxModel<String>(new String[] {"250 ms", "500 ms", "1000 ms","2500 ms"}));
		ComboBoxInterval.setBounds(131, 144, 150, 20);
		ComboBoxInterval.setFont(new Font("Verdana", Font.PLAIN, 12));
		PanelAutoPollingSettings.add(ComboBoxInterval);
		
		ButtonSetSettings = new JButton("Set Settings");
		ButtonSetSettings.addActionListener( new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				try 
				{
					if (nfcReader_ == null)
					{
						showPcscException("Please connect ACR1251U or ACR1252U reader", "Warning");
						return;
					}
				
					addTitleToLog("Set Automatic PICC Polling Settings");

					// A fresh settings object is filled from the form; only ticked boxes are set
					// to ENABLED, so unticked options keep whatever value the new object starts
					// with.
					Acr1251U_1252U.AutoPiccPollingSettings pollingSettings = new Acr1251U_1252U.AutoPiccPollingSettings(); 

					if (CheckBoxAutoPiccPolling.isSelected())
						pollingSettings.setAutoPiccPolling(Acr1251U_1252U.POLLING_SETTING.ENABLED);
					
					if (CheckBoxNoPICC.isSelected())
						pollingSettings.setTurnOffAntennaIfNoPicc(Acr1251U_1252U.POLLING_SETTING.ENABLED);
					
					if (CheckBoxInactivePICC.isSelected())
						pollingSettings.setTurnOffAntennaIfPiccInactive(Acr1251U_1252U.POLLING_SETTING.ENABLED);

					if (CheckBoxEnforce.isSelected())
						pollingSettings.setEnforceIso14443APart4(Acr1251U_1252U.POLLING_SETTING.ENABLED);

					// Maps the combo index to an interval constant; index -1, the state
					// setComponent(false) leaves behind, falls to default and sends 250 ms.
					switch (ComboBoxInterval.getSelectedIndex()) 
		    		{
			    		  case 0 : pollingSettings.setPollingInterval(Acr1251U_1252U.POLLING_INTERVAL.MS_250);
			    			       break;
			    		  case 1 : pollingSettings.setPollingInterval(Acr1251U_1252U.POLLING_INTERVAL.MS_500);
			    		  		   break;
			    		  case 2 : pollingSettings.setPollingInterval(Acr1251U_1252U.POLLING_INTERVAL.MS_1000);
								   break;
			    		  case 3 : pollingSettings.setPollingInterval(Acr1251U_1252U.POLLING_INTERVAL.MS_2500);
					    		   break;
					      default : pollingSettings.setPollingInterval(Acr1251U_1252U.POLLING_INTERVAL.MS_250);
					    		   break;
		    		}
			   
			    	// The write happens before the form is cleared, so if it throws, the catch
			    	// runs and the user's choices stay on screen.
			    	pollingSettings = nfcReader_.setAutomaticPiccPolling(pollingSettings);
			    	
					// Clear the items.
			    	CheckBoxAutoPiccPolling.setSelected(false);
			    	CheckBoxNoPICC.setSelected(false);
			    	CheckBoxInactivePICC.setSelected(false);
			    	CheckBoxEnforce.setSelected(false);
			    	ComboBoxInterval.setSelectedIndex(0);   
				} 
				catch (CardException ce) 
				{
					showPcscException(PcscProvider.getScardErrorMessage(ce), "Error");
					addErrorMessageToLog(PcscProvider.getScardErrorMessage(ce));
				}
				catch (Exception ex) 
				{
					showPcscException(ex.getMessage(), "Exception");
					addErrorMessageToLog(ex.getMessage() + "\r\n");
				}	
			}
		});
		ButtonSetSettings.setBounds(26, 180, 125, 25);
		ButtonSetSettings.setFont(new Font("Verdana", Font.PLAIN, 12));
		PanelAutoPollingSettings.add(ButtonSetSettings);
		
		ButtonReadSettings = new JButton("Read Settings");
		ButtonReadSettings.addActionListener( new ActionListener() 
		{
			public void actionPerformed(ActionEvent arg0) 
			{
				try 
				{
					if (nfcReader_ == null)
					{
						showPcscException("Please connect ACR1251U or ACR1252U reader", "Warning");
						return;
					}
			
					addTitleToLog("Read Automatic PICC Polling Settings");
						
					// Each flag read back from the reader ticks its check box only when it equals
					// ENABLED; any other value unticks it.
					Acr1251U_1252U.AutoPiccPollingSettings pollingSettings = nfcReader_.readAutomaticPiccPolling();

					if (pollingSettings.getAutoPiccPolling() == Acr1251U_1252U.POLLING_SETTING.ENABLED)
						CheckBoxAutoPiccPolling.setSelected(true);
					else CheckBoxAutoPiccPolling.setSelected(false);

					if (pollingSettings.getTurnOffAntennaIfNoPicc() == Acr1251U_1252U.POLLING_SETTING.ENABLED)
						CheckBoxNoPICC.setSelected(true);
					else CheckBoxNoPICC.setSelected(false);
					
					if (pollingSettings.getTurnOffAntennaIfPiccInactive() == Acr1251U_1252U.POLLING_SETTING.ENABLED)
						CheckBoxInactivePICC.setSelected(true);
					else CheckBoxInactivePICC.setSelected(false);

					if (pollingSettings.getEnforceIso14443APart4() == Acr1251U_1252U.POLLING_SETTING.ENABLED)
						CheckBoxEnforce.setSelected(true);
					else CheckBoxEnforce.setSelected(false);

					// The inverse of the Set Settings switch: for example MS_1000 selects index 2,
					// and an unrecognised interval shows index 0, 250 ms.
					if (pollingSettings.getPollingInterval() == Acr1251U_1252U.POLLING_INTERVAL.MS_250)
						ComboBoxInterval.setSelectedIndex(0);
					else if (pollingSettings.getPollingInterval() == Acr1251U_1252U.POLLING_INTERVAL.MS_500)
						ComboBoxInterval.setSelectedIndex(1);
					else if (pollingSettings.getPollingInterval() == Acr1251U_1252U.POLLING_INTERVAL.MS_1000)
						ComboBoxInterval.setSelectedIndex(2);
					else if (pollingSettings.getPollingInterval() == Acr1251U_1252U.POLLING_INTERVAL.MS_2500)
						ComboBoxInterval.setSelectedIndex(3);
					else ComboBoxInterval.setSelectedIndex(0);
				} 
				catch (CardException ce) 
				{
					showPcscException(PcscProvider.getScardErrorMessage(ce), "Error");
					addErrorMessageToLog(PcscProvider.getScardErrorMessage(ce));
				}
				catch (Exception ex) 
				{
					showPcscException(ex.getMessage(), "Exception");
					addErrorMessageToLog(ex.getMessage() + "\r\n");
				}
			}
		});
		ButtonReadSettings.setBounds(163, 180, 125, 25);
		ButtonReadSettings.setFont(new Font("Verdana", Font.PLAIN, 12));
		PanelAutoPollingSettings.add(ButtonReadSettings);	

		LabelApduLogs = new JLabel("APDU Logs");
		LabelApduLogs.setFont(new Font("Verdana", Font.PLAIN, 12));
		LabelApduLogs.setBounds(335, 10, 106, 14);
		PanelContent.add(LabelApduLogs);

		ButtonClear = new JButton("Clear");
		ButtonClear.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Only the log is emptied; the connection and the enabled state of the controls
				// are untouched.
				TextPaneLogs.setText("");
			}
		});
		ButtonClear.setFont(new Font("Verdana", Font.PLAIN, 12));
		ButtonClear.setBounds(335, 310, 85, 23);
		PanelContent.add(ButtonClear);
		
		ButtonReset = new JButton("Reset");
		ButtonReset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try 
				{
						
					// The explicit disconnect lets a CardException reach the dialog below, whereas
					// the disconnect inside resetApplication swallows every exception.
					if (nfcReader_.isConnectionActive())
						nfcReader_.disconnect();
					
					resetApplication();
				} 
				catch (CardException ce) 
				{
					showPcscException(PcscProvider.getScardErrorMessage(ce), "List Reader Failed");
					addErrorMessageToLog(PcscProvider.getScardErrorMessage(ce));
				}  
				catch (Exception ex)
				{
					showPcscException(ex.getMessage(), "Error");
					addErrorMessageToLog(ex.getMessage());
				}
			}
		});
		ButtonReset.setFont(new Font("Verdana", Font.PLAIN, 12));
		ButtonReset.setBounds(427, 310, 85, 23);
		PanelContent.add(ButtonReset);
		
		ButtonQuit = new JButton("Quit");
		ButtonQuit.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try 
				{
					if (nfcReader_.isConnectionActive())
						nfcReader_.disconnect();	
					
					// The gc call is only a request to the JVM; dispose then releases this frame's
					// window.
					System.gc();
					dispose();
				} 
				catch (CardException ce) 
				{
					showPcscException(PcscProvider.getScardErrorMessage(ce), "Error");
					addErrorMessageToLog(PcscProvider.getScardErrorMessage(ce));
				}
				catch (Exception ex) 
				{
					showPcscException(ex.getMessage(), "Exception");
					addErrorMessageToLog(ex.getMessage() + "\r\n");
				}
			}
		});
		ButtonQuit.setFont(new Font("Verdana", Font.PLAIN, 12));
		ButtonQuit.setBounds(518, 310, 85, 23);
		PanelContent.add(ButtonQuit);

		TextPaneLogs = new JTextPane();
		// The pane is read-only for the user; appendToPane turns editing on only for the moment it
		// inserts text.
		TextPaneLogs.setEditable(false);
		TextPaneLogs.setLocation(310, 0);
		TextPaneLogs.setFont(new Font("Verdana", Font.PLAIN, 12));
		TextPaneLogs.setBorder(BorderFactory.createLoweredBevelBorder());
		
		ScrollPaneAPDU = new JScrollPane();
		ScrollPaneAPDU.setBounds(335, 27, 267, 277);
		PanelContent.add(ScrollPaneAPDU);
		// The text pane sits inside the scroll pane's viewport, so a long log scrolls instead of
		// growing the window.
		ScrollPaneAPDU.setViewportView(TextPaneLogs);	
		
		// Create new Acr1251U_1252U class.
		nfcReader_ = new Acr1251U_1252U();
		// This wiring comes after every component exists because resetApplication and the log
		// helpers touch ComboBoxReaders, the buttons and TextPaneLogs.
		nfcReader_.setEventHandler(new ReaderEvents());
		nfcReader_.getEventHandler().addEventListener(this);
		// The initial reset leaves only Initialize enabled and writes "Program Ready" to the log.
		resetApplication();		
	}
	
	/**
	 * Sent commands are logged with a << prefix and responses with >> plus an extra CRLF, so each
	 * exchange appears as a green pair followed by a blank line.
	 */
	@Override
	public void onSendCommand(ReaderEvents.TransmitApduEventArg e) 
	{
		addMessageToLog("<< " + e.getAsString(true));		
	}
	
	@Override
	public void onReceiveCommand(ReaderEvents.TransmitApduEventArg e) 
	{
		addMessageToLog(">> " + e.getAsString(true) + "\r\n");
	}
	
	/**
	 * The three log helpers differ only in colour: black for titles, green (34,139,34) for APDU
	 * traffic, red for errors; each appends CRLF, so a message already ending in CRLF leaves a
	 * blank line.
	 */
	void addTitleToLog(String message) 
	{
		appendToPane(TextPaneLogs, message + "\r\n", Color.BLACK);
	}
	
	void addMessageToLog(String message) 
	{
		appendToPane(TextPaneLogs, message + "\r\n", new Color(34,139,34));
	}
	
	void addErrorMessageToLog(String message) 
	{
		appendToPane(TextPaneLogs, message + "\r\n", Color.RED);
	}
	
	/**
	 * The shutdown check runs before the modal dialog, which then blocks the calling handler until
	 * the user dismisses it.
	 */
	void showPcscException(String errorMessage, String title)
	{
		//Check If The SmartCard Resource Manager Is Shut Down
		isResourceShutdown(errorMessage);
		JOptionPane.showMessageDialog(USBNFCDevicePollingConfiguration.this, errorMessage, title ,JOptionPane.ERROR_MESSAGE);
	}
	
	private void appendToPane(JTextPane textPane, String message, Color color) 
	{
		// The attribute set carries only a foreground colour, and passing false to
		// setCharacterAttributes merges it, so the pane's Verdana font is kept.
		StyleContext context = StyleContext.getDefaultStyleContext();
		AttributeSet attributeSet = context.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, color);
		
		// Putting the caret at the document end turns replaceSelection into an append coloured by
		// the input attributes; replaceSelection inserts nothing while the pane is not editable,
		// hence the toggle around it.
		int len = textPane.getDocument().getLength();
		textPane.setEditable(true);
		textPane.setCaretPosition(len);
		textPane.setCharacterAttributes(attributeSet, false);	
		textPane.replaceSelection(message);
		textPane.setEditable(false);
	}
	
	/**
	 * Returns the window to its start state: empties the reader list, drops any connection,
	 * disables Connect and the settings group, enables Initialize, clears the log and greys the
	 * polling panel.
	 */
	void resetApplication()
	{
		// Clear combo box.
		ComboBoxReaders.removeAllItems();
		
		try 
		{
			// Any exception here is ignored so that the reset always runs to completion.
			if (nfcReader_.isConnectionActive()) nfcReader_.disconnect();
		}
		catch (Exception e) 
		{
			// Do nothing.
		}	
		
		enableDisableGroupBox(false);
		ButtonConnect.setEnabled(false);
		ButtonInitialize.setEnabled(true);
		// The log is cleared before "Program Ready" is written, so that line is the only text
		// after a reset; its own CRLF plus the helper's leaves a blank line.
		TextPaneLogs.setText("");
		addTitleToLog("Program Ready\r\n");
		setComponent(false);
	}
	
	/**
	 * Walks only one level into each JPanel child of PanelContent, here the polling settings
	 * panel; its children are enabled or disabled, check boxes are always unticked, and check box
	 * and label text turns black or grey.
	 */
	void setComponent(boolean isSet) 
	{
		Component[] component = PanelContent.getComponents();
		
		for (int counter1 = 0; counter1 < component.length; counter1++) 
		{
			if (component[counter1] instanceof JPanel ) 
			{
				Component[] innerComponent = ((JPanel) component[counter1]).getComponents();
	    		component[counter1].setEnabled(isSet);
	    		
	    		for (int counter2 = 0; counter2 < innerComponent.length; counter2++) 
	    		{
	    			innerComponent[counter2].setEnabled(isSet);
		    		
		    		if (innerComponent[counter2] instanceof JCheckBox) 
		    		{
		    			JCheckBox checkboxComponent = (JCheckBox) innerComponent[counter2];
			    		
			    		if (isSet) checkboxComponent.setForeground(Color.BLACK);
			    		else checkboxComponent.setForeground(Color.GRAY);
			    		
			    		checkboxComponent.setSelected(false);
		    		}
		    		
		    		// The interval box is cleared to -1 only when disabling; on enable the Connect
		    		// handler selects index 0 afterwards.
		    		if (innerComponent[counter2] instanceof JComboBox && isSet == false ) 
		    		{
		    			JComboBox<String> comboboxComponent = (JComboBox<String>) innerComponent[counter2];
		    			comboboxComponent.setSelectedIndex(-1);
		    		}
		    		
		    		if (innerComponent[counter2] instanceof JLabel) 
		    		{
		    			JLabel labelComponent = (JLabel) innerComponent[counter2];

						if (isSet) labelComponent.setForeground(Color.BLACK);
						else labelComponent.setForeground(Color.GRAY);
		    		}
	    		}
			}
		}
	}
	
	/**
	 * Changes only the enabled flag of the polling controls, leaving their selections and colours
	 * as they are, and leaves the labels alone.
	 */
	void enableDisableGroupBox(boolean isEnable)
	{
		// Enable or disable the polling settings controls.
		ButtonSetSettings.setEnabled(isEnable);
		ButtonReadSettings.setEnabled(isEnable);
		CheckBoxAutoPiccPolling.setEnabled(isEnable);
		CheckBoxNoPICC.setEnabled(isEnable);
		CheckBoxInactivePICC.setEnabled(isEnable);
		CheckBoxEnforce.setEnabled(isEnable);
		ComboBoxInterval.setEnabled(isEnable);
	}	

	/**
	 * The test matches this exact shutdown text; on a match the PC/SC context is re-established
	 * and the window reset, so the user must Initialize again. If that recovery throws, the error
	 * goes through showPcscException, which calls this method again.
	 */
	public void isResourceShutdown(String errorMessage)
	{
		if(errorMessage != null && errorMessage.contains("The smart card resource manager has shut down."))
		{
			try{
				nfcReader_.establishContext();
				resetApplication();
			}
			catch(Exception ex){
				showPcscException(ex.getMessage(), "Exception");
				addErrorMessageToLog(ex.getMessage() + "\r\n");
			}
		}
	}
}
