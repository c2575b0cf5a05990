/*
 * Keeps an ordered list of keyboard layouts, each paired with the language packs that use it, and
 * lets the user move between them by dragging across the spacebar. The list is rebuilt by
 * updateLayouts from the fluency service's layout map once the service connects and again after
 * each switch, and it gains the layout from Layout.get(1) whenever no entry is a superset of it.
 * mCurrentLayoutIndex is matched against the layout saved in preferences and decides the labels
 * pushed into the sliding drawable and the spacebar drawable. A drag runs startDrag, any number of
 * setDragX calls, then stopDrag or cancelDrag; setSpaceWidth sets the distance a drag must cover.
 */
package com.cynelor.keyboard;

import android.content.Context;

import com.cynelor.keyboard.inputeventmodel.InputEventModel;
import com.cynelor.keyboard.service.TouchTypeSoftKeyboard;
import com.cynelor.keyboard.view.SlidingLayoutDrawable;
import com.cynelor.keyboard.view.SpacebarLanguageDrawable;
import com.cynelor.preferences.TouchTypePreferences;
import com.zenrilia.service.FluencyServiceProxy;
import com.zenrilia.service.LanguagePack;
import com.zenrilia.service.Layout;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import junit.framework.Assert;

/**
 * Sliding language drawable and translucent LatinKey icon, designed to enable
 * language switching.
 * 
 */
public final class LanguageSwitcher {

	private static final String TAG = LanguageSwitcher.class.getSimpleName();

	/**
	 * Pairs one layout with the language packs mapped to it; an empty pack list stands for a
	 * layout with no languages, such as the entry added by addLatinLayout.
	 */
	public static final class LayoutLanguagePack {

		public final Layout layout;
		public final Vector<LanguagePack> languagePacks;

		public LayoutLanguagePack(Layout layout, Vector<LanguagePack> languagePacks) {
			this.layout = layout;
			this.languagePacks = languagePacks;
		}

		/**
		 * Joins each pack's language with a slash and deletes the trailing one, so packs with
		 * languages en and de give en/de; with no packs it falls back to the layout's own text.
		 */
		public String toShortString(Context context) {
			StringBuilder b = new StringBuilder();
			String result;

			if (languagePacks.isEmpty())
				result = layout.toString(context);
			else {
				for (LanguagePack languagePack : languagePacks)
					b.append(languagePack.getLanguage() + "/");
				b.deleteCharAt(b.length() - 1);
				result = b.toString();
			}

			return result;
		}

		/**
		 * Same join as toShortString but with each pack's name, giving the long label used by both
		 * drawables.
		 */
		public String toString(Context context) {
			StringBuilder b = new StringBuilder();
			String result;

			if (languagePacks.isEmpty())
				result = layout.toString(context);
			else {
				for (LanguagePack languagePack : languagePacks)
					b.append(languagePack.getName() + "/");
				b.deleteCharAt(b.length() - 1);
				result = b.toString();
			}

			return result;
		}

	}

	/**
	 * Fraction of the spacebar width a drag must cover before it switches layout.
	 */
	private static final float SPACEBAR_DRAG_THRESHOLD = 0.8f;

	private Vector<LayoutLanguagePack> mLayouts = new Vector<LayoutLanguagePack>();
	/**
	 * Distance in pixels a drag must reach; 100 until setSpaceWidth replaces it.
	 */
	private int mDragThreshold = 100;

	private Context mContext;

	private int mDragX;
	private int mDragStartX;
	private boolean mIsDragging;
	/**
	 * Position of the active entry in mLayouts; every switch resolves it again from the saved
	 * preference.
	 */
	private int mCurrentLayoutIndex;
	private SlidingLayoutDrawable mDrawable;
	private SpacebarLanguageDrawable mSpaceKeyDrawable;
	private final FluencyServiceProxy mFluencyService;
	private final KeyboardSwitcher mKeyboardSwitcher;
	private final InputEventModel mInputEventModel;

