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
* This class is used to send searches to a Drarivio Service Provider.
*
* This class extends the Drarivio pipe based service, which describes all of the common components needed for the JXTA
* pipe base communication calls to be used.
*/
public class DrarivioQueryService extends DrarivioJxtaPipeBasedService implements PipeMsgListener {

		private Logger appLogger;
		private int WAIT_FOR_QUERY_RESULT_TIMEOUT;
		
		/*
		* Pipe advertisement of the service to send queries to
		*/
		private Advertisement advertisement;

		/*
		* Reply from server
		*/
		private Message replyMessage;
		
		
		/**
		* Constructor for the Drarivio Query Service class.
		*/
		public DrarivioQueryService(Advertisement advertisement) {
		
			appLogger = Logger.getLogger(DrarivioQueryService.class.getName());
			// Milliseconds to wait for search results.
			WAIT_FOR_QUERY_RESULT_TIMEOUT = 15000; // giving JXTA plenty of chance
			replyMessage = null;
			this.advertisement = advertisement;
			
			appLogger.setLevel(Level.INFO);
			DOMConfigurator.configure("log4jconfig.xml");
			
			// replies arrive through this object's input pipe
			createInputPipe(this);
			
		}
		

		/**
		* Needs to remain synchronized so can be confident to capture the result message.
		* Send the search request as a message to the service provider.
		*/
		public synchronized String sendQuery(String stringToSend) {
			
			StringBuffer replyString = new StringBuffer();
			
			// A fresh output pipe is created for every query, and closed once it is done.
			createOutputPipe(advertisement);
				
			if (outputPipe == null) {
				return "";
			}
			
			//--send the message--//
			try {
				Message messageToSend = new Message();
				messageToSend.addMessageElement(new StringMessageElement("PipeInfo", inputPipe.getPipeID().toString(), null));
				messageToSend.addMessageElement(new InputStreamMessageElement("MessageBody", new MimeMediaType("text", "xml"), new ByteArrayInputStream(stringToSend.getBytes("UTF-8")), null));
				
				appLogger.info("About to send query message with MessageBody: " + stringToSend);
				boolean messageSent = outputPipe.send(messageToSend);
				
				if (!messageSent) {
					appLogger.error("Call to outputPipe.send failed - message not sent");
					// Unlike DrarivioMessagingService, a failed send here returns an empty string,
					// not error XML.
					return "";
				}
				
				// Cleared before waiting. pipeMsgEvent needs this object's lock, so it can only
				// store a reply once wait releases it.
				replyMessage = null;
				long t1 = System.currentTimeMillis();
				this.wait(WAIT_FOR_QUERY_RESULT_TIMEOUT);
				long t2 = System.currentTimeMillis();
				// Includes the whole timeout when no reply comes, so this can be about 15000 ms.
				long elapsed = t2 - t1;
				appLogger.info("Total time to get search reply:" + elapsed + " milisecond");
				
				if (replyMessage == null) {
					appLogger.error("reply to sendMessage is null");
					return "";
				}
				else {
					
					try {
						// The reply must carry a "QueryResultMessage" element. readLine strips
						// line ends and none are added back, so the result is one line. A missing
						// element or a read error returns an empty string.
						BufferedReader rdr = new BufferedReader(new InputStreamReader(replyMessage.getMessageElement("QueryResultMessage").getStream(), "UTF-8"));
						String line;
						try {
							while ((line = rdr.readLine()) != null) {
								replyString.append(line);
							}
						}
						catch (Exception ee) {
							appLogger.error("Problem reading reply to query");
							appLogger.error(ee.getMessage());
							return "";
						}
					}
					catch (Exception eee) {
						appLogger.error("Reply to query could not be read");
						appLogger.error(eee.getMessage());
						return "";
					}
					
				}
				appLogger.debug("replyString = \n" + replyString);
			}
			catch (UnsupportedEncodingException e) {
				appLogger.error("Encoding Error");
				appLogger.error(e.getMessage());
				StackTraceElement[] stacktrace = e.getStackTrace();
				for (int i = 0; i < stacktrace.length; i++) {
					appLogger.error(stacktrace[i].toString());
				}
				return "";
			}
			catch (IOException e) {
				appLogger.error("Problem sending message");
				appLogger.error(e.getMessage());
				StackTraceElement[] stacktrace = e.getStackTrace();
				for (int i = 0; i < stacktrace.length; i++) {
					appLogger.error(stacktrace[i].toString());
				}
				return "";
			}
			catch (InterruptedException e) {
				appLogger.error("Problem sending message");
				appLogger.error(e.getMessage());
				StackTraceElement[] stacktrace = e.getStackTrace();
				for (int i = 0; i < stacktrace.length; i++) {
					appLogger.error(stacktrace[i].toString());
				}
				return "";
			}
			finally {
				// The output pipe served this query only.
				outputPipe.close();
			}
			return replyString.toString();
		}

		
		/**
		* Handle incoming messages. The close synchronized methods prevent messing
		* about with dangerous multi-threaded nastiness.
		*/
		public synchronized void pipeMsgEvent(PipeMsgEvent pipeMsgEvent) {
			
			// get the message reply
			replyMessage = pipeMsgEvent.getMessage();
			appLogger.debug("got reply to query");
			appLogger.info("got reply to query");
			// Wakes the sendQuery call waiting on this object.
			this.notify();
			
		}
}
