package com.drarivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Messages and searches through the joined client and the stand-in provider, and the error XML that
 * the pipe based services build from a request.
 */
public class MessagingTest
{
    @Test
    public void sendMessageReturnsTheConfirmationBuiltFromTheRequest() throws Exception
    {
        String reply = JoinedClient.get().sendMessage(
                "<MessageRequest>\n<header><from>tester</from></header>\n<content>hello</content>\n</MessageRequest>");
        assertEquals("<MessageRequest>\n<header><from>tester</from>\t<status>0</status>\n\t</header>\n"
                     + "\t<content/>\n</MessageRequest>\n", reply);
    }

    @Test
    public void sendQueryFindsTheManifestsWhoseXmlHoldsTheText() throws Exception
    {
        DrarivioClientNetwork client = JoinedClient.get();
        String word = "word" + System.nanoTime();
        String id = JoinedClient.manifestID(JoinedClient.uploadReply(client,
                client.uploadManifest("<lesson><title>" + word + "</title></lesson>", "lesson")));
        assertTrue(client.sendQuery("<SearchRequest><header/><content>" + word + "</content></SearchRequest>")
                   .contains(id));
        assertFalse(client.sendQuery("<SearchRequest><header/><content>x" + word + "</content></SearchRequest>")
                    .contains("<manifestID>"));
    }

    @Test
    public void errorXmlKeepsTheHeaderAndClosesWithTheRequestsTag() throws Exception
    {
        JoinedClient.get();
        DrarivioJxtaPipeBasedService service = new DrarivioJxtaPipeBasedService()
        {
        };
        assertEquals("<SearchRequest><header><from>a</from>\t<status>-102</status>\n\t</header>\n"
                     + "\t<content/>\n</SearchRequest>",
                     service.getErrorXML("<SearchRequest><header><from>a</from></header><content>q</content>"
                                         + "</SearchRequest>", -102));
    }
}
