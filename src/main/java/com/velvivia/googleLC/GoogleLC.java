package com.velvivia.googleLC;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;

import com.facebook.R;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.velvivia.game.Interface;

public class GoogleLC  {
   private static final byte[] SALT = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Both are null until initialise runs and are kept in public static fields for other code to
	 * reach.
	 */
	public static LicenseCheckerCallback mLicenseCheckerCallback = null;
	public static LicenseChecker mChecker = null;
	
	/**
	 * Set on the first popup and never cleared here, so at most one licence popup appears per
	 * process.
	 */
	static private boolean bPopupOn = false;
	
	/**
	 * Start the licence check.
	 */
	public static void initialise(Context context){
		// The cast throws ClassCastException for a Context that is not an Activity; the activity
		// supplies the content resolver, the package name and the policy's context.
		Activity activity = (Activity) context;
		
        // Construct the LicenseCheckerCallback. The library calls this when done.
        // Construct the LicenseChecker with a Policy.
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), 
				  Settings.Secure.ANDROID_ID );
        
        // Only builds the callback and checker; this method issues no check request itself.
        mLicenseCheckerCallback = new MyLicenseCheckerCallback(); 	
        mChecker = new LicenseChecker(activity, new ServerManagedPolicy(activity,
                new AESObfuscator(SALT, activity.getPackageName(), deviceId)), Interface.base64EncodedPublicKey);
	}
    
    

    
    static private void showSimplePopUp() {
        // Guard so repeated refusals stack no second dialog over the first.
        if(bPopupOn==false) {
            bPopupOn = true;
            Activity activity = (Activity)Interface.getContext();

            AlertDialog.Builder alert = new AlertDialog.Builder(activity,R.style.Theme_AppCompat_Dialog_Alert);
            alert.setTitle("App License");
            alert.setMessage("Unable to find a valid license from the Google Play store. Please purchase from the store.");
            
            // No negative button is set, so acknowledging the message always ends the activity.
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //Close the game
                    ((Activity)Interface.getContext()).finish();
                }
            });
            
            AlertDialog dialog = alert.create();
                dialog.show();
            }
    }

    private static class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        @Override
        public void allow(int policyReason) {
            Activity activity = (Activity)Interface.getContext();
            // Returns early so no UI work starts on an activity that is closing; beyond that,
            // allow takes no action.
            if (activity.isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Should allow user access.
        }

        @Override
        public void dontAllow(int policyReason) {
            Activity activity = (Activity)Interface.getContext();
            if (activity.isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Other refusal reasons, such as Policy.RETRY, show nothing.
            if (policyReason == Policy.NOT_LICENSED) {
                GoogleLC.showSimplePopUp();
            }
        }

        @Override
        public void applicationError(int errorCode) {
            Activity activity = (Activity)Interface.getContext();
            if (activity.isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
        }
    }
}
