import adri.logviewer.agent.client.MinaClient;

/**
 * Exemple : demande un fichier à l'agent et affiche sa réponse
 */
public class FetchLog {

    public static void main(String[] args) throws Exception {
        MinaClient client = new MinaClient();
        try {
            System.out.println(client.connect(args[0], Integer.parseInt(args[1]), args[2]));
        } finally {
            client.closeSession();
            client.dispose();
        }
    }
}
