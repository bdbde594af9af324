/*
 * Tests MinaClient against a local agent from LogAgentStub, started once on a free port. Each test
 * writes text to a temporary file and sends its path, so the agent's reply should equal that text.
 * The trust store is set before any client exists, so the client accepts the agent's certificate
 * from the same keystore.
 */
package adri.logviewer.agent.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import logagent.LogAgentStub;

public class MinaClientTest {

    private static int port;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startAgent() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", "stubs/agent.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // Port 0 binds any free port, and the bound port is shared by every test.
        port = LogAgentStub.start(0);
    }

    private String write(String text) throws Exception {
        File file = folder.newFile();
        // The agent decodes files as UTF-8, so accented text comes back unchanged.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static void assertConnectFails(MinaClient client, int port) {
        try {
            client.connect("localhost", port, "absent.log");
            fail("connect aurait dû échouer");
        } catch (Exception e) {
            // An unreachable port and a disposed client both give this message.
            assertEquals("Connexion échouée", e.getMessage());
        }
    }

    @Test
    public void connectReturnsTheFileText() throws Exception {
        String text = "Démarrage de l'agent\nErreur : accès refusé à « café »\n";
        MinaClient client = new MinaClient();
        assertEquals(text, client.connect("localhost", port, write(text)));
        client.closeSession();
        client.dispose();
    }

    @Test
    public void replyOtherThanTextIsRefused() throws Exception {
        MinaClient client = new MinaClient();
        client.connect("localhost", port, write("x"));
        // Hands a serialized String array, not a String, to the filter after sslFilter, bypassing
        // TLS, so the read must end in an exception.
        IoBuffer reply = IoBuffer.allocate(64).putObject(new String[] {"x"}).flip();
        client.session.getFilterChain().getEntry("sslFilter").getNextFilter().messageReceived(client.session, reply);
        assertTrue(client.session.read().awaitUninterruptibly().getException() != null);
        client.dispose();
    }

    @Test
    public void connectFailsWhenNoAgentAnswers() throws Exception {
        int free;
        // The socket closes when the try ends, which leaves a port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            free = socket.getLocalPort();
        }
        assertConnectFails(new MinaClient(), free);
    }

    @Test
    public void closeSessionThenDisposeReleasesTheConnection() throws Exception {
        MinaClient client = new MinaClient();
        // Closing before any connect must not throw.
        client.closeSession();
        client.connect("localhost", port, write("x"));
        client.closeSession();
        // Fails if the session has not closed within 5000 ms.
        assertTrue(client.session.getCloseFuture().awaitUninterruptibly(5000));
        client.dispose();
        assertConnectFails(client, port);
    }
}
