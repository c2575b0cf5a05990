/*
 * Extends the base keyboard view with themed key drawing, long-press actions, an optional
 * space-bar language switcher and touch handling that follows one pointer at a time. The
 * constructor reads themed sizes, colours, font and shadow offsets once. onBufferDraw then paints
 * every key, or only the invalidated key, into an offscreen bitmap, using split-layout sizes when
 * setIsSplitKeyboard was set. onTouchEvent forwards events to the popup keyboard while it shows;
 * otherwise the gesture detector sees them first, and the rest are rewritten as single-pointer
 * down, move and up events for the base view. Every use of the language switcher checks it for
 * null, so drag and cycle behaviour appears only after setLanguageSwitcher.
 */
package com.cynelor.keyboard.view;

import java.util.List;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.cynelor.R;
import com.cynelor.keyboard.LanguageSwitcher;
import com.cynelor.keyboard.LatinKey;
import com.cynelor.keyboard.TouchTypeKeyboard;
import com.cynelor.keyboard.view.android.KeyboardView;
import com.cynelor.preferences.TouchTypePreferences;
import com.cynelor.util.TestActivity;
import com.zenrilia.service.LogUtil;

@SuppressWarnings("deprecation")
public class TouchTypeKeyboardView extends KeyboardView {

    /**
     * Preference key counting how often the bitmap buffer had to fall back to the reduced RGB_565
     * palette; onBufferDraw reads and increments it.
     */
    private static final String LOW_MEMORY_KEY = "low_memory_warning";
    /**
     * Together with LOW_MEMORY_MAX_WARNS this gives a cap of 30. A toast shows when the stored
     * count is 0, 10, 20 or 30, and counting stops once it reaches 31.
     */
    private static final int LOW_MEMORY_MAX_WARN_GAP = 10;
    private static final int LOW_MEMORY_MAX_WARNS = 3;
    private static final String TAG = "TouchTypeKeyboardView";

       
    /**
     * Original shift icon, captured the first time shift is turned on so that changeShiftIcon can
     * restore it; null until then.
     */
    private Drawable shiftIcon;
    private Drawable shiftIconActive;    
    
    /**
     * Cached index of the space key, refreshed by getSpaceIndex; it stays 0 when no space key
     * exists.
     */
    private int mSpaceIndex = 0;
    /** Size of key label text in pixels */
    private final int mKeyTopTextSize;
    /**
     * Pixel size for bottom text on non-split layouts when the key sets no size of its own.
     */
    private final int mKeyBottomTextSize;
    /**
     * Colours used for top text and bottom text respectively; centre labels use the key's own
     * colour or mKeyTextColor instead.
     */
    private int mColorTop;
    private int mColorBottom;

    /**
     * Drawn over the dim overlay while a popup keyboard is on screen; null means only the dark
     * rectangle is drawn.
     */
    private Drawable dimBackgroundImg;
    /**
     * The main shadow offsets apply to the centre label and to bottom text, and the top offsets
     * apply to top text; all default to 0.
     */
    private float mMainTextShadowDx;
    private float mMainTextShadowDy;
    private float mTopTextShadowDx;
    private float mTopTextShadowDy;

    /**
     * Extra pixel inset for top text from the key's top-right corner, and for bottom text from its
     * bottom edge.
     */
    private final int mTopTextPadding;
    private final int mBottomTextPadding;   

    // Text sizes used when the split keyboard is shown
    private final int mKeyTextSizeSplit;
    private final int mKeyTopTextSizeSplit;
    private final int mKeyBottomTextSizeSplit;
    
    /**
     * getActionIndex uses these to pull the pointer index out of a raw action, e.g. 0x0105 masks
     * to 0x0100 and shifts to index 1.
     */
    private static final int ACTION_POINTER_INDEX_SHIFT = 8;
    private static final int ACTION_POINTER_INDEX_MASK  = 0x0000ff00;
    
    // Active pointer handling
    
    private static final int INVALID_POINTER_ID = -1;
    
    /**
     * Tells whether the pointer the base view is following is currently down, so a second finger
     * can first release the first finger's key.
     */
    private static final int POINTER_STATUS_UP = 1;
    private static final int POINTER_STATUS_DOWN = 2;
    /**
     * Id of the pointer whose coordinates are fed to the base view; set to INVALID_POINTER_ID
     * after an up or a cancel.
     */
    private int mActivePointerId;
    private int mActivePointerStatus = POINTER_STATUS_UP;
    
    // Handle for dealing with languageSwitcher 
    private LanguageSwitcher mLanguageSwitcher;
    
    // Whether the split keyboard text sizes are used
    private boolean mIsSplitKeyboard;

    /**
     * Fallbacks for attributes missing from the style: a size passed straight as pixels, and
     * opaque black in ARGB.
     */
    private static final int DEFAULT_KEY_TEXT_SIZE       = 18;
    private static final int DEFAULT_KEY_TEXT_COLOR      = 0xFF000000;

