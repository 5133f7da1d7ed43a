package com.drarivio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Properties;

import net.jxta.document.Advertisement;
import net.jxta.document.AdvertisementFactory;
import net.jxta.document.Document;
import net.jxta.document.MimeMediaType;
import net.jxta.document.StructuredDocument;
import net.jxta.document.StructuredDocumentFactory;
import net.jxta.document.XMLElement;
import net.jxta.id.IDFactory;
import net.jxta.impl.protocol.PlatformConfig;
import net.jxta.peergroup.PeerGroup;
import net.jxta.peergroup.PeerGroupFactory;
import net.jxta.peergroup.PeerGroupID;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
    Class DrarivioClientNetwork - provides client functionality
    for listening to the DrarivioNet
**/
public class DrarivioClientNetwork
{
    //~ Static fields/initializers -----------------------------------

    private static PeerGroup netPeerGroup = null;

    //~ Instance fields ----------------------------------------------

    private DrarivioMessagingService messagingService = null;
    private DrarivioQueryService queryService = null;
    private HashMap downloadThreadHashMap;
    private HashMap uploadThreadHashMap;

    //~ instance variables-----------------------------------------
    private boolean drarivioNetIsInitialized = false;
    private Logger appLogger;
    /**
     * Relative to the working directory (./.jxta/reconf); the constructor deletes this marker so
     * one left by an earlier run does not carry into this one.
     */
    private final String RECONF_FILE = "." + File.separator + ".jxta" + File.separator + "reconf";
    private DiscoverAdvertisement dscAdv; 

    //~ Static fields/initializers -----------------------------------

    private static final String MSG_ADV = "DrarivioNet:DrarivioPipe:OMICRON1";
    private static final String QRY_ADV = "DrarivioNet:DrarivioPipe:ORION1";
    private static final String UPLD_ADV = "DrarivioNet:DrarivioPipe:ZETA1";
    private static final String DWLD_ADV = "DrarivioNet:DrarivioPipe:CORVUS1";
    
    //~ Constructors -------------------------------------------------

    /**
     * Creates a new DrarivioClientNetwork object.
     * Set appLogger
     */
    public DrarivioClientNetwork()
    {
        // Both maps key a service object by its hashCode boxed as an Integer; that number is the
        // handle handed back to callers.
        downloadThreadHashMap = new HashMap();
        uploadThreadHashMap = new HashMap();
        appLogger = Logger.getLogger(DrarivioClientNetwork.class.getName());
        appLogger.setLevel(Level.INFO); 
        // The level set above applies unless log4jconfig.xml, read from the working directory,
        // sets this logger itself.
        DOMConfigurator.configure("log4jconfig.xml");

        //removing the reconfigure marker if it exist
        File reconfFile = new File(RECONF_FILE);

        // The result of delete is ignored, so a marker that cannot be removed stays in place.
        if (reconfFile.exists())
        {
            reconfFile.delete();
        }
    }

    //~ Methods ------------------------------------------------------

    /**
     * isConnectedToInternet
     *
     * @return    1 if the host answers within 5 seconds, else 0
     */
     public int isConnectedToInternet() {
        // A lookup or I/O failure only prints a stack trace and leaves areYouThere false, so the
        // method returns 0 rather than throwing.
        InetAddress host = null;
        boolean areYouThere = false;
        try {
             // The host is the system property drarivio.host, 203.0.113.10 unless it is set.
             host = InetAddress.getByName(System.getProperty("drarivio.host", "203.0.113.10"));
             // The timeout is in milliseconds, so this waits up to 5 seconds.
             areYouThere = host.isReachable( 5000 );
        } catch( UnknownHostException e ) {
               e.printStackTrace();
        } catch( IOException e ) {
               e.printStackTrace();
        }

       if (!areYouThere)
       {
         return 0;
       }
         return 1;
     }         
    
    /**
     * startDrarivioNet
     *
     * @return    1 on success, -1 on failure
     */
    public int startDrarivioNet()
    {
        // Repeated calls after a successful start return 1 without redoing any step.
        if (drarivioNetIsInitialized)
        {
            appLogger.info("Drarivio Network is already initalized.");

            return 1;
        }

        // Order matters: generateNewPeerID reads netPeerGroup, so the group must exist first.
        if (createNetPeerGroup() == -1)
        {
            return -1;
        }

        if (generateNewPeerID() == -1)
        {
            return -1;
        }

        DrarivioRdvListener rdvListener = new DrarivioRdvListener();

        // Any failure leaves the flag false, so a later call runs every step again, including
        // creating the peer group and a new peer ID.
        if (!rdvListener.canConnectToRdv())
        {
            return -1;
        }

        // The flag is set just before dscAdv is assigned. Every caller of getAdv checks the flag
        // first.
        drarivioNetIsInitialized = true;
        appLogger.info("Initalized Drarivio Network Client");
        discoverSvcAdv();
        return 1;
    }
    
