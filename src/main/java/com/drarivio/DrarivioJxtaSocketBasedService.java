package com.drarivio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.jxta.socket.JxtaSocket;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * This is the parent class for all Drarivio services that are socket based. Common JXTA sockets based methods as well as
 * static / global data are defined within this class, which are inherited by the children sockets based services.
 */
public abstract class DrarivioJxtaSocketBasedService extends DrarivioService {

	private Logger appLogger;
	/**
	 * Set to 16384 (2^14) in the constructor.
	 */
	protected int chunkSize;
	
	/**
	 * JXTA socket based data
	 */
	protected DataInputStream inputStream;
	/**
	 * Not opened in this class. Subclasses must assign both streams first; until then, every send
	 * method below only logs an error, and every wait method throws an IOException.
	 */
	protected DataOutputStream outputStream;
	/**
	 * The connection of both streams, set by the subclass that opens it; closeConnection closes it.
	 */
	protected JxtaSocket jxtaSocket;
	
	/**
	* Constructor for the Drarivio JXTA socket based service class.
	*/
	protected DrarivioJxtaSocketBasedService() {
		
		appLogger = Logger.getLogger(DrarivioJxtaSocketBasedService.class.getName());
		chunkSize = 16384;
		appLogger.setLevel(Level.INFO);
		DOMConfigurator.configure("log4jconfig.xml");
	}
	
	
	/**
	 * Sends message to server using socket connection. This requires a String parameter
	 * and other primitive data type can be also be sent accordingly
	 */
	protected void sendMessageToServer(String messageToSend) {
		// Without a stream the message is dropped and the caller is not told.
		if (outputStream == null) {
			appLogger.error("outputStream to server has not been initalized");
		}
		else {
			try {
				// writeUTF sends a two-byte length followed by modified UTF-8, so the server must
				// read with readUTF. An encoded form over 65535 bytes throws
				// UTFDataFormatException, an IOException that is caught below.
				outputStream.writeUTF(messageToSend);
				// Flush so the message leaves now instead of waiting in a buffer.
				outputStream.flush();
				appLogger.info("sent message to server (string)");
				appLogger.debug("sent message \"" + messageToSend + "\" to server (string)");
			}
			catch (IOException e) {
					appLogger.error("problem trying to send the following message to server:" + messageToSend);
					appLogger.error(e.getMessage());
					StackTraceElement[] stacktrace = e.getStackTrace();
					for (int i = 0; i < stacktrace.length; i++) {
						appLogger.error(stacktrace[i].toString());
					}
					// The failure is only logged; the caller cannot tell it from success.
			}
		}
	}
	
	/**
	* Sends message to server using socket connection. This variant uses an int parameter.
	*/
	protected void sendMessageToServer(int messageToSend) {
		
		if (outputStream == null) {
			appLogger.error("outputStream to server has not been initalized");
		}
		else {
			try {
				// writeInt sends four bytes, high byte first. The server must read them with
				// readInt.
				outputStream.writeInt(messageToSend);
				outputStream.flush();
				appLogger.info("sent message \"" + messageToSend + "\" to server (int)");
			}
			catch (IOException e) {
					appLogger.error("problem trying to send the following message to server:" + messageToSend);
					appLogger.error(e.getMessage());
					StackTraceElement[] stacktrace = e.getStackTrace();
					for (int i = 0; i < stacktrace.length; i++) {
						appLogger.error(stacktrace[i].toString());
					}
			}
		}
	}
	
	/**
	* Waits for String data from the server
	*/
	protected String waitForStringFromServer() throws IOException {
		
		// A missing stream throws an IOException. readUTF blocks until a whole string arrives, and
		// an IOException such as end of stream goes to the caller.
		String serverReply = null;
		
		if (inputStream == null) {
			appLogger.error("inputStream from server has not been initalized");
			throw new IOException("inputStream from server has not been initalized");
		}
		else {
			serverReply = inputStream.readUTF();
			appLogger.info("reply from server: \"" + serverReply + "\"");
		}
		
		return serverReply;
	}
	
	/**
	* Waits for int data from the server
	*/
	protected int waitForIntFromServer() throws IOException {
		
		// A missing stream throws an IOException, as in waitForStringFromServer.
		int serverReply = -1;
		
		if (inputStream == null) {
			appLogger.error("inputStream from server has not been initalized");
			throw new IOException("inputStream from server has not been initalized");
		}
		else {
			serverReply = inputStream.readInt();
			appLogger.info("reply from server: \"" + serverReply + "\"");
		}
		
		return serverReply;
	}

	/**
	* Closes the connection to the server, if one was opened.
	*/
	protected void closeConnection() {
		
		if (jxtaSocket != null) {
			try {
				jxtaSocket.close();
			}
			catch (IOException e) {
					appLogger.error("problem trying to close the connection to server");
					appLogger.error(e.getMessage());
					StackTraceElement[] stacktrace = e.getStackTrace();
					for (int i = 0; i < stacktrace.length; i++) {
						appLogger.error(stacktrace[i].toString());
					}
			}
		}
	}

}
