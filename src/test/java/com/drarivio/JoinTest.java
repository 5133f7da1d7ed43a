package com.drarivio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JoinTest
{
    @Test
    public void joinsTheStandInAndStartsTheServices() throws Exception
    {
        DrarivioClientNetwork client = JoinedClient.get();
        assertEquals(1, client.startDrarivioNet());
        assertEquals(1, client.startMessagingService());
        assertEquals(1, client.startQueryService());
        assertEquals(1, client.startUploadService());
        assertEquals(1, client.startDownloadService());
    }
}
