/*
 * Declares the Java entry points into the native "velvivia" library, which the static block loads.
 * Data passes from Java into native code as ints, floats, booleans, strings, byte and short
 * arrays, and one int pixel array. GetWordType and GetBoardType are the only methods that return a
 * value to Java.
 */
package com.velvivia.cLib;

import android.app.Activity;

/**
 * Java side of the "velvivia" native library; every method here is implemented in native code and
 * resolved by name, so renaming a method or changing its signature breaks the link at call time.
 */
public class VelviviaLib
{

	/**
	 * Runs once, when the class is first initialised, so the first touch of any method here loads
	 * the library. If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and the
	 * class fails to initialise, so none of these methods can be called.
	 */
	static
	{
		System.loadLibrary("velvivia");
	}

    public static native void initKamcord(Activity activity);
    public static native void listenerKamcordCallback();
    public static native void fillAudioForKamcord(short[] audioData, int numberOfSamples);
    public static native void Render();
    public static native void DeviceTweaks(int gainCompensation, int sampleCompensation);
    public static native void SetMemoryLimits(int glyphs);
    public static native void CancelPicker();
	public static native void OnWakeUp();
	public static native void VerifyCompleted();
    public static native void OnPutToSleep();
	/**
	 * The size goes across as two bare ints, x then y. Swapping them at a call site would still
	 * link, since the types match, but native code would get the wrong values.
	 */
	public static native void SetOSScreenSize(int x, int y);
    /**
     * The picture goes to native code as width * height colours, row by row, as Bitmap.getPixels
     * gives them.
     */
    public static native void LoadFromPicker(int width, int height, boolean hasAlpha, int [] pixels);
	public static native void SetSyncInfo(float devicePixelRatio, int systemDPI);
    public static native void ResetIAPMessages();
    /**
     * The four strings are passed side by side, and native code decides how each is split into
     * items. Keep them in the same order at every call.
     */
    public static native void populateStore(String productList, String titleList, String descriptionList, String priceList);
	public static native void purchaseSet(String productID);
    public static native int GetWordType();
    /**
     * The DLC calls share one key: each takes the int dlcID as its first argument.
     * updateDlcRecievedSize also takes a byte array together with a separate amount.
     */
    public static native void updateDlcTotalSize(int dlcID, int size);
    public static native void updateDlcRecievedSize(int dlcID, byte[] data, int amount);
    public static native void DlcOnloaded( int dlcID);
    public static native void DlcError(int dlcID);
	public static native void OnDeepLinkAndroid (String uri);
    public static native void setDlcForDwnload(int dlcID);
	
	public static native void OnGooglePlayServicesOnConnection(int result);
	public static native void OnGooglePlayServicesSaveFileComplete(boolean resultCode, String file);
	public static native void OnGooglePlayServicesReadFileComplete(byte[] data, String file);
	
	/**
	 * ServerResponse and ServerError both take persistentID as their last argument, so a reply and
	 * a failure can be tied to the same id.
	 */
	public static native void ServerResponse(byte[] response, int length, int persistentID);
	public static native void ServerError(int errorCode, int persistentID);

	public static native void initLowLatencySound(boolean bap, int frequency, int numberOfBytes);
	public static native void initStore(boolean available);
	public static native void SetDeviceRotation(int orientation);
	
	public static native void AdMobNotifyAdLoaded();
	public static native void AdMobNotifyAdFinished();
	
	public static native void EveryplayFinishedRecordingCallback();
	public static native void EveryplayHiddenCallback();
	public static native void EveryplayReadyForRecording(int ready);
	public static native void EveryplayStartRecordingCallback();
	
	public static native void KeyboardExecuteOnChangeCallback();
	public static native void KeyboardExecuteOnEndEditingCallback();
	public static native void KeyboardExecuteOnStartEditingCallback();

	public static native void KeyboardMultipleExecuteOnChangeCallback();
	public static native void KeyboardMultipleExecuteOnEndEditingCallback();
	public static native void KeyboardMultipleExecuteOnStartEditingCallback();

	public static native void PushNotificationSetAction(String text);
	
	/**
	 * The fb methods name their arguments bap, bap0, bap1 and so on. What each value means is
	 * fixed by the native implementation, so only the order and types of the arguments must match
	 * it.
	 */
	public static native void fbSetFriendCount(int bap);
	public static native void fbAddFriend(int bap0, String bap1, String bap2);
	public static native void fbSetFriendsList(String bap0, String bap1);
	public static native void fbGetFriendsComplete();
	public static native void fbSetUserInfo(String bap0, String bap1);

	public static native void fbSetLoginState(int bap);
	public static native void fbDidLogin();
	public static native void fbDidLogout();
	public static native void fbDidNotLogin();
	public static native void fbStartFriendsList(int bap);
	public static native void fbEndFriendsList();
	public static native void fbEndFriendsListForSKATE();
	
	public static native void purchaseFail(String bap0, int bap1);
	public static native void purchaseSuccess(String bap0, String bap1, String bap2, int bap3);
	public static native void unavaiableItems(String itemsString);
	public static native void alreadyEntitled(String itemsString);

	public static native void StartJoypad(int num);
	public static native void StopJoypad();
	
	/**
	 * The final modifiers have no effect on a native method, since there is no Java body. Only the
	 * six int parameters, in this order, matter for the link.
	 */
	public static native void IAPCheckSuccess(final int finalBuyType, final int finalBuyquantity, final int maleBob, final int reserved1, final int finalReserved2, final int reserved3);
	public static native void IAPCheckFail(int bap);
	public static native void RestoreDLC(String bap0, String bap1, String bap2);
	
	public static native void ExperiaZhack();
	public static native void JaypadIsSupported();
	
	public static native void ResetFrameDelay();
	public static native void itemDataFail();
	public static native void accountSwitched();
	public static native int GetBoardType();
	
	public static native void SetRestart(int boardType, int level);
	public static native void resetRestoreMenu();
	public static native void SetIsAboveIceCreamSandwich();
}
