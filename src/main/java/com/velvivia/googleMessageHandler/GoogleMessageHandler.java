/*
 * Runs platform calls on the thread that created ApiHandler. Other code posts a Message whose what
 * is one of the int codes below, and handleMessage dispatches it, reading a SKU, an inventory id
 * or a URL from msg.obj. Each case touches static state in GoogleIAP, mainly mHelper and the
 * inventoryAsyncInProgress flag, which allows only one inventory query at a time.
 * startMessageHandler must run before anything posts to ApiHandler.
 */
package com.velvivia.googleMessageHandler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;
import com.velvivia.game.InterfaceShared;
import com.velvivia.googleIAP.GoogleIAP;
import com.velvivia.googleIAP.IabHelper;
import com.velvivia.googleIAP.IabResult;

import java.util.ArrayList;

public class GoogleMessageHandler {	
	/**
	 * Null until startMessageHandler runs; posting to it before then throws NullPointerException.
	 */
	public static Handler ApiHandler 			= null;	

	/**
	 * Codes matched against msg.what; each value must stay distinct so it selects exactly one
	 * case.
	 */
	public static final int initialiseIAPHandler 	=257;
	public static final int finaliseIAPHandler 	=258;
	public static final int restoreIAPHandler 		=259;
	public static final int purchaseIAPHandler		=260;
	public static final int imagePickerHandler		=261;
	public static final int openWebsiteHandler 	=262;
	public static final int restoreDLC 		=263;
	
