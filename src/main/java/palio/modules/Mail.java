package palio.modules;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import palio.Constants;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.config.PalioConfig;
import palio.modules.core.Module;
import palio.modules.mail.MailAuthenticator;
import palio.modules.mail.MailMessage;
import palio.resources.PResources;

/**
 * <p>Module for sending or receiving emails. It assumes all messages
 * to be encoded in {charset} specified in module's configuration
 * file. If no such instruction is present, default Palio 'charset'
 * is used.
 *
 * <p>Instances of this module have access to various methods like
 * setting email contens, adding recipients or attachements. All of
 * them refer to a sigle email message. There might be only one such
 * message associated with an instance of this module. Nevertheless it
 * is possible to send many messages from each instance. To to so use
 * clear method {@link #send mail.send()}.
 */
@Deprecated
public class Mail extends Module implements Constants {

  private static final String VERSION = "1.2.6 Reactivation";

  /**
   * SMTP server used to send emails.
   */
  protected final String smtpHost;

  /**
   * Mail session used by this module.
   */
  protected final javax.mail.Session session;

  /**
   * Character set used in this module. This is actually use to encode
   * messages and email MIME body type. 
   */
  protected final String charset;

  /**
   * Indicated successful result of email sending operation.
   */
  public static final Long OK = LONG_ZERO;

  /**
   * Indicated error in email sending operation.
   */
  public static final Long ERROR = LONG_ONE;

  /**
   * Indicated bad address while sending an email.
   */
  public static final Long BAD_EMAIL = LONG_TWO;

  /** 
   * Returns version of this module.
   */
  public String getVersion() { 
    return VERSION;
  }

  static {
    ModuleManager.registerModule("mail", Mail.class, 3);
  }

  /**
   * Module constructor. Module configuration must be present at all
   * times (<strong>required</strong>). It has to provide basic info
   * like <strong>SMTP server address or name</strong> used to send
   * emails and <strong>charset</strong> to be while sending
   * emails. If no charset is specified {@link PalioConfig default
   * Palio charset} is used.
   * @see palio.modules.core.Module
   */
  public Mail(Instance instance, Properties parameters) {
    super(instance, parameters);
    String smtpHost = getConfigParam("smtp_host");
    if (smtpHost == null) {
      smtpHost = getConfigParam("smtp_server");
    }
    this.smtpHost = smtpHost;
    String smtpAuth = getConfigParam("smtp_auth");
    String smtpPort = getConfigParam("smtp_port");
    String smtpStarttls = getConfigParam("smtp_starttls");

    String charset = getConfigParam("charset");
    if (charset == null) {
      charset = PalioConfig.getCharset();
    }
    this.charset = charset;

    Properties sessionProperties = new Properties();
    sessionProperties.setProperty("mail.smtp.host", this.smtpHost);
    if (smtpPort != null) {
      sessionProperties.setProperty("mail.smtp.port", smtpPort);
    }
    if ("true".equalsIgnoreCase(smtpAuth)) {
      sessionProperties.setProperty("mail.smtp.auth", "true");
    }
    if ("true".equalsIgnoreCase(smtpStarttls)) {
      sessionProperties.setProperty("mail.smtp.auth", "true");
      sessionProperties.setProperty("mail.smtp.starttls.enable", "true");
      if (smtpPort == null) {
        sessionProperties.setProperty("mail.smtp.port", "587");
      }
    }

    // Create Session object for mail sending
    session = javax.mail.Session.getInstance(sessionProperties, null);
  }

  /**
   * Returns SMTP server name or IP. Email is sent to this address
   * when using this module. It's set in this module configuration
   * file.
   */
  @Deprecated
  public String getSmtpHost() { return smtpHost; }

  /**
   * Returns character set used in this module. This is actually use
   * to encode messages and email MIME body type. It's set in this
   * module configuration file.
   */
  @Deprecated
  public String getCharset() { return charset; }

  /**
   * Package-restricted direct access to <code>Session</code> object.
   */
  javax.mail.Session getSession() { return session; }

  /**
   * Validates the address part of a recipient that may carry a display name.
   */
  private static boolean validateRecipient(String address) {
    try {
      return validateEmail(new InternetAddress(address).getAddress());
    } catch (AddressException e) {
      return false;
    }
  }

