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

    /** One loop for a pickup now, one more per loopInterval before the pickup, at most maxLoops. */
    public int numberOfLoopsForPickup(Date pickupDate)
    {
        if (pickupDate == null || rules == null || rules.loopInterval <= 0)
            return 1;
        long minutes = (pickupDate.getTime() - System.currentTimeMillis()) / 60000;
        return (int) Math.max(1, Math.min(rules.maxLoops, 1 + minutes / rules.loopInterval));
    }
}
