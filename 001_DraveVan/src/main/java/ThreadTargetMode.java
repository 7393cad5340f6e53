import DraveVan.DataStructure.NDEF.NDEF;
import DraveVan.DataStructure.PeerToPeer.PeerToPeer;
import DraveVan.ReferenceData.NFC_PROTOCOL_STATUS.CONNECTION_STATUS;
import DraveVan.ReferenceData.NFC_PROTOCOL_STATUS.LLC_TYPE;
import DraveVan.ReferenceData.NFC_PROTOCOL_STATUS.PROTOCOL_18092;

import Pcsc.Helper;
import Pcsc.PcscProvider;

import java.util.Arrays;

import javax.smartcardio.CardException;

/**
 * Peer to peer with the reader as target and the phone as initiator: answers the phone's
 * ISO 18092 requests and LLCP PDUs, and shows the message it pushes by SNEP, decoded.
 */
public class ThreadTargetMode extends Thread
{
	public boolean isRunning_ = true;
	public boolean isEndApp_ = false;

	// LLCP magic number, version 1.1, well-known services 0x0013, link timeout 1.5 s.
	static final byte[] GENERAL_BYTES = {0x46, 0x66, 0x6D, 0x01, 0x01, 0x11, 0x03, 0x02, 0x00, 0x13, 0x04,
			0x01, (byte) 0x96};
	static final byte[] SNEP_SUCCESS = {0x10, (byte) 0x81, 0x00, 0x00, 0x00, 0x00};

	private final PeerToPeer peerToPeer_;
	private final USBNFCProgramming frame_;

	public ThreadTargetMode(PeerToPeer peerToPeer, USBNFCProgramming frame)
	{
		peerToPeer_ = peerToPeer;
		frame_ = frame;
	}

	@Override
	public void run()
	{
		try
		{
			frame_.addTitleToLog("Enter Target Mode");
			peerToPeer_.enterTargetMode(peerToPeer_.getOperationMode(), peerToPeer_.getConnectionSpeed());
			setStatus(CONNECTION_STATUS.RECEIVE_DIAL, "Waiting for the initiator");

			while (isRunning_ && !isEndApp_)
			{
				byte[] response = peerToPeer_.getInitiatorMessage();
				if (response.length < 7 || response[5] != (byte) 0xD4)
				{
					sleep(100);
					continue;
				}
				switch (PROTOCOL_18092.getKeyNameProtocol18092(response[6]))
				{
				case ATR_REQ:
					peerToPeer_.atrResponse(GENERAL_BYTES.length, GENERAL_BYTES);
					break;
				case DEP_REQ:
					answerLlcp(Arrays.copyOfRange(response, 7, response.length));
					break;
				case DSL_REQ:
					peerToPeer_.deselectResponse();
					break;
				case RLS_REQ:
					peerToPeer_.releaseResponse();
					setStatus(CONNECTION_STATUS.RECEIVE_DIAL, "Released, waiting for the initiator");
					break;
				case PSL_REQ:
					byte bitRates = response.length > 8 ? response[8] : 0;
					peerToPeer_.parameterSelectionResponse((byte) ((bitRates >> 3) & 0x07), (byte) (bitRates & 0x07));
					break;
				case WUP_REQ:
					peerToPeer_.wakeUpResponse();
					break;
				default:
					break;
				}
			}
		}
		catch (InterruptedException e)
		{
			// Stopped.
		}
		catch (CardException e)
		{
			frame_.addErrorMessageToLog(PcscProvider.getScardErrorMessage(e));
		}
		catch (Exception e)
		{
			frame_.addErrorMessageToLog(e.getMessage() + "\r\n");
		}
	}

	/**
	 * Ends the work and waits for it, leaving the reader connected.
	 */
	public void terminate() throws Exception
	{
		isRunning_ = false;
		join(1500);
	}

	/**
	 * Answers one LLCP PDU of the phone: SYMM gets SYMM, CONNECT gets CC, an I-PDU with a SNEP PUT
	 * gets SNEP Success, DISC gets DM.
	 */
	private void answerLlcp(byte[] pdu) throws Exception
	{
		int dsap = pdu.length > 0 ? (pdu[0] & 0xFF) >> 2 : 0;
		int ssap = pdu.length > 1 ? pdu[1] & 0x3F : 0;
		byte[] reply = ThreadInitiatorMode.SYMM;
		switch (ThreadInitiatorMode.llcpType(pdu))
		{
		case CONNECT:
			reply = ThreadInitiatorMode.llcpPdu(ssap, LLC_TYPE.CONNECTION_COMPLETE, dsap);
			setStatus(CONNECTION_STATUS.RECEIVE_CONNECTED, "Connected to the initiator");
			break;
		case INFORMATION:
			if (pdu.length >= 9 && pdu[3] == 0x10 && pdu[4] == 0x02)
			{
				showMessage(Arrays.copyOfRange(pdu, 9, pdu.length));
				byte sequence = (byte) (((pdu[2] >> 4) + 1) & 0x0F);
				reply = Helper.appendArrays(Helper.appendArrays(
						ThreadInitiatorMode.llcpPdu(ssap, LLC_TYPE.INFORMATION, dsap), sequence), SNEP_SUCCESS);
			}
			break;
		case DISCONNECT:
			reply = Helper.appendArrays(ThreadInitiatorMode.llcpPdu(ssap, LLC_TYPE.DISCONNECTED_MODE, dsap), (byte) 0x00);
			setStatus(CONNECTION_STATUS.RECEIVE_DISCONNECTED, "Disconnected");
			break;
		default:
			break;
		}
		peerToPeer_.depResponse(reply, reply.length);
	}

	private void showMessage(byte[] ndef)
	{
		try
		{
			frame_.TextPaneReceivedMessage.setText(NDEF.Ndef.decodeNdefMessage(ndef));
			setStatus(CONNECTION_STATUS.RECEIVE_FINISHED, "Message Received");
		}
		catch (Exception e)
		{
			frame_.addErrorMessageToLog("Received Message: " + e.getMessage() + "\r\n");
		}
	}

	private void setStatus(CONNECTION_STATUS status, String message)
	{
		frame_.addTitleToLog(message);
		frame_.ProgressBarPeerToPeer.setValue(status.getConnectionStatus() * 100 / 3);
	}
}