  /**
   * Returns current <em>stored</em> mail message.
   * @see #createMessage createMessage
   */
  private static MailMessage getCurrentMailMessage() {
    MailMessage message = (MailMessage) 
      Instance.getCurrent().getModuleData("mail.Message");
    if (message == null) {
      throw new NullPointerException
        (PResources.get("Module.Mail.Error.MailMessageIsNotSet"));
    }
    return message;
  }

  /**
   * Creates message to be send. 
   *
   * <p>Mail message and mail attachements are stored as module
   * data. One may create many mail messages but any further calls to
   * any methods (except this one) pertains to the latest created
   * message.
   */
  @Deprecated
  public void createMessage() {
    Instance.getCurrent().setModuleData
      ("mail.Message", new MailMessage(instance, session));
  }

  /**
   * Sets subject of the mail message.
   * @see #createMessage createMessage
   */
  @Deprecated
  public static void setSubject(String subject) throws MessagingException {
    getCurrentMailMessage().setSubject(subject);
  }

  /**
   * Sets from address of the mail message.
   * @param address E-mail address of the Sender represented of the 
   * following formate: <b>Sender Name &lt;sendermane@domain.pl&gt;</b>
   * @see #createMessage createMessage
   */
  @Deprecated
  public static void setFrom(String address) throws MessagingException {
    getCurrentMailMessage().setFrom(address);
  }
  
 /**
   * Sets from address of the mail message.
   * @param address E-mail address of the Sender
   * @param charset character set
   * @see #createMessage createMessage
   */
  @Deprecated
  public static void setFrom(String address, String charset) 
    throws MessagingException, UnsupportedEncodingException {
    getCurrentMailMessage().setFrom(address, charset);
  }  
  
  /**
   * Adds recipient of the mail message.
   * @param recipientType must be one of: 'To', 'Cc', 'Bcc'
   * @param address E-mail address of the Recipient in the following format:
   * <tt>Recipient Name &lt;mail@domain.pl&gt;</tt>
   */
  @Deprecated
  public static void addRecipient(String recipientType, String address) 
    throws MessagingException {
    getCurrentMailMessage().addRecipient(recipientType, address);
  }

  /**
   * Sets contents of the mail message.
   * @param message to be send
   * @param charset character set for this message
   * @param type MIME type of this message
   * @param embedMedia wheather to embed media in the message
   * @see #createMessage createMessage
   */
  @Deprecated
  public static void setMessageContent(String message, String charset, 
                                       String type, Boolean embedMedia) 
    throws MessagingException {

    getCurrentMailMessage()
      .setMessageContent(message, charset, type, embedMedia);
  }

  /** 
   * Sets contents of the mail message.
   * @param message to be send
   * @param charset character set for this message
   * @param type MIME type of this message
   * @see #createMessage createMessage
   */
  @Deprecated
  public static void setMessageContent(String message, 
                                       String charset, String type) 
    throws MessagingException {

    getCurrentMailMessage().setMessageContent(message, charset, type);
  }

  /** 
   * Sets contents of the mail message using charset
   * specified in module's configuration file.
   * @param message to be send.
   * @param type MIME type of this message
   * @see #createMessage createMessage
   */
  @Deprecated
  public void setMessageContent(String message, String type) 
    throws MessagingException {

    getCurrentMailMessage().setMessageContent(message, charset, type);
  }

  /** 
   * Adds attachement to this message. 
   * @param content attached to this message
   * @param fileName user visible file name for the attachement
   * @param mimeType MIME type of the attachment
   * @see #createMessage createMessage
   */
  @Deprecated
  public static void addAttachment(byte[] content, String fileName, String mimeType)
    throws MessagingException {

    getCurrentMailMessage().addAttachment(content, fileName, mimeType);
  }

  /** 
   * Sends this message. Information sent with this message includes
   * recipients, subject, message contents and eventual attachments
   * added by {@link #addAttachment addAttachment} method. One can
   * create <b>another message</b> by calling
   * {@link #createMessage createMessage} method.
   * @see #createMessage createMessage
   */
  @Deprecated
  public static void send(String username, String password)
    throws MessagingException {
    getCurrentMailMessage().send(username, password);
  }

  @Deprecated
  public static void send()
    throws MessagingException {
    getCurrentMailMessage().send(null, null);
  }

