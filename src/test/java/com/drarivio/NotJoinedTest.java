/*
 * Uses fresh clients that never join the network. It checks what isConnectedToInternet answers for
 * a host given through the drarivio.host system property. It also checks the fixed answer each
 * other call gives before startDrarivioNet has succeeded.
 */
package com.drarivio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * What the client answers without the network: the reachability check, and every call made before
 * startDrarivioNet has succeeded.
 */
public class NotJoinedTest
{
    @Test
    public void reachabilityAnswersOneForAnAnsweringHostAndZeroOtherwise()
    {
        DrarivioClientNetwork client = new DrarivioClientNetwork();
        try
        {
            // The loopback address is expected to answer 1, while a name under .invalid never
            // resolves and is expected to answer 0, so neither case needs outside network access.
            System.setProperty("drarivio.host", "127.0.0.1");
            assertEquals(1, client.isConnectedToInternet());
            System.setProperty("drarivio.host", "no-such-host.invalid");
            assertEquals(0, client.isConnectedToInternet());
        }
        finally
        {
            // Cleared in finally, so later tests in the same JVM see no override even when an
            // assert above fails.
            System.clearProperty("drarivio.host");
        }
    }

    @Test
    public void callsBeforeStartAnswerAsTheirCommentsSay()
    {
        DrarivioClientNetwork client = new DrarivioClientNetwork();
        // Handle-based calls are expected to give -1, and the text calls give "". Upload reply and
        // download XML answer with different messages; handle 42 comes from no earlier call.
        assertEquals(-1, client.startMessagingService());
        assertEquals(-1, client.startQueryService());
        assertEquals(-1, client.startUploadService());
        assertEquals(-1, client.startDownloadService());
        assertEquals("", client.sendMessage("<MessageRequest/>"));
        assertEquals("", client.sendQuery("<SearchRequest/>"));
        assertEquals(-1, client.upload("<exercise/>", new String[] { "a.bin" }));
        assertEquals(-1, client.uploadManifest("<lesson/>", "lesson"));
        assertEquals(-1, client.getUploadStatus(42));
        assertEquals(-1, client.isUploadXMLDone(42));
        assertEquals("service handle is unknown", client.getUploadReply(42));
        assertEquals(-1, client.cancelUpload(42));
        assertEquals(-1, client.downloadExercise("m"));
        assertEquals(-1, client.downloadManifest("m", "lesson"));
        assertEquals(-1, client.getDownloadStatus(42));
        assertEquals(-1, client.isDownloadXMLDone(42));
        assertEquals("service is not initialized", client.getDownloadXML(42));
        assertEquals("service is not initialized", client.getTranslationXML(42));
        assertEquals(-1, client.cancelDownload(42));
    }
}
