/*
 * Builds a six-digit time-based one-time code from a secret string and a time value. generateTotp
 * hex-encodes the secret, turns time / 30 into a 16-digit hex counter, and passes both to
 * computeOtp. computeOtp converts both to bytes, computes HMAC-SHA256 with hmacDigest, and
 * truncates the hash to a decimal code. Any failure in generateTotp is swallowed and gives an
 * empty string.
 */
package com.quadavan.utils;

import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TotpGenerator {

    /**
     * Index n holds 10 to the power n, so the digit count selects the modulus directly: 6 gives
     * 1000000.
     */
    private static final int[] DIGITS_POWER = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000 };

    private static String toHex(String stringToHex) {

        // Hex-encodes the string's bytes in the platform default charset as an unsigned number,
        // padded with zeros to at least 40 digits.
        return String.format("%040x", new java.math.BigInteger(1, stringToHex.getBytes()));
    }

    public static String generateTotp(String secretKey, long time) {

        String counterHex = "";
        String otp = "";
        long totpTime = 30;
        try {
            String keyString = toHex(secretKey);
            // Any two times in the same 30-unit window give the same counter: 59 gives 1, and the
            // hex is padded to "0000000000000001", which is 8 bytes.
            long commonTime  = time / totpTime;
            counterHex = Long.toHexString(commonTime).toUpperCase();
            while(counterHex.length() < 16){
                counterHex = "0" + counterHex;
            }

            otp = computeOtp(keyString, counterHex,"6", "HmacSHA256");
        }catch (Exception e){
        }
        return otp;
    }

    private static String computeOtp(String key, String value, String codeDigits, String algorithm) {
        byte[] hash = null;

        int otpNo = Integer.decode(codeDigits);

        while(value.length() < 16){
            value = "0" + value;
        }
        byte[] challenge = hexToBytes(value);
        byte[] secret = hexToBytes(key);
        hash = hmacDigest(algorithm, secret, challenge);
        // The low four bits of the last byte give an offset of 0-15. HMAC-SHA256 gives 32 bytes,
        // so reading offset+3 stays inside the hash.
        int offset = hash[hash.length - 1] & 0xf;
        int binary= 0;

            // Four bytes from the offset form a 31-bit value; 0x7f clears the top bit so the int
            // is never negative.
            binary = ((hash[offset] & 0x7f) << 24)
                    | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8)
                    | (hash[offset + 3] & 0xff);


        // For six digits the value modulo 1000000 is left-padded, so 4321 becomes "004321".
        int otp = binary % DIGITS_POWER[otpNo];
        String result = Integer.toString(otp);
        while(result.length() < otpNo){
            result = "0" + result;
        }
        return result;
    }

    private static byte[] hmacDigest(String macType, byte[]keyBytes, byte[]text){

        try{
            Mac hmac;
            hmac = Mac.getInstance(macType);
            SecretKeySpec macKey = new SecretKeySpec(keyBytes,"RAW");
            hmac.init(macKey);
            return hmac.doFinal(text);
        }catch (GeneralSecurityException e){
            // A missing algorithm or a bad key is rethrown unchecked; generateTotp catches it and
            // returns an empty string.
            throw new UndeclaredThrowableException(e);
        }
    }

    private static byte[] hexToBytes(String hex){
        // The "10" prefix keeps leading zero bytes: "00ff" becomes 0x1000ff, with bytes [0x10,
        // 0x00, 0xff], and dropping the first byte gives [0x00, 0xff].
        BigInteger bi = new BigInteger("10" + hex,16);
        byte[] array = bi.toByteArray();
        byte[] ret = new byte[array.length - 1];
        for(int i = 0; i < ret.length; i++){
            ret[i] = array[i + 1];
        }
        return ret;
    }

}
