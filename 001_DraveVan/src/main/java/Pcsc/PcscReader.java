package Pcsc;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

/**
 * A PC/SC reader reached in direct mode, so that escape commands work with no card present.
 * Each control command is reported to the event handler before it is sent and after its reply.
 */
public class PcscReader
{
    private CardTerminals terminals_;
    private Card card_;
    private int controlCode_;
    private byte[] controlResponse_;
    private ReaderEvents eventHandler_;

    /**
     * Takes a fresh "PC/SC" terminal factory: jnasmartcardio's when it is registered, else the
     * JDK's. No reader service gives a CardException holding the PC/SC error.
     */
    public void establishContext() throws CardException
    {
        try
        {
            Provider provider = Security.getProvider("JNA2PCSC");
            TerminalFactory factory = provider != null
                    ? TerminalFactory.getInstance("PC/SC", null, provider)
                    : TerminalFactory.getInstance("PC/SC", null);
            terminals_ = factory.terminals();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new CardException("Establish context failed", e);
        }
    }

    /**
     * The reader names, in PC/SC order.
     */
    public String[] listTerminals() throws CardException
    {
        if (terminals_ == null)
            establishContext();
        List<CardTerminal> terminals = terminals_.list();
        String[] names = new String[terminals.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = terminals.get(i).getName();
        return names;
    }

    public void connectDirect(int index) throws CardException
    {
        if (terminals_ == null)
            establishContext();
        card_ = terminals_.list().get(index).connect("DIRECT");
    }

    public boolean isConnectionActive()
    {
        return card_ != null;
    }

    public void disconnect() throws CardException
    {
        Card card = card_;
        card_ = null;
        card.disconnect(false);
    }

    public void setControlCode(int controlCode)
    {
        controlCode_ = controlCode;
    }

    public void sendControlCommand(byte[] command) throws CardException
    {
        sendControlCommand(controlCode_, command);
    }

    public void sendControlCommand(int controlCode, byte[] command) throws CardException
    {
        if (eventHandler_ != null)
            eventHandler_.sendCommand(command);
        controlResponse_ = card_.transmitControlCommand(controlCode, command);
        if (eventHandler_ != null)
            eventHandler_.receiveCommand(controlResponse_);
    }

    /**
     * The reply to the last control command.
     */
    public byte[] getControlResponse()
    {
        return controlResponse_;
    }

    /**
     * Readers that can tell their firmware override this.
     */
    public byte[] getFirmwareVersion() throws Exception
    {
        throw new Exception("Get Firmware Version is not supported by this reader");
    }

    public ReaderEvents getEventHandler()
    {
        return eventHandler_;
    }

    public void setEventHandler(ReaderEvents eventHandler)
    {
        eventHandler_ = eventHandler;
    }
}