  /** 
   * Sends Message. 
   * @param login Account Login<br>
   * @param passwd Account Password<br>
   * @param from E-mail address of the Sender represented of the following formate:
   * <b>Sender Name &lt;sendermane@domain.pl&gt;</b>
   * @param to E-mail address of the Recipient represented of the following formate:
   * <b>Recipient Name &lt;recipientname@domain.pl&gt;</b>
   * @param subject Subject of the Message
   * @param text Content of the Message
   * @return <b><i>OK</i></b> or <b><i>BAD_EMAIL</i></b> if any address is invalid.
   */
  @Deprecated
  public Long sendMessage (
                           String login, 
                           String passwd, 
                           String from, 
                           String to, 
                           String subject, 
                           String text
                           ) throws PalioException {

    return sendMessage(login, passwd, from, new String [] { to }, subject, text);
  }

  /** 
   * Sends Message. 
   * @param login Account Login<br>
   * @param passwd Account Password<br>
   * @param from E-mail address of the Sender represented of the following formate:
   * <b>Sender Name &lt;sendermane@domain.pl&gt;</b>
   * @param to E-mail address of the Recipient represented of the following formate:
   * <b>Recipient Name &lt;recipientname@domain.pl&gt;</b>
   * @param subject Subject of the Message
   * @param text Content of the Message
   * @param attachmentName Name of the Attachment
   * @param attachmentContent Content of the Attachment, attachment is skipped if null
   * @param attachmentMimeType MIME type of the Attachment
   * @return <b><i>OK</i></b> or <b><i>BAD_EMAIL</i></b> if any address is invalid.
   */
  @Deprecated
  public Long sendMessage (
                           String login, 
                           String passwd, 
                           String from, 
                           String to, 
                           String subject, 
                           String text,
                           String attachmentName,
                           byte [] attachmentContent,
                           String attachmentMimeType
                           ) throws PalioException {
    
    return sendMessage(login, passwd, from, new String [] { to }, subject, text, 
                       attachmentName, attachmentContent, attachmentMimeType, null, null);
  }

  /** 
   * Sends Message. 
   * @param login Account Login<br>
   * @param passwd Account Password<br>
   * @param from E-mail address of the Sender represented of the following formate:
   * <b>Sender Name &lt;sendermane@domain.pl&gt;</b>
   * @param to E-mail addresses of the Recipients represented of the following formate:
   * <b>Recipient Name &lt;recipientname@domain.pl&gt;</b>
   * @param subject Subject of the Message
   * @param text Content of the Message
   * @return <b><i>OK</i></b> or <b><i>BAD_EMAIL</i></b> if any address is invalid.
   */
  @Deprecated
  public Long sendMessage (
                           String login, 
                           String passwd, 
                           String from, 
                           Object[] to, 
                           String subject, 
                           String text
                           )  throws PalioException {
    
    return sendMessage(login, passwd, from, to, subject, text, null, null, null, null, null);
  }

  @Deprecated
  public Long sendMessage (
                           String login, 
                           String passwd, 
                           String from, 
                           Object[] to, 
                           String subject, 
                           String text,
                           Object[] cc, 
                           Object[] bcc
                           )  throws PalioException {
    
    return sendMessage(login, passwd, from, to, subject, text, null, null, null, cc, bcc);
  }
  
