/*
 * A Swing window that drives a USB NFC reader through one PeerToPeer object and echoes every
 * command and response into a colored log. The user first lists the readers, then connects to the
 * chosen one, which reads the firmware string, and then picks reader/writer, peer-to-peer or card
 * emulation mode, each of which sends the mode's setup commands when connected. In peer-to-peer
 * mode the user sets timeout, speed and operation mode and starts an initiator or target worker
 * thread that is given this frame. The tabs encode NDEF records into the SNEP text field, and Send
 * hands that text to the worker through public fields. A background thread keeps the timeout
 * spinner's typed text within range, and resetApplication returns everything to the pre-connect
 * state.
 */
import DraveVan.DataStructure.NDEF.NDEF;
import DraveVan.DataStructure.NDEF.VCard;
import DraveVan.DataStructure.PeerToPeer.PeerToPeer;
import DraveVan.ReferenceData.ACTION_RECORD;
import DraveVan.ReferenceData.CONNECTION_SPEED;
import DraveVan.ReferenceData.NFC_MODE;
import DraveVan.ReferenceData.OPERATION_MODE;
import DraveVan.ReferenceData.TYPE_NAME_FORMAT;
import DraveVan.ReferenceData.URI_IDENTIFIER_CODE;

import Pcsc.Helper;
import Pcsc.PcscProvider;
import Pcsc.ReaderEvents;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.smartcardio.CardException;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * The main frame, which also receives the APDU callbacks. It is registered with the reader's event
 * handler at the end of the constructor, so onSendCommand and onReceiveCommand can append to the
 * log.
 */
public class USBNFCProgramming extends JFrame implements ReaderEvents.TransmitApduHandler
{
	public JPanel PanelContent;
	public JPanel PanelNfcModes;
	public JPanel PanelPeerToPeer;
	public JPanel PanelConnectionMode;
	public JPanel PanelTimeOut;
	public JPanel PanelConnectionSetting;
	public JPanel PanelSpeed;
	public JPanel PanelMode;
	public JPanel PanelReceivedMessage;
	public JPanel PanelCardEmulation;
	public JPanel PanelSmartposter;
	public JPanel PanelText;
	public JPanel PanelUrl;
	public JPanel PanelBusinessCard;
	public JLabel LabelSelectReader;
	public JLabel LabelTimeOutMultiplier;
	public JLabel LabelMessagetoSend;
	public JLabel LabelSendCommand;
	public JLabel LabelLogs;
	public JLabel LabelTitle;
	public JLabel LabelUri;
	public JLabel LabelAction;
	public JLabel LabelRequiredFields;
	public JLabel LabelLanguage;
	public JLabel LabelMessage;
	public JLabel LabelGivenName;
	public JLabel LabelUniformResourceIdentifier;
	public JLabel LabelMiddleName;
	public JLabel LabelLastName;
	public JComboBox<String> ComboBoxReader;
	public JComboBox<String> ComboBoxSmartPosterTitleLanguage;
	public JComboBox<String> ComboBoxSmartPosterPrefixURI;
	public JComboBox<String> ComboBoxSmartPosterAction;
	public JComboBox<String> ComboBoxTextLanguage;
	public JComboBox<String> ComboBoxURLPrefix;
	public JButton ButtonInitialize;
	public JButton ButtonSetTimeOut;
	public JButton ButtonStartPeertoPeer;
	public JButton ButtonSendMessage;
	public JButton ButtonClearMessage;
	public JButton ButtonConnect;
	public JButton ButtonStartEmulation;
	public JButton ButtonSmartPosterEncodeMessage;
	public JButton ButtonTextEncodeText;
	public JButton ButtonUriEncodeUrl;
	public JButton ButtonBusinessCard;
	public JButton ButtonClear;
	public JButton ButtonReset;
	public JButton ButtonQuit;
	public JRadioButton RadioButtonCardReaderWriter;
	public JRadioButton RadioButtonPeertoPeer;
	public JRadioButton RadioButtonCardEmulation;
	public JRadioButton RadioButtonInitiator;
	public JRadioButton RadioButtonTarget;
	public JRadioButton RadioButton106kbps;
	public JRadioButton RadioButton212kbps;
	public JRadioButton RadioButton424kbps;
	public JRadioButton RadioButtonActive;
	public JRadioButton RadioButtonPassive;
	public JRadioButton RadioButtonUtf16;
	public JRadioButton RadioButtonUtf8;
	public JRadioButton RadioButtonMifareUltralight;
	public JRadioButton RadioButtonFelica;
	public JSpinner SpinnerTimeOut;
	public JProgressBar ProgressBarPeerToPeer;
	public JTextField TextFieldMessagetoSend;
	public JTextField TextFieldSendCommand;
	public JTextField TextFieldSpinner;
	public JTextPane TextPaneLogs;
	public JTextPane TextPaneReceivedMessage;
	public JScrollPane ScrollPaneLogs;
	public JScrollPane ScrollPaneReceivedMessage;
	public JTabbedPane TabbedPaneMain;
	public JFrame FrameMain;
	public JTextField TextFieldSmartPosterTitle;
	public JTextField TextFieldSmartPosterURI;
	public JTextField TextFieldTextMessage;
	public JTextField TextFieldUrlUri;
	public JTextField TextFieldGivenName;
	public JTextField TextFieldMiddleName;
	public JTextField TextFieldLastName;
	public ButtonGroup ButtonGroupNfcModes;
	public ButtonGroup ButtonGroupCardEmulation;
	public ButtonGroup ButtonGroupConnectionMode;
	public ButtonGroup ButtonGroupSpeed;
	public ButtonGroup ButtonGroupMode;
	public ButtonGroup ButtonGroupUtf;
	
	/**
	 * The single reader session that every button and radio handler talks to. It is created near
	 * the end of the constructor, after all widgets exist, and it is handed to whichever worker
	 * thread Start creates.
	 */
	PeerToPeer peerToPeer_;
	/**
	 * Each of these holds the worker started by the Start button, or null once it has been
	 * stopped. Stop and resetApplication terminate a worker and clear its reference, so at most
	 * one of each is tracked at a time.
	 */
	ThreadInitiatorMode initiatorThread_;
	ThreadTargetMode targetThread_;
	
	/**
	 * This is set by the Send button and cleared by Start/Stop and resetApplication. It is public,
	 * together with snepMessage_, so the worker threads, which receive this frame, can see that a
	 * message is waiting.
	 */
	public boolean isSendMessage_ = false;
	/**
	 * This becomes true only after a successful Connect, and the Reset button clears it. The mode
	 * radio handlers check it, so clicking a mode before Connect only changes the panels and sends
	 * nothing to the reader.
	 */
	public boolean isConnectComplete_ = false;
	public boolean isACR1251_;
	/**
	 * The firmware response from Connect, turned into text. Card emulation is offered only when
	 * this text names the second of the two supported reader models.
	 */
	public String firmwareVersion_ = "";
	public String snepMessage_ = "";
	/**
	 * The last accepted timeout text in the spinner, starting at "0". checkTimeoutValue compares
	 * against it to skip unchanged text, and it restores it when input is rejected.
	 */
	public String timeoutValue_ = "0";
	/**
	 * The last command text that passed the hex check. It is emptied whenever the emulation panel
	 * is toggled and when the field is cleared, and a rejected keystroke puts this text back into
	 * the field.
	 */
	public String sendCommand_ = "0";
	/**
	 * These are the spinner bounds for the two peer-to-peer roles. The same maxima appear in the
	 * Set Timeout error messages (0-65535 and 0-655), so those strings must change with these
	 * values.
	 */
	public int initiatorDefaultTimeOut_ = 100;
	public int initiatorMaxTimeOut_ = 65535;
	public int targetDefaultTimeOut_ = 2;
	public int targetMaxTimeOut_ = 655;
	