    /**
     * Each themed value is read from the TypedArray by attribute index, with defStyle supplying
     * defaults. The array is recycled only after every final field has been assigned.
     */
    public TouchTypeKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.TouchTypeKeyboardView, defStyle, 0);
        

        // getDimensionPixelSize returns pixels, and a missing attribute yields
        // DEFAULT_KEY_TEXT_SIZE as a raw pixel count.
        mKeyTopTextSize = a.getDimensionPixelSize(R.styleable.TouchTypeKeyboardView_keyTopTextSize, DEFAULT_KEY_TEXT_SIZE);
        mKeyBottomTextSize = a.getDimensionPixelSize(R.styleable.TouchTypeKeyboardView_keyBottomTextSize, DEFAULT_KEY_TEXT_SIZE);
        mColorTop = a.getColor(R.styleable.TouchTypeKeyboardView_keyTopTextColor, DEFAULT_KEY_TEXT_COLOR);
        mColorBottom = a.getColor(R.styleable.TouchTypeKeyboardView_keyBottomTextColor, DEFAULT_KEY_TEXT_COLOR);
        
        shiftIconActive = a.getDrawable(R.styleable.TouchTypeKeyboardView_shiftIconActive);
        dimBackgroundImg = a.getDrawable(R.styleable.TouchTypeKeyboardView_dimBackground);
        final CharSequence fontName = a.getText(R.styleable.TouchTypeKeyboardView_keyFont);
        // The resolved font is set on the shared paint, so every label drawn later uses it;
        // Typeface.DEFAULT_BOLD is passed as the fallback.
        final Typeface mainFont = AppTypeFaceCache.getFont(context, fontName, Typeface.DEFAULT_BOLD);
        mPaint.setTypeface(mainFont);
        mPaint.setAlpha(255);
        mMainTextShadowDx = a.getFloat(R.styleable.TouchTypeKeyboardView_mainTextShadowDx, 0.0f);
        mMainTextShadowDy = a.getFloat(R.styleable.TouchTypeKeyboardView_mainTextShadowDy, 0.0f);
        mTopTextShadowDx = a.getFloat(R.styleable.TouchTypeKeyboardView_topTextShadowDx, 0.0f);
        mTopTextShadowDy = a.getFloat(R.styleable.TouchTypeKeyboardView_topTextShadowDy, 0.0f);
        mTopTextPadding = a.getDimensionPixelSize(R.styleable.TouchTypeKeyboardView_topTextPadding, 0);
        mBottomTextPadding = a.getDimensionPixelSize(R.styleable.TouchTypeKeyboardView_bottomTextPadding, 0);
        mKeyTextSizeSplit = a.getDimensionPixelSize(R.styleable.TouchTypeKeyboardView_keyTextSizeSplit, DEFAULT_KEY_TEXT_SIZE);
        mKeyTopTextSizeSplit = a.getDimensionPixelSize(R.styleable.TouchTypeKeyboardView_keyTopTextSizeSplit, DEFAULT_KEY_TEXT_SIZE);
        mKeyBottomTextSizeSplit = a.getDimensionPixelSize(R.styleable.TouchTypeKeyboardView_keyBottomTextSizeSplit, DEFAULT_KEY_TEXT_SIZE);
       
        a.recycle();
    }

    /**
     * Constructor used by the IDE, sub-classes and when inflating a style file
     * 
     * @param context application context
     * @param attrs attribute set supplied by caller
     */
    public TouchTypeKeyboardView(Context context, AttributeSet attrs) {
        // Passes the keyboard view style attribute as defStyle so that views inflated from XML
        // pick up themed defaults.
        this(context, attrs, R.attr.touchTypeKeyboardViewStyle);
    }

    // Set options based on user setting

    public void setLongPressTimeOut(int longPressTimeout) {
        // Overwrites the inherited long-press timeout field directly; nothing is redrawn or
        // rescheduled here.
        this.LONGPRESS_TIMEOUT = longPressTimeout;
    }
    
    /**
     * May be null; every language-switcher path in this view tests for null before using it.
     */
    public void setLanguageSwitcher(LanguageSwitcher langSwitch) {
        mLanguageSwitcher = langSwitch;
    }

    /**
     * Nothing is invalidated here, so the split sizes appear only when onBufferDraw next draws the
     * keys.
     */
    public void setIsSplitKeyboard(boolean isSplitKeyboard) {
        mIsSplitKeyboard = isSplitKeyboard;
    }

    /**
     * Returns true when the long press was consumed. The space case always returns false, even
     * when it reveals the language switcher.
     */
    @Override
    protected boolean onLongPress(Keyboard.Key popupKey) {
        boolean handled = false;
        /*
         * Some keys send a replacement key code on long press; other keys
         * send their single popup character or show the popup keyboard.
         */
        switch (popupKey.codes[0]) {
            // The key's first code picks the branch: codes -80, KEYCODE_CANCEL and
            // KEYCODE_MODE_CHANGE are each replaced by a different negative code, sent to the
            // listener with no key array.
            case -80:
                getOnKeyboardActionListener().onKey(-102, null);
                handled = true;
                break;
            case Keyboard.KEYCODE_CANCEL:
                getOnKeyboardActionListener().onKey(-100, null);
                handled = true;
                break;
            case Keyboard.KEYCODE_MODE_CHANGE:
                getOnKeyboardActionListener().onKey(-101, null);
                // Redraws the view after the mode-change code is sent.
                invalidate();
                handled = true;
                break;
            // On the space key a long press only reveals the switcher when a switcher drag is
            // already under way, and it then shows the space key via showKey.
            case ' ':
            {
                if (mLanguageSwitcher != null) {
                    if (mLanguageSwitcher.isActive() && mLanguageSwitcher.isDragging()) {
                        mLanguageSwitcher.setVisible(true);
                        showKey(getSpaceIndex());
                    }
                }
                break;    
            }
            default:
                // A key with exactly one popup character sends that character as if it had been
                // typed, with the pressed key's code array. Zero or several characters go to
                // handlePopup instead.
                if (null != popupKey.popupCharacters 
                        && 1 == popupKey.popupCharacters.length()) {
                    getOnKeyboardActionListener().onKey(
                            popupKey.popupCharacters.charAt(0), 
                            popupKey.codes);
                    handled = true;
                    break;
                } else {
                    handled = handlePopup(popupKey);
                    break;
                }

        }
        return handled;
    }
    /**
     * Builds a mini keyboard from the key's popup resource, places it above the key in window
     * coordinates and shows it in the popup window. Returns false and does nothing when popupResId
     * is 0.
     */
    private boolean handlePopup(Keyboard.Key popupKey) {
        boolean handled = false;
        int popupKeyboardId = popupKey.popupResId;
        if (popupKeyboardId != 0) {
            // A fresh container and mini keyboard are inflated on every long press, replacing any
            // earlier ones.
            mMiniKeyboardContainer = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(mPopupLayout, null);
            // The popup layout's keyboardView must be an instance of this class, because it is
            // cast here.
            mMiniKeyboard = (TouchTypeKeyboardView)
                    mMiniKeyboardContainer.findViewById(android.R.id.keyboardView);
            View closeButton = mMiniKeyboardContainer.findViewById(android.R.id.closeButton);
            if (null != closeButton) closeButton.setOnClickListener(this);
            // Relays mini-keyboard events to this view's listener. onKey and onText also dismiss
            // the popup, so one choice closes it, and swipes inside the popup are ignored.
            mMiniKeyboard.setOnKeyboardActionListener(new android.inputmethodservice.KeyboardView.OnKeyboardActionListener() {


                public void onKey(int primaryCode, int[] keyCodes) {
                    mKeyboardActionListener.onKey(primaryCode, keyCodes);
                    TouchTypeKeyboardView.this.dismissPopupKeyboard();
                }

                public void onText(CharSequence text) {
                    mKeyboardActionListener.onText(text);
                    dismissPopupKeyboard();
                }

                public void swipeLeft() { }
                public void swipeRight() { }
                public void swipeUp() { }
                public void swipeDown() { }
                public void onPress(int primaryCode) {
                    mKeyboardActionListener.onPress(primaryCode);
                }
                public void onRelease(int primaryCode) {
                    mKeyboardActionListener.onRelease(primaryCode);
                }
            });
            TouchTypeKeyboard keyboard;
            // With popup characters the keyboard is generated from that string using this view's
            // horizontal padding; otherwise it comes from the resource alone.
            if (null != popupKey.popupCharacters) {
                keyboard = new TouchTypeKeyboard(getContext(), 
                        popupKeyboardId, 
                        popupKey.popupCharacters, 
                        -1, 
                        getPaddingLeft() + getPaddingRight());
            } else {
                keyboard = new TouchTypeKeyboard(getContext(), popupKeyboardId);
            }
            mMiniKeyboard.setKeyboard(keyboard);
            mMiniKeyboard.setPopupParent(this);
            // Measured with AT_MOST against this view's size, so the measured popup is never wider
            // or taller than the keyboard; the placement below relies on that.
            mMiniKeyboardContainer.measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), 
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));

            // Fill in the window offset
            if (mWindowOffset == null) {
                // The window offset is computed once and then reused for every later popup and for
                // the touch offset in onTouchEvent.
                mWindowOffset = new int[2];
                getLocationInWindow(mWindowOffset);
            }
            
            // Align the popup with the left edge of the key
            mPopupX = popupKey.x + mWindowOffset[0] + getPaddingLeft() - mMiniKeyboardContainer.getPaddingLeft();
            
            // Example with zero offsets and padding on a 480-wide view: key x 400, width 40, popup
            // width 200. Since 400 + 200 > 480, the popup is right-aligned to the key's right
            // edge, giving 400 + 40 - 200 = 240.
            if (mPopupX + mMiniKeyboardContainer.getMeasuredWidth() > getWidth()) {
                // We're going off the right side of the screen, work out where to put
                // the popup keyboard and shift the keyboard keys over so the
                // most relevant one is closest to the key.
                mPopupX = popupKey.x + popupKey.width - mMiniKeyboardContainer.getMeasuredWidth() + mMiniKeyboardContainer.getPaddingRight() + getPaddingLeft() + mWindowOffset[0];
                // When the right-aligned position is positive, the characters are reversed so that
                // the first popup character sits at the right end, nearest the pressed key.
                if (mPopupX > 0) {
                    if (popupKey.popupCharacters != null) {
                        StringBuilder reversePopup = new StringBuilder(popupKey.popupCharacters);
                        reversePopup.reverse();
                        keyboard = new TouchTypeKeyboard(getContext(), 
                                popupKeyboardId, 
                                reversePopup, 
                                -1, 
                                getPaddingLeft() + getPaddingRight());
                        mMiniKeyboard.setKeyboard(keyboard);
                    }
                } else {
                    // The popup keyboard won't fit. Centralise it on the screen width.
                    mPopupX = (getWidth() / 2) - (mMiniKeyboardContainer.getMeasuredWidth() / 2);
                    // Clamps the centred position at 0 when the popup is wider than the view.
                    mPopupX = (mPopupX > 0) ? mPopupX : 0;
                }
            }
    
            // Puts the popup's bottom edge at the key's top edge, e.g. key y 100, top padding 0
            // and popup height 80 give 20 plus the window offset.
            mPopupY = popupKey.y + getPaddingTop() - mMiniKeyboardContainer.getMeasuredHeight()
                    + mWindowOffset[1];
            // The mini keyboard gets the same position that the popup window is shown at.
            mMiniKeyboard.setPopupOffset(mPopupX, mPopupY);
                        
            // Copies the shift state so popup labels match the main keyboard's case.
            mMiniKeyboard.setShifted(isShifted());
            mPopupKeyboard.setContentView(mMiniKeyboardContainer);
            mPopupKeyboard.setWidth(mMiniKeyboardContainer.getMeasuredWidth());
            mPopupKeyboard.setHeight(mMiniKeyboardContainer.getMeasuredHeight());
            // Shown at the computed absolute position relative to this view's window.
            mPopupKeyboard.showAtLocation(this, 0, mPopupX, mPopupY);
            // This flag makes onBufferDraw paint the dim overlay, and invalidateAllKeys forces
            // that repaint now.
            mMiniKeyboardOnScreen = true;
            
            invalidateAllKeys();            
            handled = true;
        }
        return handled;
    }

    /**
     * Get the point of the last touch event
     * 
     * @return The pointer's last touch position
     */
    public Point getTouchLocation(){
        // A new Point holding the inherited last-touch coordinates, in this view's coordinates.
        return new Point(mLastX, mLastY);
    }
    
    /**
     * Swaps the shift key's icon between its original and the themed active icon. It does nothing
     * when there is no keyboard, no shift key (index -1) or the key has no icon.
     */
    public void changeShiftIcon(boolean pIsShiftOn){
        Keyboard keyboard = getKeyboard();
        if (keyboard != null) {
            int shiftKeyIndex = keyboard.getShiftKeyIndex();
            if (shiftKeyIndex != -1) {
                List<Keyboard.Key> keys = keyboard.getKeys();
                Keyboard.Key shiftKey = keys.get(shiftKeyIndex);
                if (shiftKey != null && shiftKey.icon != null) {
                    if (pIsShiftOn) {
                        //Shift is ON so change to active image
                        if (shiftIcon == null) {
                            // Captured only once, so repeated "on" calls cannot overwrite the
                            // original with the active icon.
                            shiftIcon = shiftKey.icon;
                        }
                        shiftKey.icon = shiftIconActive;
                    } else {
                        //Shift is OFF so change back to normal image
                        if (shiftIcon != null) {
                            // Turning shift off before it was ever on leaves the icon unchanged,
                            // because no original has been captured yet.
                            shiftKey.icon = shiftIcon;
                        }
                    }
                    // The key is only redrawn when the view is visible and the buffer exists;
                    // otherwise the new icon appears on the next full draw.
                    if (getVisibility() == View.VISIBLE && mBuffer != null) {
                            invalidateKey(shiftKeyIndex);
                    }
                } 
            }
        }
    }    
   
    /*
     * Overridden to change "abc" label to uppercase when in shifted mode
     * 
     */
    @Override
    protected CharSequence adjustCase(CharSequence label) {
        // Only the exact label "abc" is uppercased, and only when the main mode is shifted;
        // mKeyboard is cast, so it must be that keyboard class. Every other label goes to the base
        // rule.
        if (null != label 
                && "abc".contentEquals(label) 
                && ((TouchTypeKeyboard)mKeyboard).isMainModeShifted()) {
           return label.toString().toUpperCase();
        } else {
           return super.adjustCase(label);
        }
    }
    /*
     * Draws the keys into the buffer, with text rendering parameters taken from the theme.
     * 
     */
    @Override
    protected void onBufferDraw() {
        // Bitmap.createBitmap rejects zero dimensions, so a view that has not been laid out draws
        // nothing.
        if (getWidth() <= 0 || getHeight() <= 0) return;
        // The whole draw runs while holding the key array's lock.
        synchronized (mKeys) {
            // The buffer is created lazily. After creation every key is invalidated, so the first
            // draw covers the whole view.
            if (mBuffer == null) {
                try {
                    // Create a new ARGB_8888 bitmap, which can utilise 
                    // the theme transparency.
                    mBuffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

                } catch (OutOfMemoryError oome) {
                    //If out of memory, try to allocate with RGB_565, which uses 
                    // half the amount of memory but doesn't support transparency
                    LogUtil.w(TAG, "OOM: Trying to draw keyboard on reduced palette");
                    try {
                        mBuffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);

                        //Show warn to user (capped by the counter and only every tenth time reached)
                        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                        // Example: a stored count of 10 shows the toast and becomes 11; counts 11
                        // to 19 stay silent. After 30 shows its toast and becomes 31, nothing more
                        // is shown or written.
                        int count = preferences.getInt(LOW_MEMORY_KEY, 0);
                        if (count <= (LOW_MEMORY_MAX_WARNS * LOW_MEMORY_MAX_WARN_GAP) && count % LOW_MEMORY_MAX_WARN_GAP == 0) {
                            String text = getResources().getString(R.string.not_enough_memory, getResources().getString(R.string.product_name));
                            Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
                        }
                        //Increment counter until the cap is passed
                        if (count <= (LOW_MEMORY_MAX_WARNS * LOW_MEMORY_MAX_WARN_GAP)) { 
                            SharedPreferences.Editor edit = preferences.edit();
                            // commit writes the incremented count synchronously before drawing
                            // continues.
                            synchronized (edit){
                                edit.putInt(LOW_MEMORY_KEY, ++count);
                                edit.commit();
                            } 
                        }
                    } catch (OutOfMemoryError rgbOom) {
                        LogUtil.e(TAG, "Not enough memory to draw keyboard");
                        // When even the reduced palette cannot be allocated, the error is
                        // rethrown, so no keyboard is drawn.
                        throw new OutOfMemoryError("Not enough memory, even with RGB_565, to draw the keyboard");
                    }
                }
                mCanvas = new Canvas(mBuffer);
                invalidateAllKeys();
            }
            final Canvas canvas = mCanvas;
            // REPLACE makes the dirty rectangle the only drawable area, so just the invalidated
            // part of the buffer is repainted.
            canvas.clipRect(mDirtyRect, Region.Op.REPLACE);
    
            // Returns with the clip set but nothing cleared, leaving the buffer, mDrawPending and
            // the dirty rectangle as they were.
            if (mKeyboard == null) return;
    
            final Paint paint = mPaint;
            Drawable keyBackground = mKeyBackground;
            final Rect clipRegion = mClipRegion;
            final Rect padding = mPadding;
            final int topTextPadding = mTopTextPadding;
            final int bottomTextPadding = mBottomTextPadding;
            final int kbdPaddingLeft = getPaddingLeft();
            final int kbdPaddingTop = getPaddingTop();
            final Keyboard.Key[] keys = mKeys;
            final Keyboard.Key invalidKey = mInvalidatedKey;
                        
            // When a TestActivity instance exists, it receives each drawn key's screen-centre
            // coordinates, keyed by the key's first code.
            TestActivity instance = TestActivity.instance;
            int[] temp = new int[2];
            // The view's screen origin, used to turn key positions into screen coordinates for
            // TestActivity.
            this.getLocationOnScreen(temp);
            paint.setColor(mKeyTextColor);            
            
            boolean singleKeyToDraw = false;
            // getClipBounds returns false for an empty clip. Only when the clip lies inside the
            // invalidated key, with a one-pixel margin on each side, is that key drawn alone.
            if (invalidKey != null && canvas.getClipBounds(clipRegion)) {
                // Is clipRegion totally enclosed within the invalidated key?
                if (invalidKey.x + kbdPaddingLeft - 1 <= clipRegion.left && 
                        invalidKey.y + kbdPaddingTop - 1 <= clipRegion.top &&
                        invalidKey.x + invalidKey.width + kbdPaddingLeft + 1 >= clipRegion.right &&
                        invalidKey.y + invalidKey.height + kbdPaddingTop + 1 >= clipRegion.bottom) {
                    singleKeyToDraw = true;
                }
            }
            // Clears the clipped area to fully transparent so themed transparency shows through;
            // only the clip region is affected.
            canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
                
            // Draw each key
            for (final Keyboard.Key key : keys) {
                // If we know only a single key needs redrawing, we skip over any keys that are not it  
                if (singleKeyToDraw && invalidKey != key)
                    continue;
                
                LatinKey latinKey = null;
                if (key instanceof LatinKey) {
                    latinKey = (LatinKey)key;
                }
                
                if(instance != null){
                    // Example: view at screen (0, 600) and a key at x 40, width 40, y 0, height 60
                    // give (60, 630). Keyboard padding is not added.
                    int[] keyPosition = new int[2];
                    keyPosition[0] += temp[0] + key.x + key.width/2;
                    keyPosition[1] += temp[1] + key.y + key.height/2;

                    instance.setKeyCoordinates(key.codes[0],keyPosition);     
                }

                // A LatinKey may supply its own background, and a null result falls back to the
                // theme's key background.
                if (latinKey != null) keyBackground = latinKey.getBackground();
                if (keyBackground == null) keyBackground = mKeyBackground;
                int drawableState[] = key.getCurrentDrawableState();
                keyBackground.getPadding(padding);
                final Rect bounds = keyBackground.getBounds();
                // setBounds is called only when the key size differs from the drawable's current
                // bounds.
                if (key.width != bounds.right || key.height != bounds.bottom) {
                    keyBackground.setBounds(0, 0, key.width, key.height);
                }
                // Moves the origin to the key's top-left inside the view padding; the loop's final
                // translate undoes it, so each key starts from the view origin.
                canvas.translate(key.x + kbdPaddingLeft, key.y + kbdPaddingTop);
                keyBackground.setState(drawableState);
                keyBackground.draw(canvas);

                // Horizontal centre of the key's padded content, e.g. width 60 with padding 6 on
                // each side gives (60 - 12) / 2 + 6 = 30.
                float labelx = (key.width - padding.left - padding.right) / 2 + padding.left;

                // The centre label is drawn only for keys that are not LatinKeys, or LatinKeys
                // with neither top nor bottom text.
                if (key.label != null && (latinKey == null || 
                        latinKey.topText == null && latinKey.bottomText == null)) {
                    String labelString = adjustCase(key.label).toString();
                    paint.setAlpha(255);
                    
                    if (latinKey != null && latinKey.isLabelColorSet()) {
                        paint.setColor(latinKey.getLabelColor());
                    } else {
                        paint.setColor(mKeyTextColor);
                    }
                    final float textSize;
                    // Size precedence: the key's own labelSize unless it is -1, then the split
                    // size on split layouts, then mKeyTextSize.
                    if (null != latinKey && -1 != latinKey.labelSize) {
                        textSize = latinKey.labelSize;
                    } else if (mIsSplitKeyboard) {
                        textSize = mKeyTextSizeSplit;
                    } else {
                        textSize = mKeyTextSize;
                    }
                    paint.setTextSize(textSize);
                    paint.setTextAlign(Paint.Align.CENTER);
                    
                    paint.setShadowLayer(mShadowRadius, mMainTextShadowDx, mMainTextShadowDy, mShadowColor);
                    
                    // Centres the text vertically: height 60, no padding, size 20 and descent 5
                    // give 30 + (20 - 5) / 2 = 37.5. The first half uses integer division.
                    final float labely = (key.height - padding.top - padding.bottom) / 2
                            + (paint.getTextSize() - paint.descent()) / 2 + padding.top;
                    canvas.drawText(labelString, labelx, labely, paint);
                    // Turn off drop shadow
                    paint.setShadowLayer(0, 0, 0, 0);
                }
                if (latinKey != null) {
                    if (latinKey.topText != null) {
                        paint.setAlpha(255);
                        paint.setColor(mColorTop);
                        // Unlike the centre label, on split layouts the split size wins over the
                        // key's own top-text size.
                        final float textSize;
                        if (mIsSplitKeyboard){
                            //Split keyboard size first, then the key's own size, then the keyboard's
                            textSize = mKeyTopTextSizeSplit;
                        } else if (latinKey.isTopTextSizeSet()) {
                            textSize = latinKey.getTopTextFontSize();
                        } else {
                            textSize = mKeyTopTextSize;
                        }
                        paint.setTextSize(textSize); 
                        // Right alignment makes topTextX the right end of the text, so top text
                        // hugs the key's top-right corner.
                        paint.setTextAlign(Paint.Align.RIGHT);
                        
                        paint.setShadowLayer(mShadowRadius, mTopTextShadowDx, mTopTextShadowDy, mShadowColor);
                        
                        final float topTextX = key.width - padding.right - topTextPadding;
                        // Baseline sits one text height below the top, e.g. size 14, descent 3,
                        // top padding 4 and inset 2 give 14 - 3 + 4 + 2 = 17.
                        final float labely = paint.getTextSize() - paint.descent() + padding.top + topTextPadding;
                        canvas.drawText(latinKey.getTopText(), topTextX, labely, paint);
                        paint.setShadowLayer(0, 0, 0, 0);
                    }

                    if (latinKey.bottomText != null) {
                        paint.setAlpha(255);
                        paint.setColor(mColorBottom);
                        
                        final float bottomTextFontSize;
                        if (mIsSplitKeyboard){
                            //Split keyboard size first, then the key's own size, then the keyboard's
                            bottomTextFontSize = mKeyBottomTextSizeSplit;    
                        } else if (latinKey.isBottomTextSizeSet()){
                            bottomTextFontSize = latinKey.getBottomTextFontSize();
                        } else {
                            bottomTextFontSize = mKeyBottomTextSize;
                        }
                        paint.setTextSize(bottomTextFontSize);
                        paint.setTextAlign(Paint.Align.CENTER);
                        
                        // Bottom text uses the main shadow offsets, not the top-text ones.
                        paint.setShadowLayer(mShadowRadius, mMainTextShadowDx, mMainTextShadowDy, mShadowColor);
                        
                        // Baseline sits so the descenders end at the bottom padding, e.g. height
                        // 60, bottom padding 4 and descent 3 give 53; bottomTextPadding is
                        // subtracted when drawing.
                        final float bottomTextY = key.height - padding.bottom - paint.descent();
                        
                        // adjustCase is also applied here, so an "abc" bottom text follows the
                        // shifted-mode rule.
                        canvas.drawText(adjustCase(latinKey.getBottomText()).toString(), labelx, bottomTextY - bottomTextPadding, paint);                            
                        paint.setShadowLayer(0, 0, 0, 0);
                    }
                    // A LatinKey icon is drawn only when there is neither top nor bottom text; it
                    // is centred at its intrinsic size, e.g. width 60, no padding and a 24-wide
                    // icon give x 18.
                    if (latinKey.topText == null
                            && latinKey.bottomText == null && key.icon != null) {
                        int drawableX = (key.width - padding.left - padding.right
                                        - key.icon.getIntrinsicWidth()) / 2 + padding.left;
                        int drawableY = (key.height - padding.top - padding.bottom
                                        - key.icon.getIntrinsicHeight()) / 2 + padding.top;
                        canvas.translate(drawableX, drawableY);
                        key.icon.setBounds(0, 0,
                                key.icon.getIntrinsicWidth(), key.icon.getIntrinsicHeight());
                        key.icon.draw(canvas);
                        canvas.translate(-drawableX, -drawableY);
                    }
                }
                // Restores the origin moved before this key's background was drawn.
                canvas.translate(-key.x - kbdPaddingLeft, -key.y - kbdPaddingTop);
            }
            // Cleared so the next draw is a full pass unless another key is invalidated first.
            mInvalidatedKey = null;
            // Overlay a dark rectangle to dim the keyboard
            
            if (mMiniKeyboardOnScreen) {
                // The dim amount becomes the alpha byte over black, e.g. 0.5 gives (int)(127.5) =
                // 127, so the colour is 0x7F000000.
                paint.setColor((int) (mBackgroundDimAmount * 0xFF) << 24);
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
                if(dimBackgroundImg != null){
                  // The image is drawn at its intrinsic size, offset 50 pixels right and down from
                  // the view's top-left.
                  dimBackgroundImg.setBounds(0, 0, dimBackgroundImg.getIntrinsicWidth(), dimBackgroundImg.getIntrinsicHeight());
                  float dimX = 50;
                  float dimY = 50;
                  canvas.translate(dimX, dimY);
                  dimBackgroundImg.draw(canvas);
                  canvas.translate(-dimX, -dimY);
                }
            }
    
            // Marks the draw finished and empties the dirty rectangle so the next invalidation
            // starts fresh.
            mDrawPending = false;
            mDirtyRect.setEmpty();
        }
    }    
    
    /*
     * Shows the key preview, except for the space key (unless the language switcher is visible)
     * and key code -104.
     * 
     */
    @Override
    protected void showPreview(int keyIndex) {
        // Index -1 means no key is current. mLastRealKey is updated only for real keys, so it
        // keeps the last key touched.
        int oldKeyIndex = mCurrentKeyIndex;
        final PopupWindow previewPopup = mPreviewPopup;
        // Release the old key and press the new key
        final Keyboard.Key[] keys = mKeys;
        if (keyIndex != -1) {
            mLastRealKey = keyIndex;
        }
        mCurrentKeyIndex = keyIndex;
        // Release the old key
        if (oldKeyIndex != mCurrentKeyIndex) {
            // Both indexes are checked against the key array, because a stale index can outlive a
            // keyboard change.
            if (oldKeyIndex != -1 && keys.length > oldKeyIndex) {
                keys[oldKeyIndex].onReleased(mCurrentKeyIndex == -1);
                invalidateKey(oldKeyIndex);
            }
            if (mCurrentKeyIndex != -1 && keys.length > mCurrentKeyIndex) {
                keys[mCurrentKeyIndex].onPressed();
                invalidateKey(mCurrentKeyIndex);
            }
        }
        // If key changed and preview is on ...
        if (oldKeyIndex != mCurrentKeyIndex && mShowPreview) {
            // A pending MSG_SHOW_PREVIEW is always cancelled first. When the preview is showing
            // and the finger has left all keys, MSG_REMOVE_PREVIEW is sent after 200 ms.
            mHandler.removeMessages(MSG_SHOW_PREVIEW);
            if (previewPopup.isShowing()) {
                if (keyIndex == -1) {
                    mHandler.sendMessageDelayed(mHandler
                            .obtainMessage(MSG_REMOVE_PREVIEW),
                            200L);
                } 
            }            
            
            if (keyIndex != -1) {
                
                final boolean languageSwitcherIsVisible;
                if (mLanguageSwitcher != null && mLanguageSwitcher.isVisible()) {
                    languageSwitcherIsVisible = true;
                } else {
                    languageSwitcherIsVisible = false;
                }
                final boolean showPreview;
                // The space key gets a preview only while the language switcher is visible, and
                // key code -104 never gets one.
                if (mKeyPreviewsEnabled && mKeys[mCurrentKeyIndex].codes[0] != ' '){
                    showPreview = true;
                } else {
                    showPreview = false;
                }
                final boolean keyIsSecondary;
                if(mKeys[mCurrentKeyIndex].codes[0] == -104) {
                    keyIsSecondary = true;
                } else {
                    keyIsSecondary = false;
                }
                if (!keyIsSecondary && (showPreview || languageSwitcherIsVisible)) {
                    // A preview that is already visible updates at once as the finger moves;
                    // otherwise MSG_SHOW_PREVIEW carrying the key index is sent after 40 ms.
                    if (previewPopup.isShowing() && mPreviewText.getVisibility() == VISIBLE) {
                        // Show right away, if it's already visible and finger
                        // is moving around
                        showKey(keyIndex);
                    } else {
                        mHandler.sendMessageDelayed(
                                mHandler.obtainMessage(MSG_SHOW_PREVIEW, keyIndex, 0),
                                40L);
                    }
                }
            }
        }
    }

    /*
     * Determines if the touch event occurred on the space key
     * 
     * @param me - the MotionEvent
     * @return - true if the touch is over the space key, false otherwise
     */
    private boolean isTouchOnSpacebar(MotionEvent me) {
       
       // Raw view coordinates are used with no padding adjustment; a key counts only if its first
       // code is space and isInside accepts the point.
       int coordinates[] = { (int)me.getX(), (int)me.getY()};
       int[] nearbyKeys = mKeyboard.getNearestKeys(coordinates[0], coordinates[1]);
        
        for (int i = 0; i < nearbyKeys.length; i++)
        {
            Keyboard.Key key = mKeyboard.getKeys().get(nearbyKeys[i]);
            if (key.codes[0] == ' ') {
                if (key.isInside(coordinates[0], coordinates[1]))
                    return true;
            }
        }
        return false;
        
    }
    /**
     * Scans every key, so with several space keys the last one wins. When none is found, it logs a
     * warning and returns the previously cached index.
     */
    private int getSpaceIndex() {
        boolean found = false;
        for (int i = 0; i < mKeys.length; i++){
            if (mKeys[i].codes[0] == ' '){
                mSpaceIndex = i;
                found = true;
            }
        }
        if (!found) {
            LogUtil.w(TAG, "Unable to find Space key");
        }
        return mSpaceIndex;
    }

    /**
     * On a down event it tests the touch position. Later move, up and cancel events report the
     * switcher's dragging state instead, and it returns false with no switcher or for any other
     * action.
     */
    public boolean beganOnSpaceBar(MotionEvent event) {
        
        int maskedAction = getActionMasked(event);
        boolean result;
        if (mLanguageSwitcher == null) {
            result = false;
        } else {
            switch(maskedAction) {
                //passed through is on first press
                case MotionEvent.ACTION_DOWN:{
                    result = isTouchOnSpacebar(event);
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    result = mLanguageSwitcher.isDragging();
                    break;
                }
                default: {
                    result = false;
                }
            }    
        }
        return result;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent me) {
    	
    	// While the popup shows, the event is shifted by the popup's position and window offset,
    	// and a copy is handed to the mini keyboard.
    	if (mMiniKeyboard != null && mPopupKeyboard.isShowing()) {
    	    // Adjust co-ordinates for the popup keyboard window offset.
    	    me.offsetLocation(
    	            -mPopupX, 
    	            -mPopupY + mWindowOffset[1]);
    	    MotionEvent next = MotionEvent.obtain(me);
	        return mMiniKeyboard.onTouchEvent(next);
    	}
        // Record touch
        if (mGestureDetector.onTouchEvent(me)) {
            showPreview(-1);
            mHandler.removeMessages(MSG_REPEAT);
            mHandler.removeMessages(MSG_LONGPRESS);
            return true;
        }

        int maskedAction = getActionMasked(me);
        final long eventTime = me.getEventTime();
        boolean result = false;
        switch (maskedAction){
            // Starts a switcher drag when the touch lands on the space bar, then rebuilds the
            // event as a single-pointer down whose down time equals its event time.
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = me.getPointerId(0);
                if (mLanguageSwitcher != null) {
                    if (mLanguageSwitcher.isActive() && isTouchOnSpacebar(me)) {
                        mLanguageSwitcher.startDrag((int)me.getX());
                    }
                }
                // Always allow default touch to continue to ensure key down and up events sent correctly
                MotionEvent switchedDownEvent = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_DOWN, me.getX(), me.getY(), me.getMetaState());
                result = super.onTouchEvent(switchedDownEvent);
                switchedDownEvent.recycle();
                mActivePointerStatus = POINTER_STATUS_DOWN;
                break;
            // While the switcher is visible, moves keep the space key shown and are not forwarded.
            // A drag that leaves the space bar before the switcher appears is cancelled, and the
            // move is dropped.
            case MotionEvent.ACTION_MOVE:
                mActivePointerId = me.getPointerId(0);
                mActivePointerStatus = POINTER_STATUS_DOWN;
                // Swipe keyboard is active
                if (mLanguageSwitcher != null && 
                        mLanguageSwitcher.isActive() && mLanguageSwitcher.isDragging()) {                   
                    if (mLanguageSwitcher.isVisible() || isTouchOnSpacebar(me)) {
                        mLanguageSwitcher.setDragX((int)me.getX());
                        // Try and maintain focus on space key even if
                        // language switcher is active
                        if (mLanguageSwitcher.isVisible()) {
                            showKey(getSpaceIndex());
                            mLastRealKey = getSpaceIndex();
                            break;
                        }
                    } else {
                        mLanguageSwitcher.cancelDrag();
                        result = false;
                        break;
                    }
                }
                // Any other move is rebuilt from pointer 0's coordinates, so the base view sees a
                // single-pointer stream.
                MotionEvent switchedMoveEvent = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_MOVE, me.getX(), me.getY(), me.getMetaState());
                result = super.onTouchEvent(switchedMoveEvent);
                switchedMoveEvent.recycle();
                break;
            // If the switcher was visible, the up clears the preview and is not forwarded, so no
            // key is typed; otherwise the original event goes to the base view.
            case MotionEvent.ACTION_UP:
                mActivePointerId = INVALID_POINTER_ID;
                mActivePointerStatus = POINTER_STATUS_UP;
                if (mLanguageSwitcher != null && 
                        mLanguageSwitcher.isActive() && mLanguageSwitcher.isDragging()) {
                    final boolean languageSwitcherVisible = mLanguageSwitcher.isVisible();
                    mLanguageSwitcher.stopDrag();
                    //If space language switcher bar was visible, 
                    // then ensure space preview is hidden and no key is current
                    if (languageSwitcherVisible) {
                        showPreview(-1);
                        break;
                    }
                }
                result = super.onTouchEvent(me);
                break;
            // Resets pointer tracking; during a switcher drag it also cancels the drag and clears
            // the preview. The result stays false.
            case MotionEvent.ACTION_CANCEL:
                mActivePointerId = INVALID_POINTER_ID;
                mActivePointerStatus = POINTER_STATUS_UP;
                if (mLanguageSwitcher != null) {
                    if (mLanguageSwitcher.isActive() && mLanguageSwitcher.isDragging()) {
                        mLanguageSwitcher.cancelDrag();
                        showPreview(-1);
                        break;
                    }
                }
                break;
            // A second finger first releases the active finger's key with a synthetic up at that
            // finger's position, then presses a synthetic down at the new finger, which becomes
            // the active pointer.
            case MotionEvent.ACTION_POINTER_DOWN:{
                final int pointerId = me.getPointerId(getActionIndex(me));
                final int pIndex = getActionIndex(me);
                if (mLanguageSwitcher != null) {
                    if (mLanguageSwitcher.isActive()) {
                        mLanguageSwitcher.cancelDrag();
                        showPreview(-1);
                    }
                }
                if (POINTER_STATUS_DOWN == mActivePointerStatus) {
                    fakeTouchEventKeyUp(me, me.findPointerIndex(mActivePointerId));
                    mActivePointerStatus = POINTER_STATUS_UP;
                }
                result = fakeTouchEventKeyDown(me, pIndex);
                mActivePointerId = pointerId;
                mActivePointerStatus = POINTER_STATUS_DOWN;
                break;
            }
            // Only the active pointer's lift is handled. The active id moves to whichever of the
            // first two pointers was not lifted, but its status stays up until the next move.
            case MotionEvent.ACTION_POINTER_UP:{
                final int pointerId = me.getPointerId(getActionIndex(me));
                final int pIndex = getActionIndex(me);
                // Only process the current pointer
                if (pointerId == mActivePointerId) {
                    result = fakeTouchEventKeyUp(me, pIndex);
                    mActivePointerId = me.getPointerId(pIndex == 0 ? 1 : 0);
                    mActivePointerStatus = POINTER_STATUS_UP;
                }
                break;
            }
            default:
                // Other actions reach the base view unchanged.
                return super.onTouchEvent(me);
        }

        return result;
    }
    
    private final int getActionMasked(MotionEvent event) {
        // Keeps the low byte, e.g. 0x0105 & 0xff = 5, which is ACTION_POINTER_DOWN.
        return event.getAction() & MotionEvent.ACTION_MASK;
    }
    
    private final int getActionIndex(MotionEvent event) {
        return (event.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;
    }
    
    /**
     * Builds a one-pointer down at the given pointer index, using the event's own time as the down
     * time, and recycles it once the base view has handled it.
     */
    private boolean fakeTouchEventKeyDown(MotionEvent me, int pIndex){
        final long eventTime = me.getEventTime();
        MotionEvent switchedDownEvent = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_DOWN, me.getX(pIndex), me.getY(pIndex), me.getMetaState());
        boolean result = super.onTouchEvent(switchedDownEvent);
        switchedDownEvent.recycle();
        return result;
    }
    
    /**
     * Same as fakeTouchEventKeyDown, but sends an up so the base view releases the key under that
     * pointer's position.
     */
    private boolean fakeTouchEventKeyUp(MotionEvent me, int pIndex){
        final long eventTime = me.getEventTime();
        MotionEvent switchedUpEvent = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_UP, me.getX(pIndex), me.getY(pIndex), me.getMetaState());
        boolean result = super.onTouchEvent(switchedUpEvent);
        switchedUpEvent.recycle();
        return result;
    }    
    
    @Override
    protected void initGestureDetector(){
		// Flings become the four swipe callbacks, and fast horizontal scrolls that began on the
		// space bar cycle the language switcher.
		GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		    // Down time of the last gesture that cycled languages. Flings from that gesture or an
		    // earlier one are swallowed, and scrolls from it cannot cycle again, so one gesture
		    // cycles once.
		    private long mLastSpaceSwipeTime = 0;
		           
            @Override
            public boolean onFling(final MotionEvent firstTouch, final MotionEvent rawEvent, float velocityX, float velocityY) {
                
                if(firstTouch != null && rawEvent != null) {
                    
                    // Gestures that began no later than the last space swipe are consumed
                    if (firstTouch.getEventTime() <= mLastSpaceSwipeTime)
                       return true;
                    
                    final float absX = Math.abs(velocityX);
                    final float absY = Math.abs(velocityY);
                    final float deltaX = rawEvent.getX() - firstTouch.getX();
                    final float deltaY = rawEvent.getY() - firstTouch.getY();

                    // Minimum swipe distances are a fraction of the view size
                    final float swipeDistanceRatio = TouchTypePreferences.getInstance(getContext()).getSwipeDistanceRatio();
                    final int swipeDistanceFixedX = Math.round(getWidth() * swipeDistanceRatio);
                    final int swipeDistanceFixedY = Math.round(getHeight() * swipeDistanceRatio);
                    // Example: velocityX 800, velocityY 100 and deltaX 150 against a 120 threshold
                    // give swipeRight. Horizontal swipes are skipped for gestures beganOnSpaceBar
                    // reports true for, and a downward swipe needs horizontal speed under 200
                    // instead of a comparison.
                    if (velocityX > 500 && absY < absX && deltaX > swipeDistanceFixedX && !beganOnSpaceBar(firstTouch)) {
                        swipeRight();
                        return true;
                    } else if (velocityX < -500 && absY < absX && deltaX < -swipeDistanceFixedX && !beganOnSpaceBar(firstTouch)) {
                        swipeLeft();
                        return true; 
                    } else if (velocityY < -500 && absX < absY && deltaY < -swipeDistanceFixedY) {
                        swipeUp();
                        return true;
                    } else if (velocityY > 500 && absX < 200 && deltaY > swipeDistanceFixedY) {
                        swipeDown();
                        return true;
                    }
                }               
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent firstTouch, final MotionEvent rawEvent,
                    float distanceX, float distanceY) {

                if (firstTouch != null && rawEvent != null) {
                    // Because deltaX is the first position minus the current one, a positive speed
                    // means a leftward move, e.g. 60 pixels left in 100 ms gives 600 pixels per
                    // second.
                    long time = rawEvent.getEventTime() - firstTouch.getEventTime();
                    final float deltaX = firstTouch.getRawX() - rawEvent.getRawX();
                    
                    // Horizontal speed in pixels per second
                    float speed = deltaX / (float) time * 1000;
                    
                    // Threshold lies between the minimum and maximum fling
                    //  velocity, scaled by the swipe distance ratio
                    int maxFlingVelocity = ViewConfiguration.get(getContext())
                            .getScaledMaximumFlingVelocity();
                    int flingVelocity = ViewConfiguration.get(getContext())
                            .getScaledMinimumFlingVelocity();
                    // The threshold is min + (max - min) × ratio, e.g. min 50, max 8000 and ratio
                    // 0.25 give 50 + 7950 × 0.25 = 2037.5.
                    maxFlingVelocity -= flingVelocity;
                    final float flingThreshold = maxFlingVelocity
                            * TouchTypePreferences.getInstance(getContext())
                                    .getSwipeDistanceRatio()
                            + flingVelocity;
                    
                    // Cycling needs an active switcher that is not visible, enough speed, a
                    // gesture that began on the space bar, and no earlier cycle for this gesture.
                    if (mLanguageSwitcher != null
                            && mLanguageSwitcher.isActive()
                            && !mLanguageSwitcher.isVisible()
                            && Math.abs(speed) > flingThreshold
                            && TouchTypeKeyboardView.this.beganOnSpaceBar(firstTouch)
                            && firstTouch.getEventTime() > mLastSpaceSwipeTime) {
                        
                        // Remember when this swipe began so that later events
                        // of the same gesture are ignored
                        mLastSpaceSwipeTime = firstTouch.getEventTime();
                        // A leftward scroll (positive speed) cycles to the next language, and a
                        // rightward one to the previous.
                        if (speed > 0) {
                            mLanguageSwitcher.cycleNext();
                        } else {
                            mLanguageSwitcher.cyclePrevious();
                        }
                        return true;
                    }   
                } 

                return false;
            }
        };
        mGestureDetector = new GestureDetector(getContext(), gestureListener);
        
         // With long-press detection off, a held finger keeps producing scroll callbacks instead
         // of ending the detector's gesture.
         mGestureDetector.setIsLongpressEnabled(false);
    }

}
