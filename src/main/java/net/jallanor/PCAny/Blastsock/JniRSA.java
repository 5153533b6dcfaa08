/*
 * Bridges to native RSA code in the crypyo library, which is loaded with the class. The generated
 * public and private key text is kept in static fields shared by every instance.
 */
package net.jallanor.PCAny.Blastsock;

import android.util.Log;

import java.util.StringTokenizer;

public class JniRSA {

    static private String pubkey;
    static private String prikey;

    static {
        System.loadLibrary("crypyo");
        pubkey = "";
        prikey = "";
    }

    public String getPubkey() {
        return pubkey;
    }

    public void setPubkey(String pubkey) {
        JniRSA.pubkey = pubkey + " ";
    }

    public String getPrikey() {
        return prikey;
    }

    public void setPrikey(String prikey) {
        JniRSA.prikey = prikey;
    }

    public native String RSAKeyGenerater(int keysize);

    public native String RSAEncrypt(String pubkey, String data);

    public native String RSADecrypt(String prikey, String data);

    public void initRSAKey() {
        try {
            String key = RSAKeyGenerater(1024);

            // StringTokenizer treats each '#' as a delimiter, so any run of them separates tokens.
            // Fewer than two tokens throws, and the exception is logged, possibly after the public
            // key has already been set.
            StringTokenizer st = new StringTokenizer(key, "##");

            setPubkey(st.nextToken());
            setPrikey(st.nextToken());
        } catch (Exception e) {
            Log.e("JniRSA", e.toString());
        }
    }
}
