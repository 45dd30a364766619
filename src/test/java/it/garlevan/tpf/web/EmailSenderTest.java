/*
 * Tests EmailSender against a GreenMail SMTP server that is started before each test and stopped
 * after it. Each test reads the delivered MimeMessage back and checks sender, recipient, subject,
 * body and charset. They cover unauthenticated and authenticated sending, ##key## placeholder
 * substitution, failures reported as false, and address validation.
 */
package it.garlevan.tpf.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EmailSenderTest {

    /**
     * A new instance for each test, so received-message counts start from zero.
     */
    GreenMail smtp;

    // Server SMTP vero sulla porta 25 di 127.0.0.1, dove JavaMail lo cerca
    @BeforeEach
    void startSmtp() {
        smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
    }

    @AfterEach
    void stopSmtp() {
        smtp.stop();
    }

    @Test
    void simpleSendDeliversWithoutAndWithAuthentication() throws Exception {
        // Empty user and password work while the server has no user registered.
        assertTrue(new EmailSender().setSmtpServer("127.0.0.1", "", "")
                .simpleSend("mittente@example.com", "dest@example.com", "Prova", "Perché è così: àèìòù €"));
        MimeMessage msg = received(1);
        assertEquals("mittente@example.com", msg.getFrom()[0].toString());
        assertEquals("dest@example.com", msg.getAllRecipients()[0].toString());
        assertEquals("Prova", msg.getSubject());
        assertEquals("Perché è così: àèìòù €", body(msg).getContent());
        // Accented letters and the euro sign must arrive intact, which requires a UTF-8 body part.
        assertTrue(body(msg).getContentType().contains("UTF-8"));

        // Registers a login on the server so the next send must authenticate with these
        // credentials.
        smtp.setUser("mario@example.com", "mario", "segreto");
        assertTrue(new EmailSender().setSmtpServer("127.0.0.1", "mario", "segreto")
                .simpleSend("mario@example.com", "dest@example.com", "Con auth", "Città"));
        // received(2) waits until two messages exist in total and takes the second.
        assertEquals("Città", body(received(2)).getContent());
    }

    @Test
    void interpolateAndSendReplacesPlaceholders() throws Exception {
        assertTrue(new EmailSender().setSmtpServer("127.0.0.1", "", "").interpolateAndSend("a@example.com",
                "b@example.com", "Ordine ##num##", "Gentile ##nome##, l'ordine ##num## è partito.",
                Map.of("nome", "Mario", "num", "42")));
        MimeMessage msg = received(1);
        assertEquals("Ordine 42", msg.getSubject());
        assertEquals("Gentile Mario, l'ordine 42 è partito.", body(msg).getContent());
    }

    @Test
    void failuresGiveFalse() {
        smtp.setUser("mario@example.com", "mario", "segreto");
        EmailSender sender = new EmailSender().setSmtpServer("127.0.0.1", "", "");
        // A malformed sender address gives false instead of an exception.
        assertFalse(sender.simpleSend("mario@@example.com", "b@example.com", "s", "b"));
        // Wrong password for the registered user.
        assertFalse(sender.setSmtpServer("127.0.0.1", "mario", "sbagliata").simpleSend("a@example.com", "b@example.com", "s", "b"));
        assertFalse(sender.setSmtpServer("127.0.0.2", "", "").simpleSend("a@example.com", "b@example.com", "s", "b"));
        // None of the three failed attempts may have delivered anything.
        assertEquals(0, smtp.getReceivedMessages().length);
    }

    @Test
    void checkEmailAddress() {
        // An address with a display name and angle brackets counts as valid.
        assertTrue(new EmailSender().checkEmailAddress("Mario Rossi <mario.rossi@example.com>"));
        assertFalse(new EmailSender().checkEmailAddress("mario.rossi@@example.com"));
    }

    private MimeMessage received(int count) {
        // Waits up to 5000 ms until the server holds count messages in total; the result is the
        // latest, at index count - 1.
        assertTrue(smtp.waitForIncomingEmail(5000, count));
        return smtp.getReceivedMessages()[count - 1];
    }

    private static BodyPart body(MimeMessage msg) throws Exception {
        // The first part of the multipart message is the text body; a message that is not
        // multipart would fail this cast.
        return ((MimeMultipart) msg.getContent()).getBodyPart(0);
    }
}
