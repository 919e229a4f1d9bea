package palio.modules.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * MailAuthenticator: gives the login and password of a mail account
 * to the mail session that asks for them.
 */
public class MailAuthenticator extends Authenticator
{
    private final PasswordAuthentication authentication;

    public MailAuthenticator(final String login, final String password)
    {
        authentication = new PasswordAuthentication(login, password);
    }

    protected PasswordAuthentication getPasswordAuthentication()
    {
        return authentication;
    }
}
