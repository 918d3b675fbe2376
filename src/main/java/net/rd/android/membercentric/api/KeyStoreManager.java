package net.rd.android.membercentric.api;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

/**
 * A class that handles encryption/decryption of strings with RSA using a generated key pair for the device.
 *
 * This class allows encryption/decryption operations to be performed without exposing the
 * private key being used.
 */
@SuppressWarnings("unused")
public class KeyStoreManager {
    // KeyStore and cipher parameters
    private static final String ALIAS = "MemberCentricKey";
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private static final String TAG = "KeyStoreMgr";

    /**
     * Initializes a new instance of the KeyStoreManager class.
     */
    private KeyStoreManager() {
    }

    // *****************************************************************************************
    //
    // PUBLIC METHODS
    //
    // *****************************************************************************************

    /**
     * Encrypts the specified plaintext using the public key for the specified context.
     *
     * @param context The context for which to retrieve the public key.
     * @param plaintext The plaintext to encrypt.
     *
     * @return The encrypted string.
     */
    public static String encryptString(Context context, String plaintext)
    {
        try {
            KeyStore .PrivateKeyEntry keyStoreEntry = getKeyStoreEntry(context);

            if (keyStoreEntry == null) {
                Log.e(TAG, "Unable to retrieve private key");
                return null;
            }

            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keyStoreEntry.getCertificate().getPublicKey());

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
            cipherOutputStream.write(plaintext.getBytes("UTF-8"));
            cipherOutputStream.close();

            byte [] vals = outputStream.toByteArray();
            return Base64.encodeToString(vals, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, "Failed to encrypt string: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Decrypts the specified Base64-encoded encrypted data and returns it as a string.
     *
     * @param context The context for which to retrieve the private key.
     * @param encrypted The encrypted data to decrypt.
     *
     * @return The decrypted string.
     */
    public static String decryptString(Context context, String encrypted)
    {
        try {
            KeyStore.PrivateKeyEntry keyStoreEntry = getKeyStoreEntry(context);

            if (keyStoreEntry == null) {
                Log.e(TAG, "Unable to retrieve private key");
                return null;
            }

            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keyStoreEntry.getPrivateKey());

            CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(encrypted, Base64.DEFAULT)), cipher);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;

            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }

            cipherInputStream.close();

            byte [] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }

            return new String(bytes, 0, bytes.length, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Failed to decrypt string: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    // *****************************************************************************************
    //
    // PRIVATE METHODS
    //
    // *****************************************************************************************

    /**
     * Returns a private key entry from the Android KeyStore.
     *
     * @param context The context to use for resources.
     *
     * @return The specified key store entry if successful, null otherwise.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static KeyStore.PrivateKeyEntry getKeyStoreEntry(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance(PROVIDER);
            keyStore.load(null);
            KeyStore.Entry entry = keyStore.getEntry(ALIAS, null);

            if (entry == null || !(entry instanceof KeyStore.PrivateKeyEntry)) {
                Log.d(TAG, "Key pair not found; attempting to generate a new key pair.");

                // Need to generate one
                generateKeyPair(context);
                entry = keyStore.getEntry(ALIAS, null);
            }

            if (entry != null && entry instanceof KeyStore.PrivateKeyEntry) {
                return (KeyStore.PrivateKeyEntry) entry;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to set credentials: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Generates a new key pair in the Android KeyStore that is used until this app is uninstalled.
     *
     * @param context The context to use for resources.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static void generateKeyPair(Context context) {
        try {
            // Date(int, int, int) takes the year minus 1900 and a zero-based month
            KeyPairGeneratorSpec spec =
                    new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(ALIAS)
                            .setSubject(new X500Principal("CN=user, O=Example Org, C=US"))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(new Date(2017 - 1900, 0, 1))
                            .setEndDate(new Date(2099 - 1900, 11, 31))
                            .build();

            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", PROVIDER);
            kpg.initialize(spec);
            kpg.generateKeyPair();
        } catch (Exception e) {
            Log.e(TAG, "Failed to generate key pair: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
