/*
 * Base keyboard view: keeps the keys of a Keyboard, draws them into an offscreen buffer through
 * onBufferDraw, shows the key preview, runs long press, key repeat and swipes, and delivers keys
 * to an OnKeyboardActionListener. Its state is protected so that subclasses can draw and handle
 * touches themselves.
 */
package com.cynelor.keyboard.view.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cynelor.R;

import java.util.List;

/**
 * Drawing works in two steps: invalidateKey and invalidateAllKeys grow mDirtyRect and set
 * mDrawPending, and onDraw then repaints the buffer through onBufferDraw before copying it to the
 * screen. Touches go through onTouchEvent, which finds the key under the finger, moves the pressed
 * state and preview through showPreview, and posts delayed mHandler messages for repeat and long
 * press.
 */
public class KeyboardView extends View implements View.OnClickListener {

    /**
     * Message codes for mHandler, which handles them on the main looper.
     */
    protected static final int MSG_SHOW_PREVIEW = 1;
    protected static final int MSG_REMOVE_PREVIEW = 2;
    protected static final int MSG_REPEAT = 3;
    protected static final int MSG_LONGPRESS = 4;
    /**
     * Milliseconds between repeats of a held repeatable key; the first repeat waits
     * REPEAT_START_DELAY instead.
     */
    private static final int REPEAT_INTERVAL = 50;
    private static final int REPEAT_START_DELAY = 400;

    /**
     * Milliseconds a finger must stay on one key before MSG_LONGPRESS fires; it is an instance
     * field that subclasses can reassign.
     */
    protected int LONGPRESS_TIMEOUT = 500;

    protected Keyboard mKeyboard;
    /**
     * Snapshot of the keyboard's keys taken in setKeyboard. Every key index in this class points
     * into this array, and it starts empty so that the index checks hold before any keyboard is
     * set.
     */
    protected Keyboard.Key[] mKeys = new Keyboard.Key[0];
    /**
     * Offscreen bitmap the keys are painted into. It is set to null when the size or keyboard
     * changes or the view closes, so the next onBufferDraw allocates one at the current size.
     */
    protected Bitmap mBuffer;
    protected Canvas mCanvas;
    /**
     * Area waiting to be repainted; the invalidate methods grow it and onBufferDraw empties it.
     */
    protected final Rect mDirtyRect = new Rect();
    protected final Paint mPaint = new Paint();
    protected final Rect mPadding = new Rect(0, 0, 0, 0);
    protected final Rect mClipRegion = new Rect(0, 0, 0, 0);
    protected Keyboard.Key mInvalidatedKey;
    protected Drawable mKeyBackground;
    protected int mKeyTextColor;
    protected int mKeyTextSize;
    protected float mShadowRadius;
    protected int mShadowColor;
    protected float mBackgroundDimAmount;
    protected boolean mDrawPending;
    /**
     * Index of the key now shown as pressed, or -1 for none; showPreview is the only method here
     * that assigns it.
     */
    protected int mCurrentKeyIndex = -1;
    protected int mLastRealKey = -1;
    protected PopupWindow mPreviewPopup;
    protected TextView mPreviewText;
    protected boolean mShowPreview = true;
    /**
     * Both this flag and mShowPreview must be true for showPreview to pop up the preview.
     */
    protected boolean mKeyPreviewsEnabled = true;
    protected GestureDetector mGestureDetector;
    protected PopupWindow mPopupKeyboard;
    protected int mPopupLayout;
    protected KeyboardView mMiniKeyboard;
    protected View mMiniKeyboardContainer;
    protected boolean mMiniKeyboardOnScreen;
    protected int mPopupX;
    protected int mPopupY;
    protected int[] mWindowOffset;
    protected int mLastX;
    protected int mLastY;
    protected OnKeyboardActionListener mKeyboardActionListener;

    private View mPopupParent = this;
    private int mMiniKeyboardOffsetX;
    private int mMiniKeyboardOffsetY;
    private final int mPreviewHeight;
    private int mDownKey = -1;
    /**
     * Index of the repeatable key being held, or -1. Any other value at finger-up stops the key
     * being sent on release, since it was already sent on down.
     */
    private int mRepeatKeyIndex = -1;
    /**
     * Set when the current touch must not send its key on release: after a handled long press,
     * once a repeat has begun, after the keyboard changes, or when the touch is cancelled.
     */
    private boolean mAbortKey;