    /**
     * startMessagingService
     *
     * @return    1 if the network is initialized, else -1
     */
    public int startMessagingService()
    {
        // This only reports the flag. No service is created until a message is sent.
        if (drarivioNetIsInitialized)
        {
            appLogger.info("Initalized Messaging Service");

            return 1;
        }
        else
        {
            return -1;
        }
    }

    /**
     * sendMessage
     *
     * @param  stringToSend  the message to send
     *
     * @return               the reply, or "" if the network is not initialized
     */
    public String sendMessage(String stringToSend)
    {
        if (drarivioNetIsInitialized)
        {
            // A new messaging service is built for every message and replaces the previous one in
            // the field.
            messagingService = new DrarivioMessagingService(getAdv(MSG_ADV));

            return messagingService.sendMessage(stringToSend);
        }
        else
        {
            return "";
        }
    }

    /**
     * startUploadService
     *
     * @return    1 if the network is initialized, else -1
     */
    public int startUploadService()
    {
        if (drarivioNetIsInitialized)
        {
            return 1;
        }
        else
        {
            return -1;
        }
    }
    
    /**
     * upload
     *
     * @param  xmlData  the xml to upload
     * @param  arrayOfFilePaths  the files to upload
     *
     * @return           the handle of the upload, -2 if the upload thread
     *                   is not alive, -1 if the network is not initialized
     */
     public int upload(String xmlData, String[] arrayOfFilePaths)
       { 
         
          if (drarivioNetIsInitialized)
          {
              DrarivioUploadService uploadService = 
                      new DrarivioUploadService(xmlData, arrayOfFilePaths, 
                                              getAdv(UPLD_ADV));
              
              // Only a service whose isAlive reports true is stored and gets a handle. Otherwise
              // nothing is kept and -2 is returned.
              if (uploadService.isAlive())
              {
                  int hashcode = uploadService.hashCode();
                  appLogger.debug("Hashcode for upload thread is " + hashcode);
                  uploadThreadHashMap.put(new Integer(hashcode), uploadService);
               
                  return hashcode;
               }
              //upload thread did not start
              else
              {
                  return -2;
              }
          }
          else
          {
              return -1;
          }
       
      }
     
     /**
      * uploadManifest
      *
      * @param  xmlData  String that contains the manifest
      * @param  type  the manifest type
      *
      * @return           the handle of the upload, -1 if the network is
      *                   not initialized
      */
      public int uploadManifest(String xmlData, String type)
        { 
           if (drarivioNetIsInitialized)
           {
               // Unlike upload, this does not check isAlive, so an initialized network always
               // yields a stored handle.
               DrarivioUploadService uploadService = 
                       new DrarivioUploadService(xmlData, type, getAdv(UPLD_ADV));
               
               int hashcode = uploadService.hashCode();
               appLogger.debug("Hashcode for upload thread is " + hashcode);
               uploadThreadHashMap.put(new Integer(hashcode), uploadService);
            
               return hashcode;
           }
           else
           {
               return -1;
           }
        
       }
     
     /**
    * Gets the upload status . The status ranges from 0-100
    * if the upload is done getUploadStatus returns 100
    *
    * @param key Hashcode to reference the thread
    *
    * @return the upload status, -1 if the handle is unknown
    */
    public int getUploadStatus(int key)
    {
    // Upload lookups do not check drarivioNetIsInitialized. Only an unknown key gives -1.
    DrarivioUploadService uploadService = 
        (DrarivioUploadService) uploadThreadHashMap.get(new Integer(key));

    int percentComplete;

    if (uploadService != null)
    {
      percentComplete = uploadService.getUploadStatus();
    }
    else
    {
      percentComplete = -1;
    }
    return percentComplete;
    }
       