  /** 
   * Sends Message. 
   * @param login Account Login<br>
   * @param passwd Account Password<br>
   * @param from E-mail address of the Sender represented of the following formate:
   * <b>Sender Name &lt;sendermane@domain.pl&gt;</b>
   * @param to E-mail addresses of the Recipients represented of the following formate:
   * <b>Recipient Name &lt;recipientname@domain.pl&gt;</b>
   * @param subject Subject of the Message
   * @param text Content of the Message
   * @param attachmentName Name of the Attachment
   * @param attachmentContent Content of the Attachment
   * @param attachmentMimeType MIME type of the Attachment
   * @param cc Carbon copy recipients (can be <b>null</b>)
   * @param bcc Blind carbon copy recipients (can be <b>null</b>)
   * @return <b><i>OK</i></b> or <b><i>BAD_EMAIL</i></b> if any address is invalid.
   */
  @Deprecated
  public Long sendMessage (
                           String login, 
                           String passwd, 
                           String from, 
                           Object[] to, 
                           String subject, 
                           String text,
                           String attachmentName,
                           byte [] attachmentContent,
                           String attachmentMimeType,
                           Object[] cc, 
                           Object[] bcc
                           )  throws PalioException {
    
    if (attachmentContent == null)
      return sendMessage(login, passwd, from, to, subject, text, null, cc, bcc);
      
    return sendMessage(login, passwd, from, to, subject, text, 
                       new Object[] {new Object[] {
                         attachmentName,
                         attachmentContent,
                         attachmentMimeType,
                       }},
                       cc, bcc);
  }
 
  
  /** 
   * Sends Message. 
   * @param login Account Login<br>
   * @param passwd Account Password<br>
   * @param from E-mail address of the Sender represented of the following formate:
   * <b>Sender Name &lt;sendermane@domain.pl&gt;</b>
   * @param to E-mail addresses of the Recipients represented of the following formate:
   * <b>Recipient Name &lt;recipientname@domain.pl&gt;</b>
   * @param subject Subject of the Message
   * @param text Content of the Message
   * @param attachments List of attachments, each one an array of name, content and MIME type
   * @param cc Carbon copy recipients (can be <b>null</b>)
   * @param bcc Blind carbon copy recipients (can be <b>null</b>)
   * @return <b><i>OK</i></b> or <b><i>BAD_EMAIL</i></b> if any address is invalid.
   * @throws PalioException wrapping any error raised while sending
   */
  @Deprecated
  public Long sendMessage (
                           String login, 
                           String passwd, 
                           String from, 
                           Object[] to, 
                           String subject, 
                           String text,
                           Object[] attachments,
                           Object[] cc, 
                           Object[] bcc
                           )  throws PalioException {
    
    Authenticator aut = new MailAuthenticator(login, passwd);
    Properties props = new Properties(System.getProperties());
    props.putAll(session.getProperties());
    javax.mail.Session sesja = javax.mail.Session.getInstance(props, aut);
    sesja.getProperties().setProperty("mail.smtp.host", smtpHost);
    sesja.getProperties().setProperty("mail.smtp.auth", "true");
    MimeMessage message = new MimeMessage(sesja);
    try {
      InternetAddress tmpAdr = new InternetAddress(from);
      message.setFrom(new InternetAddress(tmpAdr.getAddress(), tmpAdr.getPersonal(), charset));
      InternetAddress[] addresses = new InternetAddress[to.length];
      for (int i = 0; i < to.length; i ++) {
        if (!validateRecipient((String)to[i])) return BAD_EMAIL;
        addresses[i] = new InternetAddress((String)to[i]);
      }
      message.addRecipients(Message.RecipientType.TO, addresses);
      if (cc != null) {
        addresses = new InternetAddress[cc.length];
        for (int i = 0; i < cc.length; i ++) {
          if (!validateRecipient((String)cc[i])) return BAD_EMAIL;
          addresses[i] = new InternetAddress((String)cc[i]);
        }
        message.addRecipients(Message.RecipientType.CC, addresses);
      }
      if (bcc != null) {
        addresses = new InternetAddress[bcc.length];
        for (int i = 0; i < bcc.length; i ++) {
          if (!validateRecipient((String)bcc[i])) return BAD_EMAIL;
          addresses[i] = new InternetAddress((String)bcc[i]);
        }
        message.addRecipients(Message.RecipientType.BCC, addresses);
      }      
      message.setSubject(subject, charset);
      message.setSentDate(new Date());
      MimeBodyPart messageBodyPart = new MimeBodyPart();
      messageBodyPart.setText(text, charset);
      Multipart multipart = new MimeMultipart();
      multipart.addBodyPart(messageBodyPart);
      if (attachments != null) {
        for (Object attachment : attachments) {
          String attachmentName = (String)((Object[])attachment)[0];
          byte[] attachmentContent = (byte[])((Object[])attachment)[1];
          String attachmentMimeType = (String)((Object[])attachment)[2];
          
          if (attachmentContent != null) {
            messageBodyPart = new MimeBodyPart();
            DataSource source = new ByteArrayDataSource(attachmentContent, attachmentMimeType, attachmentName);
            messageBodyPart.setDataHandler(new DataHandler(source));
            messageBodyPart.setFileName(attachmentName);
            multipart.addBodyPart(messageBodyPart);
          }
        } 
      }
      
      message.setContent(multipart);
      Transport.send(message);
    } catch (Exception e) {
      throw new PalioException(e);
    }
    return OK;
  }
  
