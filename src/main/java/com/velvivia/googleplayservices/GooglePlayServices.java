/*
 * Wraps a single GoogleApiClient with Plus, Games and Drive app-folder access for sign-in,
 * achievements and cloud saves, all held in static fields. The instance registers itself as the
 * client's callbacks; connect builds the client lazily and either connects directly or, when no
 * GooglePlayServicesFragment exists yet, sets auto-connect and queues one on the UI thread.
 * Connection outcomes go to VelviviaLib, and failures may be resolved through the fragment's
 * dialogs. readFile and saveFile run on new threads, open snapshots with blocking await calls,
 * keep the newer copy on a conflict and report each result to VelviviaLib.
 */
package com.velvivia.googleplayservices;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;
import com.velvivia.util.Util;

import java.util.LinkedHashMap;

/**
 * Static front for Play Games sign-in, achievements and cloud saves. Connection state goes to
 * VelviviaLib as codes: 0 connected, 1 suspended, 2 failed, 3 user cancelled, 4 app misconfigured,
 * 5 connection issue.
 */
public class GooglePlayServices implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Built once by connect and kept afterwards; most methods check it for null before using it.
	 */
	static public 	GoogleApiClient mGoogleApiClient = null;
	/**
	 * Assigned only on the UI thread by createFragment; while it is null, connect defers
	 * connecting and connection failures show no dialogs.
	 */
	static public 	GooglePlayServicesFragment mFragmentActivity = null;
	
	/**
	 * The most recently constructed or initialised instance; connect registers it as callback and
	 * listener, so no client is built while it is null.
	 */
	private static GooglePlayServices mInstance = null;	
	
	/**
	 * While bDelayConnection is true, connect only records the request in
	 * bDelayedConnectionRequired; the next connect made without the delay clears it.
	 */
	static public boolean bDelayConnection = false;
	static public boolean bDelayedConnectionRequired = false;
	
	/**
	 * mResolvingError mutes onConnectionFailed while a resolution or error dialog is pending until
	 * setResolvingError clears it; mUserCancelled mutes it after a decline until connect retries
	 * an existing client.
	 */
	private static boolean mResolvingError 			= false;
	private static boolean mUserCancelled 			= false;
    /**
     * Stops a second fragment-creation Runnable from being queued before the first one has run on
     * the UI thread.
     */
    private static boolean mbCreatingFragment    = false;
	
    /**
     * Unlike the other flags this is per instance, so the missing-services dialog shows at most
     * once per instance.
     */
    boolean mGooglePlayServicesMissingDialogShown = false;
    
	private static String	mGoogleService_userId			= "";
	private static String	mGoogleService_userName					= "";
	
	static public final int RESULT_SIGN_IN_FAILED = 10002;
	static public final int RESULT_APP_MISCONFIGURED = 10004;
	/**
	 * Request codes passed to startActivityForResult and startResolutionForResult below.
	 */
	static public final int REQUEST_ACHIEVEMENTS        = 20001; 
	static public final int REQUEST_RESOLVE_ERROR = 1001;

	/**
	 * Achievement id to info in insertion order; processAchievementResult adds or overwrites
	 * entries and nothing removes them, so ids missing from a later load stay in the map.
	 */
	static LinkedHashMap<String, AchievementInfo> mAchievementMap = new LinkedHashMap<String, AchievementInfo>();

	/**
	 * state and type stay -1 until loaded; steps holds current steps for incremental achievements
	 * and 100 or 0 for unlocked or locked standard ones.
	 */
	static public class AchievementInfo 
	{
		public int    state  = -1;
		public int    type   = -1;
		public int      steps   = 0;
		public String  name     = "";
	}
	
	/**
	 * Each construction replaces the shared instance that connect registers with the client.
	 */
	public GooglePlayServices() {
		mInstance = this;	
	}

	/**
	 * Always returns true; fragment creation is only queued on the UI thread, so mFragmentActivity
	 * may still be null when this returns.
	 */
	boolean initialise() {
        mInstance = this;
        createFragment();

		return true;
	}
	
	void finalise(){
		// Disconnects but keeps the client object, so a later connect reuses it through the
		// not-connected branch.
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
	}
	
	public boolean isConnected(){
		return (mGoogleApiClient == null) ? false : mGoogleApiClient.isConnected();
	}
	
	public boolean isConnecting(){
		return (mGoogleApiClient == null) ? false : mGoogleApiClient.isConnecting();
	}
	
	/**
	 * False only when Build.MANUFACTURER exactly equals the single string tested; the comparison
	 * is case-sensitive.
	 */
	public static boolean isSupported() {
		return !Build.MANUFACTURER.equals("Amazon");
	}
	
	static public void connect(){
		if (bDelayConnection){
			bDelayedConnectionRequired = true;
			return;
		} else {
			bDelayedConnectionRequired = false;
		}

    	// Without a network connection nothing is built or attempted and no status is reported.
    	Util util = new Util();
        if (util != null && util.haveNetworkConnection() == false) {
            return;
        }

        if (mGoogleApiClient == null) {
            // Create the Google Api Client with access to the Play Games services
            if (mInstance != null) {                
                // onConnected's person lookup depends on the Plus API added here; Drive is limited
                // to the app-folder scope.
                mGoogleApiClient = new GoogleApiClient.Builder(Interface.getContext())
                         .addConnectionCallbacks(mInstance)
                         .addOnConnectionFailedListener(mInstance)
                         .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                         .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                         .addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER)
                         .build();

                // Without a fragment, connect is not called here; auto-connect is flagged on
                // GooglePlayServicesFragment and a fragment is queued instead.
                if( mFragmentActivity == null ) {
                    GooglePlayServicesFragment.SetAutoConnect(true);
                    createFragment();
                } else {
                    mGoogleApiClient.connect();	
                    // Asks for achievements right after starting the connection; mAchievementMap
                    // is refreshed when that result arrives.
                    getAchievements();
                }
            }
        } else if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()){
            // Retrying an existing client clears the decline flag so a new failure is handled
            // again.
            mUserCancelled = false;
            
            if( mFragmentActivity == null ) {
                GooglePlayServicesFragment.SetAutoConnect(true);
                createFragment();
            } else {
                mGoogleApiClient.connect();	
                getAchievements();
            }
        }
	}
	
    static public void createFragment() {
        if( mbCreatingFragment == false ) {
            mbCreatingFragment = true;
            Activity activity = (Activity)Interface.getContext();
            // Creation runs on the UI thread and mbCreatingFragment is reset there, so the guard
            // covers the time until the Runnable has run.
            activity.runOnUiThread(new Runnable() { 
                public void run() {
                    if( mFragmentActivity == null ) {
                        mFragmentActivity = new GooglePlayServicesFragment();
                    }
                    mbCreatingFragment = false;
                }
            });
        }
    }
    
	/**
	 * Returns the map at once while the load fills it later, so a call right after connecting may
	 * return an empty or old map.
	 */
	public static LinkedHashMap<String, AchievementInfo> getAchievements(){
		if( mGoogleApiClient == null )
			return mAchievementMap;
		        
		// false lets the cached achievement data be used instead of forcing a server reload.
		Games.Achievements.load(mGoogleApiClient, false)
        .setResultCallback(new ResultCallback <Achievements.LoadAchievementsResult>(){

        	public void onResult(Achievements.LoadAchievementsResult loadResult) {
        		processAchievementResult(loadResult);
        	}
        });

		return mAchievementMap;
	}
    
    private static void processAchievementResult(Achievements.LoadAchievementsResult result )
    {
        if (result != null && result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
            if( result.getAchievements() != null ) {
                AchievementBuffer achievementBuffer = result.getAchievements();

                for (Achievement achievement : achievementBuffer) {
                    AchievementInfo achInfo = new AchievementInfo();

                    achInfo.state = achievement.getState();
                    achInfo.type = achievement.getType();
                    achInfo.name = achievement.getName();
                    // For example, an incremental achievement at 40 steps stores 40, an unlocked
                    // standard one stores 100 and a locked one 0; getAchievementProgress divides
                    // these by 100.
                    if ( achInfo.type == Achievement.TYPE_INCREMENTAL ){
                        achInfo.steps = achievement.getCurrentSteps();
                    } else if ( achInfo.state == Achievement.STATE_UNLOCKED ){
                        achInfo.steps = 100;
                    } else {
                        achInfo.steps = 0;
                    }
                    mAchievementMap.put( achievement.getAchievementId(), achInfo );
                }
                // The buffer is closed after iterating to release its data; the copied
                // AchievementInfo values stay usable.
                achievementBuffer.close();
            }
        }
    }
	
    public void updateAchievementInfo() {
        getAchievements();
    }
    
    public static String getUserId() {
        return mGoogleService_userId;
    }

	public static String getUserName() {
        return mGoogleService_userName;
	}
	
	static public void showDefaultAchievementUi() {
		if( mGoogleApiClient != null && mInstance != null ) {
			if( mInstance.isConnected() == true ) {
				Intent achievementsIntent = Games.Achievements.getAchievementsIntent(mGoogleApiClient);

				if(achievementsIntent != null) {
				    Activity activity = (Activity)Interface.getContext();
					activity.startActivityForResult(achievementsIntent, REQUEST_ACHIEVEMENTS);
				}
			}
		}
	}
	
	/**
	 * Results are forwarded only once the fragment exists; results arriving earlier are dropped.
	 */
	static public void processActivityResult( int requestCode, int resultCode, Intent data ) {
	    if( mFragmentActivity != null ) {
	        mFragmentActivity.processActivityResult(requestCode, resultCode, data);
	    }
	}
	
	public static void setResolvingError( boolean resolvingError ) {
	    mResolvingError = resolvingError;
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		// A null person clears both cached values, so a previous user's name and id are not kept.
		Person currentUser = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
		if (currentUser != null) {
			mGoogleService_userName = currentUser.getDisplayName();
			mGoogleService_userId = currentUser.getId(); 
		} else {
			mGoogleService_userName = "";
			mGoogleService_userId = ""; 
		}		
		
		VelviviaLib.OnGooglePlayServicesOnConnection(0);	    
	}

	@Override
	public void onConnectionSuspended(int cause) {
		VelviviaLib.OnGooglePlayServicesOnConnection(1);
	}

	/**
	 * These three handlers set mUserCancelled, so onConnectionFailed ignores later failures until
	 * connect retries, and report codes 3, 5 and 4.
	 */
	public static void onUserCancelled() {
		mUserCancelled = true;
		VelviviaLib.OnGooglePlayServicesOnConnection(3);			
	}

	public static void onConnectionIssue() {
		mUserCancelled = true;
		VelviviaLib.OnGooglePlayServicesOnConnection(5);			
	}
	
	public static void onAppMisconfigured() {
		mUserCancelled = true;
		VelviviaLib.OnGooglePlayServicesOnConnection(4);			
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	    // Called whenever the API client fails to connect.
	    
        if (!mResolvingError && !mUserCancelled) {
            if ( result.getErrorCode() == ConnectionResult.SERVICE_MISSING ) {
                // missing google play services - inform the user
            	if( mGooglePlayServicesMissingDialogShown == false && mFragmentActivity != null ) {
            		mGooglePlayServicesMissingDialogShown = true;
            		mFragmentActivity.showCustomDialog( "Google Play Services", "This app is Google Play Services enabled.\nInstall the Google Play Services app to access achievements and cloud backup.", android.R.drawable.ic_dialog_info );
            		onUserCancelled();
            	}
            } else 
            if ( result.hasResolution() ) {
                try {
                    // With no fragment to receive the result, the client just retries connect;
                    // otherwise the resolution runs under REQUEST_RESOLVE_ERROR and
                    // mResolvingError mutes failures until it is cleared.
                    if( mFragmentActivity ==null) {
                        if( mGoogleApiClient != null ) {
                            mGoogleApiClient.connect();
                        }
                    } else {
                        mResolvingError = true;
                        Activity activity = (Activity)Interface.getContext();
                        result.startResolutionForResult(activity, REQUEST_RESOLVE_ERROR);
                    }
                }
                catch(IntentSender.SendIntentException e) {
                    // If the resolution intent cannot be sent, the client simply tries to connect
                    // again.
                    if( mGoogleApiClient != null ) {
                        mGoogleApiClient.connect();
                    }
                }
            } else {				
                // show the googleplayservices error dialog
                if( mFragmentActivity != null ) {

                    // The error dialog appears only with a fragment present, and mResolvingError
                    // then mutes failures until setResolvingError(false) is called.
                    mFragmentActivity.showErrorDialog(result.getErrorCode());
                    mResolvingError = true;
                }
            }
            // Reported for every failure that passes the guard, including ones where a dialog or
            // resolution was just started.
            VelviviaLib.OnGooglePlayServicesOnConnection(2);
        }	    
	}
	
	public void sendAchievement(String _id, int steps) {
		if( mGoogleApiClient != null ) {
			
			// An unknown id only triggers a reload and nothing is sent, so the caller has to
			// repeat the call once the map is filled.
			AchievementInfo achInfo = mAchievementMap.get(_id);
			if ( achInfo == null ){
			    getAchievements();
			} else 
			switch( achInfo.type ) {
				case Achievement.TYPE_STANDARD :
					Games.Achievements.unlock(mGoogleApiClient, _id);
					break;
				case Achievement.TYPE_INCREMENTAL :
					// setSteps sets an absolute count, so steps must be the total progress and not
					// an increment.
					Games.Achievements.setSteps( mGoogleApiClient, _id, steps );
					break;
				default:
					getAchievements();
			}								
		}
	}
	
	public float getAchievementProgress(String _id) {
		AchievementInfo achInfo = mAchievementMap.get(_id);		
		// Example: steps 40 gives 0.4, steps of 100 or more give 1.0, and an unknown id gives 0.0.
		return (achInfo == null) ? 0.0f : (achInfo.steps >= 100) ? 1.0f : (float)achInfo.steps/100.0f;
	}

	public void readFile(final String tmpFileName) {
		// Runs on a new thread because readFileRun blocks on await; each return path reports
		// through OnGooglePlayServicesReadFileComplete.
		Thread thread = new Thread(new Runnable() {
	        public void run() {
	        	readFileRun(tmpFileName);	        	
	        }
	    });
	    thread.start();
	}
	
	public void readFileRun(String fileName) {
	    if( mGoogleApiClient == null ) {
	        // no client - report no data
	        VelviviaLib.OnGooglePlayServicesReadFileComplete(null, fileName);
	        return;
	    }
	    // When disconnected, the read reports null at once and starts a connect only if a fragment
	    // exists; the caller has to retry later.
	    if( mGoogleApiClient.isConnected() == false ){
	        if( mFragmentActivity != null ) {
	            mGoogleApiClient.connect();
	        }
	        // we need to wait for a later call
	        VelviviaLib.OnGooglePlayServicesReadFileComplete(null, fileName);
	        return;
	    }
		
	    
	    // await must not be called on the main thread, so a direct call from it reports no data
	    // instead.
	    if( Looper.getMainLooper().getThread() == Thread.currentThread() ) {
	        // can't block on the main thread - report no data
	        VelviviaLib.OnGooglePlayServicesReadFileComplete(null, fileName);
	        return;
	    }
	    
		// Passing true to open creates the snapshot when none exists under that name.
		Snapshots.OpenSnapshotResult result 
			= Games.Snapshots.open(mGoogleApiClient, fileName, true).await();

		Snapshot snapshot = null;
		if(result.getStatus().isSuccess()) {
			snapshot = result.getSnapshot();
		} else {

			int status = result.getStatus().getStatusCode();

			switch (status) {
		      // Status 4002 is handled like success, and the snapshot in the result is used as it
		      // is.
		      case 4002:
		      {
		    	  snapshot = result.getSnapshot();
		        break;
		      }
		      case GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT: // pick the latest
		      {
		    	  Snapshot snapshot1 = result.getSnapshot();
		        Snapshot snapshot2 = result.getConflictingSnapshot();

		        // Resolve between conflicts by selecting the newest of the conflicting snapshots.
		        Snapshot mResolvedSnapshot = snapshot1;

		    		// The newer last-modified time wins: with timestamps 1000 and 2000, snapshot2
		    		// is chosen; on a tie, snapshot1 from the open result is kept.
		    		if (snapshot1.getMetadata().getLastModifiedTimestamp() <
		    		    snapshot2.getMetadata().getLastModifiedTimestamp()) {
		    			mResolvedSnapshot = snapshot2;
		    		}
		        Snapshots.OpenSnapshotResult open
		        	= Games.Snapshots.resolveConflict(mGoogleApiClient,
		        		result.getConflictId(), mResolvedSnapshot).await();

		        // If conflict resolution fails, snapshot stays null and no data is reported; else
		        // the snapshot that resolution opened is read.
		        if (open.getStatus().isSuccess()) {
					snapshot = open.getSnapshot();
		        }
		        break;
		      }
			}
		}

		// contents stay null when nothing could be opened or readFully throws, so VelviviaLib gets
		// null for a failed read as well as for a missing one.
		byte[] contents = null;
        if( snapshot != null ) {
            try {
                contents = snapshot.getSnapshotContents().readFully();
            } catch (Exception e) {}
            // Only read, so it is closed without a commit.
            Games.Snapshots.discardAndClose(mGoogleApiClient, snapshot);
        }
        VelviviaLib.OnGooglePlayServicesReadFileComplete(contents, fileName);
	}		

	public void saveFile(final String	tmpFileName, final String tmpDesc,final byte[] tmpData) {
		// Runs on a new thread since saveFileRun blocks on open, conflict resolution and commit.
		Thread thread = new Thread(new Runnable() {
	        public void run() {
	        	saveFileRun(tmpFileName, tmpDesc, tmpData);
	        }
	    });
	    thread.start();
	}
	
	public void saveFileRun(String fileName, String desc, byte[] data) {		
	    if( mGoogleApiClient == null ) {
	        // no client - report failure
            VelviviaLib.OnGooglePlayServicesSaveFileComplete(false, fileName);	        
	        return;
	    }

	    // A disconnected client reports failure at once, and a connect is started only when the
	    // fragment exists.
	    if( mGoogleApiClient.isConnected() == false ){
	        if( mFragmentActivity != null ) {
	            mGoogleApiClient.connect();	       
	        }
            VelviviaLib.OnGooglePlayServicesSaveFileComplete(false, fileName);
            return;
	    }
	    
		// Null or empty data is refused before any snapshot is opened, so an empty save never
		// overwrites cloud content.
		if ( data == null || data.length<=0 ){
	        VelviviaLib.OnGooglePlayServicesSaveFileComplete(false, fileName);			
	        return;
		}

		Snapshots.OpenSnapshotResult result 
			= Games.Snapshots.open(mGoogleApiClient, fileName, true).await();

		Snapshot snapshot = null;
		if(result.getStatus().isSuccess()) {
			snapshot = result.getSnapshot();
		} else {

			int status = result.getStatus().getStatusCode();

			switch (status) {
		      // Same handling as readFileRun: 4002 uses the returned snapshot, a conflict keeps
		      // the newer copy, and any other failure leaves snapshot null.
		      case 4002:
		      {
		    	  snapshot = result.getSnapshot();
		        break;
		      }
		      case GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT: // pick the latest
		      {
		        Snapshot snapshot1 = result.getSnapshot();
		        Snapshot snapshot2 = result.getConflictingSnapshot();

		        // Resolve between conflicts by selecting the newest of the conflicting snapshots.
		        Snapshot mResolvedSnapshot = snapshot1;

		    		if (snapshot1.getMetadata().getLastModifiedTimestamp() <
		    		    snapshot2.getMetadata().getLastModifiedTimestamp()) {
		    			mResolvedSnapshot = snapshot2;
		    		}
		        Snapshots.OpenSnapshotResult open
		        	= Games.Snapshots.resolveConflict(mGoogleApiClient,
		        		result.getConflictId(), mResolvedSnapshot).await();

		        // If resolution fails, snapshot stays null, nothing is written and failure is
		        // reported.
		        if (open.getStatus().isSuccess()) {
					snapshot = open.getSnapshot();
		        }
		        break;
		      }
			}
		}

		if( snapshot != null ) {
			boolean saved = writeSnapshot(snapshot,data,null, desc);
			// Success is reported only once the commit has succeeded.
			VelviviaLib.OnGooglePlayServicesSaveFileComplete(saved, fileName);
		} else {
			VelviviaLib.OnGooglePlayServicesSaveFileComplete(false, fileName);
		}
	}	
	
	/**
	 * True only when the data is written and committed.
	 */
	private boolean writeSnapshot(Snapshot snapshot,
	        byte[] data, Bitmap coverImage, String desc) {

		// Returns false when the client, the snapshot or its contents are missing.
		if ( mGoogleApiClient == null ){
			return false;
		}

		if ( snapshot == null ||  snapshot.getSnapshotContents() == null ) {	
			return false;
		}		
		
		// Save the snapshot
		if( data == null ) {
			// With null data the opened snapshot is discarded instead of committed, so nothing
			// changes in the cloud.
			Games.Snapshots.discardAndClose(mGoogleApiClient, snapshot);
			return false;
		} else {
			// Set the data payload for the snapshot
			snapshot.getSnapshotContents().writeBytes(data);
			SnapshotMetadataChange metadataChange = null;
			// A cover image is added only when one is given; saveFileRun always passes null, so
			// only the description changes.
			if( coverImage == null ) {
				metadataChange = new SnapshotMetadataChange.Builder()
				    .setDescription(desc)
				    .build();
			} else {
	    				metadataChange = new SnapshotMetadataChange.Builder()
				    .setCoverImage(coverImage)
				    .setDescription(desc)
				    .build();
			}	    			
			// Blocks until the commit finishes and returns its success status.
			return Games.Snapshots.commitAndClose(mGoogleApiClient, snapshot, metadataChange).await().getStatus().isSuccess();
		}
	}
}
