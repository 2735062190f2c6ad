package driver.insoftdev.androidpassenger.model;

/** Clear-text card as used in the app; sent to the server only encrypted (SCCardDetails). */
public class CardDetails
{
    public String id_card;
    public String id_client;
    public String card_number;
    public String card_owner;
    public String expiry_month;
    public String expiry_year;
    public String cvc;
    public String cardHolderID;     // Instapago holder id, asked for when first needed

    public String getRedactedCardNumber()
    {
        return redact(card_number);
    }

    // "**** **** **** 1234" from the last four digits
    static String redact(String number)
    {
        if (number == null)
            return "";
        String digits = number.replaceAll("\\D", "");
        return "**** **** **** " + digits.substring(Math.max(0, digits.length() - 4));
    }
}
