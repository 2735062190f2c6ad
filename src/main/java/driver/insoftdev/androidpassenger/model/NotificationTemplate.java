package driver.insoftdev.androidpassenger.model;

/** Names of the company's notification templates. */
public class NotificationTemplate
{
    public static final String EmailNewClient = "EmailNewClient";     // welcome email after registration
}