    /**
     * A repeat message reposts itself every REPEAT_INTERVAL for as long as repeatKey finds a valid
     * key. The removeMessages calls in the touch handling cancel pending work when the finger
     * moves to another key or lifts.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_PREVIEW:
                    showKey(msg.arg1);
                    break;
                case MSG_REMOVE_PREVIEW:
                    mPreviewText.setVisibility(INVISIBLE);
                    break;
                case MSG_REPEAT:
                    if (repeatKey()) {
                        sendMessageDelayed(obtainMessage(MSG_REPEAT), REPEAT_INTERVAL);
                    }
                    break;
                case MSG_LONGPRESS:
                    openPopupIfRequired();
                    break;
            }
        }
    };

    public KeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Absent attributes fall back to defaults: 18-pixel text, black text, an 80-pixel preview
        // and a background dim of 0.5.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KeyboardView, defStyle, 0);
        mKeyBackground = a.getDrawable(R.styleable.KeyboardView_android_keyBackground);
        mKeyTextSize = a.getDimensionPixelSize(R.styleable.KeyboardView_android_keyTextSize, 18);
        mKeyTextColor = a.getColor(R.styleable.KeyboardView_android_keyTextColor, 0xFF000000);
        int previewLayout = a.getResourceId(R.styleable.KeyboardView_android_keyPreviewLayout, 0);
        mPreviewHeight = a.getDimensionPixelSize(R.styleable.KeyboardView_android_keyPreviewHeight, 80);
        mPopupLayout = a.getResourceId(R.styleable.KeyboardView_android_popupLayout, 0);
        mShadowColor = a.getColor(R.styleable.KeyboardView_android_shadowColor, 0);
        mShadowRadius = a.getFloat(R.styleable.KeyboardView_android_shadowRadius, 0f);
        mBackgroundDimAmount = a.getFloat(R.styleable.KeyboardView_android_backgroundDimAmount, 0.5f);
        // The TypedArray is recycled only after every attribute has been read, since it can't be
        // used afterwards.
        a.recycle();

        mPreviewPopup = new PopupWindow(context);
        if (previewLayout != 0) {
            // The root view of the preview layout must be a TextView, or this cast throws
            // ClassCastException.
            mPreviewText = (TextView) LayoutInflater.from(context).inflate(previewLayout, null);
        } else {
            mPreviewText = new TextView(context);
        }
        mPreviewText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mPreviewPopup.setContentView(mPreviewText);
        mPreviewPopup.setBackgroundDrawable(null);
        // The preview popup takes no touches, so fingers over it still reach the keyboard beneath.
        mPreviewPopup.setTouchable(false);

        mPopupKeyboard = new PopupWindow(context);
        mPopupKeyboard.setBackgroundDrawable(null);

        mPaint.setAntiAlias(true);
        mPaint.setTextSize(mKeyTextSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        if (mKeyBackground != null) {
            // The key background's padding is copied into mPadding once, here.
            mKeyBackground.getPadding(mPadding);
        }
        initGestureDetector();
    }

    /** Subclasses create mGestureDetector here; the base one detects nothing. */
    protected void initGestureDetector() {
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener());
        // Long press is timed by MSG_LONGPRESS instead, so the detector's own detection is turned
        // off.
        mGestureDetector.setIsLongpressEnabled(false);
    }

    public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
        mKeyboardActionListener = listener;
    }

    protected OnKeyboardActionListener getOnKeyboardActionListener() {
        return mKeyboardActionListener;
    }

    public void setKeyPreviewsEnabled(boolean enabled) {
        mKeyPreviewsEnabled = enabled;
    }

    public void setKeyboard(Keyboard keyboard) {
        if (mKeyboard != null) {
            // The pressed key is released and its preview hidden while mKeys still holds the old
            // keys, so the old index is never applied to the new array.
            showPreview(-1);
        }
        removeMessages();
        mKeyboard = keyboard;
        List<Keyboard.Key> keys = keyboard.getKeys();
        mKeys = keys.toArray(new Keyboard.Key[keys.size()]);
        requestLayout();
        // Dropping the buffer makes the next draw allocate one sized for the new layout.
        mBuffer = null;
        invalidateAllKeys();
        // A touch in progress sends no key on release, since its key index belongs to the old
        // keyboard.
        mAbortKey = true;
    }

    public Keyboard getKeyboard() {
        return mKeyboard;
    }

    public boolean setShifted(boolean shifted) {
        // Keyboard.setShifted reports whether the state changed, and the keys are redrawn only
        // then; false is also returned when no keyboard is set.
        if (mKeyboard != null && mKeyboard.setShifted(shifted)) {
            invalidateAllKeys();
            return true;
        }
        return false;
    }

    public boolean isShifted() {
        return mKeyboard != null && mKeyboard.isShifted();
    }

    public void setPopupParent(View v) {
        mPopupParent = v;
    }

    public void setPopupOffset(int x, int y) {
        mMiniKeyboardOffsetX = x;
        mMiniKeyboardOffsetY = y;
        // Dismissing a showing preview makes the next showKey open it again at the new offset,
        // instead of updating it in place.
        if (mPreviewPopup.isShowing()) {
            mPreviewPopup.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        dismissPopupKeyboard();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mKeyboard == null) {
            setMeasuredDimension(getPaddingLeft() + getPaddingRight(), getPaddingTop() + getPaddingBottom());
        } else {
            int width = mKeyboard.getMinWidth() + getPaddingLeft() + getPaddingRight();
            // The keyboard's minimum width plus padding is wanted, but a parent limit below that
            // width plus 10 replaces it. E.g. a 480-pixel keyboard with a limit of 470 gets 470,
            // while a limit of 600 keeps 480.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                    && MeasureSpec.getSize(widthMeasureSpec) < width + 10) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            setMeasuredDimension(width, mKeyboard.getHeight() + getPaddingTop() + getPaddingBottom());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mBuffer = null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The buffer is repainted only when something was invalidated or no buffer exists yet;
        // otherwise the last picture is copied as it is.
        if (mDrawPending || mBuffer == null) {
            onBufferDraw();
        }
        if (mBuffer != null) {
            canvas.drawBitmap(mBuffer, 0, 0, null);
        }
    }

    /** Draws the keys into mBuffer; subclasses paint them their own way. */
    protected void onBufferDraw() {
        // Without a size no bitmap can be made, so mBuffer stays null and onDraw draws nothing.
        if (getWidth() <= 0 || getHeight() <= 0) return;
        if (mBuffer == null) {
            mBuffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBuffer);
        }
        mPaint.setColor(mKeyTextColor);
        for (Keyboard.Key key : mKeys) {
            if (key.label != null) {
                // Each label is centred horizontally on its key, with its baseline at the key's
                // vertical middle.
                mCanvas.drawText(adjustCase(key.label).toString(), key.x + key.width / 2f,
                        key.y + key.height / 2f, mPaint);
            }
        }
        // Clearing the flag and the dirty area keeps onDraw from repainting again until the next
        // invalidate.
        mDrawPending = false;
        mDirtyRect.setEmpty();
    }

    protected CharSequence adjustCase(CharSequence label) {
        // While shifted, only labels of one or two characters that start in lowercase are
        // upper-cased: "a" becomes "A", while "abc" keeps its case.
        if (mKeyboard != null && mKeyboard.isShifted() && label != null && label.length() < 3
                && Character.isLowerCase(label.charAt(0))) {
            return label.toString().toUpperCase();
        }
        return label;
    }

    public void invalidateAllKeys() {
        mDirtyRect.union(0, 0, getWidth(), getHeight());
        mDrawPending = true;
        invalidate();
    }

    public void invalidateKey(int keyIndex) {
        if (keyIndex < 0 || keyIndex >= mKeys.length) {
            return;
        }
        final Keyboard.Key key = mKeys[keyIndex];
        mInvalidatedKey = key;
        // The dirty area is in view coordinates, so the key's position is offset by the view's
        // padding; e.g. a key at x 40 with left padding 8 marks from x 48.
        mDirtyRect.union(key.x + getPaddingLeft(), key.y + getPaddingTop(),
                key.x + key.width + getPaddingLeft(), key.y + key.height + getPaddingTop());
        mDrawPending = true;
        invalidate();
    }

    protected void showPreview(int keyIndex) {
        // Does nothing when the index is unchanged. Otherwise it releases the old key, presses the
        // new one, redraws both and moves the preview; -1 stands for no key.
        int oldKeyIndex = mCurrentKeyIndex;
        mCurrentKeyIndex = keyIndex;
        if (oldKeyIndex != keyIndex) {
            if (oldKeyIndex != -1 && oldKeyIndex < mKeys.length) {
                mKeys[oldKeyIndex].onReleased(keyIndex == -1);
                invalidateKey(oldKeyIndex);
            }
            if (keyIndex != -1 && keyIndex < mKeys.length) {
                mKeys[keyIndex].onPressed();
                invalidateKey(keyIndex);
            }
            if (mShowPreview && mKeyPreviewsEnabled) {
                mHandler.removeMessages(MSG_SHOW_PREVIEW);
                if (keyIndex == -1) {
                    // With no key pressed, hiding the preview is posted 60 milliseconds later
                    // rather than done at once.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_REMOVE_PREVIEW), 60);
                } else {
                    showKey(keyIndex);
                }
            }
        }
    }

    /** Shows the preview popup for one key above it. */
    protected void showKey(final int keyIndex) {
        if (keyIndex < 0 || keyIndex >= mKeys.length) return;
        Keyboard.Key key = mKeys[keyIndex];
        if (key.icon != null) {
            // A key with an icon shows its preview icon, or the icon itself when it has no preview
            // icon, as the bottom drawable with no text.
            mPreviewText.setCompoundDrawables(null, null, null,
                    key.iconPreview != null ? key.iconPreview : key.icon);
            mPreviewText.setText(null);
        } else {
            mPreviewText.setCompoundDrawables(null, null, null, null);
            mPreviewText.setText(key.label == null ? null : adjustCase(key.label));
        }
        // Measuring without limits gives the content's natural width; the popup takes that width
        // but is never narrower than the key.
        mPreviewText.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int popupWidth = Math.max(mPreviewText.getMeasuredWidth(), key.width);
        int popupHeight = mPreviewHeight;
        ViewGroup.LayoutParams lp = mPreviewText.getLayoutParams();
        if (lp != null) {
            lp.width = popupWidth;
            lp.height = popupHeight;
        }
        int[] offset = new int[2];
        getLocationInWindow(offset);
        // Popup positions are window coordinates: the key's position plus the view's location in
        // the window, its left padding and the popup offset. The preview sits popupHeight above
        // the key's y; e.g. a key at y 100 with an 80-pixel preview and no offset gives 20 plus
        // the view's top.
        int x = key.x - mPreviewText.getPaddingLeft() + getPaddingLeft() + mMiniKeyboardOffsetX + offset[0];
        int y = key.y - popupHeight + mMiniKeyboardOffsetY + offset[1];
        mPreviewText.setVisibility(VISIBLE);
        if (mPreviewPopup.isShowing()) {
            mPreviewPopup.update(x, y, popupWidth, popupHeight);
        } else if (getWindowToken() != null) {
            mPreviewPopup.setWidth(popupWidth);
            mPreviewPopup.setHeight(popupHeight);
            mPreviewPopup.showAtLocation(mPopupParent, Gravity.NO_GRAVITY, x, y);
        }
    }

    /**
     * Called after the long-press timeout on a key; returns true when it was handled, so the key
     * is not also sent on release.
     */
    protected boolean onLongPress(Keyboard.Key popupKey) {
        return false;
    }

    private void openPopupIfRequired() {
        if (mCurrentKeyIndex < 0 || mCurrentKeyIndex >= mKeys.length) return;
        // A handled long press sets mAbortKey so that the release sends nothing, and it un-presses
        // the key.
        if (onLongPress(mKeys[mCurrentKeyIndex])) {
            mAbortKey = true;
            showPreview(-1);
        }
    }

    private boolean repeatKey() {
        if (mRepeatKeyIndex < 0 || mRepeatKeyIndex >= mKeys.length) return false;
        // Sends the held key once more; returning false for -1 or an out-of-range index ends the
        // repeat chain in mHandler.
        detectAndSendKey(mRepeatKeyIndex);
        return true;
    }

    public void dismissPopupKeyboard() {
        if (mPopupKeyboard.isShowing()) {
            mPopupKeyboard.dismiss();
        }
        mMiniKeyboardOnScreen = false;
        invalidateAllKeys();
    }

    public boolean handleBack() {
        if (mPopupKeyboard.isShowing()) {
            dismissPopupKeyboard();
            return true;
        }
        return false;
    }

    private int getKeyIndex(int x, int y) {
        // Keyboard.getNearestKeys gives candidate indexes near the point, and the first whose area
        // contains the point wins; -1 means the point is on no key.
        int[] nearest = mKeyboard.getNearestKeys(x, y);
        for (int index : nearest) {
            if (mKeys[index].isInside(x, y)) {
                return index;
            }
        }
        return -1;
    }

    private void detectAndSendKey(int index) {
        if (index < 0 || index >= mKeys.length || mKeyboardActionListener == null) return;
        Keyboard.Key key = mKeys[index];
        // A key with text sends it whole through onText and reports release with code -1.
        // Otherwise the first code is sent along with all the key's codes; a key with neither
        // sends nothing.
        if (key.text != null) {
            mKeyboardActionListener.onText(key.text);
            mKeyboardActionListener.onRelease(-1);
        } else if (key.codes != null && key.codes.length > 0) {
            mKeyboardActionListener.onKey(key.codes[0], key.codes);
            mKeyboardActionListener.onRelease(key.codes[0]);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        if (mKeyboard == null) return false;
        // Touch points are moved into keyboard coordinates by removing the view's padding.
        int touchX = (int) me.getX() - getPaddingLeft();
        int touchY = (int) me.getY() - getPaddingTop();
        int keyIndex = getKeyIndex(touchX, touchY);
        switch (me.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mAbortKey = false;
                mDownKey = keyIndex;
                mLastX = touchX;
                mLastY = touchY;
                if (mKeyboardActionListener != null) {
                    // onPress gets the key's first code, or 0 when the finger is on no key.
                    mKeyboardActionListener.onPress(keyIndex != -1 ? mKeys[keyIndex].codes[0] : 0);
                }
                if (keyIndex != -1 && mKeys[keyIndex].repeatable) {
                    mRepeatKeyIndex = keyIndex;
                    // A repeatable key is sent at once on down and repeats after
                    // REPEAT_START_DELAY. It sets mAbortKey so that release does not send it
                    // again.
                    detectAndSendKey(keyIndex);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_REPEAT), REPEAT_START_DELAY);
                    mAbortKey = true;
                }
                if (keyIndex != -1) {
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LONGPRESS, me), LONGPRESS_TIMEOUT);
                }
                showPreview(keyIndex);
                break;
            case MotionEvent.ACTION_MOVE:
                mLastX = touchX;
                mLastY = touchY;
                // Moving onto another key, or off all keys, restarts the long-press timer for the
                // new key and stops any repeat, so a held repeatable key stops once the finger
                // leaves it.
                if (keyIndex != mCurrentKeyIndex) {
                    mHandler.removeMessages(MSG_LONGPRESS);
                    mHandler.removeMessages(MSG_REPEAT);
                    mRepeatKeyIndex = -1;
                    if (keyIndex != -1) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LONGPRESS, me), LONGPRESS_TIMEOUT);
                    }
                    showPreview(keyIndex);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Pending repeat, long-press and show messages are dropped before the key is
                // decided.
                removeMessages();
                mLastX = touchX;
                mLastY = touchY;
                showPreview(-1);
                // The key under the lifting finger is sent only when nothing aborted the touch, no
                // repeat ran and no mini keyboard is showing; e.g. pressing 'a' and lifting over
                // 's' sends 's'.
                if (!mAbortKey && mRepeatKeyIndex == -1 && !mMiniKeyboardOnScreen) {
                    detectAndSendKey(keyIndex);
                }
                mRepeatKeyIndex = -1;
                invalidateKey(keyIndex);
                break;
            case MotionEvent.ACTION_CANCEL:
                removeMessages();
                mAbortKey = true;
                showPreview(-1);
                break;
        }
        // Every event is consumed once a keyboard is set.
        return true;
    }

    protected void swipeRight() {
        // The swipe methods forward to the listener, which must be set before a swipe is reported.
        mKeyboardActionListener.swipeRight();
    }

    protected void swipeLeft() {
        mKeyboardActionListener.swipeLeft();
    }

    protected void swipeUp() {
        mKeyboardActionListener.swipeUp();
    }

    protected void swipeDown() {
        mKeyboardActionListener.swipeDown();
    }

    private void removeMessages() {
        mHandler.removeMessages(MSG_REPEAT);
        mHandler.removeMessages(MSG_LONGPRESS);
        mHandler.removeMessages(MSG_SHOW_PREVIEW);
    }

    /**
     * Hides both popups, cancels pending repeat, long-press and show messages, and drops the
     * buffer so that the next draw makes a new one.
     */
    public void closing() {
        if (mPreviewPopup.isShowing()) {
            mPreviewPopup.dismiss();
        }
        removeMessages();
        dismissPopupKeyboard();
        mBuffer = null;
        mCanvas = null;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window runs closing, so the popups are dismissed and pending repeat,
        // long-press and show messages are cancelled.
        closing();
    }
}
