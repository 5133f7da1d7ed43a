package com.drarivio;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.jxta.document.Advertisement;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.socket.JxtaSocket;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Opens a JXTA socket to the given pipe and uploads on its own thread. The order of messages is
 * "Drarivio Peer", reply, "DbUpload", XML, reply, then either "uploadDone" or "BinaryUpload" with
 * the file data, and finally the manifest XML sent back by the server.
 */
public class DrarivioUploadService extends DrarivioJxtaSocketBasedService implements
        Runnable {

    private String xmlData;

    private String[] filePaths;

    private Logger appLogger;

    private Thread drarivioUploadServiceThread;

    private int totalDataToTransfer;

    private int dataTransfered;

    private volatile boolean cancelUpload;

    private String type;

    private String manifestXML;
    
    private volatile boolean isUploadXMLDone;

    private volatile boolean uploadFailed;
    
    private boolean isAlive;

    /**
     * Every name in filePaths is resolved against this directory, ./content/ in the working
     * directory.
     */
    private final String CONTENT_DIRECTORY_PATH = "." + File.separator + "content" + File.separator;

    public DrarivioUploadService(String xmlData, String[] filePaths, Advertisement pipeAdv) {

        
        this.appLogger = Logger.getLogger(DrarivioUploadService.class.getName());
        this.totalDataToTransfer = 0;
        this.dataTransfered = 0;
        this.cancelUpload = false; 
        this.isAlive = true;  
        appLogger.setLevel(Level.INFO);

        DOMConfigurator.configure("log4jconfig.xml");
       
        try {
            // A null PeerID and reliable=true give a reliable socket to the pipe; the connect
            // attempt waits up to 60000 ms.
            jxtaSocket = new JxtaSocket(netPeerGroup,
                    null, (PipeAdvertisement) pipeAdv, 60000,
                    true);
            // The buffer is sized to match the chunk size that upload writes in.
            jxtaSocket.setOutputStreamBufferSize(this.chunkSize);
            jxtaSocket.setSoTimeout(90000);
            outputStream = new DataOutputStream(jxtaSocket.getOutputStream());
            inputStream = new DataInputStream(jxtaSocket.getInputStream());
        } catch (IOException e) {
            // Space-joined list of names, used only in the log; filePaths needs at least one
            // element.
            String fileNameString = filePaths[0];
            for (int i = 1; i < filePaths.length; i++)
                fileNameString = fileNameString + " " + filePaths[i];
            appLogger
                    .error("problem instantiating DrarivioUploadService for "
                            + fileNameString);
            appLogger.error("message -" + e.getMessage());
            appLogger.error(e.getMessage());

            StackTraceElement[] stacktrace = e.getStackTrace();
            for (int i = 0; i < stacktrace.length; i++) {
                appLogger.error(stacktrace[i].toString());
            }
        }

        appLogger.debug("Created Upload Service Socket");
        this.xmlData = xmlData;
        this.filePaths = filePaths;
        // Set to the literal "type", which matches none of the names in upload's check, so a
        // non-null filePaths makes this constructor take the binary branch.
        this.type = "type";
        
        // Only the first name is checked. An empty name or a missing file marks the service as not
        // alive, no thread starts and the connection is closed.
        if(!filePaths[0].equals("")){
        File uploadFile = new File(CONTENT_DIRECTORY_PATH + filePaths[0]);
 
        if(uploadFile.exists()){
            appLogger.debug("File "+filePaths[0]+" exists");
        drarivioUploadServiceThread = new Thread(this, "Upload Service Thread");
        drarivioUploadServiceThread.start();
        appLogger.debug("Started Upload Service Thread");
        }else{
            this.isAlive = false;
            closeConnection();
            appLogger.error("File "+CONTENT_DIRECTORY_PATH+ filePaths[0] +" is missing");
        }
        }else{
            this.isAlive = false;
            closeConnection();
            appLogger.error("Invalid filename "+filePaths[0]+ " is supplied");
        }
    

        
    }

    /**
     * 
     * Constructor for Lesson type, it only has XML data; no sound file associated 
     * @param xmlData
     * @param type
     * @param pipeAdv
     */
    public DrarivioUploadService(String xmlData, String type, Advertisement pipeAdv) {

        this.appLogger = Logger.getLogger(DrarivioUploadService.class.getName());
        this.totalDataToTransfer = 0;
        this.dataTransfered = 0;
        this.cancelUpload = false; 
        this.isAlive = true;

        appLogger.setLevel(Level.INFO);

        DOMConfigurator.configure("log4jconfig.xml");

        try {
            jxtaSocket = new JxtaSocket(netPeerGroup,
                    null, (PipeAdvertisement) pipeAdv, 60000,
                    true);
            jxtaSocket.setOutputStreamBufferSize(this.chunkSize);
            jxtaSocket.setSoTimeout(90000);
            outputStream = new DataOutputStream(jxtaSocket.getOutputStream());
            inputStream = new DataInputStream(jxtaSocket.getInputStream());
        } catch (IOException e) {
          
            appLogger
                    .error("problem instantiating DrarivioUploadService for Lesson");
            appLogger.error("message -" + e.getMessage());
            appLogger.error(e.getMessage());

            StackTraceElement[] stacktrace = e.getStackTrace();
            for (int i = 0; i < stacktrace.length; i++) {
                appLogger.error(stacktrace[i].toString());
            }
        }

        appLogger.debug("Created Upload Service Socket for lesson");
        this.xmlData = xmlData;
        this.type = type;
        drarivioUploadServiceThread = new Thread(this, "Upload Service Thread");
        drarivioUploadServiceThread.start();

    }
    
    public void run() {
        this.upload(xmlData, filePaths);
        closeConnection();
        appLogger.debug("upload thread run method finished");
    }

    /**
     * Always returns null. Results are read through isUploadXMLDone and getUploadReply.
     */
    public synchronized String upload(String xmlData, String[] filePaths) {

        int i = 0;
        try {
            sendMessageToServer("Drarivio Peer");
            // The reply is not inspected; reading it keeps the exchange in step with the server.
            String serverReplyString = waitForStringFromServer();

            appLogger.debug("upload - sending DbUpload command to server:\n");
            sendMessageToServer("DbUpload");

            appLogger
                    .debug("upload - sending xml to server:\n" + xmlData);
            sendMessageToServer(xmlData);
            appLogger.info("Sending upload xml data to server");

            serverReplyString = waitForStringFromServer();

            // type is compared before filePaths, so type must not be null.
            if (type.equals("lesson") || type.equals("translation") || type.equals("exerciseWithoutSound") || filePaths == null) {
                sendMessageToServer("uploadDone"); 
                
            } else {
                sendMessageToServer("BinaryUpload");

                sendMessageToServer(filePaths.length);

                // put all files in bytes array
                // set total data to be uploaded
                byte[][] fileBytes = new byte[filePaths.length][];
                // All files are loaded before any byte is sent, so totalDataToTransfer is final
                // before getUploadStatus sees progress.
                for (i = 0; i < filePaths.length; i++) {
                    fileBytes[i] = putFileInByteArray(CONTENT_DIRECTORY_PATH + filePaths[i]);
                    totalDataToTransfer = totalDataToTransfer + fileBytes[i].length;
                }

                for (i = 0; i < filePaths.length; i++) {
                    int csize = 0;

                    byte[] fileInBytes = fileBytes[i];
                    int fileLength = fileInBytes.length;

                    sendMessageToServer(filePaths[i]);
                    sendMessageToServer(fileLength);
                    // Used only for the log. A 10000-byte file with a chunkSize of 4096 gives 2
                    // full chunks plus 1 partial, so 3.
                    int numChunks = fileLength / chunkSize;
                    if (fileLength % chunkSize != 0)
                        numChunks++;
                    appLogger.info("About to send " + numChunks + " chunks");

                    // Putting byte array in input stream for easier reads
                    DataInputStream fileInputStreamDataInputStream = new DataInputStream(
                            new ByteArrayInputStream(fileInBytes));
                    byte[] fileData = new byte[chunkSize];
                    int remainingData = fileLength;

                    // Cancellation is seen only between chunks. A cancel ends the upload here, and
                    // run closes the connection, so the server gets no name or length after it.
                    while ((remainingData > 0) && !cancelUpload) {
                        csize = remainingData >= chunkSize ? chunkSize
                                : remainingData;
                        // csize never exceeds the bytes left in the array, so this read fills
                        // fileData up to csize.
                        fileInputStreamDataInputStream.read(fileData, 0, csize);
                        dataTransfered = dataTransfered + csize;
                        outputStream.write(fileData, 0, csize);
                        remainingData = remainingData - csize;
                    }
                    outputStream.flush();
                    if (cancelUpload) {
                        appLogger.info(filePaths[i] + ": Canceled");
                        return null;
                    } else
                        appLogger.info(filePaths[i] + ":  100%");
                }
                appLogger.debug("Done uploading files");
            }
            // wait for manifest xml from server
            manifestXML = waitForStringFromServer();
            // Set only after the manifest arrives, so an IOException leaves it false and sets
            // uploadFailed instead.
            isUploadXMLDone = true;

            return null;
        } catch (IOException e) {
            uploadFailed = true;
            appLogger.error("Error during transfer of "
                    + (filePaths != null && i < filePaths.length ? filePaths[i] : type));
            appLogger.error(e.getMessage());
            StackTraceElement[] stacktrace = e.getStackTrace();
            for (i = 0; i < stacktrace.length; i++) {
                appLogger.error(stacktrace[i].toString());
            }
        }

        return null;
    }

    /**
     * Reads a whole file into memory. The caller's IOException handler covers a missing or short
     * file.
     */
    private byte[] putFileInByteArray(String pathToFile) throws IOException {
        File fileToTransfer = new File(pathToFile);
        InputStream fileInputStream = new FileInputStream(fileToTransfer);
        System.out.println();
        appLogger.debug("FileInputStream is " + fileToTransfer);
        long length = fileToTransfer.length();
        appLogger.debug("Length of " + fileToTransfer + " is " + length);

        // Not supporting files larger than int size
        if (length > Integer.MAX_VALUE) {
            appLogger.error("File is too large to process");
        }
        // Create the byte array to hold the data
        byte[] fileInBytes = new byte[(int) length];
        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        try {
            // A read may return fewer bytes than requested, so the loop continues until the array is
            // full or read returns -1.
            while (offset < fileInBytes.length
                    && (numRead = fileInputStream.read(fileInBytes, offset,
                            fileInBytes.length - offset)) >= 0) {
                offset += numRead;
            }
            // Ensure all the bytes have been read in
            if (offset < fileInBytes.length) {
                throw new IOException("Could not completely read file "
                        + fileToTransfer.getName());
            }
        } finally {
            // Close the input stream, also when reading fails
            fileInputStream.close();
        }
        return fileInBytes;

    }

    /**
     * 
     * Get upload status for monitoring
     * 
     * @return
     */
    public int getUploadStatus() {
        System.out.println("Returning UploadStatus :" + (int) ( ((float)dataTransfered/totalDataToTransfer)*(100) ));
        // Float division: 512 of 2048 bytes gives 25. With nothing queued, 0/0 is NaN, which casts
        // to 0.
        return (int) ( ((float)dataTransfered/totalDataToTransfer)*(100) );
    }

    /**
     * 
     * Allows cancellation of the upload
     * 
     */
    public void cancelUpload() {
        // Only the binary chunk loop in upload reads this flag.
        cancelUpload = true;
    }
    
    /**
     * Reports 1 once the manifest XML has been received, -1 once the upload has failed, otherwise
     * 0. It answers at once while the upload runs.
     */
    public int isUploadXMLDone(){
        appLogger.debug("request for isUploadXMLDone");
        if(uploadFailed){
            appLogger.debug("returning -1 for isUploadXMLDone");
            return -1;
        }else if(isUploadXMLDone == false){
            appLogger.debug("returning 0 for isUploadXMLDone");
            return 0;
        }else{
            appLogger.debug("returning 1 for isUploadXMLDone");
            return 1;
        }
    }
    
    /**
     * Returns null until isUploadXMLDone would report 1.
     */
    public String getUploadReply(){    
        appLogger.debug("request for getUploadXML");
        if(isUploadXMLDone){
           appLogger.debug("Returning upload xml is:"+manifestXML);
            return manifestXML;
        }else{
           appLogger.debug("Returning upload xml is null");
            return null;
        }
        
    }
    
    public boolean isAlive(){
        // False only when the first constructor got an empty or missing first file.
        return isAlive;
    }
    
}
