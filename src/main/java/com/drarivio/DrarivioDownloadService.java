package com.drarivio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.jxta.document.Advertisement;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.socket.JxtaSocket;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * The constructor starts a thread whose run holds this object's monitor for the whole transfer.
 * isDone, getDownloadXML, getTranslationXML, getDownloadStatus and cancelDownload are not
 * synchronized and respond during the transfer.
 */
public class DrarivioDownloadService extends DrarivioJxtaSocketBasedService
    implements Runnable
{
    //~ Instance fields ----------------------------------------------

    private Logger appLogger;
    private int fileSize;
    private int remainingDataToTransfer;
    private volatile boolean cancelDownload;
    private Thread downloadServiceThread;
    private String manifestXML;
    private String translationXML;
    private volatile boolean isDownloadXMLDone;
    private volatile boolean downloadFailed;
    private String type;
    private String manifestID;
    private Advertisement advertisement;
    /**
     * Returned with status -1 when the download has not finished or there is no translation.
     */
    private String errorXML = 
        "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + "<message>\n" + 
        "   <header>\n" + "       <from></from>\n" + "       <to></to>\n" + 
        "       <status>-1</status>\n" + "   </header>\n" + "</message>";
	private final String CONTENT_DIRECTORY_PATH="." + File.separator + "content" + File.separator;
    //~ Constructors -------------------------------------------------

    /**
     * Creates a new DrarivioDownloadService object.
     *
     * @param  manifestID  the manifest to download
     * @param type
     * @param  advertisement  pipe advertisement of the download service
     */
    public DrarivioDownloadService(String manifestID, String type, 
                                 Advertisement advertisement)
    {
      appLogger = Logger.getLogger(DrarivioDownloadService.class.getName());
      
      cancelDownload = false;
      translationXML = "";
      this.type = type;
      appLogger.setLevel(Level.INFO);
      DOMConfigurator.configure("log4jconfig.xml");

      this.manifestID = manifestID;
      this.advertisement = advertisement;
      appLogger.debug("Created Download Service Socket");

      // The thread is started last because run reads the fields assigned above.
      downloadServiceThread = new Thread(this, "Download Service Thread");
      downloadServiceThread.start();
    }

    //~ Methods ------------------------------------------------------

    /**
     * initializeConnection
     */
    private void initializeConnection()
    {
        try
        {
            // Connects with a 60000 ms timeout, and reads time out after 90000 ms. After a
            // failure the streams stay null, so download fails at its first read.
            JxtaSocket downloadSocket = 
                new JxtaSocket(netPeerGroup, null, 
                               (PipeAdvertisement) advertisement, 60000, true);
            jxtaSocket = downloadSocket;
            downloadSocket.setOutputStreamBufferSize(chunkSize);
            downloadSocket.setSoTimeout(90000);
            outputStream = new DataOutputStream(downloadSocket.getOutputStream());
            inputStream = new DataInputStream(downloadSocket.getInputStream());
        }
        catch (IOException e)
        {
            appLogger.error("problem instantiating DrarivioDownloadService for manifestID: " +
                            manifestID);
            appLogger.error("message -" + e.getMessage());
            appLogger.error(e.getMessage());

            StackTraceElement[] stacktrace = e.getStackTrace();

            for (int i = 0; i < stacktrace.length; i++)
            {
                appLogger.error(stacktrace[i].toString());
            }
        }
    }

    //~ Methods ------------------------------------------------------

    /**
     * run
     */
    public synchronized void run()
    {      
      initializeConnection();
      download();
      closeConnection();
    }

    /**
     * download
     */
    public synchronized void download()
    {
        int nextChunkSize = 0; //the possibly incomplete chunk that will be
        // received
        String serverStringReply = null;
        DataOutputStream fileOutputStream = null;

        try
        { //identify as a peer to the server 
            // The reply to the greeting is read and not used, but it must be consumed to keep the
            // exchange in step.
            sendMessageToServer("Drarivio Peer");
            serverStringReply = waitForStringFromServer();

            // An empty type and "exercise" both receive a file, and "exercise" also reads a
            // manifest first. "lesson" receives only a manifest. Any other type sends nothing more
            // but is still marked done.
            if (type.equals("") || type.equals("exercise"))
            {
                if(type.equals("exercise"))
                {
                    sendMessageToServer("DownloadExercise");
                    System.out.println("manifestID for DownloadExercise is"+manifestID);
                    sendMessageToServer(manifestID);
                    manifestXML = waitForStringFromServer();
                }
                if(type.equals(""))
                {
                    sendMessageToServer("Download");
                    System.out.println("manifestID for Download is"+manifestID);
                    sendMessageToServer(manifestID);
                }
                // The server sends, in order, the translation XML, the file name and the file
                // size.
                translationXML = waitForStringFromServer();
                String filename = waitForStringFromServer();
                fileSize = waitForIntFromServer();
                remainingDataToTransfer = fileSize;

                //create a file to hold the content that will be downloaded
                File downloadFile =  new File(CONTENT_DIRECTORY_PATH+filename);
                // Rejects a name that resolves outside the content directory, such as
                // "../other.bin". The IOException reaches the catch below before "Begin transfer"
                // is sent, so the download never counts as done.
                checkInsideContentDirectory(downloadFile, filename);

                //tell the server to begin the transfer
                sendMessageToServer("Begin transfer");

                fileOutputStream = 
                    new DataOutputStream(new FileOutputStream(downloadFile));

                byte []bytes = new byte[chunkSize]; //holds the downloaded chunk

                // Cancellation is checked once per chunk. read may return fewer bytes than
                // requested, so only bytesRead is written and subtracted.
                while ((remainingDataToTransfer > 0) && (cancelDownload == false))
                {
                    if (remainingDataToTransfer >= chunkSize)
                    {
                        nextChunkSize = chunkSize;
                    }
                    else
                    {
                        nextChunkSize = remainingDataToTransfer;
                    }

                    int bytesRead = inputStream.read(bytes, 0, nextChunkSize);
                    // End of stream before fileSize bytes fails the download.
                    if (bytesRead == -1)
                    {
                        throw new EOFException(filename + " ended with " + 
                                               remainingDataToTransfer + " bytes to go");
                    }
                    fileOutputStream.write(bytes, 0, bytesRead);
                    remainingDataToTransfer -= bytesRead;
                    appLogger.debug("Received a chunk, " + 
                                    remainingDataToTransfer + " to go");
                }
                //close to allow cleanup
                fileOutputStream.close();

                // A cancelled transfer deletes the partial file but is still marked done below.
                if (cancelDownload == true)
                {
                    appLogger.info(filename + " canceled");
                    downloadFile.delete();
                }
                else
                {
                    appLogger.info(filename + " 100%");
                }
            }
            if (type.equals("lesson"))
            {
                sendMessageToServer("DownloadLesson");

                sendMessageToServer(manifestID);
                manifestXML = waitForStringFromServer();
            }

            // This is reached only without an IOException. After an error, isDone returns -1.
            isDownloadXMLDone = true;
        }
        catch (IOException e)
        {
            downloadFailed = true;
            appLogger.error("Caught IOException: " + e.getMessage());
            appLogger.error("IOException stack trace: ");
            e.printStackTrace();
            // The file of a failed transfer is closed as well
            if (fileOutputStream != null)
            {
                try
                {
                    fileOutputStream.close();
                }
                catch (IOException closeException)
                {
                    appLogger.error("Caught IOException: " + closeException.getMessage());
                }
            }
        }
    }

    /**
     * checkInsideContentDirectory
     *
     * @param  file      the file that will hold the downloaded content
     * @param  filename  the file name sent by the server
     * @throws IOException if the file lies outside the content directory
     */
    private void checkInsideContentDirectory(File file, String filename)
        throws IOException
    {
        String basePath = new File(CONTENT_DIRECTORY_PATH).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath
                                                          : basePath + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix))
        {
            throw new IOException("File name is outside the content directory: " +
                                  filename);
        }
    }

    /**
     * getDownloadStatus
     *
     * @return    the percentage of the file received
     */
    public int getDownloadStatus()
    {
        // Example: fileSize 1000 with 250 remaining gives 75. Before the size arrives both values
        // are 0, so 0f/0 is NaN, which the int cast turns into 0.
        float percent = 
            (((float) (fileSize - remainingDataToTransfer)) / fileSize) * 100;
        return (int) percent;
    }

    /**
     * cancelDownload
     */
    public void cancelDownload()
    {
        cancelDownload = true;
    }

 
    /**
     * Returns 1 only after download has returned without an IOException, -1 after one, else 0.
     */
    public int isDone()
    {
      int done = 0;
      System.out.println("request for isDownloadXMLDone");
      //check to see if isDownloadXMLDone
      if (downloadFailed)
      {
        done = -1;
      }
      else if (!isDownloadXMLDone)
      {
        done = 0;
        appLogger.debug("returning 0 for isDownloadXMLDone");
      }
      else
      {
        done = 1;
      }
      return done;
    }

      


