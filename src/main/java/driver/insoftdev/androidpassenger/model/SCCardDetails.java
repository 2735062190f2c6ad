package driver.insoftdev.androidpassenger.model;

/** Card as stored on the server: card_data is the Base64 AES text of the clear card JSON. */
public class SCCardDetails
{
    public String id_card;
    public String id_client;
    public String card_data;
}
