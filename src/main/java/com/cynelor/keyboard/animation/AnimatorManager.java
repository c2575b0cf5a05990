/*
 * Caches whether the platform animator classes can be loaded and combines that with a resource
 * flag to decide if animations should run. Separately, each instance tracks which animators are
 * currently running. trackAnimation attaches one shared listener that adds an animator to a set
 * when it starts and removes it when it ends or is cancelled. endRunningAnimations ends everything
 * in that set, and animationsRunning reports whether the set is non-empty. Only animators that
 * start after trackAnimation attaches the listener ever enter the set.
 */
package com.cynelor.keyboard.animation;

import android.animation.Animator;
import android.content.Context;

import com.cynelor.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Some useful static functions as well as a class for keeping track of the animations on a Window
 */

public final class AnimatorManager {

  private static final String TAG = "AnimatorManager";
  private static final byte ANIMATOR_NOT_SUPPORTED = 0;
  private static final byte ANIMATOR_SUPPORTED = 1;
  private static final byte ANIMATOR_SUPPORT_UNKNOWN = -1;

  /**
   * Tri-state cache shared by all instances: -1 until isAnimationSupported first runs, then 1 or
   * 0, so later calls skip the class lookup.
   */
  private static byte mAnimationSupported = ANIMATOR_SUPPORT_UNKNOWN;

  /**
   * Guarded by synchronizing on the set itself, both in the listener callbacks and in
   * endRunningAnimations.
   */
  private Set<Animator> mRunningAnimations = new HashSet<Animator>();

  // Listen to the start/end of animations and keep track of them in a set
  private final Animator.AnimatorListener mRunningAnimationsListener = new Animator.AnimatorListener() {

    @Override
    public void onAnimationCancel(Animator anim) {
      synchronized (mRunningAnimations) {
        // Android also calls onAnimationEnd after a cancel, and removing an absent element from a
        // HashSet does nothing, so the second removal has no effect.
        mRunningAnimations.remove(anim);
      }
    }

    @Override
    public void onAnimationEnd(Animator anim) {
      synchronized (mRunningAnimations) {
        mRunningAnimations.remove(anim);
      }
    }

    @Override
    public void onAnimationRepeat(Animator anim) {

    }

    @Override
    public void onAnimationStart(Animator anim) {
      synchronized (mRunningAnimations) {
        mRunningAnimations.add(anim);
      }
    }
  };

  /**
   * Checks the presence of the Android animator API's
   * 
   * @return True if animator classes are present
   */
  public static boolean isAnimationSupported() {
    // Returns the cached answer once the lookup has run; only the unknown state falls through to
    // the lookup.
    if (mAnimationSupported != ANIMATOR_SUPPORT_UNKNOWN) {
      return (mAnimationSupported == ANIMATOR_SUPPORTED);
    } else {

      try {
        // The lookup succeeds only if the class can be loaded, and the result is stored before
        // returning so it is reused.
        Class.forName("android.animation.Animator");
        mAnimationSupported = ANIMATOR_SUPPORTED;
      } catch (ClassNotFoundException ex) {
        mAnimationSupported = ANIMATOR_NOT_SUPPORTED;
      }

      return (mAnimationSupported == ANIMATOR_SUPPORTED);
    }
  }

  /**
   * Checks if the environment is capable of running animations and they haven't been disabled in the resources
   */
  public static boolean isAnimationEnabled(Context context) {
    // The resource flag is checked first, so the class lookup is skipped entirely when animations
    // are switched off in resources.
    return context.getResources().getBoolean(R.bool.animation_enabled) && AnimatorManager.isAnimationSupported();
  }

  public AnimatorManager() {

  }

  /**
   * Tells the AnimatorManager we want to track an Animations status
   * 
   * @param anim The animation you wish to track
   */
  public void trackAnimation(AbstractAnimator anim) {
    // An AbstractAnimator with no underlying Animator is ignored and is never counted as running.
    Animator animator = anim.getAnimator();
    if (animator != null) {
      animator.addListener(mRunningAnimationsListener);
    }
  }

  /**
   * Force ends all tracked animations
   */
  @SuppressWarnings("unchecked")
  public void endRunningAnimations() {
    HashSet<Animator> runningAnimationsCopy;

    synchronized (mRunningAnimations) {
      // Need a temp copy of animations here because once we end them I can't guarantee mRunningAnimations won't get
      // prodded from another thread before I finish iterating
      runningAnimationsCopy = (HashSet<Animator>) ((HashSet<Animator>) mRunningAnimations).clone();
    }

    // Each end() runs outside the lock, so the listener callbacks it triggers can take the lock
    // without waiting on this method.
    for (Animator anim : runningAnimationsCopy) {
      anim.end();
    }
  }

  /**
   * Any animations in this manager still running?
   * 
   * @return True if there are animations which haven't ended
   */
  public boolean animationsRunning() {
    // True between an animator's start callback and its end or cancel callback; if nothing was
    // tracked, this gives false.
    return !mRunningAnimations.isEmpty();
  }
}
