/*
 * Animates a view's layout height linearly from its height at construction to a target given in
 * dp. Each frame writes the layout params and requests layout; from 100 px to 300 px, an
 * interpolatedTime of 0.5 sets 200 px. The start is read in the constructor, so a view that has
 * not been laid out yet starts from a height of 0.
 */
package de.synevia.emotion_m25.helpers;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightResizeAnimation extends Animation {
        final int targetHeight;
        final int startHeight;

        View view;

        public HeightResizeAnimation(View view, int targetHeightDp) {
            this.view = view;
            this.targetHeight = (int) SizeHelpers.convertDpToPixel(targetHeightDp, view.getContext());
            this.startHeight = view.getHeight();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);

            view.getLayoutParams().height = newHeight;
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
}
