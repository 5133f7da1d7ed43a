package com.drarivio;

import net.jxta.peergroup.PeerGroup;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
* This is the parent class of all the Drarivio services. It utilizes the Drarivio client
* network, and can therefore use the net peer group.
*/
public abstract class DrarivioService {

	/**
	* Bit to set up the net peer group. All Drarivio services will be part of the Drarivio JXTA client
	* network
	*/
	protected PeerGroup netPeerGroup;
	
	private Logger appLogger;

	
	/**
	* Constructor for the Drarivio service parent class.
	*/
	protected DrarivioService() {
		
		appLogger = Logger.getLogger(DrarivioService.class.getName());
		appLogger.setLevel(Level.INFO);
		// Resolves log4jconfig.xml against the working directory. Each constructor in this
		// hierarchy configures it again.
		DOMConfigurator.configure("log4jconfig.xml");
		// Taken once per service. Subclass constructors run after this, so they can use
		// netPeerGroup.
		netPeerGroup = DrarivioClientNetwork.getNetPeerGroup();
	}
	
}