  /** 
   * Sends Message. 
   * @param from E-mail address of the Sender represented of the following formate:
   * <b>Sender Name &lt;sendermane@domain.pl&gt;</b>
   * @param to E-mail address of the Recipient represented of the following formate:
   * <b>Recipient Name &lt;recipientname@domain.pl&gt;</b>
   * @param subject Subject of the Message
   * @param text Content of the Message
   * @return <b><i>OK</i></b> or <b><i>BAD_EMAIL</i></b> if any address is invalid.
   * @exception MessagingException generated in case of any JavaMail errors 
   */
  @Deprecated
  public Long sendMessage (String from, String to, String subject, String text) throws MessagingException
  {
    return sendMessage (from, new String [] { to }, subject, text);
  }
  
  /** 
   * Sends Message. 
   * @param from E-mail address of the Sender represented of the following formate:
   * <b>Sender Name &lt;sendermane@domain.pl&gt;</b>
   * @param to E-mail address of the Recipient represented of the following formate:
   * <b>Recipient Name &lt;recipientname@domain.pl&gt;</b>
   * @param subject Subject of the Message
   * @param text Content of the Message
   * @param attachmentName Name of the Attachment
   * @param attachmentContent Content of the Attachment
   * @param attachmentMimeType MIME type of the Attachment
   * @return <b><i>OK</i></b> or <b><i>BAD_EMAIL</i></b> if any address is invalid.
   * @exception MessagingException generated in case of any JavaMail errors 
   */
  @Deprecated
  public Long sendMessage (String from, String to, String subject, String text,
                     String attachmentName, byte[] attachmentContent,  String attachmentMimeType) throws MessagingException
  {
    return sendMessage (from, new String [] { to }, subject, text,
                        attachmentName, attachmentContent, attachmentMimeType);
  }
  
  /** 
   * Sends Message. 
   * @param from E-mail address of the Sender represented of the following formate:
   * <b>Sender Name &lt;sendermane@domain.pl&gt;</b>
   * @param to E-mail addresses of the Recipients represented of the following formate:
   * <b>Recipient Name &lt;recipientname@domain.pl&gt;</b>
   * @param subject Subject of the Message
   * @param text Content of the Message
   * @return <b><i>OK</i></b> or <b><i>BAD_EMAIL</i></b> if any address is invalid.
   * @exception MessagingException generated in case of any JavaMail errors 
   */
  @Deprecated
  public Long sendMessage (String from, Object[] to, String subject, String text) throws MessagingException
  {
    return sendMessage (from, to, subject, text, null, null, null);
  }
  
  
  /** 
   * Sends Message. 
   * @param from E-mail address of the Sender represented of the following formate:
   * <b>Sender Name &lt;sendermane@domain.pl&gt;</b>
   * @param to E-mail addresses of the Recipients represented of the following formate:
   * <b>Recipient Name &lt;recipientname@domain.pl&gt;</b>
   * @param subject Subject of the Message
   * @param text Content of the Message
   * @param attachmentName Name of the Attachment
   * @param attachmentContent Content of the Attachment
   * @param attachmentMimeType MIME type of the Attachment
   * @return <b><i>OK</i></b> or <b><i>BAD_EMAIL</i></b> if any address is invalid.
   * @exception MessagingException generated in case of any JavaMail errors 
   */
  @Deprecated
  public Long sendMessage (String from, Object[] to, String subject, String text,
                     String attachmentName, byte[] attachmentContent, String attachmentMimeType) throws MessagingException
  {
    
    Properties props = new Properties(System.getProperties());
    props.putAll(session.getProperties());
    props.remove("mail.smtp.auth");
    props.put("mail.smtp.host", smtpHost);
    javax.mail.Session sesja = javax.mail.Session.getInstance(props, null);
    MimeMessage message = new MimeMessage(sesja);
    message.setFrom(new InternetAddress(from));
    InternetAddress[] addresses = new InternetAddress[to.length];
    for (int i = 0; i < to.length; i ++) {
      if (!validateRecipient((String)to[i])) return BAD_EMAIL;
      addresses[i] = new InternetAddress((String)to[i]);
    }
    message.addRecipients(Message.RecipientType.TO, addresses);
    message.setSubject(subject, charset);
    message.setSentDate(new Date());
    MimeBodyPart messageBodyPart = new MimeBodyPart();
    messageBodyPart.setText(text, charset);
    Multipart multipart = new MimeMultipart();
    multipart.addBodyPart(messageBodyPart);
    if (attachmentContent != null)
    {
      messageBodyPart = new MimeBodyPart();
      DataSource source = new ByteArrayDataSource(attachmentContent, attachmentMimeType, attachmentName);
      messageBodyPart.setDataHandler(new DataHandler(source));
      messageBodyPart.setFileName (attachmentName);
      multipart.addBodyPart(messageBodyPart);
    }
    message.setContent(multipart);
    Transport.send(message);
    return OK;
  }
  
  
  @Deprecated
  static class ByteArrayDataSource implements DataSource
  {
    byte[] bytes;
    
