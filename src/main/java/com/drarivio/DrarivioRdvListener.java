package com.drarivio;

import net.jxta.rendezvous.RendezVousService;
import net.jxta.rendezvous.RendezvousEvent;
import net.jxta.rendezvous.RendezvousListener;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * This class is used to connect to the JXTA Rendezvous server
 */

public class DrarivioRdvListener implements RendezvousListener {
	
	private Logger appLogger;
	/**
	 * Three attempts of 5000 ms each give up to about 15 seconds before giving up.
	 */
	int numberOfConnectionAttempts;
	long CONNECTION_TIMEOUT;
	boolean establishedConnectionToRDV;
	
	public DrarivioRdvListener() {
		
		appLogger = Logger.getLogger(DrarivioRdvListener.class.getName());
		numberOfConnectionAttempts = 3; // could be a preference setting
		CONNECTION_TIMEOUT = 5000; // could be a preference setting
		establishedConnectionToRDV = false;

		appLogger.setLevel(Level.INFO);
		DOMConfigurator.configure("log4jconfig.xml");
	}
	
	/**
	 * This method attempts connecting to a JXTA Rendezvous server. It does so
	 * by creating a listener for Rendezvous events whilst also trying to connect
	 * to a JXTA Rendezvous server. If not successful within the configured number
	 * of attempts, then method gives up and logs the error.
	 */
	public synchronized boolean canConnectToRdv() {
		
		// See if we have already connected to a peer, to save us from trying to repeatedly
		// connect to a Rendezvous service.
		RendezVousService rendezvous = DrarivioClientNetwork.getNetPeerGroup().getRendezVousService();
		// Registered before checking, so no event is missed. rendezvousEvent is synchronized, so
		// it cannot run until wait releases the lock.
		rendezvous.addListener(this);

		try {
		    for (int i = 0; i < numberOfConnectionAttempts; i++) {
		    	
		    	appLogger.info("Waiting for RDV");
		    	if (rendezvous.isConnectedToRendezVous()) {
		    		rendezvous.removeListener(this);
		    		return true;
		    	}
		    	// May return early on notify, on timeout or spuriously; the flag below tells
		    	// which.
		    	this.wait(CONNECTION_TIMEOUT);
		    	if (establishedConnectionToRDV) {
		    		appLogger.info("Connected to Rendezvous");
		    		rendezvous.removeListener(this);
			    	return true;
		    	}
			}
		}
		catch (InterruptedException e) {
			appLogger.error("problem trying to connect to RDV");
			appLogger.error(e.getMessage());
			StackTraceElement[] stacktrace = e.getStackTrace();
			for (int i = 0; i < stacktrace.length; i++) {
				appLogger.error(stacktrace[i].toString());
			}
		}
		
		appLogger.error("unable to connect to rendezvous peer");
		rendezvous.removeListener(this);
		return false;
	}
	
	/**
	 * This is the event handler associated with a listener that is listening for events to happen.
	 * In this case, we are waiting for the connection to a Rendezvous peer.
	 */
	public synchronized void rendezvousEvent(RendezvousEvent event) {
		int type = event.getType();
		if (type == RendezvousEvent.RDVCONNECT || type == RendezvousEvent.RDVRECONNECT) {
			// Read by canConnectToRdv after its wait returns; notify wakes that wait early.
			establishedConnectionToRDV = true;
			this.notify();
		}
	}
}
