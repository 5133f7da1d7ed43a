/*
 * Writes seeded random files into the content folder, uploads them through the shared client,
 * deletes them, and downloads them back for a byte comparison. It also checks how the client
 * refuses an empty, missing or outside-folder file name, and cancels transfers midway. Where the
 * client gives no direct answer, the tests count lines in the provider's log instead. The awaitEnd
 * helper polls the done flag every 50 ms for up to a minute and feeds the other checks.
 */
package com.drarivio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

/**
 * Uploads and downloads through the joined client and the stand-in provider, in the content folder.
 */
public class TransferTest
{
    /**
     * Relative to the working directory; uploads read their files from here and downloads write
     * them back here.
     */
    private final File content = new File("content");
    private final File outside = new File("target/outside-content.bin");

    /**
     * Deletes the fixed file names after every test, so a leftover file cannot satisfy the next
     * test's byte or existence checks.
     */
    @After
    public void removeFiles()
    {
        for (String name : new String[] { "sound.bin", "text.txt", "big.bin" })
        {
            new File(content, name).delete();
        }
        outside.delete();
    }

    @Test
    public void uploadsFilesThenDownloadsTheExerciseAndItsManifest() throws Exception
    {
        DrarivioClientNetwork client = JoinedClient.get();
        // The log accumulates over the whole run, so the counts are taken first and the waits at
        // the end need lines beyond them.
        int uploadsClosed = JoinedClient.providerLines("upload closed by client");
        int downloadsClosed = JoinedClient.providerLines("download closed by client");
        // 100000 bytes, seeded by the size, so the same size always yields the same content.
        byte[] sound = write("sound.bin", 100000);
        write("text.txt", 10);
        String xml = "<exercise><title>upload test</title></exercise>";
        int upload = client.upload(xml, new String[] { "sound.bin", "text.txt" });
        String manifest = JoinedClient.uploadReply(client, upload);
        // Once the reply has arrived, upload progress reads 100.
        assertEquals(100, client.getUploadStatus(upload));
        String id = JoinedClient.manifestID(manifest);

        // Deleted so the download has to recreate the file; the byte comparison then shows it came
        // back over the network.
        new File(content, "sound.bin").delete();
        int download = client.downloadExercise(id);
        awaitDownload(client, download);
        assertEquals(100, client.getDownloadStatus(download));
        // The translation XML is the exercise XML sent with the upload, which the provider stored
        // as upload.xml.
        assertEquals(xml, client.getTranslationXML(download));
        assertArrayEquals(sound, Files.readAllBytes(new File(content, "sound.bin").toPath()));

        new File(content, "sound.bin").delete();
        // A manifest download of type exercise returns the upload reply unchanged and restores the
        // file as well. Only sound.bin is compared, because the provider's download sends just the
        // first stored file.
        download = client.downloadManifest(id, "exercise");
        awaitDownload(client, download);
        assertEquals(manifest, client.getDownloadXML(download));
        assertArrayEquals(sound, Files.readAllBytes(new File(content, "sound.bin").toPath()));
        // One upload and two downloads above must each end with the client closing its socket,
        // which the provider logs.
        JoinedClient.awaitProviderLines("upload closed by client", uploadsClosed + 1);
        JoinedClient.awaitProviderLines("download closed by client", downloadsClosed + 2);
    }

    @Test
    public void uploadsALessonManifestAndDownloadsIt() throws Exception
    {
        DrarivioClientNetwork client = JoinedClient.get();
        // A manifest upload carries no files; its reply holds the new manifest ID.
        String manifest = JoinedClient.uploadReply(client, client.uploadManifest("<lesson>lesson test</lesson>", "lesson"));
        int download = client.downloadManifest(JoinedClient.manifestID(manifest), "lesson");
        awaitDownload(client, download);
        assertEquals(manifest, client.getDownloadXML(download));
    }

    @Test
    public void refusesAnEmptyOrMissingFirstFileAndFailsOnAMissingLaterOne() throws Exception
    {
        DrarivioClientNetwork client = JoinedClient.get();
        // An empty name and a missing first file are refused at once with -2 and no handle. A
        // missing later file still gets a handle, whose upload then ends with -1.
        assertEquals(-2, client.upload("<exercise/>", new String[] { "" }));
        assertEquals(-2, client.upload("<exercise/>", new String[] { "missing.bin" }));
        write("text.txt", 10);
        int upload = client.upload("<exercise/>", new String[] { "text.txt", "missing.bin" });
        assertEquals(-1, awaitEnd(client, upload, true));
    }

