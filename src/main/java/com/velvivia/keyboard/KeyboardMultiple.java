/*
 * Shows a column of single-line text boxes in a PopupWindow over the game view, placed from game
 * UI coordinates scaled to screen pixels, and reports the start and end of editing to native code
 * through VelviviaLib callbacks. All state lives in static fields shared by every instance:
 * boxList holds the boxes in creation order, so a list index equals the box's view id and the
 * index callers pass, and hintList supplies hints by that same index. Public methods post their
 * work to the UI thread with runOnUiThread, and getTextboxString also blocks a non-UI caller until
 * the read is done. createPopUpWindow must run before the per-box setters, which index boxList
 * directly. A tap on a box, seen by the touch interceptor, makes the popup focusable and starts
 * editing; Done, Back or a tap outside every box ends it and copies each box's text into its
 * editStr.
 */
package com.velvivia.keyboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;
import com.velvivia.util.Util;

import java.util.ArrayList;

public class KeyboardMultiple
{
	/**
	 * Set by createPopUpWindow and reset to null by both destroy methods; setPopUpPosition and
	 * setTextboxBounds check it for null before use.
	 */
	public static PopupWindow popUp = null;
	private static LinearLayout mainLayout = null;
	/**
	 * Screen-pixel position of the popup's top-left corner; the touch listener adds it to each
	 * box's layout-relative bounds to compare them with raw touch coordinates.
	 */
	private static int x_Offset = 0;
	private static int y_Offset = 0;
	private static String editStr = "";
	private static String editPlaceHolerStr = "";
	private static boolean isKeyboardUp = false;
	/**
	 * Alpha byte, 0 to 255, shifted into the top of text colors; the touch listener starts editing
	 * only when it is exactly 0xff.
	 */
	private static int mAlpha = 0xff;
	private static String textBefore = null;
	/**
	 * RGB part of the text color without alpha: 0 for black text, 0x00a0a0a0 for grey placeholder
	 * text.
	 */
	private static int textColor = 0;
	/**
	 * 0 leaves the EditText's default gravity; the align setters store the last gravity here and
	 * createEditBox applies it to new boxes.
	 */
	private static int gravityType = 0;
	private static int backgroundType = 1;
	private static float m_fAngleDegrees = 0;
	private static float m_fScale = 0;
	private static float m_fW = 0;
	private static float m_fH = 0;
	public static boolean restorePopup = false;
	private static Drawable originalDrawable = null;
	/**
	 * Base position and size from createPopUpWindow; setTextboxBounds renews popup_x and popup_y,
	 * and setPopUpPosition adds its offsets to them.
	 */
	private static int popup_x = 0;
	private static int popup_y = 0;
	private static int popup_w = 0;
	private static int popup_h = 0;
	/**
	 * Id and list index for the next box created; reset to 0 whenever the popup is rebuilt.
	 */
	private static int m_currentNewBoxId = 0;
	/**
	 * Index of the last box created or tapped, -1 before any exists.
	 */
	private static int m_currentActiveBoxId = -1;
	
	/**
	 * Pairs a box with the text saved from it when editing ended; editStr stays null until the
	 * first save.
	 */
	class MultipleInputBox {
		public EditText editBox = null;
		public String editStr;
	}
	/**
	 * After a clear, createEditBox appends boxes in id order, so entry i holds the box with view
	 * id i.
	 */
	static ArrayList<MultipleInputBox> boxList = new ArrayList<MultipleInputBox>();
	static ArrayList<String> hintList = new ArrayList<String>();
	