    String contentType;
    
    String name;
    
    ByteArrayDataSource(byte[] bytes, String contentType, String name)
    {
      this.bytes = bytes;
      if (contentType == null)
        this.contentType = "application/octet-stream";
      else
        this.contentType = contentType;
      
      this.name = name;
    }

    /**
     * Customized <code>getContentType</code>.
     */
    @Deprecated
    public String getContentType()
    {
      return contentType;
    }

    /**
     * Customized <code>getInputStream</code>; leaves out the last two bytes.
     */
    @Deprecated
    public InputStream getInputStream()
    {
      return new ByteArrayInputStream(bytes, 0, bytes.length - 2);
    }

    /**
     * Customized <code>getName</code>.
     */
    @Deprecated
    public String getName()
    {
      return name;
    }

    /**
     * Customized <code>getOutputStream</code>.
     */
    @Deprecated
    public OutputStream getOutputStream()
      throws IOException {
      throw new FileNotFoundException();
    }
  }
  
  /** 
   * Validate e-mail Address entered by the user.
   * @param email E-mail Address to validate
   * @return <b>true</b> if e-mail is correct or <b>false</b>
   * if this address is incorrect.
   */
  @Deprecated
  public static Boolean validateEmail (String email)
  {
    String regexp = "^(\\w|-|_|\\.)+@((\\w|-|_)+\\.)+(\\w|-|_){2,4}$";
    Pattern p = Pattern.compile(regexp);
    Matcher m = p.matcher(email);
    return m.matches() ? Boolean.TRUE : Boolean.FALSE;
  }  
  
  /** 
   * Returns Number of messages.
   * @param login User Name<br>
   * @param pswd User Password
   * @return Number of Messages
   */
  @Deprecated
  public static Long getMessageCount(final String login, final String pswd, String host, String protocol) throws PalioException {
    Properties props = new Properties();
    int result = 0;
    try {
      javax.mail.Session sess = javax.mail.Session.getInstance(props, 
                                                               new Authenticator() {
                                                                 public PasswordAuthentication getPasswordAuthentication() {
                                                                   return new PasswordAuthentication(login, pswd);
                                                                 }
                                                               });
      Store store = sess.getStore(protocol);
      store.connect(host, null, null);
      Folder main = store.getFolder("inbox");
      if (main == null)
        throw new PalioException("Root folder is unavaible.");
      main.open(Folder.READ_ONLY);
      result = main.getMessageCount();
      main.close(false);
      store.close();
    } catch (Exception e) {
      throw new PalioException(e);
    }
    return Long.valueOf(result);
  }

  /** 
   * Receives all message(s).
   * @param login User Name<br>
   * @param pswd User Password<br>
   * @param protocol "pop3" for POP3 or "imap" for IMAP<br>
   * @param remMsgs If <b>true</b> messages will be deleted after receiving,
   * if <b>false</b> messages won't be deleted.
   * @return LinkedList of message(s). Single message consist of Array of Objects.<p>
   * Array: [0] - From, [1] - ReplyTo, [2] - Recipient(s), [3] - CC, [4] - BCC,
   * [5] - Subject, [6] - Sent Date, [7] - Received Date, [8] - Content(if exists),
   * [9] - Attachments (if exist)<p>
   * Attachment array: [0] - content bytes, [1] - filename, [2] - attachment size in bytes,
   * [3] - MIME type
   */
  @Deprecated
  public static LinkedList receiveAllMessages(String login, String pswd, String host, 
                                              String protocol, Boolean remMsgs) throws PalioException {
    return receiveMessages(login, pswd, host, protocol, null, null, remMsgs);
  }
  
