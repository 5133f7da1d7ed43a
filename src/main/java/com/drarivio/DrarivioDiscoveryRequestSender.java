package com.drarivio;

import net.jxta.discovery.DiscoveryEvent;
import net.jxta.discovery.DiscoveryListener;
import net.jxta.discovery.DiscoveryService;
import net.jxta.document.Advertisement;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Polls for a named advertisement every 3 seconds until stopped. Each discovery event builds a new
 * DrarivioResponseHandler, which replaces the previous one.
 */
public class DrarivioDiscoveryRequestSender implements DiscoveryListener
{  
  //~ Instance fields ----------------------------------------------

  private volatile boolean sendRequests = true;
  private Logger appLogger; 
  private DiscoveryService discoveryService;
  private String advertisementSearchString;
  private DrarivioResponseHandler responseHandler;
  //~ Constructors -------------------------------------------------

  /**
   * Creates a new DrarivioDiscoveryRequestSender object.
   *
   * @param  advertisementSearchString  name of the advertisement to look for
   */
  public DrarivioDiscoveryRequestSender(String advertisementSearchString)
  {
    appLogger = Logger.getLogger(DrarivioDiscoveryRequestSender.class.getName());

    appLogger.setLevel(Level.INFO); 
    DOMConfigurator.configure("log4jconfig.xml");

    // Throws NullPointerException if the network peer group has not been created yet.
    discoveryService = DrarivioClientNetwork.getNetPeerGroup()
                                          .getDiscoveryService();

    this.advertisementSearchString = advertisementSearchString;
  }

  //~ Methods ------------------------------------------------------

  /**
   * sendRequests
   */
  public void sendRequests()
  {
    discoveryService.addDiscoveryListener(this);
    appLogger.debug("Added Discovery Listener, about to start sending " +
                    "requests");

    // This blocks the calling thread until stopSendingRequests is called from elsewhere. The
    // argument 5 limits the advertisements returned per responding peer.
    while (sendRequests)
    {
      discoveryService.getRemoteAdvertisements(null, DiscoveryService.ADV, 
                                               "Name", 
                                               advertisementSearchString, 5, 
                                               null);

      try
      {
        // An interruption is only logged and the loop goes on.
        Thread.sleep(3000);
      }
      catch (Exception e)
      {
        appLogger.error("Problem with sleep");
        appLogger.error(e.getMessage());

        StackTraceElement[] stacktrace = e.getStackTrace();

        for (int i = 0; i < stacktrace.length; i++)
        {
          appLogger.error(stacktrace[i].toString());
        }
      }
    }

    appLogger.debug("No more requests, I'm done");
  }

  /**
   * stopSendingRequests
   */
  public void stopSendingRequests()
  {
    appLogger.debug("stopping sending requests");
    sendRequests = false;
  }

  /**
   * discoveryEvent
   *
   * @param  event  the discovery response
   */
  public void discoveryEvent(DiscoveryEvent event)
  {
    appLogger.debug("Got discovery event");
    responseHandler = new DrarivioResponseHandler(event, this, advertisementSearchString);
  }

  public void deregisterEventHandler()
  {
   appLogger.debug("removing discovery listener");
   discoveryService.removeDiscoveryListener(this);
  }
  /**
   * getAdv
   *
   * @return    the advertisement found by the response handler
   */
  public Advertisement getAdv()
  {
    // Before the first discovery event responseHandler is null, so this throws
    // NullPointerException.
    return responseHandler.getAdv();
  }

}
