package Pcsc;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the listeners about every command a reader sends and every reply it receives.
 */
public class ReaderEvents
{
    public interface TransmitApduHandler
    {
        void onSendCommand(TransmitApduEventArg event);

        void onReceiveCommand(TransmitApduEventArg event);
    }

    public static class TransmitApduEventArg
    {
        private final byte[] data_;

        public TransmitApduEventArg(byte[] data)
        {
            data_ = data;
        }

        /**
         * The bytes as hex, spaced when true.
         */
        public String getAsString(boolean spaced)
        {
            return Helper.byteAsString(data_, spaced);
        }
    }

    private final List<TransmitApduHandler> listeners_ = new ArrayList<TransmitApduHandler>();

    public void addEventListener(TransmitApduHandler listener)
    {
        listeners_.add(listener);
    }

    void sendCommand(byte[] command)
    {
        for (TransmitApduHandler listener : listeners_)
            listener.onSendCommand(new TransmitApduEventArg(command));
    }

    void receiveCommand(byte[] response)
    {
        for (TransmitApduHandler listener : listeners_)
            listener.onReceiveCommand(new TransmitApduEventArg(response));
    }
}
