/*
 * Builds a JavaMail session from the SMTP preferences, composes one message and sends it
 * synchronously. Every call reads the settings afresh. A text-only mail carries a plain body,
 * while a mail with an image becomes a multipart message.
 */
package mail;

import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.EmailMethod;
import com.melsanex.platform.common.Enums.EmailProtocol;
import com.melsanex.platform.common.GlobalSettings;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Sends e-mail through the SMTP server set in the preferences (GlobalSettings: server, port,
 * TLS or SSL, user and password, sender).
 */
public class Mailer
{
  /**
   * Passes a null image, so the body goes out as plain text.
   */
  public static void send(String to, String subject, String body) throws MessagingException, IOException { send(to, subject, body, null); }

  /** Sends the mail; an image, when given, goes along as a PNG attachment. */
  public static void send(String to, String subject, String body, BufferedImage image) throws MessagingException, IOException
  {
    // Fails before any session is built when the method is not SMTP or no host is set.
    if (GlobalSettings.getEmailMethod() != EmailMethod.SMTP || Util.isEmpty(GlobalSettings.getEmailHost()))
      throw new MWException("E_EMAIL_NOT_CONFIGURED");
    Properties p = new Properties();
    p.put("mail.smtp.host", GlobalSettings.getEmailHost());
    p.put("mail.smtp.port", String.valueOf(GlobalSettings.getSmtpPort()));
    // TLS enables STARTTLS on the configured port, while SSL connects over SSL from the start. Any
    // other protocol sets neither.
    if (GlobalSettings.getEmailProtocol() == EmailProtocol.TLS) p.put("mail.smtp.starttls.enable", "true");
    if (GlobalSettings.getEmailProtocol() == EmailProtocol.SSL) p.put("mail.smtp.ssl.enable", "true");
    String user = GlobalSettings.getSmtpUser();
    Authenticator auth = null;
    // Authentication is switched on only when a user is set. Otherwise the session gets no
    // authenticator and no auth property.
    if (!Util.isEmpty(user))
    {
      p.put("mail.smtp.auth", "true");
      String password = GlobalSettings.getEmailPassword();
      auth = new Authenticator() { protected PasswordAuthentication getPasswordAuthentication() { return new PasswordAuthentication(user, password); } };
    }
    MimeMessage msg = new MimeMessage(Session.getInstance(p, auth));
    String from = GlobalSettings.getSmtpFrom();
    // With no sender set, the recipient text is also used as the From address.
    msg.setFrom(new InternetAddress(Util.isEmpty(from) ? to : from));
    // parse takes a comma-separated list, so one string can name several recipients.
    msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
    msg.setSubject(subject);
    if (image == null) msg.setText(body);
    else
    {
      MimeBodyPart text = new MimeBodyPart();
      text.setText(body);
      MimeBodyPart png = new MimeBodyPart();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // The image is encoded to PNG in memory and attached under the name chart.png.
      ImageIO.write(image, "png", bytes);
      png.setDataHandler(new jakarta.activation.DataHandler(new jakarta.mail.util.ByteArrayDataSource(bytes.toByteArray(), "image/png")));
      png.setFileName("chart.png");
      msg.setContent(new MimeMultipart(text, png));
    }
    // Transport.send connects with the session's properties and authenticator, sends the message
    // and closes the connection, and reports failures as MessagingException.
    Transport.send(msg);
  }
}