	public static void startMessageHandler(){
		// The no-argument Handler binds to the calling thread's Looper, so this must be called on
		// a thread that has one, and every case then runs on that thread.
		ApiHandler= new Handler() {			
			public void handleMessage(Message msg) {	
				// The cast assumes Interface.getContext returns an Activity; it is resolved for
				// every message, even in cases that never use it.
				final Activity activity = (Activity) Interface.getContext();
				
				switch(msg.what){
				
				/////////////////
				// Initialise IAP
				////////////////
				case(initialiseIAPHandler):
					// Create the helper, passing it our context and the public key to verify signatures with
					GoogleIAP.mHelper = new IabHelper(activity, Interface.base64EncodedPublicKey);

					// enable debug logging (for a production application, you should set this to false).
					GoogleIAP.mHelper.enableDebugLogging(false);
					
					// Start setup. This is asynchronous and the specified listener
					// will be called once setup completes.
					GoogleIAP.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						
						// Every path reports to VelviviaLib.initStore exactly once: false on
						// failure or disposal, true once the helper is ready.
						public void onIabSetupFinished(IabResult result) {
							if (!result.isSuccess()) {
								VelviviaLib.initStore(false);
								return;
							}

							// Helper may have been disposed while setup was running
							if (GoogleIAP.mHelper == null){
								VelviviaLib.initStore(false);
								return;
							}
							
							// storeActive is set only on this successful path, just before the
							// store is reported ready.
							GoogleIAP.storeActive = true;
							VelviviaLib.initStore(true);
							// A request that arrives while a query is in flight is recorded in
							// additionalInventoryAsyncRequsted instead of starting a second query.
							if( GoogleIAP.inventoryAsyncInProgress==false ){
								GoogleIAP.inventoryAsyncInProgress=true;
								try{
									ArrayList<String> list=Interface.getCopyOfMoreSkus();
									GoogleIAP.mHelper.queryInventoryAsync(true,list,GoogleIAP.mGotInventoryListener);
								}
								catch(IllegalStateException e){
									// queryInventoryAsync throws IllegalStateException while the
									// helper still marks another async operation as running;
									// flagEndAsync resets that marker so a later request can
									// start.
									GoogleIAP.mHelper.flagEndAsync();
								}
							}
							else {
								GoogleIAP.additionalInventoryAsyncRequsted=true;
							}
						}
					});
					break;
					//////////////
					// Finalise IAP
					//////////////
				case(finaliseIAPHandler):
					// Nulling the helper after dispose turns every later IAP case into a no-op and
					// lets the setup listener detect the disposal.
					if (GoogleIAP.mHelper != null){
						GoogleIAP.mHelper.dispose();
						GoogleIAP.mHelper = null;
					}
					break;				
				case(restoreIAPHandler):
					if (GoogleIAP.mHelper != null){
						if( GoogleIAP.inventoryAsyncInProgress==false){
							// Clears any leftover busy marker in the helper first, so an earlier
							// operation that never ended cannot make this query throw.
							GoogleIAP.mHelper.flagEndAsync();
							GoogleIAP.inventoryAsyncInProgress=true;
							try{
								ArrayList<String> list=Interface.getCopyOfMoreSkus();
								GoogleIAP.mHelper.queryInventoryAsync(true,list,GoogleIAP.mGotInventoryListener);
							}
							catch(IllegalStateException e){
								GoogleIAP.mHelper.flagEndAsync();
							}

						}
						else {
							GoogleIAP.additionalInventoryAsyncRequsted=true;
						}
					}
					break;				
				//Purchase						
				case(purchaseIAPHandler):				
					// Purchases are ignored while no helper exists, for example before initialise
					// or after finalise.
					if (GoogleIAP.mHelper == null){
						break;
					}

					try{
						// Sleeps this handler's thread for 400 ms before launching the flow; every
						// other message queued on the Looper waits meanwhile.
						Thread.sleep(400);
					}
					catch(InterruptedException e){
						e.printStackTrace();
					}

					// msg.obj must be a String SKU; the same value is recorded in GoogleIAP and
					// passed to the purchase flow.
					GoogleIAP.skuForError = (String) msg.obj;
					GoogleIAP.stopViewFromDisappearingOnPurchase = true;
					try{
						// RC_REQUEST is the request code the flow's activity result comes back
						// with; the developer payload string is empty.
						GoogleIAP.mHelper.launchPurchaseFlow(activity, (String)msg.obj, GoogleIAP.RC_REQUEST, GoogleIAP.mPurchaseFinishedListener, "");
					}
					catch(IllegalStateException e){
						GoogleIAP.mHelper.flagEndAsync();
					}
					break;											

					////////////
					// Open Gallery to select image and handle it in SDK
					/////////				
				case(imagePickerHandler):
					// Both cases that leave for another activity set stopRestoreAsyncInProgress in
					// GoogleIAP before handing over control.
					GoogleIAP.stopRestoreAsyncInProgress = true;
					Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					pickPhoto.setType("image/*");
					// The picked image comes back through the activity's result, under request
					// code InterfaceShared.PICTURE_GALLERY.
					activity.startActivityForResult(pickPhoto,InterfaceShared.PICTURE_GALLERY);							
					break;
				case (openWebsiteHandler):
					GoogleIAP.stopRestoreAsyncInProgress = true;
					// msg.obj must be a String; startActivity throws ActivityNotFoundException if
					// no app can handle the parsed URI.
					String address = (String) msg.obj;
					Uri myUri = Uri.parse(address);
					activity.startActivity(new Intent(Intent.ACTION_VIEW,myUri));
					break;
					
				case (restoreDLC):
					// Queries only the one id in msg.obj and reports to mRestoreDLCListener;
					// unlike restoreIAPHandler, a request arriving while a query runs is dropped,
					// not flagged.
					if (GoogleIAP.mHelper != null && msg.obj!=null){	
						String id	= (String) msg.obj;
						if( GoogleIAP.inventoryAsyncInProgress==false && id !=null){
							GoogleIAP.mHelper.flagEndAsync();
							GoogleIAP.inventoryAsyncInProgress=true;
							try{
								ArrayList<String> list = new ArrayList<String>();
								list.add(id);
								GoogleIAP.mHelper.queryInventoryAsync(true,list,GoogleIAP.mRestoreDLCListener);
							}
							catch(IllegalStateException e){
								GoogleIAP.mHelper.flagEndAsync();
							}
						}					
					}
					break;						
				}

			}
		};
	}
}