/**
 * Gets the xml blob downloaded for the manifestID
 * getDownloadXML is called once the download bar indicates the download
 * is complete. returns an errorXML if it is called before the downloadXML 
 * exists
 *
 * @return xml blob for the download
 */
public String getDownloadXML() {
   int done = isDone();
   
   
  // For a plain "Download" request manifestXML is never assigned, so this returns null once done.
  if (done == 1)
  { 
     appLogger.debug("request for getDownloadXML");
     return manifestXML;
  }
  else
  {
      appLogger.debug("returning error xml for getDownloadXML");
      return errorXML;
  }
}

/**
  * Gets the translation xml blob downloaded for the manifestID
  * getTranslationXML is called once the download bar indicates 
  * the download is complete. returns an errorXML if it is called 
  * before the translationXML exist or if there isn't a translationXML to
  * be downloaded
  *
  * @return translation xml blob for the download
  */
 public String getTranslationXML() {
   int done = isDone();
   
   
  // An empty translation also yields errorXML. For "lesson" the translation stays "".
  if ((done == 1) && (!this.translationXML.equals("")))
  { 
     appLogger.debug("request for getTranslationXML");
     appLogger.debug("returning translation xml is :"+translationXML);
     return translationXML;
  }
  else
  {
      appLogger.debug("returning error xml for getTranslationXML");
      return errorXML;
  }
 }

}