	/**
	 * This polling thread and its loop flag are owned by the frame. The flag goes false in
	 * windowClosed, which makes the loop exit after its current 10 ms sleep.
	 */
	public Thread spinnerThread;
	public boolean runSpinnerThread;
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args)
	{
		// The frame is built on the event dispatch thread. Any construction failure is only
		// printed, so in that case no window appears.
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					USBNFCProgramming FrameMain = new USBNFCProgramming();
					FrameMain.setVisible(true);
					// This centers the frame again after it is shown. It gives the same result as
					// the manual centering done in the constructor.
					FrameMain.setLocationRelativeTo(null);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Create the frame.
	 */
	public USBNFCProgramming()
	{
		// Closing the window, including through dispose from Quit, stops the spinner polling
		// thread, so it no longer calls into disposed widgets.
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {				
				runSpinnerThread = false;
			}
		});

		setResizable(false);
		setSize(new Dimension(920, 700));
		setTitle("ACR1251U and ACR1252U NFC Programming");
		setFont(new Font("Verdana", Font.PLAIN, 12));

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// setBounds overrides the earlier setSize, and the next lines then move the window to the
		// screen center. For example, on a 1920x1080 screen the window lands at x = (1920-920)/2 =
		// 500 and y = (1080-700)/2 = 190.
		setBounds(200, 5, 920, 700);
		
		Dimension dim = getToolkit().getScreenSize();
        Rectangle bounds = getBounds();
        setLocation((dim.width - bounds.width) / 2,
            (dim.height - bounds.height) / 2);
        requestFocus();
		
		PanelContent = new JPanel();
		PanelContent.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(PanelContent);
		// The null layout means every widget below is placed with absolute setBounds coordinates.
		// Moving one widget therefore means editing its numbers by hand.
		PanelContent.setLayout(null);
		
		LabelSelectReader = new JLabel("Select Reader");
		LabelSelectReader.setFont(new Font("Verdana", Font.PLAIN, 12));
		LabelSelectReader.setBounds(10, 0, 110, 25);
		PanelContent.add(LabelSelectReader);
		
		ComboBoxReader = new JComboBox<String>();
		ComboBoxReader.setFont(new Font("Verdana", Font.PLAIN, 12));
		ComboBoxReader.setBounds(10, 25, 250, 23);
		PanelContent.add(ComboBoxReader);
		
		ButtonInitialize = new JButton("Initialize");
		ButtonInitialize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				try {
					// This resets first, so that re-initializing stops any worker, disconnects the
					// reader and empties the reader list before the fresh terminal names are
					// loaded.
					resetApplication();
					
					String[] readerList = peerToPeer_.listTerminals();

					ComboBoxReader.removeAllItems();
					for (int i = 0; i < readerList.length && !readerList.equals(""); i++) {
						ComboBoxReader.addItem(readerList[i]);
					}

					// This preselects the first reader so that Connect can be clicked at once.
					// With no readers the index stays -1, and Connect then refuses.
					if (ComboBoxReader.getItemCount() > 0) {
						ComboBoxReader.setSelectedIndex(0);
					}

					addTitleToLog("Initialize Success\r\n");
					// Connect becomes available only after a successful listing. resetApplication
					// disables it again.
					ButtonConnect.setEnabled(true);
				} catch (CardException e) {
					showPcscException(PcscProvider.getScardErrorMessage(e), "Error");
					addErrorMessageToLog(PcscProvider.getScardErrorMessage(e));
				} catch (Exception e) {
					showPcscException(e.getMessage(), "Exception");
					addErrorMessageToLog(e.getMessage() + "\r\n");
				}
			}
		});
		
		ButtonInitialize.setFont(new Font("Verdana", Font.PLAIN, 12));
		ButtonInitialize.setBounds(275, 25, 120, 25);
		PanelContent.add(ButtonInitialize);
		
		ButtonConnect = new JButton("Connect");
		ButtonConnect.setBounds(400, 25, 120, 25);
		ButtonConnect.setFont(new Font("Verdana", Font.PLAIN, 12));
		ButtonConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				
				// The index is -1 when the list is empty or nothing is chosen.
				if (ComboBoxReader.getSelectedIndex() < 0) {
					showPcscException("Please select smartcard reader",
							"Select Reader");
					return;
				}

				// The selected name must contain one of the two supported model strings. Any other
				// reader is refused before any connection is attempted.
				if (!((ComboBoxReader.getSelectedItem().toString().contains("ACR1251")) || (ComboBoxReader.getSelectedItem().toString().contains("ACR1252")))) {
					showPcscException("Reader not supported. Please connect to an ACR1251 or ACR1252 Reader.", "Invalid Reader");
					return;
				} 

				try {
					// The connection is made by list position, so it relies on the combo box
					// holding the terminal names in the same order that listTerminals returned
					// them.
					peerToPeer_.connectDirect(ComboBoxReader.getSelectedIndex());
					addTitleToLog("Successfully connected to : "+ ComboBoxReader.getSelectedItem() + "\r\n");
					ButtonConnect.setEnabled(false);

					byte [] response = null;
					addTitleToLog("Get Firmware Version");

					response = peerToPeer_.getFirmwareVersion();
					firmwareVersion_ = Helper.byteArrayToString(response);
					
					// Enabling the mode group re-enables all three mode radios and selects
					// reader/writer. The firmware check below must come after it, because it may
					// disable the card emulation radio that this call has just enabled. If the
					// firmware names neither model, the radio stays enabled.
					enableDisableGroupBoxNfcMode(true);

					if (firmwareVersion_.contains("ACR1251U")) {
						RadioButtonCardEmulation.setEnabled(false);
						isACR1251_ = true;
					} else if (firmwareVersion_.contains("ACR1252U")) {
						RadioButtonCardEmulation.setEnabled(true);
						isACR1251_ = false;
					}

					isConnectComplete_ = true;

					// Programmatic setSelected does not fire ActionEvents, so the reader/writer
					// radio's listener does not run after the group selects it. The mode command
					// is therefore sent here directly.
					if (RadioButtonCardReaderWriter.isSelected()) {
						addTitleToLog("Card Reader/Writer Mode");
						peerToPeer_.enterInitiatorMode(NFC_MODE.CARD_READER_WRITER, OPERATION_MODE.ACTIVE, CONNECTION_SPEED.KBPS_106);
					}
				} catch (CardException e) {
					showPcscException(PcscProvider.getScardErrorMessage(e), "Error");
					addErrorMessageToLog(PcscProvider.getScardErrorMessage(e));
				} catch (Exception e) {
					showPcscException(e.getMessage(), "Exception");
					addErrorMessageToLog(e.getMessage() + "\r\n");
				}
			}
		});
		PanelContent.add(ButtonConnect);
		
		PanelNfcModes = new JPanel();
		PanelNfcModes.setBorder(new TitledBorder(null, "NFC Modes",
				TitledBorder.LEADING, TitledBorder.TOP, new Font("Verdana",
						Font.PLAIN, 12), null));
		PanelNfcModes.setBounds(10, 55, 525, 55);
		PanelContent.add(PanelNfcModes);
		PanelNfcModes.setLayout(null);
		
		RadioButtonCardReaderWriter = new JRadioButton("Card Reader/Writer");
		RadioButtonCardReaderWriter.setBounds(10, 20, 175, 25);
		RadioButtonCardReaderWriter.setFont(new Font("Verdana", Font.PLAIN, 12));
		RadioButtonCardReaderWriter.setEnabled(false);
		RadioButtonCardReaderWriter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				// When the user picks reader/writer, both side panels are switched off. The mode
				// command is sent only when connected, and any failure is both shown in a dialog
				// and logged.
				if (RadioButtonCardReaderWriter.isSelected()) {
					try {
						enableDisableGroupBoxPeerToPeer(false);
						enableDisableGroupBoxCardEmulation(false);

						if (isConnectComplete_) {
							addTitleToLog("Card Reader/Writer Mode");
							peerToPeer_.enterInitiatorMode(NFC_MODE.CARD_READER_WRITER, OPERATION_MODE.ACTIVE, CONNECTION_SPEED.KBPS_106);
						}
					} catch (CardException e) {
						showPcscException(
								PcscProvider.getScardErrorMessage(e), "Error");
						addErrorMessageToLog(PcscProvider
								.getScardErrorMessage(e));
					} catch (Exception e) {
						showPcscException(e.getMessage(), "Exception");
						addErrorMessageToLog(e.getMessage() + "\r\n");
					}
				}
			}
		});
		
		PanelNfcModes.add(RadioButtonCardReaderWriter);
		
		RadioButtonPeertoPeer = new JRadioButton("Peer to Peer");
		RadioButtonPeertoPeer.setBounds(215, 20, 130, 25);
		RadioButtonPeertoPeer.setFont(new Font("Verdana", Font.PLAIN, 12));
		RadioButtonPeertoPeer.setEnabled(false);
		RadioButtonPeertoPeer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				// Enabling the group first resets the spinner to 0 and selects Initiator, 212 kbps
				// and Passive. The role-specific model and default set afterwards must come later,
				// or they would be reset again. Initiator gets the range 0..65535 with a default
				// of 100, and Target gets 0..655 with a default of 2.
				if (RadioButtonPeertoPeer.isSelected()) {
					enableDisableGroupBoxPeerToPeer(true);

					if (RadioButtonInitiator.isSelected()) {
						PanelConnectionSetting.setBorder(new TitledBorder(null,
								"Initiator Connection Settings",
								TitledBorder.LEADING, TitledBorder.TOP, new Font(
										"Verdana", Font.PLAIN, 12), null));

						// A new SpinnerNumberModel makes the spinner build a new editor. This is
						// why the polling thread reads the editor on the event thread.
						SpinnerTimeOut.setModel(new SpinnerNumberModel(0, 0,
								initiatorMaxTimeOut_, 1));
						SpinnerTimeOut.setValue(initiatorDefaultTimeOut_);
					} else {
						PanelConnectionSetting.setBorder(new TitledBorder(null,
								"Target Connection Settings",
								TitledBorder.LEADING, TitledBorder.TOP, new Font(
										"Verdana", Font.PLAIN, 12), null));

						SpinnerTimeOut.setModel(new SpinnerNumberModel(0, 0,
								targetMaxTimeOut_, 1));
						SpinnerTimeOut.setValue(targetDefaultTimeOut_);
					}
					// The chosen default is pushed to the reader at once, but the result is
					// ignored here, unlike in the Initiator and Target handlers.
					checkTimeOut();
					enableDisableGroupBoxCardEmulation(false);
				}
			}
		});
		PanelNfcModes.add(RadioButtonPeertoPeer);
		
		RadioButtonCardEmulation = new JRadioButton("Card Emulation");
		RadioButtonCardEmulation.setFont(new Font("Verdana", Font.PLAIN, 12));
		RadioButtonCardEmulation.setEnabled(false);
		RadioButtonCardEmulation.setBounds(370, 20, 130, 25);
		RadioButtonCardEmulation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				// Enabling the emulation group selects the Felica radio, so on a connected reader
				// the else-if branch below is normally the one that runs.
				if (RadioButtonCardEmulation.isSelected()) {
					enableDisableGroupBoxPeerToPeer(false);
					enableDisableGroupBoxCardEmulation(true);
				}

				try {
					if (isConnectComplete_) {
						addTitleToLog("Card Emulation Mode");

						if (RadioButtonMifareUltralight.isSelected()) {
							peerToPeer_.enterInitiatorMode(NFC_MODE.MIFARE_ULTRALIGHT_CARD_EMULATION, OPERATION_MODE.UNKNOWN, CONNECTION_SPEED.UNKNOWN);
						} else if (RadioButtonFelica.isSelected()) {
							peerToPeer_.enterInitiatorMode(NFC_MODE.FELICA_CARD_EMULATION, OPERATION_MODE.UNKNOWN, CONNECTION_SPEED.UNKNOWN);
						}
					}
				} catch (CardException e) {
					showPcscException(PcscProvider.getScardErrorMessage(e), "Error");
					addErrorMessageToLog(PcscProvider.getScardErrorMessage(e));
				} catch (Exception e) {
					showPcscException(e.getMessage(), "Exception");
					addErrorMessageToLog(e.getMessage() + "\r\n");
				}
			}
		});
		PanelNfcModes.add(RadioButtonCardEmulation);
		
		ButtonGroupNfcModes = new ButtonGroup();
		ButtonGroupNfcModes.add(RadioButtonCardReaderWriter);
		ButtonGroupNfcModes.add(RadioButtonPeertoPeer);
		ButtonGroupNfcModes.add(RadioButtonCardEmulation);
		
		PanelPeerToPeer = new JPanel();
		PanelPeerToPeer.setBorder(new TitledBorder(null, "Peer to Peer",
				TitledBorder.LEADING, TitledBorder.TOP, new Font("Verdana",
						Font.PLAIN, 12), null));
		PanelPeerToPeer.setBounds(10, 115, 525, 538);
		PanelContent.add(PanelPeerToPeer);
		PanelPeerToPeer.setLayout(null);
		
		PanelConnectionMode = new JPanel();
		PanelConnectionMode.setBounds(10, 20, 210, 55);
		PanelConnectionMode.setBorder(new TitledBorder(null,
				"Connection Mode", TitledBorder.LEADING, TitledBorder.TOP,
				new Font("Verdana", Font.PLAIN, 12), null));
		PanelPeerToPeer.add(PanelConnectionMode);
		PanelConnectionMode.setLayout(null);
		
		RadioButtonInitiator = new JRadioButton("Initiator");
		RadioButtonInitiator.setFont(new Font("Verdana", Font.PLAIN, 12));
		RadioButtonInitiator.setBounds(10, 20, 80, 25);
		RadioButtonInitiator.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				// This switches the spinner to the initiator range and default and sends the
				// timeout. Only when that succeeds does it relabel the panel, restore 212
				// kbps/Passive, and re-enable Send if the SNEP field already holds text.
				SpinnerTimeOut.setModel(new SpinnerNumberModel(0, 0,
						initiatorMaxTimeOut_, 1));
				SpinnerTimeOut.setValue(initiatorDefaultTimeOut_);

				// checkTimeOut returns false after it has already shown and logged the error. The
				// panel is then left as it was.
				if (checkTimeOut()) {
					PanelConnectionSetting.setBorder(new TitledBorder(null,
							"Initiator Connection Settings",
							TitledBorder.LEADING, TitledBorder.TOP, new Font(
									"Verdana", Font.PLAIN, 12), null));
					RadioButton212kbps.setSelected(true);
					RadioButtonPassive.setSelected(true);
					checkSnepMessage();
				}
			}
		});
		PanelConnectionMode.add(RadioButtonInitiator);
		
		RadioButtonTarget = new JRadioButton("Target");
		RadioButtonTarget.setFont(new Font("Verdana", Font.PLAIN, 12));
		RadioButtonTarget.setBounds(100, 20, 80, 25);
		RadioButtonTarget.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				// This mirrors the Initiator handler with the target range 0..655 and default 2.
				SpinnerTimeOut.setModel(new SpinnerNumberModel(0, 0,
						targetMaxTimeOut_, 1));
				SpinnerTimeOut.setValue(targetDefaultTimeOut_);

				if (checkTimeOut()) {
					PanelConnectionSetting.setBorder(new TitledBorder(null,
							"Target Connection Settings", TitledBorder.LEADING,
							TitledBorder.TOP,
							new Font("Verdana", Font.PLAIN, 12), null));
					RadioButton212kbps.setSelected(true);
					RadioButtonPassive.setSelected(true);
					// Send is disabled as soon as the role becomes Target. The document listener
					// on the SNEP field can enable it again when that text changes.
					ButtonSendMessage.setEnabled(false);
				}
			}
		});
		PanelConnectionMode.add(RadioButtonTarget);
		
		// Group the radio buttons.
		ButtonGroupConnectionMode = new ButtonGroup();
		ButtonGroupConnectionMode.add(RadioButtonInitiator);
		ButtonGroupConnectionMode.add(RadioButtonTarget);
		
		PanelTimeOut = new JPanel();
		PanelTimeOut.setBounds(230, 20, 280, 55);
		PanelTimeOut.setBorder(new TitledBorder(null, "Timeout",
				TitledBorder.LEADING, TitledBorder.TOP, new Font("Verdana",
						Font.PLAIN, 12), null));
		PanelPeerToPeer.add(PanelTimeOut);
		PanelTimeOut.setLayout(null);
		
		SpinnerTimeOut = new JSpinner();
		// This is the initial model before any role is chosen. Both role handlers and the
		// peer-to-peer radio replace it.
		SpinnerTimeOut.setModel(new SpinnerNumberModel(0, 0, 65535, 1));
		SpinnerTimeOut.setFont(new Font("Verdana", Font.PLAIN, 12));
		SpinnerTimeOut.setBounds(10, 20, 80, 25);
		PanelTimeOut.add(SpinnerTimeOut);
		
		ButtonSetTimeOut = new JButton("Set Timeout");
		ButtonSetTimeOut.setFont(new Font("Verdana", Font.PLAIN, 12));
		ButtonSetTimeOut.setBounds(150, 20, 120, 25);
		ButtonSetTimeOut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				// The model bounds the committed value, and this check repeats the role-specific
				// limit before the timeout is sent. An out-of-range value refocuses the spinner
				// and only logs the error.
				Integer iTimeOut = (Integer) SpinnerTimeOut.getValue();
				if (RadioButtonInitiator.isSelected()) {
					if (iTimeOut < 0 || iTimeOut > initiatorMaxTimeOut_) {
						SpinnerTimeOut.grabFocus();
						addErrorMessageToLog("Invalid value for Duration Field.\r\nValid values: 0-65535");
						return;
					}
				} else {
					if (iTimeOut < 0 || iTimeOut > targetMaxTimeOut_) {
						SpinnerTimeOut.grabFocus();
						addErrorMessageToLog("Invalid value for Duration Field.\r\nValid values: 0-655");
						return;
					}
				}
				// The timeout command goes out only after the range check passes.
				checkTimeOut();
			}
		});
		PanelTimeOut.add(ButtonSetTimeOut);
		
		LabelTimeOutMultiplier = new JLabel("x 10ms");
		LabelTimeOutMultiplier.setFont(new Font("Verdana", Font.PLAIN, 12));
		LabelTimeOutMultiplier.setBounds(100, 25, 46, 14);
		PanelTimeOut.add(LabelTimeOutMultiplier);
		
		PanelConnectionSetting = new JPanel();
		PanelConnectionSetting.setBounds(10, 75, 500, 125);
		PanelConnectionSetting.setBorder(new TitledBorder(null,
				"Connection Settings", TitledBorder.LEADING, TitledBorder.TOP,
				new Font("Verdana", Font.PLAIN, 12), null));
		PanelPeerToPeer.add(PanelConnectionSetting);
		PanelConnectionSetting.setLayout(null);
		
		PanelSpeed = new JPanel();
		PanelSpeed.setBorder(new TitledBorder(null, "Speed",
				TitledBorder.LEADING, TitledBorder.TOP, new Font("Verdana",
						Font.PLAIN, 12), null));
		PanelSpeed.setLayout(null);
		PanelSpeed.setBounds(10, 20, 275, 55);
		PanelConnectionSetting.add(PanelSpeed);
		
		RadioButton106kbps = new JRadioButton("106kbps");
		RadioButton106kbps.setFont(new Font("Verdana", Font.PLAIN, 12));
		RadioButton106kbps.setBounds(10, 20, 80, 25);
		RadioButton106kbps.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				// Each speed radio updates the session as soon as it is clicked. Start also
				// re-applies the current radio state through operationModeAndConnectingSpeed.
				peerToPeer_
						.setConnectionSpeed(CONNECTION_SPEED.KBPS_106);
			}
		});
		PanelSpeed.add(RadioButton106kbps);
		
		RadioButton212kbps = new JRadioButton("212kbps");
		RadioButton212kbps.setFont(new Font("Verdana", Font.PLAIN, 12));
		RadioButton212kbps.setBounds(100, 20, 80, 25);
		RadioButton212kbps.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				peerToPeer_
						.setConnectionSpeed(CONNECTION_SPEED.KBPS_212);
			}
		});
		PanelSpeed.add(RadioButton212kbps);
		
		RadioButton424kbps = new JRadioButton("424kbps");
		RadioButton424kbps.setFont(new Font("Verdana", Font.PLAIN, 12));
		RadioButton424kbps.setBounds(185, 20, 80, 25);
		RadioButton424kbps.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				peerToPeer_
						.setConnectionSpeed(CONNECTION_SPEED.KBPS_424);
			}
		});
		PanelSpeed.add(RadioButton424kbps);
		
		ButtonGroupSpeed = new ButtonGroup();
		ButtonGroupSpeed.add(RadioButton106kbps);
		ButtonGroupSpeed.add(RadioButton212kbps);
		ButtonGroupSpeed.add(RadioButton424kbps);
		
		PanelMode = new JPanel();
		PanelMode.setBorder(new TitledBorder(null, "Operation Mode",
				TitledBorder.LEADING, TitledBorder.TOP, new Font("Verdana",
						Font.PLAIN, 12), null));
		PanelMode.setBounds(300, 20, 190, 55);
		PanelConnectionSetting.add(PanelMode);
		PanelMode.setLayout(null);
		
		RadioButtonActive = new JRadioButton("Active");
		RadioButtonActive.setBounds(10, 20, 80, 25);
		RadioButtonActive.setFont(new Font("Verdana", Font.PLAIN, 12));
		RadioButtonActive.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				// As with speed, the operation mode is applied on each click and again at Start.
				peerToPeer_.setOperationMode(OPERATION_MODE.ACTIVE);
			}
		});
		PanelMode.add(RadioButtonActive);
		
		RadioButtonPassive = new JRadioButton("Passive");
		RadioButtonPassive.setBounds(100, 20, 80, 25);
		RadioButtonPassive.setFont(new Font("Verdana", Font.PLAIN, 12));
		RadioButtonPassive.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				peerToPeer_.setOperationMode(OPERATION_MODE.PASSIVE);
			}
		});
		PanelMode.add(RadioButtonPassive);
		
		ButtonGroupMode = new ButtonGroup();
		ButtonGroupMode.add(RadioButtonActive);
		ButtonGroupMode.add(RadioButtonPassive);
		
		ButtonStartPeertoPeer = new JButton("Start");
		ButtonStartPeertoPeer.setFont(new Font("Verdana", Font.PLAIN, 12));
		ButtonStartPeertoPeer.setBounds(165, 85, 120, 25);
		ButtonStartPeertoPeer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					// The one button toggles between starting and stopping, depending on its
					// current label. On start, mode and speed are pushed first so that the worker
					// begins with the selected settings.
					if (ButtonStartPeertoPeer.getText() == "Start") {
						operationModeAndConnectingSpeed();

						if (RadioButtonInitiator.isSelected()) {
							// The worker receives the session and this frame, so it can use the
							// frame's public fields and widgets. Which thread is created depends
							// on the role radio; with neither role selected, no thread is created,
							// but the label still changes to Stop.
							initiatorThread_ = new ThreadInitiatorMode(
									peerToPeer_, USBNFCProgramming.this);
							initiatorThread_.start();
						} else if (RadioButtonTarget.isSelected()) {
							targetThread_ = new ThreadTargetMode(
									peerToPeer_, USBNFCProgramming.this);
							targetThread_.start();
						}
						ButtonStartPeertoPeer.setText("Stop");

					} else {
						// To stop a worker, its running and end flags are cleared before terminate
						// is called, and then the reference is dropped. A worker that has already
						// finished is skipped but keeps its reference until the next start
						// replaces it.
						if (initiatorThread_ != null
								&& initiatorThread_.isAlive()) {
							initiatorThread_.isRunning_ = false;
							initiatorThread_.isEndApp_ = true;

							initiatorThread_.terminate();
							initiatorThread_ = null;
						}

						if (targetThread_ != null
								&& targetThread_.isAlive()) {
							targetThread_.isRunning_ = false;
							targetThread_.isEndApp_ = true;

							targetThread_.terminate();
							targetThread_ = null;
						}

						ButtonStartPeertoPeer.setText("Start");
					}

					// A message queued before Start or Stop is discarded in both directions.
					isSendMessage_ = false;
				} catch (Exception e) {
					showPcscException(e.getMessage(), "Exception");
					addErrorMessageToLog(e.getMessage() + "\r\n");
					ButtonStartPeertoPeer.setText("Start");
				}
			}
		});
		PanelConnectionSetting.add(ButtonStartPeertoPeer);		
		
		ProgressBarPeerToPeer = new JProgressBar();
		ProgressBarPeerToPeer.setBackground(SystemColor.control);
		ProgressBarPeerToPeer.setFont(new Font("Verdana", Font.PLAIN, 12));
		ProgressBarPeerToPeer.setBounds(300, 85, 188, 25);
		ProgressBarPeerToPeer.setValue(0);
		PanelConnectionSetting.add(ProgressBarPeerToPeer);
		
		PanelReceivedMessage = new JPanel();
		PanelReceivedMessage.setBorder(new TitledBorder(null,
				"Received Message", TitledBorder.LEADING, TitledBorder.TOP,
				new Font("Verdana", Font.PLAIN, 12), null));
		PanelReceivedMessage.setLayout(null);
		PanelReceivedMessage.setBounds(10, 425, 497, 105);
		PanelPeerToPeer.add(PanelReceivedMessage);
		
		ButtonClearMessage = new JButton("Clear");
		ButtonClearMessage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				TextPaneReceivedMessage.setText("");
			}
		});
		ButtonClearMessage.setFont(new Font("Verdana", Font.PLAIN, 12));
		ButtonClearMessage.setBounds(420, 43, 67, 25);
		PanelReceivedMessage.add(ButtonClearMessage);
		
		TextPaneReceivedMessage = new JTextPane();
		TextPaneReceivedMessage.setEditable(false);
		TextPaneReceivedMessage.setText("");
		TextPaneReceivedMessage.setFont(new Font("Verdana", Font.PLAIN, 12));
		TextPaneReceivedMessage.setCaretPosition(0);
		
		ScrollPaneReceivedMessage = new JScrollPane();
		ScrollPaneReceivedMessage.setBounds(10, 20, 403, 74);
		ScrollPaneReceivedMessage.setViewportView(TextPaneReceivedMessage);
		PanelReceivedMessage.add(ScrollPaneReceivedMessage);
		
		ButtonSendMessage = new JButton("Send");
		ButtonSendMessage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				// All whitespace is removed from the SNEP text. For example, "D1 01 0B" becomes
				// "D1010B". The flag is then raised for the running worker to see; nothing is
				// transmitted from this handler.
				snepMessage_ = TextFieldMessagetoSend.getText()
						.replaceAll("\\s", "");
				isSendMessage_ = true;
			}
		});
		ButtonSendMessage.setBounds(430, 395, 67, 25);
		PanelPeerToPeer.add(ButtonSendMessage);
		ButtonSendMessage.setFont(new Font("Verdana", Font.PLAIN, 12));
		
		LabelMessagetoSend = new JLabel("SNEP Message");
		LabelMessagetoSend.setBounds(20, 375, 179, 20);
		PanelPeerToPeer.add(LabelMessagetoSend);
		LabelMessagetoSend.setFont(new Font("Verdana", Font.PLAIN, 12));
		
		TextFieldMessagetoSend = new JTextField();
		TextFieldMessagetoSend.setBounds(20, 395, 403, 23);
		PanelPeerToPeer.add(TextFieldMessagetoSend);
		TextFieldMessagetoSend.setFont(new Font("Verdana", Font.PLAIN, 12));
		TextFieldMessagetoSend.setColumns(10);
		
		// Every insert, remove or attribute change re-evaluates the Send button, so it is enabled
		// only while the SNEP field is non-empty.
		TextFieldMessagetoSend.getDocument().addDocumentListener(
				new DocumentListener()
				{
					public void changedUpdate(DocumentEvent e)
					{
						check();
					}
					
					public void removeUpdate(DocumentEvent e)
					{
						check();
					}
					
					public void insertUpdate(DocumentEvent e)
					{
						check();
					}
					
					public void check()
					{
						checkSnepMessage();
					}
				});
		
		TabbedPaneMain = new JTabbedPane(JTabbedPane.TOP);
		TabbedPaneMain.setFont(new Font("Verdana", Font.PLAIN, 12));
		TabbedPaneMain.setBounds(13, 205, 497, 165);
		// Switching tabs clears the encoded message, so a message built on one tab cannot be sent
		// after the user moves to another. The document listener then disables Send.
		TabbedPaneMain.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent arg0)
			{
				TextFieldMessagetoSend.setText("");
			}
		});
		PanelPeerToPeer.add(TabbedPaneMain);
		
		PanelSmartposter = new JPanel();
		PanelSmartposter.setFont(new Font("Verdana", Font.PLAIN, 12));
		TabbedPaneMain.addTab("Smartposter", null, PanelSmartposter, null);
		PanelSmartposter.setLayout(null);
		
		LabelTitle = new JLabel("Title");
		LabelTitle.setBounds(10, 10, 40, 25);
		LabelTitle.setFont(new Font("Verdana", Font.PLAIN, 12));
		PanelSmartposter.add(LabelTitle);
		
		ComboBoxSmartPosterTitleLanguage = new JComboBox<String>();
		// These language codes are copied as they are into the encoded records. Their lengths (2,
		// 5 and 2) become the length bits of the text status byte.
		ComboBoxSmartPosterTitleLanguage.setModel(new DefaultComboBoxModel<String>(new String[]
		{ "en", "zn-CN", "de" }));
		ComboBoxSmartPosterTitleLanguage.setFont(new Font("Verdana", Font.PLAIN, 12));
		ComboBoxSmartPosterTitleLanguage.setBounds(50, 10, 100, 23);
		PanelSmartposter.add(ComboBoxSmartPosterTitleLanguage);
		
		LabelUri = new JLabel("*URI");
		LabelUri.setFont(new Font("Verdana", Font.PLAIN, 12));
		LabelUri.setBounds(10, 40, 40, 25);
		PanelSmartposter.add(LabelUri);
		
		ComboBoxSmartPosterPrefixURI = new JComboBox<String>();
		// The order of these entries must match the URI_IDENTIFIER_CODE constants, because both
		// encoders index values() with the selected position. "None" is position 0.
		ComboBoxSmartPosterPrefixURI.setModel(new DefaultComboBoxModel<String>(new String[]
		{ "None", "http://www.", "https://www.", "http://", "https://", "tel:", "mailto:" }));
		ComboBoxSmartPosterPrefixURI.setFont(new Font("Verdana", Font.PLAIN, 12));
		ComboBoxSmartPosterPrefixURI.setBounds(50, 40, 100, 23);
		PanelSmartposter.add(ComboBoxSmartPosterPrefixURI);
		
		LabelAction = new JLabel("Action");
		LabelAction.setFont(new Font("Verdana", Font.PLAIN, 12));
		LabelAction.setBounds(10, 70, 40, 25);
		PanelSmartposter.add(LabelAction);
		
		ComboBoxSmartPosterAction = new JComboBox<String>();
		ComboBoxSmartPosterAction.setModel(new DefaultComboBoxModel<String>(new String[]
		{ "No Action", "Do the action", "Save For Later", "Open for editing" }));
		ComboBoxSmartPosterAction.setFont(new Font("Verdana", Font.PLAIN, 12));
		ComboBoxSmartPosterAction.setBounds(50, 70, 432, 23);
		PanelSmartposter.add(ComboBoxSmartPosterAction);
		
		TextFieldSmartPosterTitle = new JTextField();
		TextFieldSmartPosterTitle.setText("Peer To Peer");
		TextFieldSmartPosterTitle.setFont(new Font("Verdana", Font.PLAIN, 12));
		TextFieldSmartPosterTitle.setBounds(160, 10, 322, 23);

		// The title field now uses a JTextFieldLimit document built with 145 and this frame. The
		// default title shown at runtime is the one written by enableDisableGroupBoxPeerToPeer,
		// which resetApplication runs at the end of construction.
		TextFieldSmartPosterTitle.setDocument(new JTextFieldLimit(145, USBNFCProgramming.this));

		PanelSmartposter.add(TextFieldSmartPosterTitle);
		TextFieldSmartPosterTitle.setColumns(10);
		
		TextFieldSmartPosterURI = new JTextField();
		TextFieldSmartPosterURI.setText("http://www.nfc-maker.example");
		TextFieldSmartPosterURI.setFont(new Font("Verdana", Font.PLAIN, 12));
		TextFieldSmartPosterURI.setColumns(10);
		TextFieldSmartPosterURI.setBounds(160, 40, 322, 23);
		TextFieldSmartPosterURI.setDocument(new JTextFieldLimit(145,
				USBNFCProgramming.this));
		PanelSmartposter.add(TextFieldSmartPosterURI);
		
		LabelRequiredFields = new JLabel("* Required fields");
		LabelRequiredFields.setFont(new Font("Verdana", Font.PLAIN, 12));
		LabelRequiredFields.setBounds(50, 100, 130, 25);
		PanelSmartposter.add(LabelRequiredFields);
		
		ButtonSmartPosterEncodeMessage = new JButton("Encode Smart Poster");
		ButtonSmartPosterEncodeMessage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				try {
					encodeToNdefSmartPoster();
				} catch (CardException e) {
					showPcscException(PcscProvider.getScardErrorMessage(e), "Error");
					addErrorMessageToLog(PcscProvider.getScardErrorMessage(e));
				} catch (Exception e) {
					addErrorMessageToLog(e.getMessage() + "\r\n");
				}
			}
		});
		ButtonSmartPosterEncodeMessage.setFont(new Font("Verdana",
				Font.PLAIN, 12));
		ButtonSmartPosterEncodeMessage.setBounds(294, 100, 188, 25);
		PanelSmartposter.add(ButtonSmartPosterEncodeMessage);
		
		PanelText = new JPanel();
		TabbedPaneMain.addTab("Text", null, PanelText, null);
		PanelText.setLayout(null);
		
		LabelLanguage = new JLabel("Language");
		LabelLanguage.setFont(new Font("Verdana", Font.PLAIN, 12));
		LabelLanguage.setBounds(10, 10, 80, 25);
		PanelText.add(LabelLanguage);
		
		ComboBoxTextLanguage = new JComboBox<String>();
		ComboBoxTextLanguage.setModel(new DefaultComboBoxModel<String>(new String[]
		{ "en", "zn-CN", "de" }));
		ComboBoxTextLanguage.setFont(new Font("Verdana", Font.PLAIN, 12));
		ComboBoxTextLanguage.setBounds(90, 10, 100, 23);
		PanelText.add(ComboBoxTextLanguage);
		
		RadioButtonUtf8 = new JRadioButton("UTF 8");
		RadioButtonUtf8.setFont(new Font("Verdana", Font.PLAIN, 12));
		RadioButtonUtf8.setBounds(200, 10, 80, 25);
		PanelText.add(RadioButtonUtf8);
		
		RadioButtonUtf16 = new JRadioButton("UTF 16");
		RadioButtonUtf16.setFont(new Font("Verdana", Font.PLAIN, 12));
		RadioButtonUtf16.setBounds(290, 10, 80, 25);
		PanelText.add(RadioButtonUtf16);
		
		ButtonGroupUtf = new ButtonGroup();
		ButtonGroupUtf.add(RadioButtonUtf16);
		ButtonGroupUtf.add(RadioButtonUtf8);
		
		LabelMessage = new JLabel("Message");
		LabelMessage.setFont(new Font("Verdana", Font.PLAIN, 12));
		LabelMessage.setBounds(10, 40, 80, 25);
		PanelText.add(LabelMessage);
		
		TextFieldTextMessage = new JTextField();
		TextFieldTextMessage.setAlignmentY(Component.TOP_ALIGNMENT);
		TextFieldTextMessage.setText("Hello World!");
		TextFieldTextMessage.setFont(new Font("Verdana", Font.PLAIN, 12));
		TextFieldTextMessage.setColumns(10);
		TextFieldTextMessage.setBounds(90, 40, 392, 33);
		TextFieldTextMessage.setDocument(new JTextFieldLimit(200, USBNFCProgramming.this));
		PanelText.add(TextFieldTextMessage);
		
		ButtonTextEncodeText = new JButton("Encode Text");
		ButtonTextEncodeText.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				try {
					encodeToNdefMessage();
				} catch (CardException e) {
					showPcscException(PcscProvider.getScardErrorMessage(e), "Error");
					addErrorMessageToLog(PcscProvider.getScardErrorMessage(e));
				} catch (Exception e) {
					addErrorMessageToLog(e.getMessage() + "\r\n");
				}
			}
		});
		ButtonTextEncodeText.setFont(new Font("Verdana", Font.PLAIN, 12));
		ButtonTextEncodeText.setBounds(294, 100, 188, 25);
		PanelText.add(ButtonTextEncodeText);
		
		PanelUrl = new JPanel();
		TabbedPaneMain.addTab("URL", null, PanelUrl, null);
		PanelUrl.setLayout(null);
		
		LabelUniformResourceIdentifier = new JLabel("Uniform Resource Identifier (URI):");
		LabelUniformResourceIdentifier.setFont(new Font("Verdana",
				Font.PLAIN, 12));
		LabelUniformResourceIdentifier.setBounds(10, 10, 230, 25);
		PanelUrl.add(LabelUniformResourceIdentifier);
		
		ComboBoxURLPrefix = new JComboBox<String>();
		ComboBoxURLPrefix.setModel(new DefaultComboBoxModel<String>(new String[]
		{ "None", "http://www.", "https://www.", "http://", "https://", "tel:", "mailto:" }));
		ComboBoxURLPrefix.setFont(new Font("Verdana", Font.PLAIN, 12));
		ComboBoxURLPrefix.setBounds(38, 40, 112, 23);
		PanelUrl.add(ComboBoxURLPrefix);
		
		TextFieldUrlUri = new JTextField();
		TextFieldUrlUri.setText("http://www.nfc-maker.example");
		TextFieldUrlUri.setFont(new Font("Verdana", Font.PLAIN, 12));
		TextFieldUrlUri.setColumns(10);
		TextFieldUrlUri.setBounds(160, 40, 270, 23);
		TextFieldUrlUri.setDocument(new JTextFieldLimit(200,
				USBNFCProgramming.this));
		PanelUrl.add(TextFieldUrlUri);
		
		ButtonUriEncodeUrl = new JButton("Encode URL");
		ButtonUriEncodeUrl.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				try {
					encodeToNdefUrl();
				} catch (CardException e) {
					showPcscException(
							PcscProvider.getScardErrorMessage(e), "Error");
					addErrorMessageToLog(PcscProvider
							.getScardErrorMessage(e));
				} catch (Exception e) {
					addErrorMessageToLog(e.getMessage() + "\r\n");
				}
			}
		});
		ButtonUriEncodeUrl.setFont(new Font("Verdana", Font.PLAIN, 12));
		ButtonUriEncodeUrl.setBounds(294, 100, 188, 25);
		PanelUrl.add(ButtonUriEncodeUrl);
		
		PanelBusinessCard = new JPanel();
		TabbedPaneMain.addTab("vCard", null, PanelBusinessCard, null);
		PanelBusinessCard.setLayout(null);
		
		LabelGivenName = new JLabel("Given Name");
		LabelGivenName.setFont(new Font("Verdana", Font.PLAIN, 12));
		LabelGivenName.setBounds(10, 10, 87, 25);
		PanelBusinessCard.add(LabelGivenName);
		
		TextFieldGivenName = new JTextField();
		TextFieldGivenName.setText("Given Name");
		TextFieldGivenName.setFont(new Font("Verdana", Font.PLAIN, 12));
		TextFieldGivenName.setColumns(10);
		TextFieldGivenName.setAlignmentY(Component.TOP_ALIGNMENT);
		TextFieldGivenName.setBounds(107, 10, 375, 23);
		TextFieldGivenName.setDocument(new JTextFieldLimit(32, USBNFCProgramming.this));
		PanelBusinessCard.add(TextFieldGivenName);
		
		LabelMiddleName = new JLabel("Middle Name");
		LabelMiddleName.setFont(new Font("Verdana", Font.PLAIN, 12));
		LabelMiddleName.setBounds(10, 40, 87, 25);
		PanelBusinessCard.add(LabelMiddleName);
		
		TextFieldMiddleName = new JTextField();
		TextFieldMiddleName.setText("Middle Name");
		TextFieldMiddleName.setFont(new Font("Verdana", Font.PLAIN, 12));
		TextFieldMiddleName.setColumns(10);
		TextFieldMiddleName.setAlignmentY(Component.TOP_ALIGNMENT);
		TextFieldMiddleName.setBounds(107, 40, 375, 23);
		TextFieldMiddleName.setDocument(new JTextFieldLimit(32, USBNFCProgramming.this));
		PanelBusinessCard.add(TextFieldMiddleName);
		
		ButtonBusinessCard = new JButton("Encode vCard");
		ButtonBusinessCard.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				try {
					encodeVCard();
				} catch (CardException e) {
					showPcscException(
							PcscProvider.getScardErrorMessage(e), "Error");
					addErrorMessageToLog(PcscProvider
							.getScardErrorMessage(e));
				} catch (Exception e) {
					addErrorMessageToLog(e.getMessage() + "\r\n");
				}
			}
		});
		ButtonBusinessCard.setFont(new Font("Verdana", Font.PLAIN, 12));
		ButtonBusinessCard.setBounds(294, 100, 188, 25);
		PanelBusinessCard.add(ButtonBusinessCard);
		
		LabelLastName = new JLabel("Last Name");
		LabelLastName.setFont(new Font("Verdana", Font.PLAIN, 12));
		LabelLastName.setBounds(10, 70, 87, 25);
		PanelBusinessCard.add(LabelLastName);
		
		TextFieldLastName = new JTextField();
		TextFieldLastName.setText("Last Name");
		TextFieldLastName.setFont(new Font("Verdana", Font.PLAIN, 12));
		TextFieldLastName.setColumns(10);
		TextFieldLastName.setAlignmentY(Component.TOP_ALIGNMENT);
		TextFieldLastName.setBounds(107, 70, 375, 23);
		TextFieldLastName.setDocument(new JTextFieldLimit(32, USBNFCProgramming.this));
		PanelBusinessCard.add(TextFieldLastName);
		
		PanelCardEmulation = new JPanel();
		PanelCardEmulation.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Card Emulation", TitledBorder.LEADING, TitledBorder.TOP, new Font("Verdana", Font.PLAIN, 12), null));
		PanelCardEmulation.setBounds(545, 20, 349, 142);
		PanelContent.add(PanelCardEmulation);
		PanelCardEmulation.setLayout(null);
		
		ButtonStartEmulation = new JButton("Start Emulation");
		ButtonStartEmulation.setFont(new Font("Verdana", Font.PLAIN, 12));
		ButtonStartEmulation.setBounds(199, 106, 140, 25);
		ButtonStartEmulation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				// One byte is two hex characters, so the command length must be even once spaces
				// are removed. For example, "FF CA 00" becomes "FFCA00" (6 characters) and is
				// accepted, while "FF CA 0" becomes "FFCA0" (5 characters) and is rejected.
				int BYTE_CHAR_LENGTH = 2;

				String sendCommand = TextFieldSendCommand.getText();
				String trimmedCommand;

				trimmedCommand = sendCommand.replace(" ", "");

				// An empty field only refocuses, with no dialog. The emptiness test uses the
				// untrimmed text, so a field holding only spaces passes this check and then meets
				// the length test as an empty string.
				if (sendCommand.equals("")) {
					TextFieldSendCommand.grabFocus();
					return;
				}

				// 1 byte unsigned data format = 2 characters encoding format
				if (trimmedCommand.length() % BYTE_CHAR_LENGTH != 0) {
					JOptionPane.showMessageDialog(FrameMain, "Invalid Command.\r\nByte Length must be multiple of "
							+ BYTE_CHAR_LENGTH + ".", "Error",
							JOptionPane.ERROR_MESSAGE);
					TextFieldSendCommand.grabFocus();
					return;
				}
				
				try {
					// The command is reduced to contiguous hex before it is sent, for example "ff
					// ca 00 00" becomes "ffca0000". The hex-only rule itself is enforced while the
					// user types, in checkCommandValue.
					sendCommand = sendCommand.trim();
					sendCommand = sendCommand.replaceAll("\\s", "");
					
					addTitleToLog("Send Card Emulation Command");

					peerToPeer_.cardEmulationSendCommand(sendCommand);

				} catch (CardException e) {
					showPcscException(
							PcscProvider.getScardErrorMessage(e), "Error");
					addErrorMessageToLog(PcscProvider
							.getScardErrorMessage(e));
				} catch (Exception e) {
					showPcscException(e.getMessage(), "Exception");
					addErrorMessageToLog(e.getMessage() + "\r\n");
				}
			}
		});
		
		PanelCardEmulation.add(ButtonStartEmulation);
		
		LabelSendCommand = new JLabel("Send Command:");
		LabelSendCommand.setFont(new Font("Verdana", Font.PLAIN, 12));
		LabelSendCommand.setBounds(10, 52, 150, 25);
		PanelCardEmulation.add(LabelSendCommand);
		
		TextFieldSendCommand = new JTextField();
		// Validation runs on both key press and key release, so each keystroke is checked even if
		// it is held down.
		TextFieldSendCommand.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent arg0) {
				checkCommandValue();
			}

			public void keyReleased(KeyEvent arg0) {
				checkCommandValue();
			}
		});
		TextFieldSendCommand.setFont(new Font("Verdana", Font.PLAIN, 12));
		TextFieldSendCommand.setColumns(10);
		TextFieldSendCommand.setBounds(10, 76, 329, 23);
		TextFieldSendCommand.setDocument(new JTextFieldLimit(35, USBNFCProgramming.this));
		PanelCardEmulation.add(TextFieldSendCommand);
		
		RadioButtonMifareUltralight = new JRadioButton("Mifare Ultralight");
		RadioButtonMifareUltralight.setFont(new Font("Verdana", Font.PLAIN, 12));
		RadioButtonMifareUltralight.setBounds(120, 20, 150, 25);
		RadioButtonMifareUltralight.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				// Each emulation radio sends its own mode command only while connected. Unlike the
				// Card Emulation mode radio, these do not touch the panels.
				try {
					if (isConnectComplete_) {
						addTitleToLog("Card Emulation Mode");
						peerToPeer_.enterInitiatorMode(
								NFC_MODE.MIFARE_ULTRALIGHT_CARD_EMULATION,
								OPERATION_MODE.UNKNOWN, CONNECTION_SPEED.UNKNOWN);
					}
				} catch (CardException e) {
					showPcscException(
							PcscProvider.getScardErrorMessage(e), "Error");
					addErrorMessageToLog(PcscProvider
							.getScardErrorMessage(e));
				} catch (Exception e) {
					showPcscException(e.getMessage(), "Exception");
					addErrorMessageToLog(e.getMessage() + "\r\n");
				}
			}
		});
		PanelCardEmulation.add(RadioButtonMifareUltralight);
		
		RadioButtonFelica = new JRadioButton("Felica");
		RadioButtonFelica.setFont(new Font("Verdana", Font.PLAIN, 12));
		RadioButtonFelica.setBounds(10, 20, 100, 25);
		RadioButtonFelica.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				try {
					if (isConnectComplete_) {
						addTitleToLog("Card Emulation Mode");
						peerToPeer_.enterInitiatorMode(NFC_MODE.FELICA_CARD_EMULATION,
								OPERATION_MODE.UNKNOWN, CONNECTION_SPEED.UNKNOWN);
					}
				} catch (CardException e) {
					showPcscException(
							PcscProvider.getScardErrorMessage(e), "Error");
					addErrorMessageToLog(PcscProvider
							.getScardErrorMessage(e));
				} catch (Exception e) {
					showPcscException(e.getMessage(), "Exception");
					addErrorMessageToLog(e.getMessage() + "\r\n");
				}
			}
		});
		PanelCardEmulation.add(RadioButtonFelica);
		
		ButtonGroupCardEmulation = new ButtonGroup();
		ButtonGroupCardEmulation.add(RadioButtonMifareUltralight);
		ButtonGroupCardEmulation.add(RadioButtonFelica);
		
		TextPaneLogs = new JTextPane();
		TextPaneLogs.setEditable(false);
		TextPaneLogs.setFont(new Font("Verdana", Font.PLAIN, 12));
		TextPaneLogs.setBorder(BorderFactory.createLoweredBevelBorder());
		
		ScrollPaneLogs = new JScrollPane();
		ScrollPaneLogs.setBounds(545, 198, 349, 420);
		PanelContent.add(ScrollPaneLogs);
		ScrollPaneLogs.setViewportView(TextPaneLogs);
		
		ButtonClear = new JButton("Clear");
		ButtonClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				TextPaneLogs.setText("");
			}
		});
		ButtonClear.setFont(new Font("Verdana", Font.PLAIN, 12));
		ButtonClear.setBounds(545, 625, 110, 25);
		PanelContent.add(ButtonClear);
		
		ButtonReset = new JButton("Reset");
		ButtonReset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Clearing this flag before the reset means that later clicks on mode radios stay
				// local until Connect succeeds again.
				isConnectComplete_ = false;
				resetApplication();
			}
		});
		ButtonReset.setFont(new Font("Verdana", Font.PLAIN, 12));
		ButtonReset.setBounds(665, 625, 110, 25);
		PanelContent.add(ButtonReset);
		
		ButtonQuit = new JButton("Quit");
		ButtonQuit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				// dispose closes the frame, which fires windowClosed and stops the spinner thread.
				// With EXIT_ON_CLOSE set, the close button instead ends the whole process.
				System.gc();
				dispose();
			}
		});
		ButtonQuit.setFont(new Font("Verdana", Font.PLAIN, 12));
		ButtonQuit.setBounds(785, 625, 110, 25);
		PanelContent.add(ButtonQuit);
		
		LabelLogs = new JLabel("APDU Logs");
		LabelLogs.setFont(new Font("Verdana", Font.PLAIN, 12));
		LabelLogs.setBounds(545, 175, 100, 25);
		PanelContent.add(LabelLogs);

		// The session is created only after every widget exists, and this frame is added as its
		// APDU listener, so every command exchanged from now on is echoed into the log.
		peerToPeer_ = new PeerToPeer();
		peerToPeer_.setEventHandler(new ReaderEvents());
		peerToPeer_.getEventHandler().addEventListener(this);
		
		// This must run after every widget and the session exist, because it disables panels,
		// writes the default field texts and logs "Program Ready".
		resetApplication();
		
		runSpinnerThread = true;
		
		// Thread for checking the user input in the Timeout Spinner
		spinnerThread = new Thread()
		{
			public void run() {
				// This polls every 10 ms. The spinner text is checked only while peer-to-peer mode
				// is selected; otherwise the loop just sleeps. Interrupts and errors from the
				// event-thread call are swallowed, and the loop continues until the flag is
				// cleared.
				while(runSpinnerThread) {
				    try {
				    	if (RadioButtonPeertoPeer.isSelected()) {
				    		// On the event thread: a mode change replaces the spinner's editor.
				    		EventQueue.invokeAndWait(USBNFCProgramming.this::checkTimeoutValue);
				    		// invokeAndWait blocks until the check has finished, so there is never
				    		// more than one pending check from this thread, even though the loop
				    		// runs every 10 ms.
				    		sleep(10);
				    	} else {
				    		sleep(10);
				    	}
				    } catch (InterruptedException | InvocationTargetException e) {
				    	// Nothing to do.				    	
				    }
				}
				
			}
		};
		
		spinnerThread.start();
	}
	
	@Override
	public void onSendCommand(ReaderEvents.TransmitApduEventArg event)
	{
		// Outgoing APDUs are logged in green with a "<< " prefix. Incoming responses use ">> " and
		// an extra blank line, which visually separates each exchange in the log.
		addMessageToLog("<< " + event.getAsString(true));
	}
	
	@Override
	public void onReceiveCommand(ReaderEvents.TransmitApduEventArg event)
	{
		addMessageToLog(">> " + event.getAsString(true) + "\r\n");
	}
	
	public void addTitleToLog(String title)
	{
		// The three loggers differ only in color: black for step titles, green (RGB 34,139,34) for
		// APDU traffic and red for errors. Each adds a CRLF line end.
		appendToPane(TextPaneLogs, title + "\r\n", Color.BLACK);
	}
	
	public void addMessageToLog(String message)
	{
		appendToPane(TextPaneLogs, message + "\r\n", new Color(34, 139, 34));
	}
	
	public void addErrorMessageToLog(String message)
	{
		appendToPane(TextPaneLogs, message + "\r\n", Color.RED);
	}
	
	public void showPcscException(String message, String title)
	{
		// A message reporting that the resource manager has shut down triggers re-establishing the
		// context and a full reset before the dialog is shown, so the user sees the error on an
		// already reset window.
		isResourceShutdown(message);
		JOptionPane.showMessageDialog(this, message, title,
				JOptionPane.ERROR_MESSAGE);
	}
	
	public void appendToPane(JTextPane textPane, String message, Color color)
	{
		// Each call builds a one-attribute style holding only the foreground color and appends the
		// text with it. Earlier text keeps its own color.
		StyleContext styleContext = StyleContext.getDefaultStyleContext();
		AttributeSet attributeSet = styleContext.addAttribute(
				SimpleAttributeSet.EMPTY, StyleConstants.Foreground, color);
		
		StyledDocument document = textPane.getStyledDocument();
		
		try
		{
			// Inserting at the current length always appends. An insert failure is ignored, and
			// the method still moves the caret.
			document.insertString(document.getLength(), message, attributeSet);
		}
		catch (BadLocationException e)
		{
		}
		
		// Moving the caret to the end scrolls the enclosing scroll pane to the newest entry.
		textPane.setCaretPosition(textPane.getDocument().getLength());
	}
	
	/**
	 * This returns the window to the state it had before Initialize: the reader list is empty, the
	 * workers are stopped, the reader is disconnected, all mode panels are disabled, only
	 * Initialize is enabled, and the log is cleared. isConnectComplete_ is left as it was; the
	 * Reset button clears it itself.
	 */
	public void resetApplication()
	{
		isSendMessage_ = false;
		ComboBoxReader.removeAllItems();
		
		try
		{
			// Workers are terminated before the disconnect so they stop using the session first.
			// Any exception from this block is dropped, so the UI reset below runs even when the
			// reader is already gone.
			if ((initiatorThread_ != null) && (initiatorThread_.isAlive()))
			{
				initiatorThread_.terminate();
				initiatorThread_ = null;
			}
			
			if ((targetThread_ != null) && (targetThread_.isAlive()))
			{
				targetThread_.terminate();
				targetThread_ = null;
			}
			
			if (peerToPeer_.isConnectionActive())
			{
				peerToPeer_.disconnect();
			}
			
		}
		catch (Exception e)
		{

		}
		
		// The three panel toggles reset their own selections and texts. Calling them with false
		// clears every radio group and restores the default field contents.
		enableDisableGroupBoxNfcMode(false);
		enableDisableGroupBoxPeerToPeer(false);
		enableDisableGroupBoxCardEmulation(false);
		
		ButtonConnect.setEnabled(false);
		ButtonInitialize.setEnabled(true);
		TextPaneLogs.setText("");
		addTitleToLog("Program Ready\r\n");
	}
	
	/**
	 * Enabling preselects reader/writer as the starting mode, and disabling leaves no mode
	 * selected. Neither path fires the radios' listeners.
	 */
	public void enableDisableGroupBoxNfcMode(boolean enable)
	{
		PanelNfcModes.setEnabled(enable);
		RadioButtonCardReaderWriter.setEnabled(enable);
		RadioButtonPeertoPeer.setEnabled(enable);
		RadioButtonCardEmulation.setEnabled(enable);
		
		if (enable)
			RadioButtonCardReaderWriter.setSelected(true);
		else
			ButtonGroupNfcModes.clearSelection();
	}

	/**
	 * This switches the whole peer-to-peer area on or off and, in both directions, resets it: tab
	 * 0 is shown, Start is relabeled, the timeout is set to 0, the progress bar and received text
	 * are cleared, and all encoder fields get their default contents.
	 */
	public void enableDisableGroupBoxPeerToPeer(boolean enable)
	{
		PanelPeerToPeer.setEnabled(enable);
		PanelConnectionMode.setEnabled(enable);
		PanelTimeOut.setEnabled(enable);
		PanelSpeed.setEnabled(enable);
		PanelMode.setEnabled(enable);
		PanelConnectionSetting.setEnabled(enable);
		PanelReceivedMessage.setEnabled(enable);
		
		// The first tab is selected before the tabs are disabled. The selection change fires the
		// tab listener, which empties the SNEP field.
		TabbedPaneMain.setSelectedIndex(0);
		TabbedPaneMain.setEnabled(enable);
		ButtonSetTimeOut.setEnabled(enable);
		ButtonStartPeertoPeer.setEnabled(enable);
		ButtonStartPeertoPeer.setText("Start");
		ButtonClearMessage.setEnabled(enable);
		
		LabelTimeOutMultiplier.setEnabled(enable);
		if (enable)
			LabelTimeOutMultiplier.setForeground(Color.BLACK);
		else
			LabelTimeOutMultiplier.setForeground(Color.GRAY);
		
		SpinnerTimeOut.setEnabled(enable);
		// Setting 0 here is why callers that enable the panel must set the role model and default
		// afterwards.
		SpinnerTimeOut.setValue(0);
		TextPaneReceivedMessage.setEnabled(enable);
		TextPaneReceivedMessage.setText("");
		ProgressBarPeerToPeer.setValue(0);
		
		LabelMessagetoSend.setEnabled(enable);
		if(enable)
			LabelMessagetoSend.setForeground(Color.BLACK);
		else
			LabelMessagetoSend.setForeground(Color.GRAY);
		ButtonSendMessage.setEnabled(enable);
		TextFieldMessagetoSend.setEnabled(enable);
		TextFieldMessagetoSend.setText("");
		
		RadioButtonInitiator.setEnabled(enable);
		RadioButtonTarget.setEnabled(enable);
		RadioButton106kbps.setEnabled(enable);
		RadioButton212kbps.setEnabled(enable);
		RadioButton424kbps.setEnabled(enable);
		RadioButtonActive.setEnabled(enable);
		RadioButtonPassive.setEnabled(enable);
		
		// Enabling selects Initiator, 212 kbps and Passive. Disabling clears these three groups,
		// so operationModeAndConnectingSpeed would report UNKNOWN, and it also resets the panel
		// title.
		if (enable) {
			RadioButtonInitiator.setSelected(true);
			RadioButton212kbps.setSelected(true);
			RadioButtonPassive.setSelected(true);
		} else {
			PanelConnectionSetting.setBorder(new TitledBorder(null,
					"Connection Settings", TitledBorder.LEADING,
					TitledBorder.TOP, new Font("Verdana", Font.PLAIN, 12),
					null));
			ButtonGroupConnectionMode.clearSelection();
			ButtonGroupSpeed.clearSelection();
			ButtonGroupMode.clearSelection();
		}

		LabelTitle.setEnabled(enable);
		LabelUri.setEnabled(enable);
		LabelAction.setEnabled(enable);
		LabelRequiredFields.setEnabled(enable);
		ComboBoxSmartPosterTitleLanguage.setEnabled(enable);
		ComboBoxSmartPosterPrefixURI.setEnabled(enable);
		ComboBoxSmartPosterAction.setEnabled(enable);
		// Index 0 picks the first entry when enabled, and -1 shows a blank combo when disabled.
		// The smart poster encoder relies on the button being disabled whenever the prefix index
		// is -1.
		if (enable) {
			ComboBoxSmartPosterTitleLanguage.setSelectedIndex(0);
			ComboBoxSmartPosterPrefixURI.setSelectedIndex(0);
			ComboBoxSmartPosterAction.setSelectedIndex(0);
		} else {
			ComboBoxSmartPosterTitleLanguage.setSelectedIndex(-1);
			ComboBoxSmartPosterPrefixURI.setSelectedIndex(-1);
			ComboBoxSmartPosterAction.setSelectedIndex(-1);
		}
		
		TextFieldSmartPosterTitle.setText("Peer To Peer");
		TextFieldSmartPosterTitle.setEnabled(enable);
		TextFieldSmartPosterURI.setText("http://www.nfc-maker.example");
		TextFieldSmartPosterURI.setEnabled(enable);
		ButtonSmartPosterEncodeMessage.setEnabled(enable);
		
		LabelLanguage.setEnabled(enable);
		LabelMessage.setEnabled(enable);
		RadioButtonUtf8.setEnabled(enable);
		RadioButtonUtf16.setEnabled(enable);

		if (enable) {
			ComboBoxTextLanguage.setSelectedIndex(0);
			RadioButtonUtf8.setSelected(true);
		} else {
			ButtonGroupUtf.clearSelection();
			ComboBoxTextLanguage.setSelectedIndex(-1);
		}
		
		TextFieldTextMessage.setText("Hello World!");
		TextFieldTextMessage.setEnabled(enable);
		
		ButtonTextEncodeText.setEnabled(enable);
		
		LabelUniformResourceIdentifier.setEnabled(enable);
		ComboBoxURLPrefix.setEnabled(enable);
		if (enable)
			ComboBoxURLPrefix.setSelectedIndex(0);
		else
			ComboBoxURLPrefix.setSelectedIndex(-1);
		
		TextFieldUrlUri.setText("http://www.nfc-maker.example");
		TextFieldUrlUri.setEnabled(enable);
		
		ButtonUriEncodeUrl.setEnabled(enable);
		
		LabelGivenName.setEnabled(enable);
		LabelMiddleName.setEnabled(enable);
		LabelLastName.setEnabled(enable);
		
		TextFieldGivenName.setText("Given Name");
		TextFieldGivenName.setEnabled(enable);
		TextFieldMiddleName.setText("Middle Name");
		TextFieldMiddleName.setEnabled(enable);
		TextFieldLastName.setText("Last Name");
		TextFieldLastName.setEnabled(enable);
		
		ButtonBusinessCard.setEnabled(enable);
	}
	
	/**
	 * Enabling selects the Felica radio and disabling clears both emulation radios. In both cases
	 * the command text and its last-valid copy are wiped.
	 */
	public void enableDisableGroupBoxCardEmulation(boolean enable)
	{
		PanelCardEmulation.setEnabled(enable);
		LabelSendCommand.setEnabled(enable);

		RadioButtonFelica.setEnabled(enable);
		RadioButtonMifareUltralight.setEnabled(enable);

		if (enable)
			RadioButtonFelica.setSelected(true);
		else
			ButtonGroupCardEmulation.clearSelection();
		
		sendCommand_ = "";
		TextFieldSendCommand.setText("");
		TextFieldSendCommand.setEnabled(enable);
		// Start Emulation is disabled on every toggle because the command field has just been
		// emptied. checkCommandValue enables it again once non-blank input is typed.
		ButtonStartEmulation.setEnabled(false);
	}

	/**
	 * The current radio state is mapped onto the session. A group with nothing selected, as after
	 * a disable, becomes UNKNOWN instead of keeping the previous setting.
	 */
	public void operationModeAndConnectingSpeed()
	{
		if (RadioButtonActive.isSelected()) {
			peerToPeer_.setOperationMode(OPERATION_MODE.ACTIVE);
		} else if (RadioButtonPassive.isSelected()) {
			peerToPeer_.setOperationMode(OPERATION_MODE.PASSIVE);
		} else {
			peerToPeer_.setOperationMode(OPERATION_MODE.UNKNOWN);
		}

		if (RadioButton106kbps.isSelected()) {
			peerToPeer_.setConnectionSpeed(CONNECTION_SPEED.KBPS_106);
		} else if (RadioButton212kbps.isSelected()) {
			peerToPeer_.setConnectionSpeed(CONNECTION_SPEED.KBPS_212);
		} else if (RadioButton424kbps.isSelected()) {
			peerToPeer_.setConnectionSpeed(CONNECTION_SPEED.KBPS_424);
		} else {
			peerToPeer_.setConnectionSpeed(CONNECTION_SPEED.UNKNOWN);
		}
	}	
	
	/**
	 * This sends the spinner value as the timeout for the selected role and returns whether the
	 * command succeeded. Errors are shown and logged here, so callers only need to test the
	 * result.
	 */
	public boolean checkTimeOut() {
		try {
			addTitleToLog("Set Timeout");
			
			if (RadioButtonInitiator.isSelected()) {
				Integer timeOut = (Integer) SpinnerTimeOut.getValue();
				peerToPeer_.setInitiatorModeTimeout(Helper
						.intToByte(timeOut));
				return true;
			} else {
				// The target value is scaled by 100 before conversion. For example, the default 2
				// is sent as 200, and the maximum 655 as 65500, which still lies within the
				// initiator range of 0-65535.
				Integer timeOut = (Integer) SpinnerTimeOut.getValue() * 100;
				peerToPeer_.setTargetModeTimeout(Helper.intToByte(timeOut));
				return true;
			}
		} catch (CardException e) {
			showPcscException(PcscProvider.getScardErrorMessage(e), "Error");
			addErrorMessageToLog(PcscProvider.getScardErrorMessage(e));
			return false;
		} catch (Exception e) {
			showPcscException(e.getMessage(), "Exception");
			addErrorMessageToLog(e.getMessage() + "\r\n");
			return false;
		}
	}
	
	/**
	 * Send is enabled exactly when the SNEP field holds any text, whitespace included. This runs
	 * for every document change.
	 */
	public void checkSnepMessage() {
		if (TextFieldMessagetoSend.getText().contentEquals("")) {
			ButtonSendMessage.setEnabled(false);
		} else {
			ButtonSendMessage.setEnabled(true);
		}
	}
	
	/**
	 * This builds a smart poster from the title language, title, URI prefix and body, and action,
	 * then writes the encoding into the SNEP field. Failures are logged, and only card errors also
	 * open a dialog.
	 */
	public void encodeToNdefSmartPoster() throws Exception {
		ACTION_RECORD actionRecord = null;
		String titleLanguage = "";
		byte[] sbNdefMessage;

		// The combo position selects the action record: 1 to 3 map to the three actions, and 0
		// ("No Action") or -1 pass null, which leaves the action out of the encoding call.
		switch (ComboBoxSmartPosterAction.getSelectedIndex()) {
		case 1:
			actionRecord = ACTION_RECORD.DO_THE_ACTION;
			break;
		case 2:
			actionRecord = ACTION_RECORD.SAVE_FOR_LATER;
			break;
		case 3:
			actionRecord = ACTION_RECORD.OPEN_FOR_EDITING;
			break;
		default:
			actionRecord = null;
			break;
		}

		try {
			titleLanguage = (String) ComboBoxSmartPosterTitleLanguage
					.getSelectedItem();

			// The prefix is taken from URI_IDENTIFIER_CODE by combo index, so the combo entries
			// must stay in the same order as the enum constants. The index is -1 only while the
			// panel, and this button with it, is disabled.
			sbNdefMessage = NDEF.Ndef.encodeSmartPoster(titleLanguage,
					TextFieldSmartPosterTitle.getText(),
					URI_IDENTIFIER_CODE.values()[ComboBoxSmartPosterPrefixURI
							.getSelectedIndex()],
					TextFieldSmartPosterURI.getText(), actionRecord);

			// An empty encoding clears the SNEP field instead of leaving stale bytes there; that
			// in turn disables Send.
			if (sbNdefMessage == null || sbNdefMessage.length < 1) {
				TextFieldMessagetoSend.setText("");
				return;
			}

			TextFieldMessagetoSend.setText(Helper.byteAsString(sbNdefMessage, false));
		} catch (CardException e) {
			showPcscException(PcscProvider.getScardErrorMessage(e), "Error");
			addErrorMessageToLog(PcscProvider.getScardErrorMessage(e));
		} catch (Exception e) {
			addErrorMessageToLog(e.getMessage() + "\r\n");
		}
	}
	
	/**
	 * This encodes a single well-known "T" text record, which is both the first and the last
	 * record of the message, and writes the resulting message bytes into the SNEP field.
	 */
	public void encodeToNdefMessage() throws Exception {
		byte statusByte = 0;
		// Bit 7 of the status byte marks UTF-16, and the low bits carry the language code length.
		// For example, "en" with UTF-8 gives 0x02, and "zn-CN" with UTF-16 gives 0x80 | 5 = 0x85.
		if (RadioButtonUtf16.isSelected()) {
			statusByte = (byte) 0x80;
		}

		// The length bits take the whole character count of the language code. All three offered
		// codes are short enough to leave bit 7 untouched.
		statusByte |= (byte) ComboBoxTextLanguage.getSelectedItem().toString().length();

		NDEF.NdefRecord tempRecord = new NDEF.NdefRecord(new NDEF.NdefRecordType(
				TYPE_NAME_FORMAT.NFC_FORM_WELL_KNOWN_TYPE, "T"));
		
		tempRecord.setMessageBegin(true);
		tempRecord.setMessageEnd(true);
		tempRecord.appendPayload(TextFieldTextMessage.getText());

		// The payload is built in a fixed order: the status byte, then the language code bytes,
		// then the message bytes in the encoding that the status byte names.
		tempRecord.setPayLoad(new byte[]
		{ statusByte });

		tempRecord.setPayLoad(Helper.appendArrays(tempRecord.getPayLoad(),
				ComboBoxTextLanguage.getSelectedItem().toString().getBytes("ASCII")));
		// Java's "UTF-16" charset writes big-endian text preceded by a two-byte byte-order mark.
		// For example, "Hi" becomes 6 bytes, while UTF-8 gives 2.
		tempRecord.setPayLoad(Helper.appendArrays(tempRecord.getPayLoad(),
				TextFieldTextMessage.getText().getBytes(RadioButtonUtf16.isSelected() ? "UTF-16" : "UTF-8")));

		NDEF.NdefMessage ndefMessage = new NDEF.NdefMessage();
		
		ndefMessage.appendRecord(tempRecord);

		// The finished message is serialized and shown as text in the SNEP field, where Send later
		// picks it up with its whitespace removed.
		byte[] sbNdefMessage = ndefMessage.toByteArray();

		TextFieldMessagetoSend.setText(Helper.byteAsString(sbNdefMessage, false));
	}
	
	/**
	 * This encodes a single well-known "U" URI record: one prefix code byte followed by the URI
	 * text. The message is then written into the SNEP field.
	 */
	public void encodeToNdefUrl() throws Exception {
		byte urlPrefix = 0;
		byte[] sbNdefMessage;

		NDEF.NdefRecord tempRecord = new NDEF.NdefRecord(new NDEF.NdefRecordType(
				TYPE_NAME_FORMAT.NFC_FORM_WELL_KNOWN_TYPE, "U"));

		tempRecord.setMessageBegin(true);
		tempRecord.setMessageEnd(true);

		// "None" at position 0, and a blank combo at -1, leave the prefix byte at 0. Any other
		// position is looked up in URI_IDENTIFIER_CODE by the same index.
		if (ComboBoxURLPrefix.getSelectedIndex() > 0) {
			urlPrefix = URI_IDENTIFIER_CODE.values()[ComboBoxURLPrefix
					.getSelectedIndex()].getURIIdentifierCode();
		}

		// The prefix byte goes in first, followed by the typed text. Choosing a prefix while the
		// field already contains it puts the prefix in the record twice.
		tempRecord.appendPayload(urlPrefix);
		tempRecord.appendPayload(TextFieldUrlUri.getText());

		NDEF.NdefMessage ndefMessage = new NDEF.NdefMessage();
		ndefMessage.appendRecord(tempRecord);

		sbNdefMessage = ndefMessage.toByteArray();
		TextFieldMessagetoSend.setText(Helper.byteAsString(sbNdefMessage, false));
	}
	
	/**
	 * This wraps the three name fields in a version 3.0 vCard text and stores it as one media-type
	 * "text/x-vCard" record. The plain text is logged, and the message encoding goes into the SNEP
	 * field.
	 */
	public void encodeVCard() throws Exception {
		String formattedString;
		byte[] sNdefMessage;

		// The lines are joined with CRLF, and the card ends with "END:VCARD" followed by a blank
		// line. The name line in between comes from VCard.IdentificationType.
		formattedString = "BEGIN:VCARD\r\nVERSION:3.0";

		VCard.IdentificationType identificationType = new VCard.IdentificationType();
		identificationType.setGivenName(TextFieldGivenName.getText());
		identificationType.setFamilyName(TextFieldLastName.getText());
		identificationType.setAdditionalName(TextFieldMiddleName.getText());
		formattedString += "\r\n" + identificationType.getFormattedString();

		formattedString += "\r\nEND:VCARD" + "\r\n\r\n";

		// The card text is encoded as ASCII, so any non-ASCII character in the name fields is
		// replaced by the charset's substitute byte.
		sNdefMessage = formattedString.getBytes("ASCII");

		NDEF.NdefRecord ndefRecord = new NDEF.NdefRecord(new NDEF.NdefRecordType(
				TYPE_NAME_FORMAT.MEDIA_TYPE, "text/x-vCard"));

		ndefRecord.appendPayload(sNdefMessage);

		NDEF.NdefMessage ndefMessage = new NDEF.NdefMessage();
		ndefMessage.appendRecord(ndefRecord);
		
		addTitleToLog(formattedString);

		TextFieldMessagetoSend.setText(Helper.byteAsString(ndefMessage.toByteArray(), false));
	}
	
	/**
	 * This runs on the event thread every 10 ms while peer-to-peer is selected. It normalizes the
	 * spinner's typed text, and it either accepts the text as the new value or shows the role's
	 * range and restores the last accepted value.
	 */
	public void checkTimeoutValue() {
		JSpinner.DefaultEditor spinnerEditor = (JSpinner.DefaultEditor) SpinnerTimeOut.getEditor();
		JFormattedTextField textField = spinnerEditor.getTextField();
		
		String timeoutString = textField.getText();
		String mode = "";
		int timeout = 0;
		int maxTimeout = 0;
		boolean isValidInput = false;

		// Remove space and comma.
		if (timeoutString.contains(" ") || (timeoutString.contains(","))) {
			// Grouping commas from the number format are removed as well. For example, a displayed
			// "65,535" becomes "65535", which is written back into the field.
			timeoutString = timeoutString.replace(" ", "");
			timeoutString = timeoutString.replace(",", "");
			textField.setText(timeoutString);
		}
		
		// Unchanged text returns immediately, so the 10 ms polling does nothing, and shows no
		// repeated dialogs, while the user leaves the field alone.
		if (timeoutString.equals(timeoutValue_)) {
			return;
		}

		// A cleared field counts as 0, both in the spinner and in the cached text.
		if (timeoutString.equals("")) {
			timeoutValue_ = "0";
			SpinnerTimeOut.setValue(Integer.valueOf(0));
			textField.setText(timeoutValue_);
			return;
		}

		// The limit follows the current role radio: 65535 for Initiator and 655 for Target. When
		// neither role is selected, as after a disable, the target limit applies.
		if (RadioButtonInitiator.isSelected()) {
			mode = "Initiator";
			maxTimeout = initiatorMaxTimeOut_;
		} else {
			mode = "Target";
			maxTimeout = targetMaxTimeOut_;
		}
		
		// Only text that Helper.isNumerical accepts is parsed, and only values within 0..max are
		// kept. Text that fails either test is rejected.
		if (Helper.isNumerical(timeoutString)) {
			timeout = Integer.parseInt(timeoutString);

			if (timeout >= 0 && timeout <= maxTimeout) {
				isValidInput = true;
			}
		}

		if (isValidInput) {
			timeoutString = String.valueOf(timeout);

			timeoutValue_ = timeoutString;
			SpinnerTimeOut.setValue(Integer.valueOf(timeout));
			textField.setText(timeoutValue_);
		} else {
			// A rejected value, for example 700 in Target mode, shows "valid input range: 0 -
			// 655". The spinner and the text then go back to the cached value, so the next poll
			// sees matching text and stays quiet.
			JOptionPane.showMessageDialog(this, "Invalid " + mode
					+ " Timeout Value.\r\nValid input range: 0 - " + maxTimeout,
					"Error", JOptionPane.ERROR_MESSAGE);
			SpinnerTimeOut.setValue(Integer.parseInt(timeoutValue_));
			textField.setText(timeoutValue_);
		}
	}
	
	/**
	 * This is called on every key press and release in the command field. A non-hex entry is
	 * reverted to the last valid command, and a blank field disables Start Emulation.
	 */
	public void checkCommandValue()
	{
		String command = TextFieldSendCommand.getText().trim();
		String trimmedCommand = command.replace(" ", "");

		// Allow to clear Command Value
		if (trimmedCommand.equals("")) {
			sendCommand_ = "";
			ButtonStartEmulation.setEnabled(false);
			return;
		}

		// Start Emulation is enabled for any non-blank text before the hex test. If a rejected
		// entry is reverted to an empty last-valid command, the button stays enabled until the
		// next key event blanks it again.
		ButtonStartEmulation.setEnabled(true);

		// Spaces are removed before the hex test, so "FF CA" is checked as "FFCA", but the stored
		// command keeps its spaces.
		if (!(Helper.isHex(trimmedCommand))) {
			JOptionPane.showMessageDialog(this,
					"Invalid Input.\r\nOnly hexadecimal values are allowed.",
					"Error", JOptionPane.ERROR_MESSAGE);
			TextFieldSendCommand.setText(sendCommand_);
		} else {
			sendCommand_ = command;
		}
	}
	
	/**
	 * This recovers only from the resource-manager shutdown message. It re-establishes the context
	 * and resets the window. If the recovery throws, that error is reported through
	 * showPcscException as well.
	 */
	public void isResourceShutdown(String errorMessage) {
		if (errorMessage.contains("The smart card resource manager has shut down.")) {
			try {	
				peerToPeer_.establishContext();
				resetApplication();
			} catch (Exception e) {
				showPcscException(e.getMessage(), "Exception");
				addErrorMessageToLog(e.getMessage() + "\r\n");
			}
		}
	}

}
