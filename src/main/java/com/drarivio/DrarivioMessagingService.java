package com.drarivio;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import net.jxta.document.Advertisement;
import net.jxta.document.MimeMediaType;
import net.jxta.endpoint.InputStreamMessageElement;
import net.jxta.endpoint.Message;
import net.jxta.endpoint.StringMessageElement;
import net.jxta.pipe.PipeMsgEvent;
import net.jxta.pipe.PipeMsgListener;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
* This class is used for the Drarivio messaging service pipe connection bit. This bit handles sending messages
* to remote Drarivio service providers and receiving their confirmation replies through 'pipeMsgEvent'.
*
* This class utilizes the Drarivio pipe based service, which describes all of the common components needed for the JXTA
* pipe base communication calls to be used.
*/
public class DrarivioMessagingService extends DrarivioJxtaPipeBasedService implements PipeMsgListener {
		
		private Logger appLogger;
		
		// reply from server
		private Message replyMessage;
		/**
		 * Milliseconds to wait for the provider's confirmation.
		 */
		private int WAIT_FOR_SEND_MESSAGE_RESULT_TIMEOUT;
		
		// pipe advertisement of the service to send messages to
		private Advertisement advertisement;
		
	
		/**
		* Constructor for the Drarivio Messaging Service class
		*/
		public DrarivioMessagingService(Advertisement advertisement) {
				
			appLogger = Logger.getLogger(DrarivioMessagingService.class.getName());
			
			replyMessage = null;
			WAIT_FOR_SEND_MESSAGE_RESULT_TIMEOUT = 10000;
			this.advertisement = advertisement;
			
			appLogger.setLevel(Level.INFO);
			DOMConfigurator.configure("log4jconfig.xml");
				
			// replies arrive through this object's input pipe
			createInputPipe(this);
		}
		
		
		/**
		* Needs to remain synchronized so can be confident to capture the result message.
		* Send the message to the service provider. If the message cannot be sent
		* an error XML document is returned instead.
		*/
		public synchronized String sendMessage(String stringToSend) {
									
			// A fresh output pipe is created for every message sent, and closed once it is done.
			createOutputPipe(advertisement);
				
			if (outputPipe == null) {
				// An empty string signals every failure except a failed send, which returns error
				// XML.
				return "";
			}

			String replyString = "";
			
			//--send the message--//
			try {

				Message messageToSend = new Message();
				// Carries this service's input pipe ID so the provider knows where to send its
				// confirmation.
				messageToSend.addMessageElement(new StringMessageElement("PipeInfo", inputPipe.getPipeID().toString(), null));
				// The body travels as UTF-8 bytes and the reply is decoded as UTF-8 too.
				messageToSend.addMessageElement(new InputStreamMessageElement("MessageBody", new MimeMediaType("text", "xml"), new ByteArrayInputStream(stringToSend.getBytes("UTF-8")), null));
				
				boolean messageSent = outputPipe.send(messageToSend);
				
				appLogger.info("Sent message to server");
				appLogger.debug("MessageBody:\n" + stringToSend);
				
				// only wait for the reply if tried to send the message
				if (!messageSent) {
					// This code becomes the status element of the error XML built from the
					// original message.
					int returnCode = -102; // message could not be sent
					replyString = getErrorXML(stringToSend, returnCode);
					return replyString;
				}
				else {
					// Cleared so a stale reply is not mistaken for this one. pipeMsgEvent is
					// synchronized on this object, so it can only store a reply once wait releases
					// the lock.
					replyMessage = null;
					// wait returns on notify, on timeout or spuriously; there is no loop, so the
					// null check below covers all three.
					this.wait(WAIT_FOR_SEND_MESSAGE_RESULT_TIMEOUT);
					if (replyMessage == null) {
						appLogger.error("reply to sendMessage is null");
						return "";
					}
					else
					{
						// The reply must carry a "ConfirmationMessage" element. Each line is kept
						// with a trailing "\n", and a read error returns an empty string.
						BufferedReader rdr = new BufferedReader(new InputStreamReader(replyMessage.getMessageElement("ConfirmationMessage").getStream(), "UTF-8"));
						String line;
						try {
							while ((line = rdr.readLine()) != null) {
								replyString += line + "\n";
							}
						}
						catch (Exception ee) {
							appLogger.error("Problem reading reply to sendMessage");
							appLogger.error(ee.getMessage());
							return "";
						}
					}
				}
				
				appLogger.info("Received reply from server");
				appLogger.debug(replyString);
				appLogger.debug("Server reply is : " + replyString);
			}
			catch (UnsupportedEncodingException e) {
				appLogger.error("UnsupportedEncodingException");
				return "";
			}
			catch (IOException e) {
				appLogger.error("IOException");
				return "";
			}
			catch (InterruptedException e) {
				appLogger.error("InterruptedException");
				return "";
			}
			finally {
				// The output pipe served this message only.
				outputPipe.close();
			}
			return replyString;
		}
		
		
		/**
		* Event handler for reply messages from remote Drarivio service providers.
		* Event is of type PipeMsgEvent.
		*/
		public synchronized void pipeMsgEvent(PipeMsgEvent pipeMsgEvent) {
			
			// get the message reply
			replyMessage = pipeMsgEvent.getMessage();
			appLogger.debug("got reply to sendMessage");
			// Wakes the sendMessage call waiting on this object. If none is waiting, the reply
			// stays stored until the next send clears it.
			appLogger.debug(replyMessage.getMessageElement("ConfirmationMessage").toString());
			this.notify();

		}

}