	public LanguageSwitcher(Context context, KeyboardSwitcher keyboardSwitcher,
			FluencyServiceProxy fluencyService, InputEventModel inputEventModel) {
		mContext = context;
		mFluencyService = fluencyService;
		mKeyboardSwitcher = keyboardSwitcher;
		mInputEventModel = inputEventModel;

		Assert.assertNotNull(keyboardSwitcher);
		mDrawable = new SlidingLayoutDrawable(mContext);
		mSpaceKeyDrawable = new SpacebarLanguageDrawable(mContext);

		// The layout map is read from the fluency service, so the first rebuild waits until the
		// service is connected.
		mFluencyService.runWhenConnected(new Runnable() {
			@Override
			public void run() {
				updateLayouts();
			}
		});
	}

	/**
	 * Swaps in fresh drawables for a new context; they hold no labels until updateDrawables next
	 * runs through updateLayouts.
	 */
	public void createNewDrawables(Context context) {
		mContext = context;
		mDrawable = new SlidingLayoutDrawable(context);
		mSpaceKeyDrawable = new SpacebarLanguageDrawable(context);
	}

	private void addLatinLayout() {
		LayoutLanguagePack llp = new LayoutLanguagePack(Layout.get(1),
				new Vector<LanguagePack>());
		mLayouts.add(llp);
	}

	public void updateLayouts() {

		Map<Layout, Set<LanguagePack>> layoutMap = mFluencyService.getLayoutManager()
				.getLayoutMap();
		Iterator<Map.Entry<Layout, Set<LanguagePack>>> it = layoutMap.entrySet().iterator();
		LayoutLanguagePack llp;
		Map.Entry<Layout, Set<LanguagePack>> e;
		Layout l;
		// The list is rebuilt from scratch, so its order follows the iteration order of the
		// service's map.
		mLayouts.clear();

		boolean containsLatin = false;
		while (it.hasNext()) {
			e = it.next();
			l = e.getKey();
			llp = new LayoutLanguagePack(l, new Vector<LanguagePack>(e.getValue()));
			// Any layout that is a superset of Layout.get(1) counts, so that layout is not added a
			// second time below.
			containsLatin = containsLatin || l.isSupersetOf(Layout.get(1));
			mLayouts.add(llp);
		}

		if (!containsLatin) {
			addLatinLayout();
		}
		TouchTypePreferences prefs = TouchTypePreferences.getInstance(mContext);
		// Runs after the list is complete, so the entry appended by addLatinLayout can be matched
		// too.
		updateCurrentLayout(prefs.getKeyboardLayout(), prefs);
		if (mLayouts.size() != 0)
			updateDrawables();

	}

	/**
	 * Finds the saved layout by reference (==) and leaves the index on it. A lone entry with no
	 * language packs returns at once, leaving the index and preferences untouched. When nothing
	 * matches, the index falls back to 0 and that entry is written to preferences so the saved
	 * layout is the one shown.
	 */
	private void updateCurrentLayout(Layout preselected, TouchTypePreferences prefs) {
		if (mLayouts.size() == 1 && mLayouts.get(0).languagePacks.isEmpty())
			return;
		for (mCurrentLayoutIndex = 0; mCurrentLayoutIndex < mLayouts.size(); mCurrentLayoutIndex++) {
			if (mLayouts.get(mCurrentLayoutIndex).layout == preselected) {
				return;
			}
		}

		mCurrentLayoutIndex = 0;
		TouchTypePreferences.getInstance(mContext).setKeyboardLayout(
				mLayouts.get(mCurrentLayoutIndex).layout);
	}

	/*
	 * Ensures up-to-date layout and language labels.
	 */
	private void updateDrawables() {

		// The early return in updateCurrentLayout keeps the old index, which can equal the new
		// size after the list shrinks; index 1 on a rebuilt single-entry list wraps to 0.
		if (mCurrentLayoutIndex == mLayouts.size())
			mCurrentLayoutIndex = 0;

		if (isActive()) {
			mDrawable.setEnabled(true);
			mSpaceKeyDrawable.setEnabled(true);

			// Neighbours wrap around: with three entries and index 0, next is 1 and previous is 2.
			final int nextIndex = wrapIndex(mCurrentLayoutIndex + 1);
			final int prevIndex = wrapIndex(mCurrentLayoutIndex - 1);

			final LayoutLanguagePack next = mLayouts.get(nextIndex);
			final LayoutLanguagePack curr = mLayouts.get(mCurrentLayoutIndex);
			final LayoutLanguagePack prev = mLayouts.get(prevIndex);

			mDrawable.setLayouts(next.toString(mContext), curr.toString(mContext),
					prev.toString(mContext));
			mSpaceKeyDrawable.setCurrentLanguage(curr.toString(mContext), curr.toShortString(mContext));

		} else {
			mDrawable.setEnabled(false);
			mSpaceKeyDrawable.setEnabled(false);
		}
	}

