/*
 * Keeps a lock-guarded, duplicate-free list of store item IDs registered by the game, and handles
 * the store-side lifecycle and inventory results. addSkuToList and getCopyOfMoreSkus share that
 * list under one lock, and both inventory callbacks work on a snapshot copy so they never hold the
 * lock while calling the store or native code. onResumeExtra either posts a restore request to
 * MessageHandler or, when any module's stop flag is set, only clears all the flags.
 * onQueryInventoryFinished reports store details and, on a complete restore, per-item purchase
 * results to VelviviaLib, and it clears GoogleIAP.inventoryAsyncInProgress when it ends.
 */
package com.velvivia.game;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.everyplay.EveryplayLibListener;
import com.velvivia.facebook.Facebook;
import com.velvivia.googleIAP.GoogleIAP;
import com.velvivia.googleIAP.IabResult;
import com.velvivia.googleIAP.Inventory;
import com.velvivia.googleIAP.Purchase;
import com.velvivia.googleIAP.SkuDetails;
import com.velvivia.googleLC.GoogleLC;
import com.velvivia.messageHandler.MessageHandler;
import com.velvivia.webviewta.WebViewTA;
import com.velvivia.youtube.YouTube;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * public interface for game
 *
 */
public class Interface extends InterfaceShared
{
	/**
	 * List of purchase IDs added by the game, each added only once.
	 * Calls to add or get the list must be guarded with moreSkusLock.
	 */
	private static ArrayList<String> moreSkus = new ArrayList<String>();
	private static ReentrantLock moreSkusLock = new ReentrantLock(); 
	
	/**
	 * The linear equals scan under the lock makes the list an insertion-ordered set: adding "a",
	 * "b", then "a" again leaves ["a", "b"].
	 */
	public static void addSkuToList(String sku)
	{
		moreSkusLock.lock();
		try
		{
			boolean contains = false;
			for(String str : moreSkus)
			{
				if(str.equals(sku)) 
				{
					contains = true;
					break;
				}
			}
			if(!contains)
			{
				moreSkus.add(sku);
			}
		}
		finally
		{
			moreSkusLock.unlock();
		}
	}
	
	/**
	 * The new list is filled while the lock is held, so callers can iterate it while other threads
	 * add IDs without a ConcurrentModificationException.
	 */
	public static ArrayList<String> getCopyOfMoreSkus()
	{
		ArrayList<String> copy = null;
		moreSkusLock.lock();
		try
		{
			copy = new ArrayList<String>(moreSkus);
		}
		finally
		{
			moreSkusLock.unlock();
		}
		if (copy == null) copy = new ArrayList<String>();
		return copy;	
	}
	   
	/**
	 * Base64-encoded public key used by google store
	 */
    public static String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    
	
	/**
	 * The method is called when the application is being initialised; sets up the license checker.
	 */
	public static void initialiseExtra(Context context)
	{
        GoogleLC.initialise(context);
	}
    
	/**
	 * Resume any paused functions here
	 */
	public static void onResumeExtra()
	{
		// perform a restore unless one of the stop flags is set; otherwise clear the flags
	    if(GoogleIAP.storeActive)
	    { 
	    	// When any of the five stop flags is set, this resume skips the restore and resets
	    	// every flag, so only the next resume posts a restore. For example, consumePurchase
	    	// sets GoogleIAP's flag before its inventory query.
	    	if(GoogleIAP.stopRestoreAsyncInProgress || Facebook.stopRestoreAsyncInProgress || YouTube.stopRestoreAsyncInProgress || EveryplayLibListener.stopRestoreAsyncInProgress || WebViewTA.stopRestoreAsyncInProgress)
	    	{
				GoogleIAP.stopRestoreAsyncInProgress = false;
				Facebook.stopRestoreAsyncInProgress = false;
				YouTube.stopRestoreAsyncInProgress = false;
				EveryplayLibListener.stopRestoreAsyncInProgress = false;
				WebViewTA.stopRestoreAsyncInProgress = false;
	    	}
	    	else
	    	{
				// Native IAP message state is reset before the restore request goes to the
				// handler, which is the same order restorePurchases uses.
				VelviviaLib.ResetIAPMessages();
				Message msg = new Message();
				msg.what = MessageHandler.restoreIAPHandler;
				MessageHandler.ApiHandler.sendMessage(msg);
	    	}
		}
        // The license check runs again on every resume once initialiseExtra has created the
        // checker.
        if(GoogleLC.mChecker!=null) GoogleLC.mChecker.checkAccess(GoogleLC.mLicenseCheckerCallback);
	}
    
