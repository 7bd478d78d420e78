/*
 * Shows one editable text field for the game, as an EditText inside a PopupWindow laid over the
 * screen, and reports editing to VelviviaLib through start and end callbacks. All state is held in
 * static fields, and the public methods post their work to the UI thread. createPopUpWindow must
 * run before the setters, because most of them do nothing while the box or popup is null. A touch
 * on the box starts editing, and IME Done commits the typed text into editStr. Back or a touch
 * outside ends editing without committing. destroyPopUpWindowForPause and restorePopUpWindow tear
 * the popup down and rebuild it from the saved fields.
 */
package com.velvivia.keyboard;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;
import com.velvivia.util.Util;

public class Keyboard {
    private static EditText editBox = null; 
    public static PopupWindow popUp = null;
    private static LinearLayout mainLayout = null;

    /**
     * Screen position of the popup in pixels, set by setTextboxBounds and reused by the touch hit
     * test and by restorePopUpWindow.
     */
    private static int x_Offset = 0, y_Offset = 0 ;

    /**
     * Committed text, returned by getTextboxString. It is cleared to "" whenever the placeholder
     * is shown, and typed text reaches it only on IME Done or through the TextWatcher's
     * first-character case.
     */
    private static String editStr = "";
    /**
     * An empty placeholder turns placeholder handling off: the TextWatcher does nothing, and
     * ending an edit shows editStr again instead of the placeholder.
     */
    private static String editPlaceHolerStr = "";
    private static boolean isKeyboardUp = false;

    /**
     * Alpha byte (0 to 255), kept apart from the RGB-only textColor and combined as mAlpha << 24 |
     * textColor. The box accepts touches only while it is 255.
     */
    private static int mAlpha = 255;
    /**
     * Captured only in placeholder mode so that onTextChanged can tell a deletion from an
     * insertion by comparing lengths.
     */
    private static String textBefore = null;
    private static int textColor = 0;
    private static int gravityType = 0;
    private static int backgroundType = 1;
    /**
     * Last angle, scale and pixel size from setTextboxBounds, kept so restorePopUpWindow can lay
     * out the rebuilt box the same way.
     */
    private static float m_fAngleDegrees = 0, m_fScale =0, m_fW = 0, m_fH = 0;
    public static boolean restorePopup = false;
    /**
     * The EditText's own background, captured the first time the background is turned off. While
     * it is null, turning the background back on leaves the current one in place.
     */
    private static Drawable originalDrawable = null;

