package com.velvivia.googleIAP;

import android.app.Activity;
import android.os.Message;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;
import com.velvivia.messageHandler.MessageHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 *  Implementation of Google IAP
 *  Supports multiple in app purchase ID's
 *  Supports complete restore of all previous purchases
 *  Supports consuming owned consumable purchases
 */
public class GoogleIAP 
{
	// The helper object
    public static IabHelper mHelper = null;
    /**
     * Request code for the purchase flow. onActivityResultExtra passes results to the helper,
     * which matches on it.
     */
    public static final int RC_REQUEST = 10001;   // arbitrary request number for the purchase flow
	/**
	 * Every store entry point below does nothing until this is true.
	 */
	public static boolean storeActive = false; // used to know if we can talk to the store
    
	public static boolean inventoryAsyncInProgress = false; // Flag to know when Async is in progress of checking items
	public static boolean additionalInventoryAsyncRequsted = false;
	public static boolean stopRestoreAsyncInProgress = false;  
	public static boolean doCompleteRestore = false;  
	public static boolean stopViewFromDisappearingOnPurchase = false;
	public static String skuForError;
	 
	/**
	 * Called when the purchase is initiated in the game
	 *
	 */
	public void onPurchase(String purchaseID)
	{
		// The purchase is queued to the handler. While the store is inactive the request is
		// dropped without any fail callback.
		if(storeActive == true)
		{
			Message msg = new Message();
			msg.what = MessageHandler.purchaseIAPHandler;
			msg.obj = purchaseID;
			MessageHandler.ApiHandler.sendMessage(msg);
		}
	}
	
	/**
	 * return true if this payload is correct, false otherwise.
	 */
	public static boolean verifyDeveloperPayload(Purchase p) 
	{
        return true;
    }
    
	
	/**
	 * The method is called when the application is being initialised.
	 */
	public void storeInitialise()
	{
        // Initialisation runs on the handler, not on the caller's thread.
        Message msg = new Message();
        msg.what = MessageHandler.initialiseIAPHandler;
		MessageHandler.ApiHandler.sendMessage(msg);
	}
	
	public void addSku(String sku)
	{
		Interface.addSkuToList(sku);
	}
	
	/**
	 * Sends the store finalise message.
	 * 
	 */
	public void storeFinalise()
	{
        Message msg = new Message();
        msg.what = MessageHandler.finaliseIAPHandler;
		MessageHandler.ApiHandler.sendMessage(msg);		
	}
		
	/**
	 * called when the "Restore Purchases" button is pressed.
	 */
	public void restorePurchases(int fullRestoreFlag)
	{
		if(storeActive == true)
		{
			// Only 1 turns on a complete restore. Other values leave the earlier setting as it is,
			// because it is never cleared here.
			if(fullRestoreFlag == 1)
			{
				GoogleIAP.doCompleteRestore = true;
			}
			// Pending IAP messages are reset before the restore request is queued.
			VelviviaLib.ResetIAPMessages();
			Message msg = new Message();
			msg.what = MessageHandler.restoreIAPHandler;
			MessageHandler.ApiHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Requests a restore of DLC purchases.
	 * 
	 */
	public void restoreDLC(String purchaseID)
	{
		if(storeActive)
		{
			VelviviaLib.ResetIAPMessages();
			Message msg = new Message();
			msg.what = MessageHandler.restoreDLC;
			msg.obj = purchaseID;
			MessageHandler.ApiHandler.sendMessage(msg);	
		}
	}
	
	/**
	 * Queries the owned items and consumes the ones in the purchase ID list.
	 * 
	 */
	public void consumePurchase()
	{
		 if(GoogleIAP.storeActive && GoogleIAP.mHelper != null) 
		 {
			// run on the UI thread
			 ((Activity)Interface.getContext()).runOnUiThread(new Runnable() 
			 {
				    public void run() 
				    {
				       		// Any pending async operation is ended first so the helper accepts the
				       		// new query.
				       		GoogleIAP.mHelper.flagEndAsync(); //Forced end flag
				       		// Set so that the next onResumeExtra clears the stop flags instead of
				       		// starting a restore on top of this consume query.
				       		stopRestoreAsyncInProgress = true;
				    		GoogleIAP.mHelper.queryInventoryAsync(GoogleIAP.mConsumeListener);
				    }
			  });			    
		  }
     }

    // Callback for when a purchase is finished
    public static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
        	// After onDestroy has set the helper to null, late callbacks return without reporting
        	// anything.
        	if ((GoogleIAP.mHelper == null) ) return;
        	
        	// The async flag is ended before anything else so the next helper operation is not
        	// refused.
        	GoogleIAP.mHelper.flagEndAsync();
            if (result.isFailure())
            {
            	//connectivity issue or user cancellation
                VelviviaLib.purchaseFail(skuForError, result.getResponse());
                return;
            }
            if (!verifyDeveloperPayload(purchase)) 
            {
                // Reports -2000, the same code Interface uses for payload and encoding failures.
                VelviviaLib.purchaseFail(purchase.getSku(), -2000);
                return;
            }

            try
            {
                // The signature is URL-encoded as UTF-8 before it reaches the library.
                VelviviaLib.purchaseSuccess(purchase.getSku(), purchase.getOriginalJson(), URLEncoder.encode(purchase.getSignature(), "UTF-8"), 0);
            }
            catch (UnsupportedEncodingException ex) 
            {
            	
            }
        }
    };

    
    
    // Listener that's called when we finish querying the items and subscriptions we own
    public static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
        	if ((GoogleIAP.mHelper == null) ) return;
        	
        	GoogleIAP.mHelper.flagEndAsync();
            // A failed query reports nothing to the game for any SKU.
            if (!result.isFailure())
            {
            	Interface.onQueryInventoryFinished(result, inventory);
            }
        }
    };

    
    
    // Listener that's called when we finish querying the owned items for consumables
     public static IabHelper.QueryInventoryFinishedListener mConsumeListener = new IabHelper.QueryInventoryFinishedListener() 
     {
         public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
         {
        	 if ((GoogleIAP.mHelper == null) ) return;
        	
        	 GoogleIAP.mHelper.flagEndAsync();
             if (!result.isFailure())
             {
             	Interface.onQueryInventoryConsume(result, inventory);
             }
         }
     };
    
    
     // Listener that's called when we finish querying the owned items for a DLC restore
     public static IabHelper.QueryInventoryFinishedListener mRestoreDLCListener = new IabHelper.QueryInventoryFinishedListener() 
     {
         public void onQueryInventoryFinished(IabResult result, Inventory inventory)
         {
        	 if ((GoogleIAP.mHelper == null) ) return;
        	 
        	 GoogleIAP.mHelper.flagEndAsync();
        	 // Cleared before the result check, so a failed DLC restore does not leave the flag
        	 // set.
        	 GoogleIAP.inventoryAsyncInProgress = false;
             if (!result.isFailure())
             {
            	 // Every owned purchase is reported, not only the tracked SKUs. Here the signature
            	 // is passed as is, not URL-encoded as in purchaseSuccess.
            	 for(Purchase value : inventory.mPurchaseMap.values())
		           {
		        	   VelviviaLib.RestoreDLC(value.getSku(), value.getOriginalJson(), value.getSignature());
		        	   
		           }
             }
         }
     };
	    
}
