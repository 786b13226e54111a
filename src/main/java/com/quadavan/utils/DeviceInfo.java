/*
 * Reports device facts from android.os.Build and the secure ANDROID_ID setting as strings, and
 * decides once, at class load, whether the Unity player class is on the classpath.
 */
package com.quadavan.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceInfo {


    public static final String PLATFORM = detectPlatform();

    public static String getManufacturer(){
        // Appending "" makes a null field come back as the text "null", never null.
        return Build.MANUFACTURER + "";
    }

    public static String getAndroidId(Context context){
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID) + "";
    }

    public static String getModel(){
        return Build.MODEL + "";
    }

    private static String detectPlatform(){

        try{
             // If the Unity player class loads, the value is "Unity_Android", otherwise "Android".
             Class.forName("com.unity3d.player.UnityPlayer");
            return "Unity_Android";
        }catch (ClassNotFoundException e){
            return "Android";
        }
    }

    public static String getSdkVersion(){
        return Build.VERSION.SDK_INT + "";
    }
}
