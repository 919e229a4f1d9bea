package palio.modules.mail;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import palio.Instance;
import palio.Logger;
import palio.modules.Text;
import palio.resources.PResources;

/**
 * MailMessage: this class implement an e-mail message.
 * 
 */
public class MailMessage
{
    /**
     * The <code>MimeMessage</code> object
     */
    private MimeMessage message;

    /**
     * The <code>MimeMultipart</code> object; it's required when is present
     * at least one attachment
     */
    private Multipart   multipart;

    /**
     * The <code>Session</code> which has the configuration for the mail
     * sender
     */
    private Session     session;
    
    /**
     * The message body
     */
    private String tmpMessageContent;
    
    /**
     * The character encoding of the message body
     */
    private String tmpCharset;
    
    /**
     * The message type
     */
    private String tmpType;
    
    /**
     * Is the mail content been set ?
     */
    private boolean isMessageContentSet = false;

    /**
     * The instance of this run
     */
    private Instance    instance;

    /**
     * MailMessage constructor.
     * 
     * @param instance the instance of this run
     * @param session the <code>Session</code> which has the configuration
     *            for the mail sender
     */
    public MailMessage(final Instance instance, final Session session)
    {
        this.instance = instance;
        this.session = session;
        message = new MimeMessage(session);
    }

    /**
     * Set the sender of this e-mail message.
     * 
     * @param address the e-mail address of the sender
     * @throws MessagingException if an error occurs
     */
    public void setFrom(final String address) throws MessagingException
    {
        message.setFrom(new InternetAddress(address));
    }
    
    /**
     * Set the sender of this e-mail message.
     * 
     * @param address the e-mail address of the sender
     * @param charset the email's personal part character encoding
     * @throws MessagingException if an error occurs
     * @throws UnsupportedEncodingException if the character encoding is invalid.
     */
    public void setFrom(final String address, final String charset) throws MessagingException, UnsupportedEncodingException
    {
        InternetAddress tmpAddr = new InternetAddress(address);
        message.setFrom(new InternetAddress(tmpAddr.getAddress(), tmpAddr.getPersonal(), charset));
    }

    /**
     * Add a recipient to the e-mail message.
     * 
     * @param recipientType can be "TO", "CC" or "BCC"
     * @param address the e-mail address of the recipient
     * @throws MessagingException if an error occurs
     */
    public void addRecipient(String recipientType, final String address) throws MessagingException
    {
        recipientType = recipientType.toUpperCase();
        try
        {
            message.addRecipient((Message.RecipientType) Message.RecipientType.class.getField(recipientType).get(Message.RecipientType.class), new InternetAddress(
                    address));
        }
        catch (final IllegalAccessException e)
        {
            throw new IllegalArgumentException(PResources.get("Module.Mail.Error.InvalidRecipientType"));
        }
        catch (final NoSuchFieldException e)
        {
            throw new IllegalArgumentException(PResources.get("Module.Mail.Error.InvalidRecipientType"));
        }
    }
    
    /**
     * Set the recipient of this e-mail message.
     * 
     * @param recipientType can be "TO", "CC" or "BCC"
     * @param address the e-mail address of the recipient
     * @throws MessagingException if an error occurs
     */
    public void setRecipient(String recipientType, final String address) throws MessagingException
    {
        recipientType = recipientType.toUpperCase();
        try
        {
            message.setRecipient((Message.RecipientType) Message.RecipientType.class.getField(recipientType).get(Message.RecipientType.class), new InternetAddress(
                    address));
        }
        catch (final IllegalAccessException e)
        {
            throw new IllegalArgumentException(PResources.get("Module.Mail.Error.InvalidRecipientType"));
        }
        catch (final NoSuchFieldException e)
        {
            throw new IllegalArgumentException(PResources.get("Module.Mail.Error.InvalidRecipientType"));
        }
    }

    /**
     * Set the e-mail subject.
     * 
     * @param subject the e-mail subject
     * @throws MessagingException if an error occurs
     */
    public void setSubject(final String subject) throws MessagingException
    {
        message.setSubject(subject);
    }
    
    /**
     * Set the e-mail subject.
     * 
     * @param subject the e-mail subject
     * @param charset the character encoding of the subject body
     * @throws MessagingException if an error occurs
     */
    public void setSubject(final String subject, final String charset) throws MessagingException
    {
        message.setSubject(subject, charset);
    }

    /**
     * Set the e-mail message content.
     * 
     * @param message the message body
     * @param charset the character encoding
     * @param type "html" or "text"
     * @throws MessagingException if an error occurs
     */
    public void setMessageContent(final String message, final String charset, final String type) throws MessagingException
    {
    	setMessageContent(message, charset, type, Boolean.FALSE);
    }

    /**
     * Set the e-mail message content.
     * 
     * @param message the message body
     * @param charset the character encoding
     * @param type "html" or "text"
     * @param embedMedia true if the media specified in the message needs to be embedded in the mail
     * @throws MessagingException if an error occurs
     */
    public void setMessageContent(final String message, final String charset, final String type, Boolean embedMedia) throws MessagingException
    {
    	if ( (type != null) && ("html".equalsIgnoreCase(type)) && (embedMedia) )
    	{
    		setMessageContentWithEmbeddedMedia(message, charset, "html");
    		isMessageContentSet = true;
    		return;
    	}

    	if (multipart != null)
    	{
    		MimeBodyPart messageBodyPart = new MimeBodyPart();
    		messageBodyPart.setText(message, charset, type);
    		multipart.addBodyPart(messageBodyPart);
    	}
    	else
    	{
    		tmpMessageContent = message;
    		tmpCharset = charset;
    		tmpType = type;
    	}
    	
		isMessageContentSet = true;
    }

