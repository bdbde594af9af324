package adri.logviewer.agent.client;

import static java.io.ObjectStreamConstants.TC_LONGSTRING;
import static java.io.ObjectStreamConstants.TC_STRING;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.ReadFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.serialization.ObjectSerializationDecoder;
import org.apache.mina.filter.codec.textline.TextLineEncoder;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinaClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(MinaClient.class);

    private NioSocketConnector client;

    private SslFilter sslFilter;

    IoSession session;

    /**
     * Constructeur
     */
    public MinaClient() {

        try {
            this.setSslFilter(createSslFilter());
            this.setClient(createClient());
        } catch (Exception e) {
            LOGGER.error("Création du client échoué.", e);
        }

    }

    /**
     * Etablie la connexion avec le serveur et envoie le message
     *
     * @param host adresse serveur
     * @param port port serveur
     * @param file message envoyé au serveur
     * @return la réponse envoyée par le serveur
     * @throws Exception si connexion échoue
     */
    public Object connect(String host, int port, String file) throws Exception {
        try {
            for (int i = 0; i < 5; i++) {
                try {
                    ConnectFuture future = this.getClient().connect(new InetSocketAddress(host, port));
                    future.awaitUninterruptibly();

                    this.setSession(future.getSession());
                    this.getSession().getConfig().setUseReadOperation(true);
                    // Ecriture de notre fichier dans la session
                    this.getSession().write(file);
                    System.out.println("Connexion établie");
                    ReadFuture readFuture = getSession().read();
                    readFuture.awaitUninterruptibly();

                    return readFuture.getMessage();

                } catch (RuntimeIoException e) {
                    LOGGER.error("Connexion échouée. Tentative de reconnexion...");
                    this.closeSession();
                    Thread.sleep(5000);
                }
            }
            throw new Exception("Connexion impossible. L'agent ne répond pas");
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Connexion échouée", e);
            throw new Exception("Connexion échouée");
        }
    }

    /**
     * Renvoie l'instance de la connexion
     *
     * @return connexion
     */
    private NioSocketConnector getClient() {
        return client;
    }

    /**
     * Rempli la connexion
     *
     * @param client connexion
     */
    private void setClient(NioSocketConnector client) {
        this.client = client;
    }

    /**
     * Création du filtre SSL pour la connexion
     *
     * @return filtre configuré SSL
     * @throws NoSuchAlgorithmException si TLS n'est pas disponible
     * @throws KeyManagementException si l'initialisation du contexte échoue
     */
    private SslFilter createSslFilter() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        SslFilter ssl = new SslFilter(context);
        ssl.setUseClientMode(true);
        return ssl;
    }

    /**
     * Renvoie l'instance du filtre SSL
     *
     * @return filtre SSL
     */
    private SslFilter getSslFilter() {
        return sslFilter;
    }

    /**
     * Rempli l'instance du filtre SSL
     *
     * @param sslFilter filtre SSL
     */
    private void setSslFilter(SslFilter sslFilter) {
        this.sslFilter = sslFilter;
    }

    /**
     * Renvoie la session
     *
     * @return session
     */
    private IoSession getSession() {
        return session;
    }

    /**
     * Rempli l'instance de la session
     *
     * @param session session
     */
    private void setSession(IoSession session) {
        this.session = session;
    }

    /**
     * Création du SocketConnector pour la connexion TCP client
     *
     * @return connecteur configuré
     * @throws IOException
     */
    private NioSocketConnector createClient() throws IOException {
        NioSocketConnector client = new NioSocketConnector();
        client.setConnectTimeoutMillis(30000);
        client.setConnectTimeoutCheckInterval(5000);

        client.getFilterChain().addFirst("sslFilter", this.getSslFilter());

        ObjectSerializationDecoder decoder = new ObjectSerializationDecoder() {
            @Override
            protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
                // Seul du texte est désérialisé : aucune classe n'est chargée
                byte type = in.remaining() > 8 ? in.get(in.position() + 8) : TC_STRING;
                if (type != TC_STRING && type != TC_LONGSTRING) {
                    throw new ProtocolDecoderException("Réponse non textuelle refusée");
                }
                return super.doDecode(session, in, out);
            }
        };
        decoder.setMaxObjectSize(50000000);

        client.getFilterChain().addLast("codec", new ProtocolCodecFilter(new TextLineEncoder(Charset.forName("UTF-8")), decoder));
        client.getFilterChain().addLast("logger", new LoggingFilter());

        client.setHandler(new MinaClientHandler());
        return client;
    }

    /**
     * Fermeture de la session sur le prochain flush
     */
    public void closeSession() {
        if (this.getSession() != null) {
            this.getSession().closeOnFlush();
        }
    }

    /**
     * Fermeture de la connexion
     */
    public void dispose() {
        if (this.getClient() != null) {
            this.getClient().dispose();
        }
    }

}
