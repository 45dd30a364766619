/*
 * Sends plain-text mail through JavaMail to a single recipient, using SMTP settings held on the
 * instance. setSmtpServer and setCharset fill those fields and return the instance for chaining.
 * simpleSend builds a session, authenticating only when a user name is set, wraps the body in a
 * one-part multipart message and sends it. It reports failure by returning false rather than
 * throwing. interpolateAndSend passes subject and body through interpolate, which works with
 * ##key## placeholders built from the map, and then delegates to simpleSend.
 */
package it.garlevan.tpf.web;

import it.garlevan.tpf.U;

import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailSender {
    private static final Logger logger = LoggerFactory.getLogger(EmailSender.class);

    /**
     * The defaults are a UTF-8 body charset and an empty user name; an empty user name means mail
     * is sent without SMTP authentication.
     */
    String emailEncoding = "UTF-8";
    String smtpHost = "";
    String smtpUser = "";
    String smtpPass = "";

    public EmailSender setSmtpServer(String smtpHost, String smtpUser, String smtpPass) {
        this.smtpHost = smtpHost;
        this.smtpUser = smtpUser;
        this.smtpPass = smtpPass;
        return this;
    }

    public EmailSender setCharset(String charset) {
        emailEncoding = charset;
        return this;
    }

    public boolean simpleSend(String _from, String _to, String _subject, String _body) {
        // The whole message, body included, is written to the info log before any send attempt.
        logger.info("Mail from: " + _from);
        logger.info("Mail to: " + _to);
        logger.info("Mail subj: " + _subject);
        logger.info("------------------------");
        logger.info(_body);
        logger.info("------------------------");

        Session session = null;
        Authenticator jauth = null;

        try {
            // An unparsable sender or recipient raises AddressException, which is caught below, so
            // the method returns false without contacting the server.
            InternetAddress fromAddr = new InternetAddress(_from);
            InternetAddress toAddr = new InternetAddress(_to);
            Properties props = new Properties();

            props.put("mail.smtp.host", smtpHost);

            jauth = null;
            // smtpUser must not be null here: length() would throw a NullPointerException, and
            // neither catch block handles it.
            if (smtpUser.length() > 0) {
                props.put("mail.smtp.auth", "true");
                jauth = new JAuthenticate(smtpUser, smtpPass);
                session = Session.getInstance(props, jauth);
            } else {
                session = Session.getInstance(props, null);
            }

            MimeMessage msg = new MimeMessage(session);
            msg.setFrom(fromAddr);
            msg.addRecipient(Message.RecipientType.TO, toAddr);
            // Replies and read receipts are both directed to the sender's bare address.
            msg.addHeader("Reply-To", fromAddr.getAddress());
            msg.addHeader("Return-Receipt-To", fromAddr.getAddress());
            msg.addHeader("X-Mailer", "JavaMail API - TPF 385p/P");
            msg.setSentDate(new Date());
            msg.setSubject(_subject);

            MimeBodyPart mbp = new MimeBodyPart();
            MimeMultipart mp = new MimeMultipart();
            mp.addBodyPart(mbp);
            // The charset chosen through setCharset appears both in the part's Content-Type header
            // and in the type given to setContent.
            mbp.setHeader("Content-Type", "text/plain; charset=\"" + emailEncoding + "\"");
            mbp.setHeader("Content-Transfer-Encoding", "quoted-printable");
            mbp.setContent(_body, "text/plain; charset=" + emailEncoding);
            msg.setContent(mp);
            Transport.send(msg);
            return true;
        } catch (AddressException ex) {
            logger.error("Errore indirizzo", ex);
            return false;
        } catch (MessagingException ex) {
            logger.error("Errore invio", ex);
            return false;
        }
    }

    /**
     * Only checks that InternetAddress accepts the string; any exception thrown while constructing
     * it gives false.
     */
    public boolean checkEmailAddress(String _address) {
        try {
            new InternetAddress(_address);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gives JavaMail the same stored user name and password every time it asks for credentials.
     */
    static class JAuthenticate extends Authenticator {
        String sUsername = null;
        String sPassword = null;

        public JAuthenticate(String _username, String _password) {
            sUsername = _username;
            sPassword = _password;
        }

        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(sUsername, sPassword);
        }
    }

    public boolean interpolateAndSend(String from, String to, String subject, String bodyTemplate, Map<String, String> subst) {
        return simpleSend(from, to, interpolate(subject, subst), interpolate(bodyTemplate, subst));
    }

    public String interpolate(String template, Map<String, String> subst) {
        // Each map key becomes the placeholder ##key##. Each step works on the result of the
        // previous one, in the map's iteration order.
        for (String key : subst.keySet()) {
            template = U.subst(template, "##" + key + "##", subst.get(key));
        }
        return template;
    }

}