    /**
     * Set the e-mail message content specifying that the media needs to be embedded in the mail.
     * The sources of the IMG tags are downloaded, attached as related parts and referenced by CID.
     * 
     * @param message the message body
     * @param charset the character encoding
     * @param type "html"
     * @throws MessagingException if an error occurs
     */
    private void setMessageContentWithEmbeddedMedia(String message, final String charset, final String type) throws MessagingException
    {
    	String messageUpperCase = message.toUpperCase();
    	
    	HashMap<String, String> media = new HashMap<String, String>();
    	
    	int imgIndex, imgEndIndex = 0;
    	int imgSrcIndex, imgSrcEndIndex, tmp;
    	int mediaIndex = 0;
    	
    	imgIndex = 0;
    	while ( ((imgIndex = messageUpperCase.indexOf("<IMG", imgIndex)) != -1) )
    	{
    		imgSrcIndex = messageUpperCase.indexOf("SRC=", imgIndex);
    		imgEndIndex = messageUpperCase.indexOf(">", imgIndex);

    		// unclosed IMG tag: nothing more to scan
    		if (imgEndIndex == -1)
    			break;
    		
    		if ( (imgSrcIndex < imgEndIndex) && (imgSrcIndex >= imgIndex) )
    		{
    			imgSrcEndIndex = messageUpperCase.indexOf(" ", imgSrcIndex);
    			tmp = messageUpperCase.indexOf(">", imgSrcIndex);
    			
    			if ( (imgSrcEndIndex == -1) || (tmp < imgSrcEndIndex))
    				imgSrcEndIndex = tmp;

    			if (imgSrcEndIndex != -1)
    			{
        			String url = message.substring(imgSrcIndex + 4, imgSrcEndIndex);
        			media.put(url.replaceAll("[\"']", ""), "media" + (mediaIndex++) );
    			}
    		}
    		
    		imgIndex = imgEndIndex;
    	}

    	if (media.isEmpty() == false)
    	{
    		// Set MimeMultipart to related if nothing has been added yet 
    		if (multipart == null)
    			multipart = new MimeMultipart("related");

    		MimeBodyPart messageBodyPart;
    		
    		LinkedList<MimeBodyPart> bodyParts = new LinkedList<MimeBodyPart>();

    		Iterator<String> it = media.keySet().iterator();
    		while (it.hasNext())
    		{
    			String keyUrl = it.next();
    			
    			String fixedKeyUrl = Text.replace(keyUrl, "&amp;", "&");
    			
    			try
    			{
    				URLConnection conn = new URL(fixedKeyUrl).openConnection();
    				
    				messageBodyPart = new MimeBodyPart();
    				
    				DataSource data = new ByteArrayDataSource(conn.getInputStream(), conn.getContentType());
    				messageBodyPart.setDataHandler(new DataHandler(data));
    				
    				messageBodyPart.setHeader("Content-ID", "<"+media.get(keyUrl)+">");
    				
    				bodyParts.add(messageBodyPart);

    				message = Text.replace(message, keyUrl, "cid:"+media.get(keyUrl));
    			}
    			catch (final IOException e)
    			{
	                Logger.getLogger(instance, "mail").error(PResources.get("Module.Mail.Error.FailedToEmbedMedia") + ": " + keyUrl, e);
    			}
    		}
    		
    		setMessageContent(message, charset, type, Boolean.FALSE);
    		
        	if (bodyParts.isEmpty() == false)
        	{
        		Iterator<MimeBodyPart> partIt = bodyParts.iterator();
        		while (partIt.hasNext())
        		{
        			MimeBodyPart mimeBodyPart = partIt.next();
        			multipart.addBodyPart(mimeBodyPart);
        		}
        	}
    	}
    	else
    	{
    		setMessageContent(message, charset, type, Boolean.FALSE);
    	}
    	
    }

    /**
     * Add an attachment to this e-mail message.
     * 
     * @param content the attachment content
     * @param fileName the attachment file name
     * @param mimeType the attachment MIME type
     * @throws MessagingException if an error occurs
     */
    public void addAttachment(final byte[] content, final String fileName, final String mimeType) throws MessagingException
    {
        if (content != null)
        {
            // Set MimeMultipart to mixed if nothing has been added yet 
            if (multipart == null)
            {
                multipart = new MimeMultipart();
                // If the mail content is yet been set, add it
                if (isMessageContentSet)
                	setMessageContent(tmpMessageContent, tmpCharset, tmpType);
            }
            MimeBodyPart messageBodyPart = new MimeBodyPart();
            DataSource source = new ByteArrayDataSource(content, mimeType);
            messageBodyPart.setDataHandler(new DataHandler(source));
            messageBodyPart.setFileName(fileName);
            multipart.addBodyPart(messageBodyPart);
        }
    }

    /**
     * Close the e-mail message adding all parts.
     * 
     * @throws MessagingException
     */
    private void closeMessage() throws MessagingException
    {
        if (multipart != null)
            message.setContent(multipart);
        else
        	if (isMessageContentSet)
        		message.setText(tmpMessageContent, tmpCharset, tmpType);

        message.saveChanges();
    }

    /**
     * Send the e-mail message.
     * 
     * @param username the username of the sender
     * @param password the password of the sender
     * @throws MessagingException if an error occurs
     */
    public void send(final String username, final String password) throws MessagingException
    {
        closeMessage();
        message.setSentDate(new Date());
        final Transport transport = session.getTransport("smtp");
        transport.connect(session.getProperty("mail.smtp.host"), username, password);
        transport.sendMessage(message, message.getAllRecipients());
        transport.close();
    }
}
