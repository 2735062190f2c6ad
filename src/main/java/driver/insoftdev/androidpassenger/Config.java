package driver.insoftdev.androidpassenger;

public class Config {
    //Production build flag
    public static Boolean CSProduction = true;

    //Turns on/off local testing (prefills the login form and shows the debug buttons)
    public static Boolean CSLocalTesting = false;
    //Generic flag (used to show generic form ui elements)
    public static Boolean CSGeneric = false;
    //Default company code
    public static String CSHCompanyID = "YOUR_COMPANY_ID";

}