    /**
      * Gets the upload reply xml.
      *
      * @param key Hashcode to reference the thread
      *
      * @return the upload reply xml, or "service handle is unknown"
      */
    public String getUploadReply(int key) {
              String returnXML = null;
           DrarivioUploadService uploadService = 
                   (DrarivioUploadService) uploadThreadHashMap.get(new Integer(key));
          
           if (uploadService != null)
           {
             returnXML = uploadService.getUploadReply();
           }
           else
           {
               returnXML = "service handle is unknown";
           }
         return returnXML;
    }


    /**
      * Determines if the isUploadXMLDone is done
      *
      * @param key Hashcode to reference the thread
      *
      * @return the state of the upload, -1 if the handle is unknown or the upload failed
      */
    public int isUploadXMLDone(int key) {
       DrarivioUploadService uploadService = 
           (DrarivioUploadService) uploadThreadHashMap.get(new Integer(key));

       int done;

       if (uploadService != null)
       {
       done = uploadService.isUploadXMLDone();
       }
       else
       {
         done = -1; 
       }
       return done;
    }
    
    /*
     cancelUpload
     Cancels the upload request
     @param key Hashcode to reference the thread
     @return 1 if cancel succeeded else -1
    */
    public int cancelUpload(int key)
    {
       DrarivioUploadService uploadService = 
           (DrarivioUploadService) uploadThreadHashMap.get(new Integer(key));

       if (uploadService != null)
       {
       // This returns 1 whenever the handle is known. The entry stays in the map, so status and
       // reply can still be read afterwards.
       uploadService.cancelUpload();
       return 1;
       }
       else
       {
         return -1; 
       }
    }

    /**
     * startQueryService
     *
     * @return    1 if the network is initialized, else -1
     */
    public int startQueryService()
    {
        if (drarivioNetIsInitialized)
        {
            appLogger.info("Initalized Query Service");

            return 1;
        }
        else
        {
            return -1;
        }
    }

    /**
     * sendQuery
     *
     * @param  stringToSend  the query to send
     *
     * @return               the reply, or "" if the network is not initialized
     */
    public String sendQuery(String stringToSend)
    {long t1 = System.currentTimeMillis();
        if (!drarivioNetIsInitialized)
        {
            return "";
        }
        // A new query service is created for each query and replaces the field.
        queryService = new DrarivioQueryService(getAdv(QRY_ADV));
        String xmlReply = queryService.sendQuery(stringToSend);
     long t2 = System.currentTimeMillis();
                long time = t2 - t1;
                appLogger.info("Total time to send and get search reply:" + time + " milisecond");
        return xmlReply;
    }

    /**
     * startDownloadService
     *
     * @return    1 if the network is initialized, else -1
     */
    public int startDownloadService()
    {
        if (drarivioNetIsInitialized)
        {
            appLogger.info("Initalized Download Service");

            return 1;
        }
        else
        {
            return -1;
        }
    }
    
    /**
     * DownloadExercise
     *
     * @param  manifestID  the manifest to download
     *
     * @return             the handle of the download, -1 if the network is
     *                     not initialized
     */
    public int downloadExercise(String manifestID)
    {
        if (drarivioNetIsInitialized)
        {
            // The empty type makes DrarivioDownloadService send a plain "Download" request, not
            // "DownloadExercise".
            DrarivioDownloadService downloadService = 
                    new DrarivioDownloadService(manifestID,"", getAdv(DWLD_ADV));

            // The service starts its own thread in its constructor, so the transfer is already
            // running when the handle is returned.
            int hashcode = downloadService.hashCode();
            downloadThreadHashMap.put(new Integer(hashcode), 
                                      downloadService);

            return hashcode;
        }
        else
        {
            return -1;
        }
    }
    /**
     * downloadManifest
     *
     * @param  manifestID  the manifest to download
     * @param type
     *
     * @return             the handle of the download, -1 if the network is
     *                     not initialized
     */
    public int downloadManifest(String manifestID, String type)
      {
          if (drarivioNetIsInitialized)
          {
              DrarivioDownloadService downloadService = 
                      new DrarivioDownloadService(manifestID, type,getAdv(DWLD_ADV));

              int hashcode = downloadService.hashCode();
              downloadThreadHashMap.put(new Integer(hashcode), 
                                        downloadService);

              return hashcode;
          }
          else
          {
              return -1;
          }
      }
     
