/*
 * Pairs one AESCrypto with one JniRSA and forwards each call to them, giving JBlastSock a single
 * object for the key exchange and for payload encryption.
 */
package net.jallanor.PCAny.Blastsock;

import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class JallanorCrypto {

    private JniRSA rsaCrypto;
    private AESCrypto aesCrypto;

    public JallanorCrypto () throws Exception {
        aesCrypto = new AESCrypto();
        rsaCrypto = new JniRSA();
    }

    /**
     * The RSA keys are static in JniRSA, so this replaces the pair for every instance in the
     * process.
     */
    public void RSA_Init(){
        rsaCrypto.initRSAKey();
    }

    public void AES_Init() throws Exception {
        aesCrypto.initAESKey();
    }

    public String GetRSAPublicKey(){
        return rsaCrypto.getPubkey();
    }

    public String GetRSAPrivateKey(){
        return rsaCrypto.getPrikey();
    }

    public String RsaDecrypt(String privateKey, String encrypted){
        return rsaCrypto.RSADecrypt(privateKey, encrypted);
    }

    public String RsaEncrypt(String pubkey, String data){
        return rsaCrypto.RSAEncrypt(pubkey, data);
    }

    public byte[] AesDecrypt(byte[] encPacket) {
        return aesCrypto.decrypt(encPacket);
    }

    public byte[] AesEncrypt(byte[] packet) {
        return aesCrypto.encrypt(packet);
    }

    /**
     * Returns 64 uppercase hex characters, key first and IV second. That is the same layout
     * setAesKey takes, so the string round-trips between peers.
     */
    public String getAesKey() throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        String nAesKey = aesCrypto.getHexAesKey();
        String nAesIV = aesCrypto.getHexIV();

        return nAesKey + nAesIV;
    }

    public void setAesKey(String hexKeyAndIv) {
        aesCrypto.setAesKeyTotal(hexKeyAndIv);
    }
}
