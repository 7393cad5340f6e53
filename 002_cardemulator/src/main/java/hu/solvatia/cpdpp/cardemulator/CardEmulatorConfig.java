/*
 * Builds the one reader bean that the service uses: it registers a smart card security provider,
 * creates the reader and attaches a listener that prints each command sent to the card and each
 * reply received.
 */
package hu.solvatia.cpdpp.cardemulator;

import DraveVan.DataStructure.PeerToPeer.PeerToPeer;

import Pcsc.ReaderEvents;

import java.security.Security;

import jnasmartcardio.Smartcardio;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

@Configuration
@EnableAsync
public class CardEmulatorConfig {

	@Bean
	public PeerToPeer pcscReader() {
		// Security.addProvider leaves the list unchanged when a provider with the same name is
		// already installed.
		Security.addProvider(new Smartcardio());
		PeerToPeer pcsc = new PeerToPeer();
		pcsc.setEventHandler(new ReaderEvents());
		pcsc.getEventHandler().addEventListener(new ReaderEvents.TransmitApduHandler() {
			@Override
			public void onSendCommand(ReaderEvents.TransmitApduEventArg event) {
				System.out.println("<< " + event.getAsString(true));
			}

			@Override
			public void onReceiveCommand(ReaderEvents.TransmitApduEventArg event) {
				System.out.println(">> " + event.getAsString(true));
			}
		});
		return pcsc;
	}
}
