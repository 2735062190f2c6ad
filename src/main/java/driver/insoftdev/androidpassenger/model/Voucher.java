/*
 * Voucher record whose isValidVoucher decides usability from its status and expiry text.
 */
package driver.insoftdev.androidpassenger.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Voucher from the server plus local state (active_local 1 = primary voucher). */
public class Voucher
{
    public String id_voucher;
    public String code;
    public String status;           // "1" active
    public String discount;
    public String expiry_date;      // "yyyy-MM-dd HH:mm:ss"

    public Integer active_local = 0;
    public int uses_local = 0;
    public Double discount_local = 0.0;

    /**
     * Valid only with status "1". No expiry means no end, and an unparseable expiry counts as
     * invalid. The date is read in the device's time zone, so "2030-01-01 00:00:00" ends at local
     * midnight.
     */
    public boolean isValidVoucher()
    {
        if (!"1".equals(status))
            return false;
        if (expiry_date == null || expiry_date.isEmpty())
            return true;
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(expiry_date).after(new Date());
        } catch (Exception e) {
            return false;
        }
    }
}