    /**
     * Replaces editBox and mainLayout with new views. It is only called from inside runOnUiThread,
     * and everything else here expects these fields to be set first.
     */
    private static void createEditBox()
    {
        editBox = new EditText(Interface.getContext()) {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                boolean ret = false;
                // Back ends editing without committing. The box shows editStr again, or the
                // placeholder, in which case editStr is cleared. A press sends a down and an up
                // event: the down is consumed, and editing ends once, on the up.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
                    ret = true;
                else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                    popUp.setFocusable(false);
                    if("".equals(editPlaceHolerStr))
                    {
                        editBox.setTextColor(  mAlpha << 24 |  0x000000 );
                        textColor =  0x000000;
                        editBox.setText(editStr);
                    }
                    else
                    {
                        editStr = "";
                        editBox.setTextColor(  mAlpha << 24 | 0xa0a0a0 );
                        textColor = 0xa0a0a0;
                        editBox.setText(editPlaceHolerStr);
                    }
                    editBox.setCursorVisible(false);
                    isKeyboardUp = false;
                    popUp.update();
                    // Called after editing state is reset, so the callback sees isKeyboardUp false
                    // and editStr already settled.
                    VelviviaLib.KeyboardExecuteOnEndEditingCallback();
                    ret = true;
                }
                else
                    ret = super.onKeyPreIme(keyCode, event);
                return ret;

            }
        };
        // In placeholder mode the field behaves like a hint. Typing over the gray placeholder
        // keeps only the typed characters, and deleting from it or emptying the field brings it
        // back. Each setText below runs this watcher again. That nested pass stops because editStr
        // is then non-empty or the box equals the placeholder.
        editBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                if(!editPlaceHolerStr.equals(""))
                    textBefore = s.toString();

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if(!editPlaceHolerStr.equals(""))
                {
                    String nowText = s.toString();

                    if(!nowText.equals(textBefore))
                    {
                        // An empty editStr means the placeholder was showing. A box text that no
                        // longer matches the placeholder means the user has just changed it.
                        if("".equals(editStr) && !editBox.getText().toString().equals(editPlaceHolerStr) )
                        {
                            if(textBefore.length()>nowText.length()) //back
                            {
                                editStr = "";
                                editBox.setTextColor(  0xFFa0a0a0 );
                                textColor = 0xa0a0a0;
                                editBox.setText(editPlaceHolerStr);
                                editBox.setSelection(0);
                            }
                            else
                            {
                                // Only the inserted characters survive. For example, with
                                // placeholder "Name", typing "a" at index 0 gives s "aName", start
                                // 0 and count 1, so editStr becomes "a". Colours on this path use
                                // full alpha, whatever mAlpha is.
                                editStr =  s.subSequence(start, start+count).toString();
                                editBox.setText(editStr);
                                editBox.setTextColor(  0xFF000000);
                                textColor = 0x000000;
                                editBox.setSelection(editStr.length());
                            }

                        }
                        else if(!editPlaceHolerStr.equals("") && s.length()==0 )
                        {
                            editStr = ""; 
                            editBox.setTextColor(  0xFFa0a0a0);
                            textColor = 0xa0a0a0;
                            editBox.setText(editPlaceHolerStr);
                            editBox.setSelection(0);
                        } 
                    }
                }
            }
        });
        // Asks the IME for a plain text field without suggestions.
        editBox.setInputType(InputType.TYPE_CLASS_TEXT  | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // At most 64 characters.
        editBox.setFilters(new InputFilter[] { new InputFilter.LengthFilter(64)});
        editBox.setCursorVisible(false);
        editBox.setText("");
        // gravityType 0 means no alignment has been chosen yet, so the EditText keeps its default.
        if(gravityType!=0)
            editBox.setGravity(gravityType);
        // Stops the IME from opening its full-screen extract editor, so typing stays visible in
        // this box.
        editBox.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editBox.setTypeface(Typeface.DEFAULT);

        editBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done is the only path that commits typed text. Returning false leaves TextView's
                // default Done handling in place.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    popUp.setFocusable(false);
                    int color = editBox.getCurrentTextColor();
                    
                    // placeholder colour means nothing was typed
                    if((color&0xFFFFFF)==0xa0a0a0)
                    {
                        editStr = "";
                    }
                    else
                    {
                        editStr = editBox.getText().toString();
                    }
                    
                    editBox.setCursorVisible(false);
                    isKeyboardUp = false;
                    popUp.update();
                    VelviviaLib.KeyboardExecuteOnEndEditingCallback();
                }
                return false;
            }
        });
        mainLayout = new LinearLayout(Interface.getContext());
    }

    /**
     * Dismisses the popup but leaves every static field untouched, so restorePopUpWindow can
     * rebuild the same field later.
     */
    public static void destroyPopUpWindowForPause() {
        ((Activity)Interface.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                if (popUp != null) {
                    popUp.dismiss();
                    popUp = null;
                }
            }
        });
    }

    /**
     * Rebuilds a fresh box and popup from the saved fields: background, alignment, text, font
     * size, tilt, padding and position. Editing is left inactive. When a placeholder is set,
     * editStr is cleared and the placeholder is shown.
     */
    public static void restorePopUpWindow() {
        ((Activity)Interface.getContext()).runOnUiThread(new Runnable() {
            public void run() {

                restorePopup = false;

                createEditBox();
                popUp = new PopupWindow(Interface.getContext());
                popUp.setWidth(320);
                popUp.setHeight(100);

                popUp.setClippingEnabled(false);
                if(editBox!=null)
                {
                    if(backgroundType == 1 )
                    {
                        if(originalDrawable!=null)
                            editBox.setBackgroundDrawable(originalDrawable);
                    }
                    else
                        editBox.setBackgroundColor(Color.TRANSPARENT); 
                    editBox.setGravity(gravityType);
                    if("".equals(editPlaceHolerStr))
                    {
                        editBox.setText(editStr);
                        editBox.setTextColor( mAlpha<<24 | 0x000000);
                        textColor = 0x000000;
                    }
                    else
                    {
                        editStr = "";
                        editBox.setTextColor( mAlpha<<24 | 0xa0a0a0);
                        textColor = 0xa0a0a0;
                        editBox.setText(editPlaceHolerStr);
                    }
                    float scaleFactor; //fonts bigger 

                    // The font scale is taken from screen height, against 800 in portrait and 480
                    // in landscape.
                    if(Util.mHeight > Util.mWidth)
                    {
                        scaleFactor = Util.mHeight / 800.0f;                 

                    }
                    else
                    {

                        scaleFactor = Util.mHeight / 480.0f;
                    }
                    // For example, a portrait screen 1600 tall gives scaleFactor 2, so fScale 1
                    // gives 45 px text.
                    editBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22.5f*m_fScale * scaleFactor);  


                    RotateAnimation r_Anim = new RotateAnimation(m_fAngleDegrees, m_fAngleDegrees, m_fW* 0.5f, m_fH * 0.5f);

                    // Because the start and end angles are equal, the animation never turns
                    // anything. It only holds the box at a fixed tilt about its centre, and
                    // setFillAfter keeps that tilt applied.
                    r_Anim.setRepeatCount(Animation.INFINITE);
                    r_Anim.setFillAfter(true);  
                    editBox.startAnimation(r_Anim);

                    // For example, on a 1280x720 landscape screen scaleFactor is 1.5, so the top
                    // padding is 18 px and the left padding is 14 * 1.6 = 22 px.
                    float y_Padding = 12.0f * scaleFactor;
                    float x_Padding = 0;
                    if(Util.mHeight > Util.mWidth)
                        x_Padding = 14.0f*(Util.mWidth/480.0f);
                    else
                        x_Padding = 14.0f*(Util.mWidth/800.0f);

                    // Only the left and top padding change; the current right and bottom padding
                    // are kept.
                    editBox.setPadding((int)x_Padding, (int)y_Padding, editBox.getPaddingRight(),  editBox.getPaddingBottom());
                    popUp.setContentView(editBox);
                }
                // Every touch reaching the popup first goes through customPopUpTouchListenr, which
                // decides whether editing starts or ends.
                popUp.setTouchInterceptor(customPopUpTouchListenr);
                popUp.setBackgroundDrawable(new BitmapDrawable()); 
                // Shown first at 0,0 with mainLayout as the anchor view, then moved and resized to
                // the saved bounds by the forced update.
                popUp.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);

                popUp.update(x_Offset , y_Offset, (int)m_fW,  (int)m_fH, true);
                isKeyboardUp = false;
            }
        });
    }

    /**
     * Hit-tests in screen coordinates: the box's bounds inside the popup, shifted by the saved
     * offsets, are compared with the raw touch point. A miss ends editing just as Back does, and
     * it runs for every outside event, whether or not editing had started.
     */
    static View.OnTouchListener customPopUpTouchListenr = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            int x = (int)event.getRawX();
            int y = (int)event.getRawY();
            Rect realPos = new Rect(editBox.getLeft() + x_Offset, editBox.getTop() + y_Offset, editBox.getRight() + x_Offset, editBox.getBottom() + y_Offset);

            boolean hit = realPos.contains(x, y);
            if(hit)
            {
                // Below full alpha the box counts as inactive. A hit then neither starts editing
                // nor is consumed.
                if(mAlpha==255)
                {
                    popUp.setFocusable(true);
                    editBox.setCursorVisible(true);

                    // Shows the placeholder in gray if nothing has been committed yet.
                    if("".equals(editStr) && !editPlaceHolerStr.equals("") )
                    {
                        editBox.setText(editPlaceHolerStr);
                        editBox.setTextColor(  0xFFa0a0a0 );
                        textColor =  0xa0a0a0;
                    }
                    isKeyboardUp = true;
                    popUp.update();

                    VelviviaLib.KeyboardExecuteOnStartEditingCallback();
                } 
            }
            else
            { 
                popUp.setFocusable(false);
                if("".equals(editPlaceHolerStr))
                {
                    editBox.setTextColor(  mAlpha << 24 | 0x000000 );
                    textColor =  0x000000;
                    editBox.setText(editStr);
                }
                else
                {
                    editStr = "";
                    editBox.setTextColor(  mAlpha << 24 | 0xa0a0a0 );
                    textColor = 0xa0a0a0;
                    editBox.setText(editPlaceHolerStr);
                }
                editBox.setCursorVisible(false);
                isKeyboardUp = false;
                popUp.update();
                VelviviaLib.KeyboardExecuteOnEndEditingCallback();
                // Only the outside-touch path calls resumeSoftkeys, not Back or Done.
                Util.resumeSoftkeys();
            } 
            // touches outside the edit box are consumed
            return !hit;
        }
    };

    /**
     * Builds a new box and popup with empty text, no placeholder and full alpha. The popup keeps
     * its default 320x100 size at 0,0 until setTextboxBounds positions it. Earlier alignment and
     * background settings are still in the static fields; createEditBox reapplies the alignment
     * when it is non-zero.
     */
    public void createPopUpWindow() {
        ((Activity)Interface.getContext()).runOnUiThread(new Runnable() {
            public void run() {


                createEditBox();

                popUp = new PopupWindow(Interface.getContext());
                popUp.setWidth(320);
                popUp.setHeight(100);

                popUp.setClippingEnabled(false);
                if(editBox!=null)
                {
                    editStr = "";
                    editPlaceHolerStr = "";
                    editBox.setText(editStr);
                    editBox.setTextColor(  0xFF000000 );
                    textColor = 0x000000;
                    popUp.setContentView(editBox);
                }
                popUp.setTouchInterceptor(customPopUpTouchListenr);
                popUp.setBackgroundDrawable(new BitmapDrawable()); 
                popUp.showAtLocation(mainLayout, Gravity.NO_GRAVITY, 0, 0);

                popUp.update();

                mAlpha = 255;
                isKeyboardUp = false;
            }
        });
    }




    /**
     * The null check makes repeated calls harmless, because the first posted run clears popUp.
     */
    public void destroyPopUpWindow() {
        ((Activity)Interface.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                if (popUp != null) {
                    popUp.dismiss();
                    popUp = null;
                }
            }
        });
    }

    /**
     * Reads the static field directly, so it may be called off the UI thread. Text typed but not
     * yet committed is not seen.
     */
    public String getTextboxString() {
        return editStr;
    }

    /**
     * True only from a full-alpha hit on the box until Back, Done or an outside touch.
     */
    public boolean isKeyboardUp() {
        return isKeyboardUp;
    }

    /**
     * The alignment is saved in gravityType so that rebuilt boxes get it back.
     */
    public void setTextBoxAlignTextCenter() {

        ((Activity)Interface.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                if(editBox!=null)
                {
                    gravityType = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
                    editBox.setGravity(gravityType);
                }
            }
        });
    }

    public void setTextBoxAlignTextLeft() {
        ((Activity)Interface.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                if(editBox!=null)
                {
                    gravityType =  Gravity.LEFT|Gravity.TOP;
                    editBox.setGravity(gravityType);
                }
            }
        });

    }

    public void setTextBoxAlignTextRight() {
        ((Activity)Interface.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                if(editBox!=null)
                {
                    gravityType = Gravity.RIGHT|Gravity.TOP;
                    editBox.setGravity(gravityType);
                }
            }
        });
    }

    /**
     * 1 restores the captured default background. Any other value first captures that default,
     * once, and then makes the box transparent. backgroundType is saved for restorePopUpWindow.
     */
    public void setTextBoxEnableBackground(final int bSet) {
        ((Activity)Interface.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                if(editBox!=null)
                {
                    backgroundType = bSet;
                    if(bSet == 1)
                    {
                        if(originalDrawable!=null)
                            editBox.setBackgroundDrawable(originalDrawable);
                    }
                    else
                    {
                        if(originalDrawable == null)
                        {
                            originalDrawable = editBox.getBackground();                   
                        }
                        editBox.setBackgroundColor(Color.TRANSPARENT); 
                    }
                }
            }
        });
    }

    /**
     * Alpha is expected in 0 to 255 and fills the colour's top byte. For example, 128 over gray
     * gives 0x80a0a0a0. Any value other than 255 also makes touches on the box pass through
     * without editing.
     */
    public void setTextboxAlpha(final int Alpha) {
        ((Activity)Interface.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                if(editBox!=null)
                {
                    mAlpha = Alpha; 
                    final int val = (Alpha<<24) | textColor;
                    editBox.setTextColor( val );
                }
            }
        });
    }

    /**
     * Converts game units to pixels by the screen-to-Util scale ratio, times 0.99. For example,
     * mWidth 1920 with mWidthScale 960 gives w_cf 1.98, so X 100 becomes x_Offset 198. Because
     * calls are posted in order, this works only after createPopUpWindow's posted run has set
     * popUp.
     */
    public void setTextboxBounds(final int X, final int Y, final int Width, final int Height, final float  fAngleDegrees, final float fScale) {
        ((Activity)Interface.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                if(popUp != null)
                {                 

                    final float w_cf = (float)Util.mWidth / Util.mWidthScale* 0.99f  ;
                    final float h_cf = (float)Util.mHeight / Util.mHeightScale *0.99f;
                    float w = Width;
                    float h = Height;

                    w *= w_cf;
                    h *= h_cf;


                    int Fw = (int)(w);
                    int Fh = (int)(h);


                    float x = X;
                    float y = Y;
                    x *= w_cf;
                    y  *= h_cf;

                    x_Offset = (int) x;
                    y_Offset = (int) y;
                    m_fW = w;
                    m_fH = h;
                    if(editBox!=null)
                    {
                        // Angle and scale are stored only while the box exists, yet position and
                        // size were already stored above.
                        m_fAngleDegrees = fAngleDegrees;
                        m_fScale = fScale;
                        float scaleFactor; //fonts bigger 
                        if(Util.mHeight > Util.mWidth)
                        {
                            scaleFactor = Util.mHeight / 800.0f;                 

                        }
                        else
                        {

                            scaleFactor = Util.mHeight / 480.0f;
                        }
                        editBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22.5f*fScale * scaleFactor);  

                        // Equal start and end angles hold a fixed tilt about the box's centre,
                        // with the same effect as in restorePopUpWindow.
                        RotateAnimation r_Anim = new RotateAnimation( fAngleDegrees, fAngleDegrees,w * 0.5f, h * 0.5f);

                        r_Anim.setRepeatCount(Animation.INFINITE);
                        r_Anim.setFillAfter(true);  
                        editBox.startAnimation(r_Anim);

                        float y_Padding = 12.0f * scaleFactor;
                        float x_Padding =0;
                        if(Util.mHeight > Util.mWidth)
                            x_Padding = 14.0f*(Util.mWidth /480.0f);
                        else
                            x_Padding = 14.0f*(Util.mWidth/800.0f);

                        editBox.setPadding((int)x_Padding, (int)y_Padding, editBox.getPaddingRight(),  editBox.getPaddingBottom());

                    }

                    // The popup size uses the truncated pixel values, while m_fW and m_fH keep the
                    // unrounded floats.
                    popUp.update(x_Offset , y_Offset, Fw,  Fh, true);
                }
            }
        });
    }

    /**
     * Shows the placeholder in gray at the current alpha without clearing editStr.
     */
    public void setTextboxPlaceholderString(final String str) {
        ((Activity)Interface.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                if(editBox!=null)
                {
                    editPlaceHolerStr = str;
                    editBox.setTextColor(  mAlpha << 24 | 0xa0a0a0  );
                    textColor = 0xa0a0a0 ;
                    editBox.setText(editPlaceHolerStr);
                }
            }
        });
    }

    /**
     * Shows the text in black at the current alpha. In placeholder mode, an empty str makes the
     * TextWatcher bring the placeholder back.
     */
    public void setTextboxString(final String str) {
        ((Activity)Interface.getContext()).runOnUiThread(new Runnable() {
            public void run() {
                if(editBox!=null)
                {
                    editStr = str;
                    editBox.setTextColor(  mAlpha << 24 |0x000000 );
                    textColor = 0x000000 ;
                    editBox.setText(editStr);
                }
            }
        });
    }

}
