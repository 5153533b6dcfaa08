/*
 * Holds one AES-128 key and one 16-byte IV, and runs AES/CFB/NoPadding over whole byte arrays with
 * them. The pair comes either from initAESKey, which makes a random key and IV, or from
 * setAesKeyTotal, which loads 64 hex characters. getHexAesKey and getHexIV export the same pair as
 * uppercase hex so a peer can load it. encrypt and decrypt build a new Cipher on every call from
 * the same key and IV, so every call restarts the keystream and the output length equals the input
 * length. Both return null on failure instead of throwing.
 */
package net.jallanor.PCAny.Blastsock;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.ByteUtils;

public class AESCrypto {
    private IvParameterSpec ivSpec;
    private SecretKeySpec keySpec;
    private KeyGenerator keyGenerator;
    private SecretKey secretKey;
    private byte[] encodedKey;
    /**
     * Only the length of this table is used, to size the random IV made in initAESKey.
     */
    private static byte[] defaultIv = new byte[]{
            0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F
    };

    // 16byte Initialization Vector

    public class InvalidHashException extends Exception {
        public InvalidHashException(String message) {
            super(message);
        }
    }

    public class InvalidHeaderException extends Exception {
        public InvalidHeaderException(String message) {
            super(message);
        }
    }

    /**
     * No key or IV exists after construction, so initAESKey or setAesKeyTotal must run before
     * encrypt, decrypt or the hex getters.
     */
    public AESCrypto() throws Exception {
    }

    public void initAESKey() throws Exception {

        keyGenerator = KeyGenerator.getInstance("AES");
        // 128 bits gives a 16-byte key, which getHexAesKey turns into the 32 hex characters that
        // setAesKeyTotal expects first.
        keyGenerator.init(128);
        secretKey = keyGenerator.generateKey();

        encodedKey = secretKey.getEncoded();

        keySpec = new SecretKeySpec(encodedKey, "AES");

        // checks that the cipher transformation is available
        Cipher.getInstance("AES/CFB/NoPadding");

        // a fresh random IV for each key; it goes to the peer with the key (getHexIV)
        byte[] iv = new byte[defaultIv.length];
        new SecureRandom().nextBytes(iv);
        ivSpec = new IvParameterSpec(iv);
    }

    /* first 32 hex chars are the key, next 32 hex chars are the IV */
    public void setAesKeyTotal(String nAesKeyIV) {
        // Input shorter than 64 characters throws StringIndexOutOfBoundsException here, and
        // characters after the 64th are ignored. 32 hex characters encode 16 bytes, which matches
        // both the AES-128 key and the IV size.
        String nKeyVal = nAesKeyIV.substring(0, 32);
        String nIVVal = nAesKeyIV.substring(32, 64);

        setKeyHex(nKeyVal);
        setIvHex(nIVVal);
    }


    private void setKeyHex(String nKeyVal) {
        keySpec = null;
        keySpec = new SecretKeySpec(ByteUtils.parseBytes(nKeyVal, 16), "AES");
    }

    private void setIvHex(String nIVVal) {
        ivSpec = null;
        ivSpec = new IvParameterSpec(ByteUtils.parseBytes(nIVVal, 16));
    }

    public String getHexAesKey() {
        return ByteUtils.toHexString(keySpec.getEncoded()).toUpperCase();
    }

    public String getHexIV() {
        return ByteUtils.toHexString(ivSpec.getIV()).toUpperCase();
    }

    /**
     * With CFB and no padding, a 5-byte input gives 5 bytes of ciphertext, so a frame length taken
     * from the plaintext also fits the ciphertext.
     */
    public byte[] encrypt(byte[] src) {
        byte[] encrypted = null;


        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            Cipher ciCipher = Cipher.getInstance("AES/CFB/NoPadding");
            ciCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            outputStream.write(ciCipher.doFinal(src));

            encrypted = outputStream.toByteArray();

            outputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        return encrypted;

    }

    public byte[] decrypt(byte[] encrypted) {
        byte[] decrypted = null;

        try {
            // A null input throws here and lands in the generic handler, so the method returns
            // null.
            ByteBuffer.wrap(encrypted).get(encrypted);

            Cipher ciCipher = Cipher.getInstance("AES/CFB/NoPadding");
            // Decryption starts from the same IV as every encrypt call, so it must cover exactly
            // the bytes that one encrypt call produced.
            ciCipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            decrypted = ciCipher.doFinal(encrypted);

        } catch (NoSuchAlgorithmException nsae) {
            Log.e("AESCrypto", nsae.toString());
        } catch (NoSuchPaddingException nspe) {
            Log.e("AESCrypto", nspe.toString());
        } catch (InvalidKeyException ike) {
            Log.e("AESCrypto", ike.toString());
        } catch (InvalidAlgorithmParameterException iape) {
            Log.e("AESCrypto", iape.toString());
        } catch (IllegalBlockSizeException ibse) {
            Log.e("AESCrypto", ibse.toString());
        } catch (BadPaddingException bpe) {
            Log.e("AESCrypto", bpe.toString());
        } catch (Exception e) {
            Log.e("AESCrypto", e.toString());
        }

        return decrypted;
    }
}