    /**
     * getDownloadStatus
     *
     * @param key Hashcode to reference the thread
     *
     * @return    the download status, -1 if unknown or not initialized
     */
    public int getDownloadStatus(int key)
    {
        // -1 covers both an uninitialized network and an unknown handle.
        if (drarivioNetIsInitialized)
        {
            DrarivioDownloadService downloadService = 
                (DrarivioDownloadService) downloadThreadHashMap.get(new Integer(key));

            int percentComplete;

            if (downloadService != null)
            {
              percentComplete = downloadService.getDownloadStatus();
            }
            else
            {
              percentComplete = -1;
            }
            return percentComplete;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Gets the xml blob downloaded for the manifestID
     * getDownloadXML is called once the download bar indicates the download
     * is complete. 
     *
     * @return xml blob for the download
     */
    public String getDownloadXML(int key)
    {
        String returnXML = null;
        // Errors come back as plain text rather than XML, so callers must tell the two apart.
        if (drarivioNetIsInitialized)
        { 
          DrarivioDownloadService downloadService = 
              (DrarivioDownloadService) downloadThreadHashMap.get(new Integer(key));

          if (downloadService != null)
          {
            returnXML = downloadService.getDownloadXML();
          }
          else
          {
              returnXML = "service handle is unknown";
          }
        }
        else
        {
            returnXML = "service is not initialized";
        }
        return returnXML;
    }
    /**
     * getTranslationXML
     *
     * @param key Hashcode to reference the thread
     * @return    the translation xml, or an error text
     */
    public String getTranslationXML(int key)
      {
                  String returnXML = null;
          if (drarivioNetIsInitialized)
          {
            DrarivioDownloadService downloadService = 
                (DrarivioDownloadService) downloadThreadHashMap.get(new Integer(key));
             
            if (downloadService != null)
            {
              returnXML = downloadService.getTranslationXML();
            }
            else
            {
                returnXML = "service handle is unknown";
            }
          }
          else
          {
              returnXML = "service is not initialized";
          }
          return returnXML;
      }
    
    /**
     * Determines if the download is done
     *
     * @param  key  an int for referencing the download object 
     * being requested 
     * @return 1 complete , 0 not complete, -1 unknown, not initialized or failed
     */
    public int isDownloadXMLDone(int key)
    {
         if (drarivioNetIsInitialized)
         {
            DrarivioDownloadService downloadService = 
                (DrarivioDownloadService) downloadThreadHashMap.get(new Integer(key));

             int done;

             if (downloadService != null)
             {
               done = downloadService.isDone();
             }
             else
             {
               done = -1;
             }
             return done;
         }
         else
         {
             return -1;
         }
    }
    
    /*
     cancelDownload
     Cancels the download request
     @param key Hashcode to reference the thread
     @return 1 if cancel download succeeded else -1
    */
    public int cancelDownload(int key)
    {
       if (drarivioNetIsInitialized)
        {
           DrarivioDownloadService downloadService = 
               (DrarivioDownloadService) downloadThreadHashMap.get(new Integer(key));
          
           if (downloadService != null)
           {
             downloadService.cancelDownload();
             return 1;
           }
           else
           {
             return -1; 
           }
        }
        else
        {
            return -1;
        }
     
    }

    /**
     * getAdv
     *
     * @param  advertisementSearchString  name of the advertisement
     *
     * @return                            the discovered advertisement
     */
    private Advertisement getAdv(String advertisementSearchString)
    {
        // dscAdv is assigned only by discoverSvcAdv, at the end of a successful startDrarivioNet.
        return dscAdv.getAdv(advertisementSearchString);
    }
    
    /**
     * discoverSvcAdv
     */
    private void discoverSvcAdv()
    {
     dscAdv = new DiscoverAdvertisement(MSG_ADV, QRY_ADV, UPLD_ADV, DWLD_ADV); 
    }

    /**
     * generateNewPeerID
     *
     * @return    1 on success, -1 on failure
     */
    private int generateNewPeerID()
    {
        // Each start writes .jxta/PlatformConfig from the classpath template with a freshly
        // generated peer ID, so the peer ID changes on every successful start. Only IOException is
        // caught; any other exception propagates out of startDrarivioNet.
        try
        {
            //first load the platform config template 
            ClassLoader classLoader = 
                    DrarivioClientNetwork.class.getClassLoader();
            InputStream inputStream = 
                    classLoader.getResourceAsStream(".jxta/PlatformConfig.master");
            StructuredDocument structuredDocument = 
                    StructuredDocumentFactory.newStructuredDocument(MimeMediaType.XMLUTF8, 
                                                                    inputStream);
            inputStream.close();

            //create the new configuration
            PlatformConfig platformConfig = 
                    (PlatformConfig) AdvertisementFactory.newAdvertisement((XMLElement) structuredDocument);
            // The new peer ID is created within the net peer group, which is why
            // createNetPeerGroup must run first.
            platformConfig.setPeerID(IDFactory.newPeerID(netPeerGroup.getPeerGroupID()));

            //write the file out to PlatformConfig
            File jxtaDir = new File(".jxta");
            File newConfig = new File(jxtaDir, "PlatformConfig");
            // The result of delete is ignored. FileOutputStream creates or truncates the file in
            // any case.
            newConfig.delete();

            OutputStream outputStream = new FileOutputStream(newConfig);
            Document xmlDocument = platformConfig.getDocument(MimeMediaType.XMLUTF8);
            xmlDocument.sendToStream(outputStream);
            outputStream.close();
            appLogger.debug("Generated new Peer ID");

            return 1;
        }
        catch (IOException e)
        {
            appLogger.error("fatal error : Problem creating new PlatformConfig");
            appLogger.error(e.getMessage());

            StackTraceElement[] stacktrace = e.getStackTrace();

            for (int i = 0; i < stacktrace.length; i++)
            {
                appLogger.error(stacktrace[i].toString());
            }

            return -1;
        }
    }
    
    /**
     * createNetPeerGroup
     *
     * @return    1 on success, -1 on failure
     */
    @SuppressWarnings("deprecation")
	private int createNetPeerGroup()
    {
        // Reads .jxta/netpg.properties from the working directory. Any exception returns -1, such
        // as a missing file, a missing NetPeerGroupID (new URI(null) throws NullPointerException)
        // or an ID that is not a PeerGroupID.
        try
        {
            Properties props = new Properties();
            InputStream propsStream = new FileInputStream(".jxta/netpg.properties");
            props.load(propsStream);
            propsStream.close();

            String peerGroupIDString = props.getProperty("NetPeerGroupID");
            appLogger.debug("The peer group id stored in netpg.properties is :" 
                            + peerGroupIDString);

            PeerGroupID peerGroupID = 
                    (PeerGroupID) IDFactory.fromURI(new URI(peerGroupIDString));
            appLogger.debug("Setting the id");
            // The factory settings must be made before newNetPeerGroup so the group is created
            // with this ID, name and description.
            PeerGroupFactory.setNetPGID(peerGroupID);
            PeerGroupFactory.setNetPGName(props.getProperty("NetPeerGroupName"));
            PeerGroupFactory.setNetPGDesc(props.getProperty("NetPeerGroupDesc"));
                
            // JXTA 2.5 checks the specification version of java.lang, which Java 9 and later
            // leave empty: define java.lang with the running version in JXTA's class loader.
            if (Package.getPackage("java.lang").getSpecificationVersion() == null)
            {
                Method definePackage = ClassLoader.class.getDeclaredMethod("definePackage", String.class,
                        String.class, String.class, String.class, String.class, String.class, String.class, URL.class);
                definePackage.setAccessible(true);
                String version = System.getProperty("java.specification.version");
                definePackage.invoke(PeerGroupFactory.class.getClassLoader(), "java.lang", null, version,
                                     null, null, version, null, null);
            }
            appLogger.debug("Starting JXTA Platform...");
            netPeerGroup = PeerGroupFactory.newNetPeerGroup();
            appLogger.debug("Platform started");
        }
        catch (Exception e)
        {
            appLogger.error("Failed to set private peergroup parameters");
            appLogger.error(e.getMessage());

            StackTraceElement[] stacktrace = e.getStackTrace();

            for (int i = 0; i < stacktrace.length; i++)
            {
                appLogger.error(stacktrace[i].toString());
            }

            return -1;
        }
        // A null group from the factory is treated as failure too.
        if (netPeerGroup == null)
        {
            return -1;
        }
        else
        {
            return 1;
        }
    }       
    

    //Something that may be useful else where for accessing peergroup
    //stuff
    protected static PeerGroup getNetPeerGroup()
    {
        // This is null until createNetPeerGroup succeeds. DrarivioDiscoveryRequestSender
        // dereferences it in its constructor.
        return netPeerGroup;
    }
 }
