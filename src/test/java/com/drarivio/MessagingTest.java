/*
 * Covers the pipe-based calls. It sends a message and runs searches through the shared client and
 * the provider process, comparing the replies. It drives DrarivioMessagingService with proxy pipe
 * services that record each pipe timeout and pipe call in order. It also checks getErrorXML
 * directly on an empty subclass.
 */
package com.drarivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jxta.pipe.OutputPipe;
import net.jxta.pipe.PipeService;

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
        // The expected reply keeps the request up to its </header>, adds status 0, empties the
        // content and closes with the request's outer tag, followed by a newline.
        assertEquals("<MessageRequest>\n<header><from>tester</from>\t<status>0</status>\n\t</header>\n"
                     + "\t<content/>\n</MessageRequest>\n", reply);
    }

    @Test
    public void sendQueryFindsTheManifestsWhoseXmlHoldsTheText() throws Exception
    {
        DrarivioClientNetwork client = JoinedClient.get();
        // The nanoTime suffix keeps the word unique, so uploads left in target/provider by earlier
        // runs cannot match it.
        String word = "word" + System.nanoTime();
        String id = JoinedClient.manifestID(JoinedClient.uploadReply(client,
                client.uploadManifest("<lesson><title>" + word + "</title></lesson>", "lesson")));
        assertTrue(client.sendQuery("<SearchRequest><header/><content>" + word + "</content></SearchRequest>")
                   .contains(id));
        // Prefixing x gives text held by no stored upload, so the result must contain no manifest
        // at all.
        assertFalse(client.sendQuery("<SearchRequest><header/><content>x" + word + "</content></SearchRequest>")
                    .contains("<manifestID>"));
    }

    @Test
    public void eachMessageClosesItsPipeAndRetriesFromTheFirstTimeout() throws Exception
    {
        // Called only so the JXTA platform is joined; the service itself gets null and a proxy
        // pipe service below.
        JoinedClient.get();
        DrarivioMessagingService service = new DrarivioMessagingService(null);
        // Receives, in order, the timeout passed to each pipe creation attempt and the name of
        // each method called on the returned pipe.
        final List<Object> calls = new ArrayList<Object>();
        final OutputPipe pipe = (OutputPipe) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { OutputPipe.class }, new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] args)
                    {
                        calls.add(method.getName());
                        // send answers false so the message fails after the pipe exists; close and
                        // other methods answer null.
                        return method.getName().equals("send") ? Boolean.FALSE : null;
                    }
                });
        // the second attempt makes a pipe, every other attempt fails
        service.pipeService = (PipeService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { PipeService.class }, new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] args) throws IOException
                    {
                        // Records the second argument, which the expected list shows to be the
                        // creation timeout in milliseconds.
                        calls.add(args[1]);
                        if (calls.size() != 2)
                        {
                            throw new IOException("no pipe");
                        }
                        return pipe;
                    }
                });
        String request = "<MessageRequest><header/><content>hello</content></MessageRequest>";
        // First message: the 7000 ms attempt throws and the 14000 ms attempt returns the pipe.
        // send then fails, which gives the -102 error XML, and the pipe is still closed.
        assertTrue(service.sendMessage(request).contains("<status>-102</status>"));
        // Second message: the timeouts start again at 7000. The 14000 and 42000 ms attempts also
        // throw, because calls.size() is no longer 2, and after these three failures the answer is
        // "".
        assertEquals("", service.sendMessage(request));
        assertEquals(Arrays.<Object> asList(7000L, 14000L, "send", "close", 7000L, 14000L, 42000L), calls);
    }

    @Test
    public void errorXmlKeepsTheHeaderAndClosesWithTheRequestsTag() throws Exception
    {
        JoinedClient.get();
        // The empty body only makes an instance, so getErrorXML can be reached without a pipe.
        DrarivioJxtaPipeBasedService service = new DrarivioJxtaPipeBasedService()
        {
        };
        // The header is kept up to </header>, the status and an empty content are added, and the
        // request's outer tag closes it; unlike the sendMessage reply, no newline follows.
        assertEquals("<SearchRequest><header><from>a</from>\t<status>-102</status>\n\t</header>\n"
                     + "\t<content/>\n</SearchRequest>",
                     service.getErrorXML("<SearchRequest><header><from>a</from></header><content>q</content>"
                                         + "</SearchRequest>", -102));
    }
}
