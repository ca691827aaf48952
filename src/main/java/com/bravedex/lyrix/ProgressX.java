/*
 * Draws a loading indicator made of an outline image and a letter image stacked at the centre of a
 * FrameLayout, hidden until shown. The two-argument constructor builds the views and two
 * animations: a start set that pops the outline in and then spins it endlessly, and a shrink-out
 * animation whose end notifies an optional ProgressListener. showAndStartProgress makes the view
 * visible and runs the start set on the outline, while showProgress and dismissProgress only
 * toggle visibility.
 */
package com.bravedex.lyrix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public class ProgressX extends FrameLayout {

    ImageView progressOutline, progressLetter;
    ProgressListener listener;

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    public ProgressX(@NonNull Context context) {
        this(context, null);
    }

    ScaleAnimation progressDismissAnimation;
    AnimationSet animationProgressStart;

    /**
     * This constructor, also reached from the one-argument one, builds the child views and
     * animations. With the three-argument one, progressOutline stays null and
     * showAndStartProgress() would throw.
     */
    public ProgressX(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Both children share these parameters, so each is wrapped to its drawable size and
        // centred; the outline is added first so the letter draws on top of it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        progressLetter = new ImageView(context);
        progressLetter.setLayoutParams(params);
        progressLetter.setImageResource(R.drawable.ic_loading_x);

        progressOutline = new ImageView(context);
        progressOutline.setLayoutParams(params);
        progressOutline.setImageResource(R.drawable.ic_loading_outline);

        addView(progressOutline);
        addView(progressLetter);

        // Starts hidden, taking no space in the layout until a caller shows it.
        setVisibility(GONE);

        // Shrinks from full size to nothing about the view's centre over 300 ms; fill-after keeps
        // it at zero size once it ends instead of snapping back.
        progressDismissAnimation = new ScaleAnimation(1f, 0, 1f, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        progressDismissAnimation.setFillAfter(true);
        progressDismissAnimation.setDuration(300);
        progressDismissAnimation.setInterpolator(new AccelerateInterpolator());
        progressDismissAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null)
                    listener.OnProgressEnded();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Passing false lets each child keep its own interpolator instead of sharing one from the
        // set.
        animationProgressStart = new AnimationSet(false);

        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setInterpolator(new LinearOutSlowInInterpolator());
        scaleAnimation.setDuration(300);
        scaleAnimation.setFillAfter(true);

        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // The 300 ms offset lets the spin begin once the 300 ms scale-in is done; each full turn
        // then takes 1200 ms and restarts without end.
        rotateAnimation.setStartOffset(300);
        rotateAnimation.setDuration(1200);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        animationProgressStart.addAnimation(scaleAnimation);
        animationProgressStart.addAnimation(rotateAnimation);
    }

    public ProgressX(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void showProgress() {
        setVisibility(VISIBLE);
    }

    public void showAndStartProgress() {
        setVisibility(VISIBLE);
        // Only the outline is animated, so the letter stays still while the ring around it scales
        // in and spins.
        progressOutline.startAnimation(animationProgressStart);
    }

    public void dismissProgress() {
        setVisibility(GONE);
    }

    public interface ProgressListener {
        void OnProgressEnded();
    }
}
