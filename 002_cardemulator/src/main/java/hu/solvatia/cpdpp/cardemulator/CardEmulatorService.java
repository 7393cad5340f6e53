/*
 * Drives card emulation on the first PC/SC terminal found. Each send closes any open connection,
 * lists terminals, connects directly and passes the text to the emulator chosen by the terminal's
 * name. Sends run off the request thread.
 */
package hu.solvatia.cpdpp.cardemulator;

import DraveVan.DataStructure.PeerToPeer.PeerToPeer;

import hu.solvatia.cpdpp.cardemulator.acr122.Acr122CardEmulator;
import hu.solvatia.nfc.cardemulator.service.CardEmulator;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class CardEmulatorService {

	@Autowired
	PeerToPeer pcscReader;

	// send and disconnect take turns on the one reader.
	@Async
	public synchronized void send(String content) throws Exception {
		String[] terminals = initialize();
		if (terminals.length == 0) {
			throw new Exception("Not found terminals!");
		}

		System.out.println("Terminals: " + Arrays.toString(terminals));

		connect();

		// Only the first terminal counts: with [ACR122U, other], the ACR122 emulator is used and
		// the other reader is ignored.
		if (terminals[0].contains("ACR122")) {
			new Acr122CardEmulator(pcscReader).send(content);

		} else if (terminals[0].contains("ACR1252")) {
			new CardEmulator(pcscReader).send(content);

		} else {
			throw new RuntimeException("Unknown terminal: " + terminals[0]);
		}
	}

	private String[] initialize() throws Exception {
		// Closing any earlier connection first means each send starts from a disconnected reader.
		disconnect();
		System.out.println("Program Ready");

		return pcscReader.listTerminals();
	}

	private void connect() throws Exception {
		pcscReader.connectDirect(0);
	}

	public synchronized void disconnect() throws Exception {
		// The check turns a stop with no open connection into a no-op.
		if (pcscReader.isConnectionActive()) {
			System.out.println("pcscReader connection active");
			pcscReader.disconnect();
			System.out.println("pcscReader disconnect");
		}
	}
}
