/*
 * Starts the Spring Boot application, which wires up the reader, service and web endpoints.
 */
package hu.solvatia.cpdpp.cardemulator;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class CardEmulatorApplication {

	public static void main(String[] args) {
		SpringApplication.run(CardEmulatorApplication.class, args);
	}
}
