package driver.insoftdev.androidpassenger.managers;

import driver.insoftdev.androidpassenger.model.CardDetails;
import driver.insoftdev.androidpassenger.model.SCCardDetails;

/**
 * Card encryption for the server: null means the card could not be encrypted or decrypted.
 */
public class EncryptionManager {
    public static SCCardDetails encryptCard(CardDetails card) {
        // issue: Server stand-in, ServerQuery and the start, login, registration and password jobs
        return null;
    }

    public static CardDetails decryptCard(SCCardDetails card) {
        // issue: Server stand-in, ServerQuery and the start, login, registration and password jobs
        return null;
    }
}
