import it.garlevan.tpf.web.EmailSender;
import it.garlevan.tpf.web.GarlevanHttpClient;

import java.util.Map;

/***
 * Esempio d'uso della libreria: una GET con un parametro al server di esempio del README,
 * poi una mail con segnaposto al server SMTP su localhost.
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

        boolean sent = new EmailSender()
                .setSmtpServer("127.0.0.1", "", "")
                .interpolateAndSend("noreply@example.com", "mario@example.com", "Traduzioni ##lang##",
                        "Ciao ##nome##, la traduzione ##lang## ha " + body.length() + " caratteri.",
                        Map.of("nome", "Mario", "lang", "it_IT"));
        System.out.println("mail sent: " + sent);
    }
}
