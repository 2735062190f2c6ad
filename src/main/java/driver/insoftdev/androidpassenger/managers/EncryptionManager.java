/*
 * Converts cards to and from the encrypted form sent to the server. encryptCard serializes the
 * card to JSON, encrypts it under a fresh random IV and stores IV plus ciphertext as Base64 in
 * card_data. decryptCard reverses the steps. Both build their Cipher from the card_key setting and
 * return null on any exception.
 */
package driver.insoftdev.androidpassenger.managers;

import android.util.Base64;

import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.model.CardDetails;
import driver.insoftdev.androidpassenger.model.SCCardDetails;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Card encryption for the server: card_data is Base64 of a random 16-byte IV followed by the
 * AES/CBC encryption of the card's JSON, with the company's 16-character "card_key" setting.
 * null means the card could not be encrypted or decrypted.
 */
public class EncryptionManager {
    public static SCCardDetails encryptCard(CardDetails card) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] data = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(new Gson().toJson(card).getBytes(StandardCharsets.UTF_8));
            // copyOf keeps the IV at the front and grows the array, and the ciphertext is copied
            // in after it; a 32-byte ciphertext gives 48 bytes.
            byte[] ivAndData = Arrays.copyOf(iv, 16 + data.length);
            System.arraycopy(data, 0, ivAndData, 16, data.length);
            SCCardDetails encrypted = new SCCardDetails();
            encrypted.id_card = card.id_card;
            encrypted.id_client = card.id_client;
            encrypted.card_data = Base64.encodeToString(ivAndData, Base64.NO_WRAP);
            return encrypted;
        } catch (Exception e) {
            return null;
        }
    }

    public static CardDetails decryptCard(SCCardDetails card) {
        try {
            byte[] ivAndData = Base64.decode(card.card_data, Base64.NO_WRAP);
            // The first 16 bytes are the IV; the rest is decrypted as ciphertext.
            byte[] data = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(ivAndData, 16)).doFinal(ivAndData, 16, ivAndData.length - 16);
            CardDetails clear = new Gson().fromJson(new String(data, StandardCharsets.UTF_8), CardDetails.class);
            // The ids are taken from the wrapper, overriding any stored in the encrypted JSON.
            clear.id_card = card.id_card;
            clear.id_client = card.id_client;
            return clear;
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws Exception {
        // AES accepts only 16, 24 or 32 key bytes. A missing setting or a key of the wrong length
        // throws, and the caller then returns null.
        byte[] key = AppSettings.getInstance().settings.getString("card_key").getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