	/**
	 * Builds one configured box, appends it to boxList under the next id and makes it the active
	 * box; createPopUpWindow then sets its final size. It creates views, so it runs on the UI
	 * thread.
	 */
	private EditText createEditBox()
	{
		// Create the text that the prompt will contain
		EditText editBox = new EditText(Interface.getContext()) {		    
		    @Override
		    public boolean onKeyPreIme(int keyCode, KeyEvent event) {	
		    	// Back closes editing and saves each box's text into editStr, as Done does. A press
		    	// sends a down and an up event: the down is consumed, and editing ends once, on the up.
		    	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		    		return true;
		    	// Reached by the Back key's up event, since the down event returned above.
		    	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		        { 
		    		// Make the popup not focusable
		        	popUp.setFocusable(false);
		        	// Saves the text of every box, not only the focused one, and hides each
		        	// cursor.
		        	int countBox = boxList.size();
	    			for (int i=0; i < countBox; i++)
	    			{
	    				MultipleInputBox inputBox = boxList.get(i);
	    				
	    				if (inputBox != null && inputBox.editBox != null)
	    				{
	    					EditText editBox = inputBox.editBox;
	    					inputBox.editStr = editBox.getText().toString();
	    					editBox.setCursorVisible(false);	
	    				}
	    			}
	    			isKeyboardUp = false;
	        		// Call update for above changes to take effect
	    			popUp.update();
                     
	    			// Native code is told only after the popup has lost focus and isKeyboardUp is
	    			// cleared.
	    			VelviviaLib.KeyboardMultipleExecuteOnEndEditingCallback();
	    			return true;
	    		}
	    		// Other keys keep their normal handling.
	    		return super.onKeyPreIme(keyCode, event);   
	    	 } 
		 }; 

		editBox.addTextChangedListener(new TextWatcher() {		    
		     public void  beforeTextChanged  (CharSequence s, int start, int count, int after)
		     {
		     
		     }
		     
		     public void  onTextChanged  (CharSequence s, int start, int before, int count)
		     {
		     
		     }
		   
		     
		     public void  afterTextChanged (Editable s)
		     {
		     
		     }
		});
		
		// Create an option to not suggest the user words
		editBox.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		
		// Limit text input only to a max of 64 characters 
		editBox.setFilters(new InputFilter[] { new InputFilter.LengthFilter(64) });
		// The cursor stays hidden until the touch listener sees a tap on this box.
		editBox.setCursorVisible(false);
		editBox.setText("");

		// 0 is the unset value, so the default gravity stays until an align setter has run.
		if (gravityType != 0)
			editBox.setGravity(gravityType);
		
		// Keeps the keyboard from opening a full-screen edit view.
		editBox.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		editBox.setTypeface(Typeface.DEFAULT);
		// createPopUpWindow overwrites this width and height with the scaled size after the call.
		editBox.setWidth(500);
		editBox.setHeight(50);
		editBox.setMaxLines(1);
		
		// Listens to when a user clicks a button and if its done and then it would stop the edit having focus
		// Then it stores the word that the user entered
    	editBox.setOnEditorActionListener(new TextView.OnEditorActionListener() 
    	{
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		    {
		        switch (actionId)
		        {
		        // Done ends editing for all boxes exactly as Back does.
		        case EditorInfo.IME_ACTION_DONE:
		            
		        	// Make the popup not focusable
		        	popUp.setFocusable(false);
		        	
		        	// Get current text
	    			int count = boxList.size();
	    			for (int i = 0; i < count; i++)
	    			{
	    				MultipleInputBox inputBox = boxList.get(i);
	    				if (inputBox != null && inputBox.editBox != null)
	    				{
	    					EditText editBox = inputBox.editBox;
	    					inputBox.editStr = editBox.getText().toString();
	    					editBox.setCursorVisible(false);	
	    				}
	    			}
	    			isKeyboardUp = false;
					
	    			// Call update for above changes to take effect
	    			popUp.update();
	    			
	    			VelviviaLib.KeyboardMultipleExecuteOnEndEditingCallback();
		            break;
		        default:
		            break;
		        }            
		    	// Returning false leaves the action unconsumed, so the EditText's default Done
		    	// handling still runs.
		    	return false;   
		    }
		});		
    	
    	editBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    	// Matches the box's index in boxList, which the public setters use to find it.
    	editBox.setId(m_currentNewBoxId);
    	// Applies a hint only if one was queued for this index; hints added later are set by
    	// setHintText.
    	if (m_currentNewBoxId < hintList.size())
    	{
    		editBox.setHint(hintList.get(m_currentNewBoxId));
    	}
    	
    	m_currentActiveBoxId = m_currentNewBoxId;
    	
    	++m_currentNewBoxId;
    	
    	MultipleInputBox newInputBox = new MultipleInputBox();
    	newInputBox.editBox = editBox;
    	boxList.add(newInputBox);
    	
		return editBox;
	}
	
