/*
 * Base for the service tests: boots the Spring application on a random port, sends PUT requests
 * through TestRestTemplate, and watches captured stdout and stderr for the reader exchange. Each
 * subclass starts its own readers with ReaderStandIn in a static setup that runs before its tests
 * send requests.
 */
package hu.solvatia.cpdpp.cardemulator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * The service started on a port, called over HTTP, against the reader stand-in
 * that each subclass starts.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
abstract class CardEmulatorApplicationTests {

	@Autowired
	TestRestTemplate rest;

	void put(String path, String body) {
		// Every PUT must return 200 OK; no response body is read.
		assertEquals(HttpStatus.OK, rest.exchange(path, HttpMethod.PUT, new HttpEntity<>(body), Void.class).getStatusCode());
	}

	static boolean waitFor(CapturedOutput output, String text) throws InterruptedException {
		// Polls both streams every 50 ms for up to 200 tries, about ten seconds, then checks once
		// more so a match that arrives at the last moment still counts.
		for (int i = 0; i < 200 && !output.getOut().contains(text) && !output.getErr().contains(text); i++) {
			Thread.sleep(50);
		}
		return output.getOut().contains(text) || output.getErr().contains(text);
	}
}
