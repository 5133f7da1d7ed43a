/*
 * Starts the DrarivioProviderStub process once, waits for it to print ready, then joins one client
 * that every test shares. The remaining helpers poll either the provider's log file or the
 * client's upload state against a deadline, and report failure through JUnit asserts.
 */
package com.drarivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

/**
 * JXTA runs one platform per JVM: the tests share one client, joined once to the stand-in provider,
 * which runs in a JVM of its own (stubs/DrarivioProviderStub) and is stopped when the tests end.
 */
final class JoinedClient
{
    private static DrarivioClientNetwork client;
    private static int firstStart;

    /**
     * Synchronized, so tests calling it from several threads still start only one provider process
     * and one client.
     */
    static synchronized DrarivioClientNetwork get() throws Exception
    {
        if (client == null)
        {
            File log = new File("target/provider.log");
            // The child JVM runs with this JVM's classpath, reads .jxta/netpg.properties and uses
            // target/provider as its home. Its output and errors both go to the log, which the
            // helpers below read. The --add-opens lets the provider's reflective call to
            // ClassLoader.definePackage pass on Java 9 and later.
            final Process provider = new ProcessBuilder(
                    new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                    "-cp", System.getProperty("java.class.path"),
                    "DrarivioProviderStub", ".jxta/netpg.properties", "target/provider")
                    .redirectErrorStream(true).redirectOutput(log).start();
            // Destroys the child process when the test JVM exits, since nothing else stops it.
            Runtime.getRuntime().addShutdownHook(new Thread()
            {
                public void run()
                {
                    provider.destroy();
                }
            });
            long end = System.currentTimeMillis() + 60000;
            // Polls every 200 ms. It stops once the log holds a line "ready" after some earlier
            // output, once the process has died, or after 60 s; in every case it goes on to join.
            while (!new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("\nready")
                   && provider.isAlive() && System.currentTimeMillis() < end)
            {
                Thread.sleep(200);
            }
            client = new DrarivioClientNetwork();
            // Only the first result is kept; every later get asserts it, so a failed join fails
            // every test, not only the first.
            firstStart = client.startDrarivioNet();
        }
        assertEquals("first startDrarivioNet", 1, firstStart);
        return client;
    }

    /**
     * Waits up to 20 s until the stand-in provider's output holds the line at least count times.
     */
    static void awaitProviderLines(String line, int count) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 100 ms for up to 20 s, then counts once more, so the assert sees the latest
        // log and names the line on failure.
        while (providerLines(line) < count && System.currentTimeMillis() < end)
        {
            Thread.sleep(100);
        }
        assertTrue(line, providerLines(line) >= count);
    }

    static int providerLines(String line) throws Exception
    {
        int count = 0;
        for (String printed : Files.readAllLines(new File("target/provider.log").toPath()))
        {
            // Only whole lines equal to the text count; a line merely containing it does not.
            count += printed.equals(line) ? 1 : 0;
        }
        return count;
    }

    static String uploadReply(DrarivioClientNetwork client, int handle) throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        // Polls every 50 ms for up to 60 s until the upload reports done (1); other values keep it
        // waiting until the deadline.
        while (client.isUploadXMLDone(handle) != 1 && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        assertEquals(1, client.isUploadXMLDone(handle));
        return client.getUploadReply(handle);
    }

    static String manifestID(String manifest)
    {
        assertTrue(manifest, manifest.contains("<manifestID>"));
        // 12 is the length of "<manifestID>", so "<manifestID>abc</manifestID>" gives "abc"; the
        // first pair of tags wins.
        return manifest.substring(manifest.indexOf("<manifestID>") + 12, manifest.indexOf("</manifestID>"));
    }
}
