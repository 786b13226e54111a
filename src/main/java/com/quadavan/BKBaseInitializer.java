/*
 * Copies launch options from a Bundle into app preferences, deletes the "QuadaVan" database when
 * the stored application id changes, and makes sure a random user id is stored. attachContext must
 * run first: it sets appContext, which isInitialised and checkInitialised test, and it builds
 * dbOperations, which queryAppStatus uses. queryAppStatus saves its bundle and callback in fields
 * and starts a token-3 preference query. The shared dbCallback then compares the stored row with
 * those fields and passes the outcome to the subclass's onAppStatusResult. Several methods also
 * write shared state on the BKSdk singleton: the new-user flag, the debug flag, the event type and
 * the session events.
 */
package com.quadavan;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.quadavan.activitymanager.ActivityManager;
import com.quadavan.analytics.AnalyticsManager;
import com.quadavan.callback.BKAuthCallback;
import com.quadavan.core.log.Logger;
import com.quadavan.database.DatabaseCallback;
import com.quadavan.database.operations.AnalyticsOperations;
import com.quadavan.utils.AppPreferences;
import com.quadavan.utils.BKUtilLogger;

import java.util.ArrayList;
import java.util.UUID;

abstract class BKBaseInitializer implements BKProperties
{
    protected Context appContext = null;
    protected ActivityManager activityManager = null;

    /**
     * Stays null until attachContext succeeds; if the AnalyticsOperations constructor throws, the
     * exception is only printed and the field keeps null.
     */
    private AnalyticsOperations dbOperations = null;

