/*
 * Remplaçant de l'agent de logs, programme serveur absent de ce projet : le miroir de la chaîne
 * de MinaClient (TLS côté serveur, ligne de texte en entrée, objet sérialisé en sortie).
 */
package logagent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationEncoder;
import org.apache.mina.filter.codec.textline.TextLineDecoder;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogAgentStub extends IoHandlerAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogAgentStub.class);

    private static final char[] PASSWORD = "changeit".toCharArray();

    /**
     * Démarre l'agent sur localhost
     *
     * @param port port d'écoute (0 : un port libre)
     * @return port d'écoute
     * @throws Exception si le démarrage échoue
     */
    public static int start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/agent.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);

        NioSocketAcceptor acceptor = new NioSocketAcceptor();
        SslFilter ssl = new SslFilter(context);
        // Sous TLS 1.3, MINA 2.0 corrompt la fermeture (« Tag mismatch » côté client)
        ssl.setEnabledProtocols(new String[] {"TLSv1.2"});
        acceptor.getFilterChain().addLast("sslFilter", ssl);
        acceptor.getFilterChain().addLast("codec",
                new ProtocolCodecFilter(new ObjectSerializationEncoder(), new TextLineDecoder(StandardCharsets.UTF_8)));
        acceptor.setHandler(new LogAgentStub());
        acceptor.bind(new InetSocketAddress("localhost", port));
        return acceptor.getLocalAddress().getPort();
    }

    /**
     * Renvoie le texte du fichier demandé, ou ferme la session s'il est illisible
     */
    @Override
    public void messageReceived(IoSession session, Object message) {
        try {
            session.write(new String(Files.readAllBytes(Paths.get((String) message)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOGGER.error("Lecture impossible : " + message, e);
            session.closeNow();
        }
    }

    public static void main(String[] args) throws Exception {
        LOGGER.info("Agent à l'écoute sur le port {}", start(Integer.parseInt(args[0])));
    }
}
