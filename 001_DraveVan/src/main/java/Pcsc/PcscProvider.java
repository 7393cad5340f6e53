package Pcsc;

import javax.smartcardio.CardException;

/**
 * Readable messages for the PC/SC errors that reach the program inside a CardException.
 */
public class PcscProvider
{
    private static final String[][] ERRORS = {
        {"SCARD_E_NO_READERS_AVAILABLE", "8010002E", "Cannot find a smart card reader."},
        {"SCARD_E_NO_SERVICE", "8010001D", "The smart card resource manager is not running."},
        {"SCARD_E_SERVICE_STOPPED", "8010001E", "The smart card resource manager has shut down."},
        {"SCARD_E_READER_UNAVAILABLE", "80100017", "The specified reader is not currently available for use."},
        {"SCARD_E_TIMEOUT", "8010000A", "The user-specified timeout value has expired."},
        {"SCARD_F_COMM_ERROR", "80100013", "An internal communications error has been detected."},
        {"SCARD_E_NOT_TRANSACTED", "80100016", "The reader did not accept the command."},
        {"SCARD_E_UNSUPPORTED_FEATURE", "8010001F", "This smart card does not support the requested feature."},
    };

    /**
     * Looks for the SCARD_* name or code in the messages of the exception and its causes.
     */
    public static String getScardErrorMessage(CardException exception)
    {
        for (Throwable cause = exception; cause != null; cause = cause.getCause())
        {
            String message = String.valueOf(cause.getMessage()).toUpperCase();
            for (String[] error : ERRORS)
            {
                if (message.contains(error[0]) || message.contains(error[1]))
                    return error[2];
            }
        }
        return exception.getMessage();
    }
}