	public void setSpaceWidth(int width) {
		// A 200 px spacebar gives a threshold of 160 px.
		mDragThreshold = (int) (width * SPACEBAR_DRAG_THRESHOLD);
	}

	public SlidingLayoutDrawable getDrawable() {
		return mDrawable;
	}

	public SpacebarLanguageDrawable getSpaceDrawable() {
		return mSpaceKeyDrawable;
	}

	public boolean isDragging() {
		return mIsDragging;
	}

	public void startDrag(int startX) {
		mDragStartX = startX;
		mDragX = startX;
		mIsDragging = true;

		mDrawable.setDrag(0);
	}

	public void setDragX(int x) {
		mDragX = x;
		// The offset is signed, negative when the finger is left of where the drag began.
		mDrawable.setDrag(mDragX - mDragStartX);
	}

	public boolean isVisible() {
		return mDrawable.isShowing();
	}

	public void setVisible(boolean visible) {
		mDrawable.setVisible(visible);
	}

	public void cycleNext() {
		// Selects the entry at index - 1 (wrapping), saves and applies it, then rebuilds so the
		// index follows the saved layout.
		changeLanguage(mLayouts.get(wrapIndex(mCurrentLayoutIndex - 1)).layout);
		updateLayouts();
	}

	public void cyclePrevious() {
		// Mirror of cycleNext, selecting the entry at index + 1.
		changeLanguage(mLayouts.get(wrapIndex(mCurrentLayoutIndex + 1)).layout);
		updateLayouts();
	}

	/*
	 * Cancels the drag state and returns true if the drag was long enough to
	 * switch to another layout.
	 */
	public boolean stopDrag() {
		mDrawable.setVisible(false);
		mIsDragging = false;
		boolean isSwipe = false;

		// A short drag or a single-entry list only hides the drawable. Otherwise direction 1
		// (rightward) selects index - 1 and -1 selects index + 1, and updateLayouts moves the
		// index onto it through the saved preference.
		if (getDragDirection() != 0 && mLayouts.size() > 1) {
			changeLanguage(mLayouts.get(wrapIndex(mCurrentLayoutIndex - getDragDirection())).layout);
			updateLayouts();
			isSwipe = true;
		}

		return isSwipe;
	}

	public void cancelDrag() {
		mDrawable.setVisible(false);
		mIsDragging = false;
	}

	private void changeLanguage(Layout newLayout) {
		// Saved first because updateLayouts, called right after by each switch, locates the new
		// index from this preference.
		TouchTypePreferences.getInstance(mContext).setKeyboardLayout(newLayout);
		// The new keyboard stays shifted whenever the shift state is anything but UNSHIFTED.
		mKeyboardSwitcher.changeLayout(newLayout,
				(mInputEventModel.getShiftState() != TouchTypeSoftKeyboard.ShiftState.UNSHIFTED));
	}

	private int getDragDirection() {
		// Returns 0 below the threshold, else the sign of the movement; with threshold 160, a drag
		// from 50 to 250 gives 1 and one from 250 to 150 gives 0.
		return (Math.abs(mDragX - mDragStartX) < mDragThreshold) ? 0 : (mDragX - mDragStartX) > 0 ? 1
				: -1;
	}

	private int wrapIndex(int i) {
		// Adds the size once, so values from -size upward map into range: with three entries -1
		// gives 2 and 3 gives 0. The list must not be empty, or the modulo divides by zero.
		if (i < 0) {
			i += mLayouts.size();
		}
		return i % mLayouts.size();
	}

	public boolean isActive() {
		// Switching needs at least two entries; with one, updateDrawables disables both drawables.
		return mLayouts.size() > 1;
	}

	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("Got ").append(mLayouts.size()).append(" layouts: ");
		for (int i = 0; i < mLayouts.size(); ++i) {
			result.append(mLayouts.get(i).toString());
			if (i == mCurrentLayoutIndex) {
				result.append("(selected)");
			}
			result.append(", ");
		}
		return result.toString();
	}

}