  /** 
   * Receives last messages(s).
   * @param login User Name<br>
   * @param pswd User Password<br>
   * @param protocol "pop3" for POP3 or "imap" for IMAP<br>
   * @param number Number of the latest messages to receive
   * @param remMsgs If <b>true</b> messages will be deleted after receiving,
   * if <b>false</b> messages won't be deleted.
   * @return LinkedList of message(s). One single message consists of array of Objects.<p>
   * Array: [0] - From, [1] - ReplyTo, [2] - Recipient(s), [3] - CC, [4] - BCC,
   * [5] - Subject, [6] - Sent Date, [7] - Received Date, [8] - Content(if exists),
   * [9] - Attachments (if exist)<p>
   * Attachment array: [0] - content bytes, [1] - filename, [2] - attachment size in bytes,
   * [3] - MIME type
   */  
  @Deprecated
  public static LinkedList receiveLastMessages(String login, String pswd, String host, String protocol,
                                               Long number, Boolean remMsgs) throws PalioException {
    return receiveMessages(login, pswd, host, protocol, number, null, remMsgs);
  }
  
  /** 
   * Receive message(s)
   * @param login User Name<br>
   * @param pswd User Password<br>
   * @param protocol "pop3" for POP3 or "imap" for IMAP<br>
   * @param start First message to be received<br>
   * @param end Last message to be received (can be <b>null</b>)<br>
   * @param remMsgs If <b>true</b> messages will be deleted after receiving,
   * if <b>false</b> messages won't be deleted
   * @return LinkedList of message(s). Single message consist of Array of Objects.<br>
   * Array: [0] - From, [1] - ReplyTo, [2] - Recipient(s), [3] - CC, [4] - BCC,
   * [5] - Subject, , [6] - Sent Date, [7] - Received Date, [8] - Content(if exists),
   * [9] - Attachments (if exist)<br>
   * Attachment array: [0] - content bytes, [1] - filename, [2] - attachment size in bytes,
   * [3] - MIME type
  */
  @Deprecated
  public static LinkedList receiveMessages(final String login, final String pswd,String host, 
                                           String protocol, Long start, Long end, Boolean remMsgs) throws PalioException {
    LinkedList list = new LinkedList();
    Properties props = new Properties();
    try {
      javax.mail.Session session = javax.mail.Session.getInstance(props, 
                                                                  new Authenticator() {
                                                                    public PasswordAuthentication getPasswordAuthentication() {
                                                                      return new PasswordAuthentication(login, pswd);
                                                                    }
                                                                  });
      Store store = session.getStore(protocol);
      store.connect(host, null, null);
      Folder main = store.getFolder("inbox");
      if (main == null)
        throw new PalioException("Root folder is unavaible.");
      if (remMsgs)
        main.open(Folder.READ_WRITE);
      else
        main.open(Folder.READ_ONLY);
      Message[] msgs;
      if (start != null) {
        if (end == null) {
          start = main.getMessageCount() - start + 1;
          end = Long.valueOf(main.getMessageCount());
        }
        msgs = main.getMessages(start.intValue(), end.intValue());
      } else {
        msgs = main.getMessages();
      }
      for (Message msg : msgs) {
        Object[] line = new Object[10];
        line[0] = InternetAddress.toString(msg.getFrom());
        line[1] = InternetAddress.toString(msg.getReplyTo());
        line[2] = InternetAddress.toString(msg.getRecipients(Message.RecipientType.TO));
        line[3] = InternetAddress.toString(msg.getRecipients(Message.RecipientType.CC));
        line[4] = InternetAddress.toString(msg.getRecipients(Message.RecipientType.BCC));
        line[5] = msg.getSubject();
        line[6] = msg.getSentDate();
        line[7] = msg.getReceivedDate();
        try {
          Multipart mp = (Multipart)msg.getContent(); 
          int a, n;
          Object[] files = new Object[mp.getCount()];
          for( a = 0, n = mp.getCount() ; a < n ; a++ ) {
            Part part = mp.getBodyPart(a);
            String disposition = part.getDisposition();
            if (disposition != null && (disposition.equals(Part.ATTACHMENT) || disposition.equals(Part.INLINE))) {
              InputStream fIS = null;
              ByteArrayOutputStream fOS = null;
              try {
                int ileSkopiowano = 0;
                int availableCount = 0;
                byte bufor[] = new byte[128];
                fIS = part.getInputStream();
                while((ileSkopiowano = fIS.read(bufor, 0, bufor.length)) > -1) {
                  availableCount += ileSkopiowano;
                }
                fOS = new ByteArrayOutputStream(availableCount = 0);
                ileSkopiowano = 0;
                bufor = new byte[128];
                fIS = part.getInputStream();
                while((ileSkopiowano = fIS.read(bufor, 0, bufor.length)) > -1) {
                  fOS.write(bufor, 0, ileSkopiowano);
                  availableCount += ileSkopiowano;
                }
              } finally {
                try {
                  if(fOS != null) {
                    fOS.close();
                    String fileName = part.getFileName();
                    if(fileName == null) {
                      fileName = a+".tmp";
                    }
                    // MIME type without its parameters
                    String contentType = part.getContentType();
                    int paramsStart = contentType.indexOf(";");
                    Object[] file = {
                      fOS.toByteArray(), 
                      fileName,
                      part.getSize(),
                      paramsStart < 0 ? contentType : contentType.substring(0, paramsStart),
                    };
                    files[a] = file;
                  }
                } catch (IOException ignored){}
                try {
                  if(fIS != null) {
                    fIS.close();
                  }
                } catch (IOException ignored){}
              }
            } else {
              line[8] = part.getContent().toString();
              line[9] = files;
            }
          }
        } catch (ClassCastException ex) {
          line[8] = msg.getContent().toString();
          Object[] files = new Object[1];
          files[0] = null;
          line[9] = files;
        }
        list.add(line);
        if (remMsgs) msg.setFlag(Flags.Flag.DELETED, true);
      }
      main.close(remMsgs);
      store.close();
    } catch (Exception e) {
      throw new PalioException(e);
    }
    return list;
  }
  
  
  /** 
   * Receive headers of message(s)
   * @param login User Name<br>
   * @param pswd User Password<br>
   * @param protocol "pop3" for POP3 or "imap" for IMAP<br>
   * @param start First message to be received<br>
   * @param end Last message to be received (can be <b>null</b>)<br>
   * @return LinkedList of message(s). One single message consist of array of Objects.<br>
   * Array: [0] - From, [1] - ReplyTo, [2] - Recipient(s), [3] - CC, [4] - BCC,
   * [5] - Subject, [6] - Sent Date, [7] - Received Date
  */
  @Deprecated
  public static LinkedList receiveMsgsHeaders(final String login, final String pswd,String host, 
                                              String protocol, Long start, Long end) throws PalioException {
    LinkedList list = new LinkedList();
    Properties props = new Properties();
    try {
      javax.mail.Session session = javax.mail.Session.getInstance(props, 
                                                                  new Authenticator() {
                                                                    public PasswordAuthentication getPasswordAuthentication() {
                                                                      return new PasswordAuthentication(login, pswd);
                                                                    }
                                                                  });
      Store store = session.getStore(protocol);
      store.connect(host, null, null);
      Folder main = store.getFolder("inbox");
      if (main == null)
        throw new PalioException("Root folder is unavaible.");
      main.open(Folder.READ_ONLY);
      Message[] msgs;
      if (start != null) {
        if (end == null) {
          start = main.getMessageCount() - start + 1;
          end = Long.valueOf(main.getMessageCount());
        }
        msgs = main.getMessages(start.intValue(), end.intValue());
      } else {
        msgs = main.getMessages();
      }
      for (Message msg : msgs) {
        Object[] line = new Object[8];
        line[0] = InternetAddress.toString(msg.getFrom());
        line[1] = InternetAddress.toString(msg.getReplyTo());
        line[2] = InternetAddress.toString(msg.getRecipients(Message.RecipientType.TO));
        line[3] = InternetAddress.toString(msg.getRecipients(Message.RecipientType.CC));
        line[4] = InternetAddress.toString(msg.getRecipients(Message.RecipientType.BCC));
        line[5] = msg.getSubject();
        line[6] = msg.getSentDate();
        line[7] = msg.getReceivedDate();
        list.add(line);
      }
      main.close(false);
      store.close();
    } catch (Exception e) {
      throw new PalioException(e);
    }
    return list;
  }
}
