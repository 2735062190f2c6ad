package driver.insoftdev.androidpassenger.model.booking;

import java.util.Date;

/** Auto-dispatch rule from the company settings ("ad_rule"). */
public class ADRule
{
    public boolean enabled;
    public Rules rules;

    public static class Rules
    {
        public int acceptJobTimeout;    // seconds
        public int maxLoops;
        public int loopInterval;        // minutes
    }

    public int numberOfLoopsForPickup(Date pickupDate)
    {
        // issue: Book and pay
        return 1;
    }
}
