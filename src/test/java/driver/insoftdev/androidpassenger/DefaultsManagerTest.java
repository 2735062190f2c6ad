/*
 * Checks DefaultsManager's stored values once AppSettings is initialised with the test
 * application: a missing value against an empty one, clearing a saved user, the company ID under
 * the CSGeneric flag, and a voucher list read back. Config here is the app's own class in this
 * package, and tearDown resets its static CSGeneric flag so no other test inherits it.
 */
package driver.insoftdev.androidpassenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.model.Voucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DefaultsManagerTest {

    @Before
    public void setUp() {
        // Settings are initialised before each test, because DefaultsManager reads and writes
        // through them.
        AppSettings.initSettings(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        Config.CSGeneric = false;
    }

    @Test
    public void absentAndEmptyValues() {
        // A key never written reads as null, while a stored empty string reads back as "", so the
        // two cases stay apart.
        assertNull(DefaultsManager.readStringFromFile("CSAppLanguage"));
        DefaultsManager.writeStringToFile("", "CSAppLanguage");
        assertEquals("", DefaultsManager.readStringFromFile("CSAppLanguage"));
        DefaultsManager.saveUser("anna@example.com", "secret1");
        DefaultsManager.resetSavedUser();
        // After resetSavedUser both the username and the password read as null.
        assertNull(DefaultsManager.getClientUsername());
        assertNull(DefaultsManager.getClientPassword());
    }

    @Test
    public void companyIdFollowsTheBuild() {
        // Without CSGeneric the default is the build's company ID. With it the default is empty
        // until setDefaultCompanyID stores one.
        assertEquals(Config.CSHCompanyID, DefaultsManager.getDefaultCompanyID());
        Config.CSGeneric = true;
        assertEquals("", DefaultsManager.getDefaultCompanyID());
        DefaultsManager.setDefaultCompanyID("OTHER");
        assertEquals("OTHER", DefaultsManager.getDefaultCompanyID());
    }

    @Test
    public void vouchersAreKeptAcrossReads() {
        assertTrue(DefaultsManager.getVouchers().isEmpty());
        Voucher voucher = new Voucher();
        voucher.code = "SAVE5";
        voucher.active_local = 1;
        ArrayList<Voucher> vouchers = new ArrayList<>();
        vouchers.add(voucher);
        DefaultsManager.setVouchers(vouchers);
        Voucher read = DefaultsManager.getVouchers().get(0);
        assertEquals("SAVE5", read.code);
        // active_local is compared as an Integer because the field is boxed, so a plain int 1
        // would pick a different assertEquals overload.
        assertEquals(Integer.valueOf(1), read.active_local);
    }
}
