import it.garlevan.tpf.web.GarlevanHttpClient;

/***
 * Esempio d'uso della libreria: una GET con un parametro al server di esempio del README.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        var client = new GarlevanHttpClient()
                .setUrl("http://127.0.0.1:8000/it_IT.txt", GarlevanHttpClient.Request.GET)
                .addParm("lang", "it_IT")
                .setAccept("text/plain");
        String body = client.connect();
        System.out.println(client.getHttpStatusCode());
        System.out.println(body);
    }
}
