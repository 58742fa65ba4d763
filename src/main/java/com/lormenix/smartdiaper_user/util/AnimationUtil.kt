package com.lormenix.smartdiaper_user.util

import android.animation.ObjectAnimator
import android.view.View

object AnimationUtil {
    /**
     * Fades the view's alpha from [from] to [to] over [duration] ms; null when there is no view.
     */
    fun getAlpha(view: View?, duration: Long, from: Float, to: Float): ObjectAnimator? {
        if (view == null) return null
        return ObjectAnimator.ofFloat(view, View.ALPHA, from, to).setDuration(duration)
    }
}
