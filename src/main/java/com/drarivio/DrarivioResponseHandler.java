package com.drarivio;

import java.util.Enumeration;

import net.jxta.discovery.DiscoveryEvent;
import net.jxta.document.Advertisement;
import net.jxta.protocol.DiscoveryResponseMsg;
import net.jxta.protocol.PipeAdvertisement;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * This class is responsible for filtering any discovered advertisements and 
 * ultimately removing it from the asynchronous callback in the main thread which needs to return.
 * It only has to be able to extract one advertisement.
 */
public class DrarivioResponseHandler implements Runnable {
	
	private Logger appLogger;
	/**
	 * Static, so the value is shared by every handler: the last match stored by any handler wins.
	 * Null until the first match.
	 */
	private static Advertisement advertisement;
	private DiscoveryEvent discoveryEvent;
	private DrarivioDiscoveryRequestSender discoveryRequestSender;
	private String advertisementSearchString;
	private Thread drarivioResponseHandlerThread;
	
	public DrarivioResponseHandler(DiscoveryEvent discoveryEvent, DrarivioDiscoveryRequestSender discoveryRequestSender, String advertisementSearchString) {

		appLogger = Logger.getLogger(DrarivioResponseHandler.class.getName());
		appLogger.setLevel(Level.INFO);
		DOMConfigurator.configure("log4jconfig.xml");

		this.discoveryEvent = discoveryEvent;
		this.discoveryRequestSender = discoveryRequestSender;
		this.advertisementSearchString = advertisementSearchString;

		// Fields are assigned before start, so the new thread sees them. run may begin before this
		// constructor returns.
		drarivioResponseHandlerThread = new Thread(this, "Response Handler Thread");
		drarivioResponseHandlerThread.start();
	}
	
	
	/**
	 * Run once by drarivioResponseHandlerThread. The advertisements of the discoveryEvent response are
	 * visited one by one, and each pipe advertisement whose name equals the search string is stored.
	 * Once a match is found, the discovery request sender stops handling events and sending requests.
	 */
	public void run() {
		appLogger.debug("New Response Handler Thread, searching for " + advertisementSearchString);
		
		DiscoveryResponseMsg responseMessage = discoveryEvent.getResponse();
		// A null enumeration means there is nothing to process.
		Enumeration enumeration = responseMessage.getAdvertisements();
		Advertisement advertisementToProcess;
		if(enumeration != null){
			while(enumeration.hasMoreElements()) {
				advertisementToProcess = (Advertisement) enumeration.nextElement();
				if (advertisementToProcess instanceof PipeAdvertisement) {
					// Exact, case-sensitive name match. The loop does not stop on a match, so a
					// later match in the same response overwrites the stored one and calls the
					// sender again.
					if (((PipeAdvertisement)advertisementToProcess).getName().equals(advertisementSearchString)) {
						appLogger.debug("Found " + advertisementSearchString);
						advertisement = advertisementToProcess;
						// Now we have the advertisement, turn off handler and sending of messages
						discoveryRequestSender.deregisterEventHandler();
						discoveryRequestSender.stopSendingRequests();
					}
				}
			}
		}
	}
	
	/**
	 * Both getters return the same static field.
	 */
	public static Advertisement getAdvertisement() {
		return advertisement;
	}
	
	public Advertisement getAdv() {
		return advertisement;
	}

}
