import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.jxta.discovery.DiscoveryService;
import net.jxta.document.AdvertisementFactory;
import net.jxta.endpoint.Message;
import net.jxta.endpoint.MessageElement;
import net.jxta.endpoint.StringMessageElement;
import net.jxta.id.IDFactory;
import net.jxta.peergroup.PeerGroup;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.pipe.OutputPipe;
import net.jxta.pipe.PipeID;
import net.jxta.pipe.PipeMsgEvent;
import net.jxta.pipe.PipeMsgListener;
import net.jxta.pipe.PipeService;
import net.jxta.platform.NetworkConfigurator;
import net.jxta.platform.NetworkManager;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.socket.JxtaServerSocket;

/**
 * STAND-IN for the DrarivioNet rendezvous and service provider, which can't be had here. Not the real
 * provider: a small JXTA 2.5 rendezvous peer of the net peer group named in netpg.properties, on
 * 127.0.0.1:9711 only, with a JXTA home of its own. It publishes the four provider pipes and serves
 * them: messaging (OMICRON1) and query (ORION1) on input pipes, upload (ZETA1) and download (CORVUS1)
 * on JXTA server sockets. Messages, uploaded XML and files are kept in its home folder.
 *
 * Usage: DrarivioProviderStub [netpg.properties [home folder]], defaults .jxta/netpg.properties and
 * target/provider. Prints "ready" once the pipes are published; runs until it is stopped.
 */
public class DrarivioProviderStub
{
    private static final String PIPE_PREFIX = "DrarivioNet:DrarivioPipe:";

    private final PeerGroup group;
    private final File store;
    private final File messages;
    private final ExecutorService workers = Executors.newCachedThreadPool();