    @Test
    public void cancelsUploadsAndDownloads() throws Exception
    {
        DrarivioClientNetwork client = JoinedClient.get();
        // Three million bytes make the transfer long enough for the 2 ms polling to catch it after
        // progress has started.
        write("big.bin", 3000000);
        String id = JoinedClient.manifestID(JoinedClient.uploadReply(client, client.upload("<exercise/>", new String[] { "big.bin" })));
        new File(content, "big.bin").delete();

        int download = client.downloadExercise(id);
        // Waits without a deadline until some download progress is reported, so the cancel lands
        // during the transfer.
        while (client.getDownloadStatus(download) == 0)
        {
            Thread.sleep(2);
        }
        assertEquals(0, client.isDownloadXMLDone(download));
        // A live handle cancels with 1, and afterwards the done flag also reads 1. Progress stays
        // below 100, and no file is left in the content folder.
        assertEquals(1, client.cancelDownload(download));
        assertEquals(1, awaitEnd(client, download, false));
        assertTrue(client.getDownloadStatus(download) < 100);
        assertFalse(new File(content, "big.bin").exists());

        write("big.bin", 3000000);
        int upload = client.upload("<exercise/>", new String[] { "big.bin" });
        while (client.getUploadStatus(upload) == 0)
        {
            Thread.sleep(2);
        }
        assertEquals(0, client.isUploadXMLDone(upload));
        // Counted before the cancel, so the wait below needs a new end-of-stream line from the
        // provider.
        int uploadsEnded = JoinedClient.providerLines("upload: java.io.EOFException");
        assertEquals(1, client.cancelUpload(upload));
        // the server sees the upload end, and reads no more names or lengths
        JoinedClient.awaitProviderLines("upload: java.io.EOFException", uploadsEnded + 1);
        // The status is read between two one-second pauses; equal values show progress stopped
        // after the cancel.
        Thread.sleep(1000);
        int status = client.getUploadStatus(upload);
        Thread.sleep(1000);
        assertEquals(status, client.getUploadStatus(upload));
        assertTrue(status < 100);

        // Handles one past the latest ones are expected to be unknown and to answer -1.
        assertEquals(-1, client.cancelUpload(upload + 1));
        assertEquals(-1, client.cancelDownload(download + 1));
    }

    @Test
    public void refusesAFileNameOutsideTheContentFolder() throws Exception
    {
        DrarivioClientNetwork client = JoinedClient.get();
        // Writes 1000 zero bytes under target; the relative name built below reaches that file
        // from the content folder.
        Files.write(outside.toPath(), new byte[1000]);
        String name = ".." + File.separator + "target" + File.separator + outside.getName();
        String id = JoinedClient.manifestID(JoinedClient.uploadReply(client, client.upload("<exercise/>", new String[] { name })));
        outside.delete();

        // The upload was accepted and its file then deleted. The download is expected to end with
        // -1 and put status -1 in its XML, and no file may reappear outside the content folder.
        int download = client.downloadExercise(id);
        assertEquals(-1, awaitEnd(client, download, false));
        assertTrue(client.getDownloadXML(download).contains("<status>-1</status>"));
        assertFalse(outside.exists());
    }

    private byte[] write(String name, int size) throws Exception
    {
        byte[] data = new byte[size];
        // Seeded with the size, so each call with that size writes identical bytes.
        new Random(size).nextBytes(data);
        Files.write(new File(content, name).toPath(), data);
        return data;
    }

    private static void awaitDownload(DrarivioClientNetwork client, int handle) throws Exception
    {
        // Success means the done flag reached 1 within the minute.
        assertEquals(1, awaitEnd(client, handle, false));
    }

    /**
     * What isUploadXMLDone or isDownloadXMLDone answers once it is no longer 0, or 0 after a minute.
     */
    private static int awaitEnd(DrarivioClientNetwork client, int handle, boolean upload) throws Exception
    {
        // Sleeps before the first read, so it always waits at least 50 ms; 0 is returned only if
        // the minute passes.
        long end = System.currentTimeMillis() + 60000;
        int done = 0;
        while (done == 0 && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
            done = upload ? client.isUploadXMLDone(handle) : client.isDownloadXMLDone(handle);
        }
        return done;
    }
}
