import DraveVan.DataStructure.PeerToPeer.PeerToPeer;
import DraveVan.ReferenceData.NFC_MODE;
import DraveVan.ReferenceData.NFC_PROTOCOL_STATUS.LLC_TYPE;
import DraveVan.ReferenceData.NFC_PROTOCOL_STATUS.PROTOCOL_18092;

import Pcsc.Helper;
import Pcsc.PcscProvider;

import java.util.Arrays;

import javax.smartcardio.CardException;

/**
 * Peer to peer with the reader as initiator and the phone as target: links with the phone over
 * LLCP, keeps the link with SYMM while idle, and pushes the frame's encoded message by SNEP when
 * Send is pressed.
 */
public class ThreadInitiatorMode extends Thread
{
	public boolean isRunning_ = true;
	public boolean isEndApp_ = false;

	static final int SNEP_SAP = 0x04;
	static final int LOCAL_SAP = 0x20;
	static final byte[] SYMM = {0x00, 0x00};

	private final PeerToPeer peerToPeer_;
	private final USBNFCProgramming frame_;

	public ThreadInitiatorMode(PeerToPeer peerToPeer, USBNFCProgramming frame)
	{
		peerToPeer_ = peerToPeer;
		frame_ = frame;
	}

	@Override
	public void run()
	{
		boolean isLinked = false;
		try
		{
			frame_.addTitleToLog("Enter Initiator Mode");
			peerToPeer_.enterInitiatorMode(NFC_MODE.PEER_TO_PEER_INITIATOR, peerToPeer_.getOperationMode(),
					peerToPeer_.getConnectionSpeed());

			frame_.addTitleToLog("Waiting for the target");
			while (isActive() && !isLinked)
			{
				isLinked = isLlcpAtrResponse(peerToPeer_.atrRequest(peerToPeer_.getOperationMode(),
						peerToPeer_.getConnectionSpeed()));
				if (!isLinked)
					sleep(100);
			}
			if (isLinked)
				frame_.addTitleToLog("Connected to the target");

			while (isActive())
			{
				if (frame_.isSendMessage_)
				{
					sendSnepMessage();
					frame_.isSendMessage_ = false;
				}
				else
				{
					exchange(SYMM);
					sleep(100);
				}
			}

			if (isLinked)
			{
				frame_.addTitleToLog("Release Target");
				peerToPeer_.releaseRequest((byte) 0x00);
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

	private boolean isActive()
	{
		return isRunning_ && !isEndApp_;
	}

	/**
	 * An ATR_RES whose general bytes (after NFCID3t, DIDt, BSt, BRt, TO and PPt) start with the
	 * LLCP magic number 46 66 6D.
	 */
	private static boolean isLlcpAtrResponse(byte[] response)
	{
		return response.length >= 25 && response[5] == (byte) 0xD5
				&& PROTOCOL_18092.getKeyNameProtocol18092(response[6]) == PROTOCOL_18092.ATR_RES
				&& response[22] == 0x46 && response[23] == 0x66 && response[24] == 0x6D;
	}

	/**
	 * Sends one LLCP PDU in a DEP_REQ and returns the phone's PDU from the DEP_RES.
	 */
	private byte[] exchange(byte[] pdu) throws Exception
	{
		byte[] response = peerToPeer_.depExchange(pdu, pdu.length);
		if (response.length < 9 || response[5] != (byte) 0xD5
				|| PROTOCOL_18092.getKeyNameProtocol18092(response[6]) != PROTOCOL_18092.DEP_RES)
		{
			throw new Exception("DEP Exchange Failed");
		}
		return Arrays.copyOfRange(response, 7, response.length);
	}

	/**
	 * SNEP PUT of the message: CONNECT to the SNEP server, the I-PDU with the PUT, then DISC.
	 */
	private void sendSnepMessage() throws Exception
	{
		byte[] ndef = Helper.hex2Byte(frame_.snepMessage_);
		frame_.ProgressBarPeerToPeer.setValue(0);

		frame_.addTitleToLog("Connect to SNEP Server");
		if (llcpType(exchange(llcpPdu(SNEP_SAP, LLC_TYPE.CONNECT, LOCAL_SAP))) != LLC_TYPE.CONNECTION_COMPLETE)
		{
			frame_.addErrorMessageToLog("SNEP Connect Failed\r\n");
			return;
		}
		frame_.ProgressBarPeerToPeer.setValue(25);

		frame_.addTitleToLog("Send SNEP Message");
		byte[] put = Helper.appendArrays(new byte[]{0x10, 0x02}, Helper.intToByte(ndef.length));
		byte[] reply = exchange(Helper.appendArrays(
				Helper.appendArrays(llcpPdu(SNEP_SAP, LLC_TYPE.INFORMATION, LOCAL_SAP), (byte) 0x00),
				Helper.appendArrays(put, ndef)));
		frame_.ProgressBarPeerToPeer.setValue(50);
		if (llcpType(reply) == LLC_TYPE.INFORMATION && reply.length >= 5 && reply[4] == (byte) 0x81)
			frame_.addTitleToLog("SNEP Success");
		else
			frame_.addErrorMessageToLog("SNEP Message Not Accepted\r\n");
		frame_.ProgressBarPeerToPeer.setValue(75);

		frame_.addTitleToLog("Disconnect from SNEP Server");
		if (llcpType(exchange(llcpPdu(SNEP_SAP, LLC_TYPE.DISCONNECT, LOCAL_SAP))) == LLC_TYPE.DISCONNECTED_MODE)
			frame_.ProgressBarPeerToPeer.setValue(100);
		else
			frame_.addErrorMessageToLog("SNEP Disconnect Failed\r\n");
	}

	static LLC_TYPE llcpType(byte[] pdu)
	{
		if (pdu.length < 2)
			return LLC_TYPE.SYMMETRY;
		return LLC_TYPE.getKeyNameLLCType((byte) (((pdu[0] & 0x03) << 2) | ((pdu[1] & 0xFF) >> 6)));
	}

	static byte[] llcpPdu(int dsap, LLC_TYPE type, int ssap)
	{
		return new byte[]{(byte) ((dsap << 2) | (type.getLLCType() >> 2)),
				(byte) (((type.getLLCType() & 0x03) << 6) | ssap)};
	}
}
