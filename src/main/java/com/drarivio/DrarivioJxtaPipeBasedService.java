package com.drarivio;

import java.io.IOException;

import net.jxta.document.Advertisement;
import net.jxta.document.AdvertisementFactory;
import net.jxta.id.IDFactory;
import net.jxta.pipe.InputPipe;
import net.jxta.pipe.OutputPipe;
import net.jxta.pipe.PipeService;
import net.jxta.protocol.PipeAdvertisement;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
* This is the parent class for all Drarivio services that are pipe based. Common JXTA pipe based methods as well as
* static / global data are defined within this class, which are inherited by the children pipe based services.
*/
public abstract class DrarivioJxtaPipeBasedService extends DrarivioService {
	
	private Logger appLogger;

	/**
	* Bit of data to handle writing the Drarivio Client Network JXTA pipe network messages
	*/
	protected PipeService pipeService;
	
	/**
	* Global timeout value
	*/
	private int TIME_OUT;

	/**
	* Bit to handle the Drarivio client network JXTA pipe input pipe
	*/
	protected InputPipe inputPipe;

	/**
	* Bit to handle the Drarivio client network JXTA pipe output pipe
	*/
	protected OutputPipe outputPipe;
	
	
	/**
	* Constructor for the Drarivio JXTA pipe based service class.
	*/
	protected DrarivioJxtaPipeBasedService() {
		// Runs after the DrarivioService constructor, so netPeerGroup is already set when the pipe
		// service is read from it below.
		appLogger = Logger.getLogger(DrarivioJxtaPipeBasedService.class.getName());
		// Starting timeout in milliseconds for creating an output pipe. Each createOutputPipe call
		// starts again from this value and multiplies a copy of it.
		TIME_OUT = 7000; //bit of data for max timeout before we as a client get fed up, pack our bags, and start heading back home
		appLogger.setLevel(Level.INFO);
		DOMConfigurator.configure("log4jconfig.xml");
		pipeService = netPeerGroup.getPipeService();
	}
	
	
	/**
	* Used to generate an error XML document to return to the Drarivio Service Provider client. As such, it is responsible
	* for extracting information from the original query, updating the status to match the return code parameter passed in,
	* and returning it to the caller in the form of a string object.
	*/
	protected String getErrorXML(String message, int returnCode) {

		// Builds the reply from the query's own header, a status element and an empty content
		// element, then closes with the query's outer element.
		StringBuffer errorXML = new StringBuffer();
		int start = 0;
		int endLoc = message.indexOf("</header>");
		// Copies everything before "</header>". If the tag is missing (-1) or at index 0, nothing
		// is copied and the reply starts directly with the status line.
		if (endLoc > 0) {
			errorXML.append(message.substring(start, endLoc));
		}
		errorXML.append("\t<status>");
		errorXML.append(returnCode);
		errorXML.append("</status>\n");
		errorXML.append("\t</header>\n");
		errorXML.append("\t<content/>\n");
		
		// put in the closing header
		int messageHeaderLoc = message.indexOf("Request>");
		// Precondition: the message must contain "Request>". Without it, indexOf returns -1 and
		// substring(0, -1) throws StringIndexOutOfBoundsException.
		int messageHeaderStartLoc = message.substring(0, messageHeaderLoc).lastIndexOf("<");
		// 8 is the length of "Request>". For "<SearchRequest>" this yields "<SearchRequest>", and
		// the next line turns it into "</SearchRequest>".
		String messageType = message.substring(messageHeaderStartLoc, messageHeaderLoc + 8);
		String closingMessageHeaderTag = "</" + messageType.substring(1);
		errorXML.append(closingMessageHeaderTag);
		
		return errorXML.toString();
	}
	
	
	/**
	* Creates the output pipe to be used to send messages to the owner of the pipe advertisement (service)
	*/
	protected void createOutputPipe(Advertisement advertisement) {
		
		// attempt only grows on failure, so the loop makes at most three tries.
		int attempt = 1;
		boolean redo = true;
		int timeOut = TIME_OUT;
		// A pipe of an earlier call is not used again, even when every attempt below fails.
		outputPipe = null;
	
		do {
			
			try {

				// if not the first try, wait a bit to give it a rest...
				if (attempt > 1) {
					// Pause for 500 ms before each retry.
					Thread.sleep(500);
				}

				// retry by increase the timeout...
				timeOut *= attempt;
				outputPipe = pipeService.createOutputPipe((PipeAdvertisement)advertisement, timeOut);

				// Only reached when createOutputPipe did not throw.
				redo = false;
				appLogger.info("Setting redo to false");
			}
			catch (Exception e) {

				// Failures are only logged. No exception reaches the caller, so callers check
				// outputPipe themselves.
				appLogger.info("Unable to create output pipe at " + attempt + " attempt");
				appLogger.error("Unable to create output pipe");
				attempt++;
				appLogger.error(e.getMessage());
				StackTraceElement[] stacktrace = e.getStackTrace();
				for (int i = 0; i < stacktrace.length; i++) {
					appLogger.error(stacktrace[i].toString());
				}
			}
		}
		while (redo && attempt < 4);
	}

	
	/**
	* This method handles creating the Drarivio Consumer service's input pipe advertisement. The logic for creating the pipe advertisement
	* is pretty much boilerplate stuff.
	* Currently we utilize a Unicast pipe specifically.
	*/
	protected void createInputPipe(DrarivioJxtaPipeBasedService pipeBasedService) {
		
		// Default name, unicast type and description for the client's reply pipe.
		createInputPipe(pipeBasedService, "DrarivioClientPipe", "JxtaUnicast", "Drarivio Client Pipe Description");
	}
	
	
	/**
	* This method handles creating the Drarivio Consumer service's input pipe advertisement. The logic for creating the pipe advertisement
	* is pretty much boilerplate stuff.
	* Currently we utilize a Unicast pipe specifically.
	*/
	protected void createInputPipe(DrarivioJxtaPipeBasedService pipeBasedService, String pipeName, String pipeType, String pipeDescription) {

		PipeAdvertisement inputPipeAdv = (PipeAdvertisement)AdvertisementFactory.newAdvertisement(PipeAdvertisement.getAdvertisementType());
		// A new pipe ID is created on every call, so each call advertises a distinct pipe within
		// the net peer group.
		inputPipeAdv.setPipeID(IDFactory.newPipeID(netPeerGroup.getPeerGroupID()));
		inputPipeAdv.setName(pipeName);
		inputPipeAdv.setType(pipeType);
		inputPipeAdv.setDescription(pipeDescription);
			
		try {
			
			// Generic call to create the input pipe or pipe listener
			if (pipeBasedService instanceof DrarivioQueryService) {
				inputPipe = pipeService.createInputPipe(inputPipeAdv, (DrarivioQueryService) pipeBasedService);
			}
			else if (pipeBasedService instanceof DrarivioMessagingService) {
				inputPipe = pipeService.createInputPipe(inputPipeAdv, (DrarivioMessagingService) pipeBasedService);
			}
			
			// check if fail - should move this logic up!
			if (inputPipe == null) {
				appLogger.error("Unable to create input pipe");
			}
		}
		catch (IOException e) {

			appLogger.error("Unable to created input pipe");
			appLogger.error(e.getMessage());
			StackTraceElement[] stacktrace = e.getStackTrace();
			for (int i = 0; i < stacktrace.length; i++) {
				appLogger.error(stacktrace[i].toString());
			}
		}
	}
	
}
