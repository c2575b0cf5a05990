package com.cynelor.keyboard.animation;

import android.animation.Animator;

/**
 * An animation of the keyboard, tracked by the AnimatorManager through its platform Animator.
 */
public abstract class AbstractAnimator {

    /**
     * @return the underlying Animator, or null when the platform has none
     */
    public abstract Animator getAnimator();
}
