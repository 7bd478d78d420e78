/*
 * Records every native engine call as a Call in one static list, guarded by that list's lock, so
 * calls made from any thread are kept in order. Tests read copies through calls() or calls(name)
 * and empty the list with clear. GetBoardType and GetWordType return what a test has set, and no
 * call draws or plays anything.
 */
package com.velvivia.engine;

import com.velvivia.cLib.VelviviaLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's engine, the native library "velvivia" behind VelviviaLib. It is a
 * Robolectric shadow, loaded through robolectric.properties: each native call that the Java layer
 * makes is recorded with its arguments, in order, from any thread. GetBoardType and GetWordType
 * answer what was set with setBoardType and setWordType (0 until then). It renders and plays
 * nothing.
 */
@Implements(VelviviaLib.class)
public class ShadowVelviviaLib
{
	/**
	 * One native call: its name and its arguments (arrays copied as they were at the call).
	 */
	public static class Call
	{
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args)
		{
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString()
		{
			StringBuilder text = new StringBuilder(name).append('(');
			for (int i = 0; i < args.length; i++)
			{
				Object arg = args[i];
				text.append(i == 0 ? "" : ", ");
				if (arg instanceof byte[])
					text.append("byte[").append(((byte[]) arg).length).append(']');
				else if (arg instanceof int[])
					text.append("int[").append(((int[]) arg).length).append(']');
				else
					text.append(arg);
			}
			return text.append(')').toString();
		}
	}

	private static final List<Call> calls = new ArrayList<Call>();
	private static int boardType = 0;
	private static int wordType = 0;

	/**
	 * Array arguments are cloned before recording, so a caller that refills the same buffer later
	 * does not change what a test reads. toString shows arrays only by their length.
	 */
	private static void record(String name, Object... args)
	{
		for (int i = 0; i < args.length; i++)
		{
			if (args[i] instanceof byte[])
				args[i] = ((byte[]) args[i]).clone();
			else if (args[i] instanceof int[])
				args[i] = ((int[]) args[i]).clone();
		}
		synchronized (calls)
		{
			calls.add(new Call(name, args));
		}
	}

	/**
	 * A copy of the calls received so far, oldest first.
	 */
	public static List<Call> calls()
	{
		synchronized (calls)
		{
			return new ArrayList<Call>(calls);
		}
	}

	/**
	 * The calls received so far with this name, oldest first.
	 */
	public static List<Call> calls(String name)
	{
		List<Call> named = new ArrayList<Call>();
		for (Call call : calls())
		{
			if (call.name.equals(name))
				named.add(call);
		}
		return named;
	}

	public static void clear()
	{
		synchronized (calls)
		{
			calls.clear();
		}
		// clear also resets the board and word types to 0.
		boardType = 0;
		wordType = 0;
	}

	public static void setBoardType(int type)
	{
		boardType = type;
	}

	public static void setWordType(int type)
	{
		wordType = type;
	}

	@Implementation protected static int GetBoardType() { record("GetBoardType"); return boardType; }
	@Implementation protected static int GetWordType() { record("GetWordType"); return wordType; }

	@Implementation protected static void Render() { record("Render"); }
	@Implementation protected static void OnWakeUp() { record("OnWakeUp"); }
	@Implementation protected static void OnPutToSleep() { record("OnPutToSleep"); }
	@Implementation protected static void ResetFrameDelay() { record("ResetFrameDelay"); }
	@Implementation protected static void SetOSScreenSize(int x, int y) { record("SetOSScreenSize", x, y); }
	@Implementation protected static void SetRestart(int boardType, int level) { record("SetRestart", boardType, level); }
	@Implementation protected static void OnDeepLinkAndroid(String uri) { record("OnDeepLinkAndroid", uri); }
	@Implementation protected static void PushNotificationSetAction(String text) { record("PushNotificationSetAction", text); }

	@Implementation protected static void CancelPicker() { record("CancelPicker"); }
	@Implementation protected static void LoadFromPicker(int width, int height, boolean hasAlpha, int[] pixels) { record("LoadFromPicker", width, height, hasAlpha, pixels); }

	@Implementation protected static void KeyboardExecuteOnEndEditingCallback() { record("KeyboardExecuteOnEndEditingCallback"); }
	@Implementation protected static void KeyboardExecuteOnStartEditingCallback() { record("KeyboardExecuteOnStartEditingCallback"); }
	@Implementation protected static void KeyboardMultipleExecuteOnEndEditingCallback() { record("KeyboardMultipleExecuteOnEndEditingCallback"); }
	@Implementation protected static void KeyboardMultipleExecuteOnStartEditingCallback() { record("KeyboardMultipleExecuteOnStartEditingCallback"); }

	@Implementation protected static void EveryplayFinishedRecordingCallback() { record("EveryplayFinishedRecordingCallback"); }
	@Implementation protected static void EveryplayHiddenCallback() { record("EveryplayHiddenCallback"); }
	@Implementation protected static void EveryplayReadyForRecording(int ready) { record("EveryplayReadyForRecording", ready); }
	@Implementation protected static void EveryplayStartRecordingCallback() { record("EveryplayStartRecordingCallback"); }

	@Implementation protected static void ServerResponse(byte[] response, int length, int persistentID) { record("ServerResponse", response, length, persistentID); }
	@Implementation protected static void ServerError(int errorCode, int persistentID) { record("ServerError", errorCode, persistentID); }
	@Implementation protected static void updateDlcTotalSize(int dlcID, int size) { record("updateDlcTotalSize", dlcID, size); }
	@Implementation protected static void updateDlcRecievedSize(int dlcID, byte[] data, int amount) { record("updateDlcRecievedSize", dlcID, data, amount); }
	@Implementation protected static void setDlcForDwnload(int dlcID) { record("setDlcForDwnload", dlcID); }
	@Implementation protected static void DlcOnloaded(int dlcID) { record("DlcOnloaded", dlcID); }
	@Implementation protected static void DlcError(int dlcID) { record("DlcError", dlcID); }
	@Implementation protected static void IAPCheckSuccess(int buyType, int buyQuantity, int maleBob, int reserved1, int reserved2, int reserved3) { record("IAPCheckSuccess", buyType, buyQuantity, maleBob, reserved1, reserved2, reserved3); }
	@Implementation protected static void IAPCheckFail(int context) { record("IAPCheckFail", context); }

	@Implementation protected static void initStore(boolean available) { record("initStore", available); }
	@Implementation protected static void populateStore(String products, String titles, String descriptions, String prices) { record("populateStore", products, titles, descriptions, prices); }
	@Implementation protected static void VerifyCompleted() { record("VerifyCompleted"); }
	@Implementation protected static void ResetIAPMessages() { record("ResetIAPMessages"); }
	@Implementation protected static void purchaseFail(String sku, int response) { record("purchaseFail", sku, response); }
	@Implementation protected static void purchaseSuccess(String sku, String json, String signature, int flag) { record("purchaseSuccess", sku, json, signature, flag); }
	@Implementation protected static void RestoreDLC(String sku, String json, String signature) { record("RestoreDLC", sku, json, signature); }
}
