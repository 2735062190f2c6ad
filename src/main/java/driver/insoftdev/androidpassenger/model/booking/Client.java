/*
 * Passenger account record parsed from login and registration responses. password is kept on the
 * object because both requests restore it after parsing when the response lacks it.
 */
package driver.insoftdev.androidpassenger.model.booking;

/** Passenger account. */
public class Client
{
    public String id_client;
    public String title;
    public String first_name;
    public String last_name;
    public String email;
    public String mobile;
    public String password;
    public String news_subscribed;
    public String postcode;
    public String street;
    public String city;
    public String residence_number;
    public String alternative_mobile;
    public String observations;
    public String online;
    public String last_login;
    public String visit_number;
    public String account_source;
    public String account_type;
    public String is_registered;
}
