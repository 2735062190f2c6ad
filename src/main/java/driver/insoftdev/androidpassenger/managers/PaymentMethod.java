package driver.insoftdev.androidpassenger.managers;

import com.google.gson.annotations.SerializedName;

/**
 * A company payment method: lower-case name (e.g. "cash"), the title shown to the user, and
 * whether it is enabled.
 */
public class PaymentMethod {
    public String name;
    @SerializedName("friendly_name")
    public String friendlyName;
    public boolean enabled;
}