	/**
	 * Static counterpart of destroyPopUpWindow, callable without an instance; it also clears
	 * queued hints, so they must be set again before a rebuild.
	 */
	public static void destroyPopUpWindowForPause()
    {
		((Activity) Interface.getContext()).runOnUiThread(new Runnable()
		{
			public void run()
			{       	
		    	// Clean up the boxes arraylist
				boxList.clear();
				hintList.clear();
				
		    	if (popUp != null)
		    	{
		    		popUp.dismiss();
		    		popUp = null;
		    	}
			}
		});
	}
	
	/**
	 * Returns the box at m_currentActiveBoxId when that index is above 0 and below the box count,
	 * otherwise null.
	 */
	private static MultipleInputBox getCurrentActiveBox()
	{
		int numOfBox = boxList.size();
		
		if ( (m_currentActiveBoxId > 0) && (m_currentActiveBoxId < numOfBox) )
			return boxList.get(m_currentActiveBoxId);
		
		return null;
	}
	
	/**
	 * Takes position, box size and row pitch in game UI units; seperation is the distance from the
	 * top of one box to the top of the next, and count boxes are stacked vertically.
	 */
	public void createPopUpWindow(final int count, final int x, final int y, final int w, final int h, final int seperation)
	{	
		((Activity) Interface.getContext()).runOnUiThread(new Runnable()
    	{
			public void run()
			{
				mainLayout = new LinearLayout(Interface.getContext());
				mainLayout.setOrientation(LinearLayout.VERTICAL);
			
				// Maps game UI units to screen pixels, shrunk by 1%. Example: mWidth 1980 over
				// mWidthScale 990 gives 2.0 * 0.99 = 1.98.
				float scale_w = (float)Util.mWidth / Util.mWidthScale * 0.99f;
				float scale_h = (float)Util.mHeight / Util.mHeightScale * 0.99f;
				
				float new_w = w * scale_w;
				float new_h = h * scale_h;

				int width = (int) (new_w);
				int height = (int) (new_h);

				x_Offset = (int)(x * scale_w);
				y_Offset = (int)(y * scale_h);			
				
				// Keeps the unrounded scaled size of one box.
				m_fW = new_w;
				m_fH = new_h;
				
				// Row pitch in screen pixels; the popup's height is this times the box count.
				int seperate = (int)( seperation * scale_h );
				
				// Rebuilding clears the boxes and numbers them from 0 again; createEditBox gives
				// each box the hint at its index, so hints are set before this runs.
				boxList.clear();
				m_currentNewBoxId = 0;
				
				// With clipping disabled the popup may be placed partly outside the screen.
				popUp = new PopupWindow(Interface.getContext());
				popUp.setClippingEnabled(false);
				
			
				// Gap below each box in pixels, as setMargins takes it. Example: seperation 60 with
				// scale_h 1.0 and height 40 gives 60-40 = 20.
				int bottomMargin = seperate - height;
				
				// A count of 0 gives an empty layout and a popup height of 0.
				for (int i=0; i < count; i++)
				{
					EditText editBox = createEditBox();
					
					if (editBox != null)
					{
						editBox.setWidth(width);
						editBox.setHeight(height);
						// createEditBox set LinearLayout.LayoutParams on the box, so this cast
						// holds.
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)editBox.getLayoutParams();
						lp.setMargins(0, 0, 0, bottomMargin);
						mainLayout.addView(editBox);
					}
				}
	
				popUp.setContentView(mainLayout);
				
				// Intercept touches to find out which box, if any, was tapped
				popUp.setTouchInterceptor(customPopUpTouchListenr);
			
    			popUp.setBackgroundDrawable(new BitmapDrawable());
				// Shown at 0,0 first, then moved to the scaled offset and sized; example: count 3
				// and seperate 60 give a height of 180 pixels.
				popUp.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);
				popUp.update(x_Offset, y_Offset, width, seperate*count, true);	
			    			
		        popup_x = x_Offset;
		        popup_y = y_Offset;
		        popup_w = width;
			    popup_h = seperate*count;
			        
			    // A new popup starts fully opaque, so taps can start editing.
			    mAlpha = 0xff;
			    isKeyboardUp = false;
			}
    	});
	}
	
	public void destroyPopUpWindow()
    {
		((Activity) Interface.getContext()).runOnUiThread(new Runnable()
		{
			public void run()
			{       	
		    	// Clean up the boxes arraylist
				boxList.clear();
				hintList.clear();
				
		    	if (popUp != null)
		    	{
		    		popUp.dismiss();
		    		popUp = null;
		    	}
			}
		});
	}
	
	/**
	 * Reads a box's live text on the UI thread. From a UI-thread caller runOnUiThread runs the
	 * runnable at once, so editStr is set before the return; from any other thread the caller
	 * waits for it.
	 */
	public String getTextboxString(final int editBoxId)
	{   
	    boolean isUiThread = Looper.getMainLooper().equals(Looper.myLooper());
	    // Stays "" if the entry or its EditText is null.
	    editStr = "";
	    
		Runnable runable = new Runnable()
		{
			public void run()
			{       	
				// Get current text
    			MultipleInputBox inputBox = boxList.get(editBoxId); 
    			if (inputBox != null && inputBox.editBox != null)
    			{
    				editStr = inputBox.editBox.getText().toString();
    			}
    			if (!isUiThread)
	            {
	            	// Locks the runnable itself, the same object the caller waits on; it cannot
	            	// enter until wait has released the monitor, so this notify cannot come before
	            	// the wait.
	            	synchronized(this) 
	            	{   
	            		notify();
	            	}
	            }    			
			}
		};
		
		// The lock is taken before posting, so the runnable cannot finish between the post and the
		// wait.
		synchronized(runable)
		{
			((Activity) Interface.getContext()).runOnUiThread(runable);
			if (!isUiThread)
	    	{
				try
				{
			    	// An interrupt is swallowed and whatever editStr holds is returned.
			    	runable.wait();
				}
				catch(Exception e)
				{
		    		
				}
	    	}
		}
		
		return editStr;
	}
	
	/**
	 * Hides the boxes but keeps the popup, so showAllBox can bring them back without a rebuild.
	 */
	public void hideAllBox()
    {
		((Activity) Interface.getContext()).runOnUiThread(new Runnable()
		{
			public void run()
			{   
				int count = boxList.size();
				for (int i = 0; i < count; i++)
				{
					MultipleInputBox inputBox = boxList.get(i);
					EditText editBox = inputBox.editBox;
					editBox.setVisibility(View.INVISIBLE);
				}
				// Make the popup not touchable so that it will not intercept any touches from other touchscreen-controls
	        	popUp.setTouchable(false);
				// Make the popup not focusable 
	        	popUp.setFocusable(false);
			    popUp.update();
			}
		});
    }

	/**
	 * Set true by a tap on a box and false by Done, Back, a tap outside or a rebuild.
	 */
	public boolean isKeyboardUp()
    {
    	return isKeyboardUp;
    }
	
	public void setHintText(final int nEditBox, final String str)
	{
		// The index argument is ignored; hints are matched to boxes by the order they are added,
		// and a box that already stands at that place takes its hint at once.
		((Activity) Interface.getContext()).runOnUiThread(new Runnable()
		{
			public void run()
			{
				hintList.add(str);
				// Example: with 2 queued hints and 3 boxes, box 1 takes the new hint; if its box
				// does not exist yet, createEditBox applies it later.
				if (hintList.size() <= boxList.size())
					boxList.get(hintList.size() - 1).editBox.setHint(str);
			}
		});
	}

	/**
	 * Types 0 to 3 choose plain, URI, email or person-name text; any other value leaves the input
	 * type as it was. Each choice replaces the whole input type set in createEditBox.
	 */
	public void setKeyboardType(final int nEditBox, final int nKeyboardType)
    {
		((Activity) Interface.getContext()).runOnUiThread(new Runnable()
		{
			public void run()
			{     	
				MultipleInputBox inputBox = boxList.get(nEditBox);
				if (inputBox != null && inputBox.editBox != null)
				{
					EditText editBox = inputBox.editBox;
			    	if( nKeyboardType == 0 )
			    	{
			    		editBox.setInputType( InputType.TYPE_CLASS_TEXT );
			    	}
			    	else if( nKeyboardType == 1 )
			    	{
			    		editBox.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI );
			    	}
			    	else if( nKeyboardType == 2 )
			    	{
			    		editBox.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );
			    	}
			    	else if( nKeyboardType == 3 )
			    	{
			    		editBox.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME );
			    	}
				}
			}
		});
	}
	
    public void setPopUpPosition(final int xPos, final int yPos)
    {
		((Activity) Interface.getContext()).runOnUiThread(new Runnable()
		{
			public void run()
			{   
				if (popUp != null)
				{
					// Offsets are relative to the position set by createPopUpWindow or
					// setTextboxBounds; the touch test follows the popup. -1 keeps the current size.
					x_Offset = popup_x+xPos;
					y_Offset = popup_y+yPos;
					popUp.update(x_Offset, y_Offset, -1, -1, true);
				}
			}
		});
    }
	
	/**
	 * The password variation masks the characters and replaces the box's whole input type.
	 */
	public void setSecureText(final int nEditBox)
	{
		((Activity) Interface.getContext()).runOnUiThread(new Runnable()
		{
			public void run()
			{   
				MultipleInputBox inputBox = boxList.get(nEditBox);
				if (inputBox != null && inputBox.editBox != null)
				{
					EditText editBox = inputBox.editBox;
					editBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
	}
	
	/**
	 * gravityType is shared, so the last alignment chosen also applies to boxes created later by
	 * createEditBox.
	 */
	public void setTextBoxAlignTextCenter(final int nEditBox)
	{
		((Activity) Interface.getContext()).runOnUiThread(new Runnable()
		{
			public void run()
			{   
				MultipleInputBox inputBox = boxList.get(nEditBox);
				if (inputBox != null && inputBox.editBox != null)
				{
					EditText editBox = inputBox.editBox;
					gravityType = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
					editBox.setGravity(gravityType);
				}
			}
		});
	}
	
	public void setTextBoxAlignTextLeft(final int nEditBox)
	{
		((Activity) Interface.getContext()).runOnUiThread(new Runnable()
		{
			public void run()
			{   
				MultipleInputBox inputBox = boxList.get(nEditBox);
				if (inputBox != null && inputBox.editBox != null)
				{
					EditText editBox = inputBox.editBox;
					gravityType = Gravity.LEFT | Gravity.TOP;
					editBox.setGravity(gravityType);
				}
			}
		});
	}
	
	public void setTextBoxAlignTextRight(final int nEditBox)
	{
		((Activity) Interface.getContext()).runOnUiThread(new Runnable()
		{
			public void run()
			{   
				MultipleInputBox inputBox = boxList.get(nEditBox);
				if (inputBox != null && inputBox.editBox != null)
				{
					EditText editBox = inputBox.editBox;
					gravityType = Gravity.RIGHT | Gravity.TOP;
					editBox.setGravity(gravityType);
				}
			}
		});
	}
	
	/**
	 * Example: Alpha 0x80 with textColor 0 gives 0x80000000, half-transparent black; any Alpha
	 * below 0xff also stops taps from starting editing.
	 */
	public void setTextboxAlpha(final int Alpha)
	{
		((Activity) Interface.getContext()).runOnUiThread(new Runnable()
		{
			public void run()
			{     
				int count = boxList.size();
				mAlpha = Alpha;
				for (int i = 0; i < count; i++)
				{
					MultipleInputBox inputBox = boxList.get(i);
					if (inputBox != null && inputBox.editBox != null)
					{
						int color = (Alpha << 24) | textColor;
						EditText editBox = inputBox.editBox;
						editBox.setTextColor(color);
					}
				}
			}
		});
	}
	
	

	/**
	 * Rescales position and width from game UI units the same way createPopUpWindow does, and
	 * renews the base position used by setPopUpPosition.
	 */
	public void setTextboxBounds(final int X, final int Y, final int Width, final int Height, final float angleDegrees, final float scale)
	{
		((Activity) Interface.getContext()).runOnUiThread(new Runnable()
		{
			public void run()
			{   	
				if (popUp != null)
				{
					// The popup moves to the new offsets and takes the new width, as its boxes
					// do; its height, one row pitch per box, stays.
					float scale_w = (float)Util.mWidth / Util.mWidthScale * 0.99f;
					float scale_h = (float)Util.mHeight / Util.mHeightScale * 0.99f;
				
					float new_w = Width * scale_w;
					float new_h = Height * scale_h;

					int width = (int) (new_w);
					int height = (int) (new_h);

					x_Offset = (int)(X * scale_w);
					y_Offset = (int)(Y * scale_h);
					
					m_fW = new_w;
					m_fH = new_h;
					popup_x = x_Offset;
					popup_y = y_Offset;
					// Only the width changes; each box keeps its height.
					for (int i = 0; i < boxList.size(); i++)
						boxList.get(i).editBox.setWidth(width);
					popUp.update(x_Offset, y_Offset, width, -1, true);
				}
			}
		});
	}

	/**
	 * Writes str into the box as real text, not as a hint, in grey; storing the grey in textColor
	 * keeps it grey through later setTextboxAlpha calls.
	 */
	public void setTextboxPlaceholderString(final int nEditBox, final String str)
	{
		((Activity) Interface.getContext()).runOnUiThread(new Runnable()
		{
			public void run()
			{   
				MultipleInputBox inputBox = boxList.get(nEditBox);
				if (inputBox != null && inputBox.editBox != null)
				{
					editPlaceHolerStr = str;
					// Example: mAlpha 0xff gives 0xffa0a0a0, opaque grey.
					int color = (mAlpha << 24) | 0x00a0a0a0;
					EditText editBox = inputBox.editBox;
					editBox.setTextColor(color);
					textColor = 0x00a0a0a0 ;
					editBox.setText(editPlaceHolerStr);
				}
			}
		});
	}
	
	/**
	 * Writes str as black text at the current alpha; the static editStr it sets is also what
	 * getTextboxString writes.
	 */
	public void setTextboxString(final int nEditBox, final String str)
	{
		((Activity) Interface.getContext()).runOnUiThread(new Runnable()
		{
			public void run()
			{   
				MultipleInputBox inputBox = boxList.get(nEditBox);
				if (inputBox != null && inputBox.editBox != null)
				{
					editStr = str;
					int color = mAlpha << 24;
					EditText editBox = inputBox.editBox;
					editBox.setTextColor(color);
					textColor = 0 ;
					editBox.setText(editStr);
				}
			}
		});
	}
	
	/**
	 * Shows the boxes again and lets the popup take touches, while keeping it unfocusable until a
	 * box is tapped.
	 */
	public void showAllBox()
    {
		((Activity) Interface.getContext()).runOnUiThread(new Runnable()
		{
			public void run()
			{     
				int count = boxList.size();
				for (int i = 0; i < count; i++)
				{
					MultipleInputBox inputBox = boxList.get(i);
					EditText editBox = inputBox.editBox;
					editBox.setVisibility(View.VISIBLE);
				}
				// Make the popup touchable so that it will intercept any touches from other touchscreen-controls
				popUp.setTouchable(true);
				// Make the popup not focusable 
				popUp.setFocusable(false);
			    popUp.update();
			}
		});
    }
	
	/**
	 * Shows a modal dialog with a single OK button; with setCancelable false, Back does not close
	 * it, only OK does.
	 */
	public void showSystemMessage(final String title, final String msg)
	{
		final Activity activity = (Activity) Interface.getContext();
		activity.runOnUiThread(new Runnable() 
		{
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(msg)
				       .setTitle(title)
				       .setCancelable(false)
				       .setPositiveButton("OK",
				    	   				  new DialogInterface.OnClickListener() 
				                                              {
				           	   						public void onClick(DialogInterface dialog, int id) 
				           	   						{
				           	   							dialog.cancel();
				           	   						}
				                                      });
				AlertDialog alert = builder.create();
			           alert.show();
			}
		});
	}
	
    /**
     * Sees every touch on the popup before its content and checks the boxes in list order for one
     * that contains the touch point.
     */
    static OnTouchListener customPopUpTouchListenr = new OnTouchListener()
    {
		@Override
        public boolean onTouch(View v, MotionEvent event)
        {
	    	int count = boxList.size();
	    	for (int i = 0; i < count; i++)
	    	{
	    		MultipleInputBox inputBox = boxList.get(i);
	    		if (inputBox != null && inputBox.editBox != null)
	    		{
			    	EditText editbox = inputBox.editBox;
			    	// Box bounds are relative to the layout inside the popup; adding the popup's
			    	// offset gives screen coordinates. Example: top 60 with y_Offset 200 gives a
			    	// screen top of 260.
			    	Rect rect = new Rect( editbox.getLeft() + x_Offset, editbox.getTop() + y_Offset, editbox.getRight() + x_Offset, editbox.getBottom() + y_Offset );
					    
			    	if( rect.contains( (int)event.getRawX(), (int)event.getRawY() ) )
			    	{
			    		if (mAlpha == 0xff)
			    		{
			    			popUp.setFocusable(true);
			    			editbox.setCursorVisible( true );
			    			isKeyboardUp = true;
			    			// Call update for above changes to take effect
			    			popUp.update();
			    			
			    			VelviviaLib.KeyboardMultipleExecuteOnStartEditingCallback();
			    			// Records which box was tapped so later calls can find it.
			    			m_currentActiveBoxId = i;
			    		}
			    		// if mAlpha != 255 then it means that it is not visible onscreen
			    		return false;
			    	}
			    	else
			    	{
				    	// Boxes that were not hit save their current text and lose their cursor.
				    	inputBox.editStr = editbox.getText().toString();
				    	editbox.setCursorVisible( false );
			    	}
	    		}
	    	}
            
	    	// Make the popup not focusable
	    	popUp.setFocusable(false);
	    	
	    	// Chooses black text, or grey and a cleared editStr when a placeholder was set.
	    	if ("".equals(editPlaceHolerStr))
	    		textColor = 0;
    		else
    		{
    			editStr = "";
    			textColor = 0x00a0a0a0 ;
    		}

	    	for (int i = 0; i < count; i++)
	    	{
	    		MultipleInputBox inputBox = boxList.get(i);
	    		EditText editBox = null;
	    		if (inputBox != null && inputBox.editBox != null)
	    		{
	    			editBox = inputBox.editBox;
	    			editBox.setCursorVisible(false);				    			
	    		}
	    	}
	    	
	    	isKeyboardUp = false;
    		// Call update for above changes to take effect
		    popUp.update();
		    
			VelviviaLib.KeyboardMultipleExecuteOnEndEditingCallback();
            
			Util.resumeSoftkeys();
			
            // Returning true consumes a touch that hit no box, so the popup content does not
            // receive it.
            return true;
        }
    };

}
