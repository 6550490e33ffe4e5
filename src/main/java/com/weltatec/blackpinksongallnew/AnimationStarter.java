/*
 * Runnable that starts an animation on a view, holding the view only weakly so a pending run does
 * not keep it from being collected.
 */
package com.weltatec.blackpinksongallnew;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(final View view, final Animation animation) {
        this.viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        final View view = this.viewRef.get();

        // Does nothing once the view has been collected or when no animation was given.
        if(view == null || animation == null) {
            return;
        } else if(view.getVisibility() == View.GONE) {
            return;
        }

        view.startAnimation(animation);
    }
}