    public static void main(String[] args) throws Exception
    {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : ".jxta/netpg.properties"))
        {
            props.load(in);
        }
        File home = new File(args.length > 1 ? args[1] : "target/provider").getAbsoluteFile();
        PeerGroupID groupID = (PeerGroupID) IDFactory.fromURI(new URI(props.getProperty("NetPeerGroupID")));

        // JXTA 2.5 checks the specification version of java.lang, which Java 9 and later leave empty.
        if (Package.getPackage("java.lang").getSpecificationVersion() == null)
        {
            Method definePackage = ClassLoader.class.getDeclaredMethod("definePackage", String.class, String.class,
                    String.class, String.class, String.class, String.class, String.class, URL.class);
            definePackage.setAccessible(true);
            String version = System.getProperty("java.specification.version");
            definePackage.invoke(PeerGroup.class.getClassLoader(), "java.lang", null, version, null, null, version,
                                 null, null);
        }

        NetworkManager manager = new NetworkManager(NetworkManager.ConfigMode.RENDEZVOUS, "DrarivioProviderStub",
                                                    new File(home, ".jxta").toURI());
        manager.setUseDefaultSeeds(false);
        manager.setInfrastructureID(groupID);
        NetworkConfigurator config = manager.getConfigurator();
        config.setInfrastructureName(props.getProperty("NetPeerGroupName"));
        config.setInfrastructureDescriptionStr(props.getProperty("NetPeerGroupDesc"));
        config.setTcpInterfaceAddress("127.0.0.1");
        config.setTcpPort(9711);
        config.setTcpStartPort(-1);
        config.setTcpEndPort(-1);
        config.setTcpPublicAddress("127.0.0.1:9711", true);
        config.setHttpEnabled(false);
        config.setUseMulticast(false);
        config.clearRendezvousSeeds();
        config.clearRelaySeeds();

        new DrarivioProviderStub(manager.startNetwork(), home).serve();
        System.out.println("ready");
    }

    private DrarivioProviderStub(PeerGroup group, File home)
    {
        this.group = group;
        this.store = new File(home, "store");
        this.messages = new File(home, "messages.xml");
        store.mkdirs();
    }

    /**
     * Opens the four pipes, then publishes their advertisements now and every 30 seconds.
     */
    private void serve() throws Exception
    {
        final PipeAdvertisement[] advs = new PipeAdvertisement[4];
        String[] names = { "OMICRON1", "ORION1", "ZETA1", "CORVUS1" };
        for (int i = 0; i < names.length; i++)
        {
            advs[i] = pipeAdvertisement(PIPE_PREFIX + names[i], IDFactory.newPipeID(group.getPeerGroupID(),
                    MessageDigest.getInstance("SHA-256").digest(names[i].getBytes(StandardCharsets.UTF_8))));
        }
        PipeService pipes = group.getPipeService();
        pipes.createInputPipe(advs[0], new PipeReplier("ConfirmationMessage"));
        pipes.createInputPipe(advs[1], new PipeReplier("QueryResultMessage"));
        accept(new JxtaServerSocket(group, advs[2], 50, 0), true);
        accept(new JxtaServerSocket(group, advs[3], 50, 0), false);

        publish(advs);
        Thread publisher = new Thread("publisher")
        {
            public void run()
            {
                while (true)
                {
                    try
                    {
                        Thread.sleep(30000);
                        publish(advs);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };
        publisher.setDaemon(true);
        publisher.start();
    }

    private void publish(PipeAdvertisement[] advs) throws IOException
    {
        DiscoveryService discovery = group.getDiscoveryService();
        for (PipeAdvertisement adv : advs)
        {
            discovery.publish(adv);
            discovery.remotePublish(adv);
        }
    }

    private static PipeAdvertisement pipeAdvertisement(String name, PipeID id)
    {
        PipeAdvertisement adv = (PipeAdvertisement) AdvertisementFactory.newAdvertisement(
                PipeAdvertisement.getAdvertisementType());
        adv.setPipeID(id);
        adv.setName(name);
        adv.setType(PipeService.UnicastType);
        return adv;
    }

    /**
     * Accepts connections on its own thread and serves each on a worker thread.
     */
    private void accept(final JxtaServerSocket server, final boolean upload)
    {
        Thread acceptor = new Thread(upload ? "upload acceptor" : "download acceptor")
        {
            public void run()
            {
                while (true)
                {
                    try
                    {
                        final Socket socket = server.accept();
                        workers.execute(new Runnable()
                        {
                            public void run()
                            {
                                serveSocket(socket, upload);
                            }
                        });
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };
        acceptor.start();
    }

    private void serveSocket(Socket socket, boolean upload)
    {
        try
        {
            socket.setSoTimeout(60000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            in.readUTF();
            send(out, "Drarivio Provider");
            if (upload ? upload(in, out) : download(in, out))
            {
                // the client ends the exchange: wait for it to close, or for the timeout
                if (in.read() < 0)
                {
                    System.out.println((upload ? "upload" : "download") + " closed by client");
                }
            }
        }
        catch (IOException e)
        {
            System.out.println((upload ? "upload: " : "download: ") + e);
        }
        finally
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * "DbUpload", the XML, then "uploadDone" or "BinaryUpload" with the files. Stores them under a new
     * manifest ID, files by number, and answers with the manifest XML.
     */
    private boolean upload(DataInputStream in, DataOutputStream out) throws IOException
    {
        if (!in.readUTF().equals("DbUpload"))
        {
            return false;
        }
        String xml = in.readUTF();
        send(out, "XML received");
        List<String> names = new ArrayList<String>();
        List<byte[]> files = new ArrayList<byte[]>();
        if (in.readUTF().equals("BinaryUpload"))
        {
            int count = in.readInt();
            for (int i = 0; i < count; i++)
            {
                names.add(in.readUTF());
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                files.add(data);
            }
        }
        String id = UUID.randomUUID().toString();
        StringBuilder manifest = new StringBuilder("<manifest>\n\t<manifestID>").append(id).append("</manifestID>\n");
        for (String name : names)
        {
            manifest.append("\t<file>").append(escape(name)).append("</file>\n");
        }
        manifest.append("</manifest>");

        File tmp = new File(store, id + ".part");
        tmp.mkdirs();
        for (int i = 0; i < files.size(); i++)
        {
            Files.write(new File(tmp, "file" + i).toPath(), files.get(i));
        }
        Files.write(new File(tmp, "names").toPath(), names);
        Files.write(new File(tmp, "upload.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(tmp, "manifest.xml").toPath(), manifest.toString().getBytes(StandardCharsets.UTF_8));
        tmp.renameTo(new File(store, id));
        send(out, manifest.toString());
        return true;
    }

    /**
     * "Download", "DownloadExercise" or "DownloadLesson" and a manifest ID. An unknown ID, or a file
     * request for a manifest without files, closes the connection.
     */
    private boolean download(DataInputStream in, DataOutputStream out) throws IOException
    {
        String command = in.readUTF();
        String id = in.readUTF();
        if (id.endsWith(".part") || !Arrays.asList(store.list()).contains(id))
        {
            return false;
        }
        File dir = new File(store, id);
        if (command.equals("DownloadExercise") || command.equals("DownloadLesson"))
        {
            send(out, read(new File(dir, "manifest.xml")));
        }
        if (command.equals("Download") || command.equals("DownloadExercise"))
        {
            List<String> names = Files.readAllLines(new File(dir, "names").toPath());
            if (names.isEmpty())
            {
                return false;
            }
            byte[] data = Files.readAllBytes(new File(dir, "file0").toPath());
            send(out, read(new File(dir, "upload.xml")));
            send(out, names.get(0));
            out.writeInt(data.length);
            out.flush();
            if (!in.readUTF().equals("Begin transfer"))
            {
                return false;
            }
            out.write(data);
            out.flush();
        }
        return true;
    }

    /**
     * Takes the messages of one input pipe and replies to the pipe named in "PipeInfo" on a worker.
     */
    private class PipeReplier implements PipeMsgListener
    {
        private final String replyElement;

        PipeReplier(String replyElement)
        {
            this.replyElement = replyElement;
        }

        public void pipeMsgEvent(PipeMsgEvent event)
        {
            final Message message = event.getMessage();
            workers.execute(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        reply(message.getMessageElement("PipeInfo").toString(),
                              text(message.getMessageElement("MessageBody")));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }

        private void reply(String pipeInfo, String body) throws Exception
        {
            String answer;
            if (replyElement.equals("ConfirmationMessage"))
            {
                synchronized (messages)
                {
                    try (OutputStream log = new FileOutputStream(messages, true))
                    {
                        log.write((body + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                }
                answer = confirmation(body);
            }
            else
            {
                answer = search(between(body, "<content>", "</content>"));
            }
            PipeAdvertisement back = pipeAdvertisement("DrarivioClientPipe", (PipeID) IDFactory.fromURI(new URI(pipeInfo)));
            OutputPipe pipe = group.getPipeService().createOutputPipe(back, 20000);
            Message message = new Message();
            message.addMessageElement(new StringMessageElement(replyElement, answer, null));
            pipe.send(message);
            pipe.close();
        }
    }

    /**
     * The request's header with status 0, an empty content, closed with the request's outer tag.
     */
    static String confirmation(String request)
    {
        int header = request.indexOf("</header>");
        int tag = request.indexOf("Request>");
        String outer = request.substring(request.lastIndexOf('<', tag) + 1, tag + 8);
        return (header > 0 ? request.substring(0, header) : "") + "\t<status>0</status>\n\t</header>\n"
               + "\t<content/>\n</" + outer;
    }

    /**
     * The manifests of the stored uploads whose XML holds the text.
     */
    private String search(String text) throws IOException
    {
        StringBuilder result = new StringBuilder("<manifests>\n");
        String[] ids = store.list();
        Arrays.sort(ids);
        for (String id : ids)
        {
            File dir = new File(store, id);
            if (!id.endsWith(".part") && read(new File(dir, "upload.xml")).contains(text))
            {
                result.append(read(new File(dir, "manifest.xml"))).append("\n");
            }
        }
        return result.append("</manifests>").toString();
    }

    private static String between(String text, String start, String end)
    {
        int from = text.indexOf(start);
        int to = text.indexOf(end, from + 1);
        return from < 0 || to < 0 ? "" : text.substring(from + start.length(), to);
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String text(MessageElement element) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        element.sendToStream(bytes);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String read(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void send(DataOutputStream out, String text) throws IOException
    {
        out.writeUTF(text);
        out.flush();
    }
}
