/*
 * Answers whether network calls should be made right now and checks response hashes. canUseNetwork
 * combines the active connection state with a stored "bkUseCellularData" flag. verifySessionHash
 * reads the hash and time from a session response and passes them, together with the event id and
 * application id stored in AppPreferences, to verifyHash. verifyHash recomputes an MD5 hex digest
 * from those values and compares it with the hash.
 */
package com.quadavan.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quadavan.BKSdk;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class NetworkUtils {

    public static boolean canUseNetwork(Context context) {
        if (context == null) {
            return false;
        }
        // The flag defaults to true, so mobile data is allowed until the flag is stored as false.
        boolean mUseCellularData = AppPreferences.getInstance(context).getBoolean("bkUseCellularData", true);
        NetworkInfo activeNetwork = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }
        if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
            return false;
        }
        boolean isConnected = activeNetwork.isConnected();
        if (!isConnected)
            return false;

        NetworkInfo.State activeNetworkState = activeNetwork.getState();
        if (activeNetworkState != NetworkInfo.State.CONNECTED) {
            return false;
        }

        if (NetworkInfo.State.CONNECTING != activeNetworkState) {
            if (activeNetworkState == NetworkInfo.State.CONNECTED) {
                // Only Wi-Fi, or mobile data while the flag allows it, gives true; any other
                // connected network type falls through to false.
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    return true;
                else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE && mUseCellularData)
                    return true;
            }
        }
        return false;
    }


    public static boolean verifyHash(String hashValue, String eventId, long time, String appId){

        if ( hashValue == null ){
            return true;
        }

        // Input is eventId, then time in decimal, then appId, with no separators: "e1", 5 and
        // "app" give "e15app".
        String text = eventId + time + appId;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(text.getBytes(Charset.forName("UTF-8")));
            byte[] digestBytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for ( byte b : digestBytes){
                // Masking with 0xFF turns a negative byte into 0-255, and the loop pads to two
                // digits, so byte 0x0a becomes "0a". The result is 32 lowercase hex characters,
                // and the comparison is case-sensitive.
                String hexString = Integer.toHexString(b & 0xFF);
                while ( hexString.length()<2 ){
                    hexString = "0" + hexString;
                }
                sb.append(hexString);
            }
            String computedHash = sb.toString();
            return computedHash.equals(hashValue);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Method to check whether session response hash is valid or not.
     * @param jsonObject JSON response.
     * @return true if response hash is valid else return false.
     */
    public static boolean verifySessionHash(JSONObject jsonObject){
        // A missing "hash" becomes "" and a missing "time" becomes 0, and both are still checked.
        String responseHash = jsonObject.optString("hash");
        long responseTime = jsonObject.optLong("time");
        BKSdk.getInstance();
        AppPreferences appPreferences = AppPreferences.getInstance(BKSdk.getContext());
        // Stored values that were never written default to "", which is what goes into the hash
        // input.
        String eventId = appPreferences.getString("Session_Event_ID", "");
        String appId = appPreferences.getString("bkApplicationID", "");
        boolean isValid = verifyHash(responseHash, eventId, responseTime, appId);
        return isValid;
    }

}
