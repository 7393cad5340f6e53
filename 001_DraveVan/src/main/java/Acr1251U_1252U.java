import DraveVan.DataStructure.PeerToPeer.PeerToPeer;

import Pcsc.Helper;
import Pcsc.PcscReader;

/**
 * An ACR1251U or ACR1252U reader: reads and writes its automatic PICC polling settings, the
 * polling byte of escape command 23.
 */
public class Acr1251U_1252U extends PcscReader
{
	public enum POLLING_SETTING
	{
		ENABLED, DISABLED
	}

	/**
	 * In the order of the interval bits 5-4 of the polling byte.
	 */
	public enum POLLING_INTERVAL
	{
		MS_250, MS_500, MS_1000, MS_2500
	}

	public static class AutoPiccPollingSettings
	{
		private POLLING_SETTING autoPiccPolling_ = POLLING_SETTING.DISABLED;
		private POLLING_SETTING turnOffAntennaIfNoPicc_ = POLLING_SETTING.DISABLED;
		private POLLING_SETTING turnOffAntennaIfPiccInactive_ = POLLING_SETTING.DISABLED;
		private POLLING_SETTING enforceIso14443APart4_ = POLLING_SETTING.DISABLED;
		private POLLING_INTERVAL pollingInterval_ = POLLING_INTERVAL.MS_250;

		public POLLING_SETTING getAutoPiccPolling()
		{
			return autoPiccPolling_;
		}

		public void setAutoPiccPolling(POLLING_SETTING value)
		{
			autoPiccPolling_ = value;
		}

		public POLLING_SETTING getTurnOffAntennaIfNoPicc()
		{
			return turnOffAntennaIfNoPicc_;
		}

		public void setTurnOffAntennaIfNoPicc(POLLING_SETTING value)
		{
			turnOffAntennaIfNoPicc_ = value;
		}

		public POLLING_SETTING getTurnOffAntennaIfPiccInactive()
		{
			return turnOffAntennaIfPiccInactive_;
		}

		public void setTurnOffAntennaIfPiccInactive(POLLING_SETTING value)
		{
			turnOffAntennaIfPiccInactive_ = value;
		}

		public POLLING_SETTING getEnforceIso14443APart4()
		{
			return enforceIso14443APart4_;
		}

		public void setEnforceIso14443APart4(POLLING_SETTING value)
		{
			enforceIso14443APart4_ = value;
		}

		public POLLING_INTERVAL getPollingInterval()
		{
			return pollingInterval_;
		}

		public void setPollingInterval(POLLING_INTERVAL value)
		{
			pollingInterval_ = value;
		}
	}

	// Bits of the polling byte that the settings hold; the others are kept as the reader has them.
	private static final int SETTINGS_BITS = 0x01 | 0x02 | 0x04 | 0x30 | 0x80;

	public Acr1251U_1252U()
	{
		setControlCode(PeerToPeer.IOCTL_SMARTCARD_ACR1251_ACR1252_ESCAPE_COMMAND);
	}

	/**
	 * Writes the settings and returns the settings the reader reports back.
	 */
	public AutoPiccPollingSettings setAutomaticPiccPolling(AutoPiccPollingSettings settings) throws Exception
	{
		int pollingByte = (sendPollingCommand(new byte[]{0x00}) & ~SETTINGS_BITS)
				| bit(settings.getAutoPiccPolling(), 0x01)
				| bit(settings.getTurnOffAntennaIfNoPicc(), 0x02)
				| bit(settings.getTurnOffAntennaIfPiccInactive(), 0x04)
				| (settings.getPollingInterval().ordinal() << 4)
				| bit(settings.getEnforceIso14443APart4(), 0x80);
		return toSettings(sendPollingCommand(new byte[]{0x01, (byte) pollingByte}));
	}

	/**
	 * The settings the reader holds.
	 */
	public AutoPiccPollingSettings readAutomaticPiccPolling() throws Exception
	{
		return toSettings(sendPollingCommand(new byte[]{0x00}));
	}

	private int sendPollingCommand(byte[] data) throws Exception
	{
		byte[] command = new byte[]{(byte) 0xE0, 0x00, 0x00, 0x23};
		sendControlCommand(Helper.appendArrays(command, data));
		byte[] response = getControlResponse();
		if (response.length < 6 || response[0] != (byte) 0xE1)
		{
			throw new Exception("Automatic PICC Polling Failed");
		}
		return response[5] & 0xFF;
	}

	private static int bit(POLLING_SETTING setting, int mask)
	{
		return setting == POLLING_SETTING.ENABLED ? mask : 0;
	}

	private static AutoPiccPollingSettings toSettings(int pollingByte)
	{
		AutoPiccPollingSettings settings = new AutoPiccPollingSettings();
		settings.setAutoPiccPolling(setting(pollingByte, 0x01));
		settings.setTurnOffAntennaIfNoPicc(setting(pollingByte, 0x02));
		settings.setTurnOffAntennaIfPiccInactive(setting(pollingByte, 0x04));
		settings.setPollingInterval(POLLING_INTERVAL.values()[(pollingByte >> 4) & 0x03]);
		settings.setEnforceIso14443APart4(setting(pollingByte, 0x80));
		return settings;
	}

	private static POLLING_SETTING setting(int pollingByte, int mask)
	{
		return (pollingByte & mask) != 0 ? POLLING_SETTING.ENABLED : POLLING_SETTING.DISABLED;
	}
}
