/*
 * Wraps a LinearLayout so that hiding it plays a fade first. The constructor reads the fade length
 * from layout attributes and loads the fade animation with hideListener attached. A
 * setVisibility(GONE) call only starts the fade and sets the hidden flag. When the fade ends,
 * hideListener calls setVisibility(GONE) again, and the flag lets that call reach the real hide.
 * Visibility is saved into SavedState and restored straight through the superclass, which skips
 * the fade.
 */
package com.elmezo.Baqarasudaysibedon;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300; // used when the attribute is not set
    /**
     * True from the moment a hide is requested, even while the fade is still running.
     */
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.SlidingPanel, 0, 0);
        // fadeDuration is the first attribute in the SlidingPanel styleable; 300 is the fallback
        // when the layout omits it.
        duration = attributes.getInt(R.styleable.SlidingPanel_fadeDuration, 300);
        attributes.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // Replaces any duration given in the fade animation resource.
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(hideListener);
    }

    @Override
    public void setVisibility(int visibility) {
        // Hiding runs the fade first; hideListener sets GONE once it ends.
        if (visibility == GONE && !hidden) {
            hidden = true;
            startAnimation(fadeAnimation);
            return;
        }
        hidden = visibility == GONE;
        if (!hidden && getAnimation() == fadeAnimation) {
            // Shown again while fading out: the fade is dropped without hiding the panel.
            fadeAnimation.setAnimationListener(null);
            clearAnimation();
            fadeAnimation.setAnimationListener(hideListener);
        }
        super.setVisibility(visibility);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.visibility = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState above.
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        hidden = saved.visibility == GONE;
        // Calls the superclass directly so that restoring GONE skips the fade.
        super.setVisibility(saved.visibility);
    }

    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
            // do nothing
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // hide the panel after the animation is complete
            setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
            // do nothing
        }
    };

    static class SavedState extends View.BaseSavedState {
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Fields are written in the same order the Parcel constructor reads them back.
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
