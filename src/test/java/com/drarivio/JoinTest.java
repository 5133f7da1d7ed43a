/*
 * Checks two things against the shared client from JoinedClient. First, that joining and starting
 * the four services each answer 1. Second, that two threads asking one DiscoverAdvertisement for
 * the same pipe name at the same moment both receive an advertisement carrying that name.
 */
package com.drarivio;

import static org.junit.Assert.assertEquals;

import net.jxta.document.Advertisement;
import net.jxta.protocol.PipeAdvertisement;

import org.junit.Test;

public class JoinTest
{
    @Test
    public void joinsTheStandInAndStartsTheServices() throws Exception
    {
        DrarivioClientNetwork client = JoinedClient.get();
        // JoinedClient.get has already called startDrarivioNet once and asserted 1, so this second
        // call on the joined client must answer 1 as well.
        assertEquals(1, client.startDrarivioNet());
        assertEquals(1, client.startMessagingService());
        assertEquals(1, client.startQueryService());
        assertEquals(1, client.startUploadService());
        assertEquals(1, client.startDownloadService());
    }

    @Test
    public void everyCallerWaitingForAnAdvertisementGetsIt() throws Exception
    {
        // discoveries share the advertisement they find: the client's own ends with the download pipe
        JoinedClient.get().downloadManifest("no-such-manifest", "lesson");
        final String name = "DrarivioNet:DrarivioPipe:OMICRON1";
        // Takes the wanted name plus three more pipe names; both callers below ask only for the
        // first.
        final DiscoverAdvertisement discovery = new DiscoverAdvertisement(name, "DrarivioNet:DrarivioPipe:ORION1",
                "DrarivioNet:DrarivioPipe:ZETA1", "DrarivioNet:DrarivioPipe:CORVUS1");
        // One slot per caller; a slot stays null if its thread has not finished within the join
        // timeout, and the cast and getName below then fail the test.
        final Advertisement[] found = new Advertisement[2];
        Thread[] callers = new Thread[2];
        for (int i = 0; i < callers.length; i++)
        {
            final int caller = i;
            callers[i] = new Thread()
            {
                public void run()
                {
                    found[caller] = discovery.getAdv(name);
                }
            };
            // Daemon threads, so a caller still blocked in getAdv after its join times out cannot
            // keep the test JVM alive.
            callers[i].setDaemon(true);
            callers[i].start();
        }
        for (Thread caller : callers)
        {
            // Each join waits at most 30 s.
            caller.join(30000);
        }
        assertEquals(name, ((PipeAdvertisement) found[0]).getName());
        assertEquals(name, ((PipeAdvertisement) found[1]).getName());
    }
}
