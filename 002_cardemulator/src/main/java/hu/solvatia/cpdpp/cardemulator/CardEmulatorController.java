/*
 * Exposes two PUT endpoints open to any origin. One hands the request body to the service to
 * emulate as a card message, and the other disconnects the reader.
 */
package hu.solvatia.cpdpp.cardemulator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin(origins="*")
public class CardEmulatorController {

	@Autowired
	CardEmulatorService service;

	@PutMapping("/nfc/message")
	public ResponseEntity<Void> writeMessage(@RequestBody String message) throws Exception {
		System.out.println("\nCard Emulation: " + message);
		// Because send is asynchronous, the 200 reply goes out before the message is written, and
		// its failures never reach the caller.
		service.send(message);

		return ResponseEntity.ok().build();
	}

	@PutMapping("/nfc/message/stopping")
	public ResponseEntity<Void> stopMessage() throws Exception {
		System.out.println("\nCard Emulation stopping");
		// This waits while a send is still running, since both methods lock the same service
		// instance.
		service.disconnect();

		return ResponseEntity.ok().build();
	}
}
