package adri.logviewer.agent.client;

import org.apache.mina.core.service.IoHandlerAdapter;

/**
 * Gestionnaire du connecteur : la réponse de l'agent est lue par session.read()
 */
public class MinaClientHandler extends IoHandlerAdapter {
}