    /**
     * Receives the stored application status and reports whether it matches the ids of the launch bundle.
     */
    private final DatabaseCallback dbCallback=new DatabaseCallback()
    {
        // Only token 3 is handled. It reads the launchBundle and authCallback fields as they are
        // when the result arrives, not when the query was issued. Only the first row is checked.
        // The ids are compared without regard to case, and the result is reported to
        // onAppStatusResult as (status saved, ids matched, app enabled).
        @Override
        public void onResult(ArrayList<ContentValues> arrContentValues, byte status, int token)
        {

            switch (token)
            {
                case 3:

                    if (arrContentValues != null && arrContentValues.size() > 0) {

                        if (launchBundle.getString("bkApplicationID").equalsIgnoreCase(arrContentValues.get(0).get("AppId").toString()) &&
                                launchBundle.getString("bkApplicationOwnerID").equalsIgnoreCase(arrContentValues.get(0).get("OwnerId").toString())) {
                            String strAppStatus = arrContentValues.get(0).get("AppStatus").toString();
                            BKUtilLogger.showDebugLog("bk_test", "App status from DB match =====" + strAppStatus);
                            onAppStatusResult(true, true, Boolean.parseBoolean(strAppStatus), launchBundle, authCallback);

                        } else {
                            BKUtilLogger.showDebugLog("bk_test", "App Status from DB mismatch=========false");
                            onAppStatusResult(true, false, false, launchBundle, authCallback);

                        }

                    }
                    else
                    {
                        BKUtilLogger.showErrorLog("bk_test", "App Status from DB=========false");
                        onAppStatusResult(false, false, false, launchBundle, authCallback);
                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Hold the arguments of the latest queryAppStatus call, so a second call made before the first
     * result arrives replaces the values the callback will read.
     */
    private Bundle launchBundle=null;
    private BKAuthCallback authCallback=null;

    protected BKBaseInitializer() {}

    private void markUserIdCreated(){
        BKSdk.getInstance().newUserIdCreated=true;
    }

    /**
     * A UUID is created only when "User_Id" is missing or empty, so an existing id stays the same
     * across launches; only in that case is BKSdk's newUserIdCreated flag set.
     */
    protected void ensureUserId(Context context){
        if(TextUtils.isEmpty(AppPreferences.getInstance(context).getString("User_Id",""))){
            String uuid = UUID.randomUUID().toString();
            AppPreferences.getInstance(context).putString("User_Id",uuid);
            markUserIdCreated();
        }
    }

    /**
     * Each key is copied only when it is present and holds the expected type (String or Boolean);
     * a missing or wrongly typed key leaves the earlier stored value in place.
     */
    protected void saveLaunchOptions(Bundle launchBundle,Context context)
    {

        AppPreferences appPreferences=AppPreferences.getInstance(context);
        if(launchBundle.containsKey("bkApplicationID") && launchBundle.get("bkApplicationID") instanceof String) {
            String applicationId = launchBundle.getString("bkApplicationID");
            String prevappid = appPreferences.getString("bkApplicationID", "");
            // The database is deleted only if an id was stored before and the new id differs from
            // it, ignoring case. For example, an empty stored id keeps the database, "abc" to
            // "ABC" keeps it, and "abc" to "xyz" deletes it. The check must run before the new id
            // is written below.
            if (!prevappid.isEmpty() && !(prevappid.equalsIgnoreCase(applicationId))) {
                // delete all db
                context.deleteDatabase("QuadaVan");
                BKUtilLogger.showInfoLog("bk_test", "App id changed clearing db");

            }
            appPreferences.putString("bkApplicationID", applicationId);
        }

        if(launchBundle.containsKey("bkApplicationOwnerID") && launchBundle.get("bkApplicationOwnerID") instanceof String) {
            appPreferences.putString("bkApplicationOwnerID", launchBundle.getString("bkApplicationOwnerID"));
        }
        if(launchBundle.containsKey("bkApplicationLaunchOptions") && launchBundle.get("bkApplicationLaunchOptions") instanceof String) {
            appPreferences.putString("bkApplicationLaunchOptions", launchBundle.getString("bkApplicationLaunchOptions"));
        }
        if(launchBundle.containsKey("bkDebugLogger") && launchBundle.get("bkDebugLogger") instanceof Boolean) {
            boolean enableDebug=launchBundle.getBoolean("bkDebugLogger");
            appPreferences.putBoolean("bkDebugLogger",enableDebug);
            // The debug flag is both stored in preferences and applied at once to the live
            // singleton.
            BKSdk.getInstance().debugLogEnabled=enableDebug;
        }
        if(launchBundle.containsKey("bkUseCellularData") && launchBundle.get("bkUseCellularData") instanceof Boolean) {

            appPreferences.putBoolean("bkUseCellularData", launchBundle.getBoolean("bkUseCellularData"));
        }
        if(launchBundle.containsKey("bkFetchLocation") && launchBundle.get("bkFetchLocation") instanceof Boolean) {
            appPreferences.putBoolean("bkFetchLocation", launchBundle.getBoolean("bkFetchLocation"));
        }
        if(launchBundle.containsKey("bkStorageAppMemory") && launchBundle.get("bkStorageAppMemory") instanceof Boolean) {
            appPreferences.putBoolean("bkStorageAppMemory", launchBundle.getBoolean("bkStorageAppMemory"));
        }
        if(launchBundle.containsKey("bkExceptionHandler") && launchBundle.get("bkExceptionHandler") instanceof Boolean) {
            appPreferences.putBoolean("bkExceptionHandler", launchBundle.getBoolean("bkExceptionHandler"));
        }

        // Runs even when the bundle carried none of the keys above, so every call ends with a user
        // id in place.
        ensureUserId(context);
    }

       protected abstract void onAppStatusResult(boolean enableStatusSaved,boolean idsMatched,boolean appEnabled,Bundle launchBundle, BKAuthCallback authCallback);

    /**
     * Returns true only when both id keys exist and both values are non-empty. Bundle.getString
     * gives null for a value that is not a String, and TextUtils.isEmpty treats null as empty, so
     * an id stored as an integer also gives false.
     */
    protected boolean hasRequiredIds(Bundle launchBundle){

        if(launchBundle ==null){
            return false;
        }
        if(launchBundle.containsKey("bkApplicationID") &&
                launchBundle.containsKey("bkApplicationOwnerID")){
            //quadaVanAppId and Owner Id should not be null and it should not be empty
            return !((launchBundle.containsKey("bkApplicationID") &&
                    TextUtils.isEmpty(launchBundle.getString("bkApplicationID")))
                    || (launchBundle.containsKey("bkApplicationOwnerID") &&
                    TextUtils.isEmpty(launchBundle.getString("bkApplicationOwnerID"))));
        }
        return false;
    }


    /**
     * Needs dbOperations from attachContext. Token 3 is the only token dbCallback acts on, so the
     * result comes back through onAppStatusResult.
     */
    protected void queryAppStatus(Bundle launchOptions,BKAuthCallback authCallback){

        this.launchBundle=launchOptions;
        this.authCallback=authCallback;
        dbOperations.queryPreferences(3,dbCallback);
    }


    /**
     * True once attachContext has run, even if creating dbOperations failed there.
     */
    protected boolean isInitialised(){
        return appContext != null;
    }

    protected void attachContext(Context context)
    {
        // Keeps the application context rather than the one passed in, so a shorter-lived context
        // such as an Activity is not held.
        appContext=context.getApplicationContext();
        try
        {
            dbOperations=new AnalyticsOperations(appContext);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets the singleton's event type back to "Launch" and empties its session event list.
     */
    protected void resetLaunchState()
    {
        BKSdk.getInstance().eventType= "Launch";
        BKSdk.getInstance().sessionEvents.clear();
    }

    /**
     * Uses appContext, so attachContext must have run first.
     */
    protected void initAnalyticsEngine(Bundle launchOptions)
    {
        AnalyticsManager analyticsManager=AnalyticsManager.getInstance(appContext);
        analyticsManager.startSession(launchOptions);
        BKUtilLogger.showInfoLog("bk_test", " in initialiseAnalyticsEngine");
    }

   /**
    * Gives the same answer as isInitialised, but also logs a message when initialisation has not
    * happened.
    */
   protected boolean checkInitialised(){
        boolean initialised=isInitialised();
        if(!initialised){
            Logger.logMessage("BK not initialized properly.");
        }
        return initialised;
    }

}