    /**
     * Intercept and handle the activity result and return true if it does
     */
	public boolean onActivityResultExtra(int requestCode, int resultCode, Intent data) 
	{
        // Returns true only when the billing helper exists and claims the result as its own. A
        // null helper, as after onDestroy, gives false.
        if (GoogleIAP.mHelper == null || !GoogleIAP.mHelper.handleActivityResult(requestCode, resultCode, data))
        {
    	    return false;
        }
        return true;
	}
    
	
    /**
	 * Pause any running functions here
	 */
	public static void onPauseExtra()
	{
		
	}
	
	/**
	 * The method is called when the application is being shutdown, do any cleanup of in game stuff here
	 */
	public void onDestroy() 
	{
    	// Each field is set to null after release, so later GoogleIAP listener callbacks see a
    	// null mHelper and return early.
    	if(GoogleLC.mChecker != null)
	    {
		    // don't forget to release the lic checker's handler!
	    	GoogleLC.mChecker.onDestroy();
		    GoogleLC.mChecker = null;
	    }
		if(GoogleIAP.mHelper != null)
		{
			GoogleIAP.mHelper.dispose();
	    	GoogleIAP.mHelper = null;
		}
	}
	
	public static void onQueryInventoryFinished(IabResult result,Inventory inventory)
	{
		try
		{
			// This is a snapshot, so IDs added while the query is handled are left out of this
			// pass.
			final ArrayList<String> skusToCheck = getCopyOfMoreSkus();
	       if(inventory != null)
	       {
	           // Do we have the additional SKUs?
	           for(String sku : skusToCheck) 
	           {
	               // Only IDs that have store details are sent to populateStore. VerifyCompleted
	               // is then called once, even if no ID matched.
	               if (inventory.hasDetails(sku)) 
	               {
	                  SkuDetails product = inventory.getSkuDetails(sku);
	                  VelviviaLib.populateStore(sku, product.getTitle(), product.getDescription(), product.getPrice());
	               }
	              
	           }
	           VelviviaLib.VerifyCompleted();
	           
			   // This branch runs only when restorePurchases was called with flag 1. Every
			   // registered ID gets exactly one report: success for an owned purchase in state 0
			   // or 2 whose payload passes; otherwise failure with -2000 or the query's response
			   // code.
			   if(GoogleIAP.doCompleteRestore == true)
			   {
		           for(String sku : skusToCheck) 
		           {
		        	   if (inventory.hasPurchase(sku)) 
		        	   {
			            	Purchase purchase = inventory.getPurchase(sku);
			                if(purchase.getPurchaseState() == 0 || purchase.getPurchaseState() == 2)
			                {
			                	if(GoogleIAP.verifyDeveloperPayload(purchase))
			                	{
			                		try
			                		{
			                		    // The signature is URL-encoded as UTF-8 before it is
			                		    // handed to native code. If encoding throws, the item is
			                		    // reported as failed instead.
			                		    VelviviaLib.purchaseSuccess(sku, purchase.getOriginalJson(), URLEncoder.encode(purchase.getSignature(), "UTF-8"), 0);
			                		}
									catch (UnsupportedEncodingException ex) 
									{
										VelviviaLib.purchaseFail(sku, -2000);
									}
			                	}
			                	else
			                	{
		            		        VelviviaLib.purchaseFail(sku, -2000);
			                	}
			                }
			                else
			                {
		            		    VelviviaLib.purchaseFail(sku, result.getResponse());
			                }
		        	   }
		        	   else 
				       {
		            		VelviviaLib.purchaseFail(sku, result.getResponse());
				       }
		           }
			   }
	       }
	       else
	       {
	           // With no inventory, every registered ID is reported as failed with the result's
	           // response code.
	           for(String sku : skusToCheck) 
	           {
	        	    VelviviaLib.purchaseFail(sku, result.getResponse());
	           }
	       }
		} 
		catch (Exception ex) 
		{
		    // Any exception ends processing without a report, but the finally block still clears
		    // inventoryAsyncInProgress so a later query can start.
		    return;
		}
		finally
		{
			GoogleIAP.inventoryAsyncInProgress = false;
		}
	}
	
	public static void onQueryInventoryConsume(IabResult result,Inventory inventory)
	{

	 	// Only owned purchases whose IDs were registered are collected, so other owned items are
	 	// never consumed.
	 	List<Purchase> consumeList = new ArrayList<Purchase>();
		final ArrayList<String> skusToCheck = getCopyOfMoreSkus();
	 	
		for(int i=0; i < skusToCheck.size(); i++)
		{
			if(inventory.hasPurchase(skusToCheck.get(i)))
			{
				consumeList.add(inventory.getPurchase(skusToCheck.get(i)));
			}
		}
      	// The consume call is skipped when nothing matched. Passing a null listener means consume
      	// results are not reported back.
      	if(!consumeList.isEmpty())
      	{
      		GoogleIAP.mHelper.consumeAsync(consumeList, null);
      	}
	}
}
