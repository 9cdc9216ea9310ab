/*
 * Describes one keyframe segment: start and end values, the frame range they span, and either one
 * interpolator or separate X and Y ones. Frames become 0..1 progress against the owning
 * composition, cached on first use; with no composition the segment spans 0 to 1. Numeric values
 * can be unboxed once and cached as float or int.
 */
package animation;

import android.graphics.PointF;
import android.view.animation.Interpolator;

import composition.Composition;

public class Keyframe {
    private final Composition composition;
    public final Object startValue;
    public Object endValue;
    public final Interpolator interpolator;
    public final Interpolator interpolatorX;
    public final Interpolator interpolatorY;


    public final float startFrame;
    public Float endFrame;

    /**
     * Float.MIN_VALUE, the smallest positive float, marks a progress as not yet computed; a real
     * progress equal to it would just be recomputed on each call.
     */
    private float startProgress = Float.MIN_VALUE;
    private float endProgress= Float.MIN_VALUE;

    public Keyframe(
            Composition composition, Object startValue, Object endValue,
            Interpolator interpolator, float startFrame, Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.interpolatorX = null;
        this.interpolatorY = null;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }
    public Keyframe(
            Composition composition, Object startValue, Object endValue, Interpolator interpolatorX,  Interpolator interpolatorY,
            float startFrame, Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = null;
        this.interpolatorX = interpolatorX;
        this.interpolatorY = interpolatorY;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }
    protected Keyframe(
            Composition composition, Object startValue, Object endValue, Interpolator interpolator, Interpolator interpolatorX,  Interpolator interpolatorY,
            float startFrame, Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.interpolatorX = interpolatorX;
        this.interpolatorY = interpolatorY;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }
    /*
    *创建一个只有开始帧以及值的关键帧
    * */
    public Keyframe(Object startValue) {
        this.composition = null;
        this.startValue = startValue;
        this.endValue = startValue;
        this.interpolator = null;
        this.interpolatorX = null;
        this.interpolatorY = null;
        this.startFrame = Float.MIN_VALUE;
        this.endFrame = Float.MAX_VALUE;
    }
    /**
     * Builds a segment with no composition, so progress runs 0 to 1, and with no interpolators, so
     * isStatic is true; withValues uses it.
     */
    private Keyframe(Object startValue, Object endValue) {
        this.composition = null;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = null;
        this.interpolatorX = null;
        this.interpolatorY = null;
        this.startFrame = Float.MIN_VALUE;
        this.endFrame = Float.MAX_VALUE;
    }

    /**
     * The range is half-open: with start progress 0.2 and end progress 0.5, both 0.2 and 0.49 are
     * contained but 0.5 is not, so two adjacent keyframes never both claim their shared boundary.
     */
    public boolean containsProgress(float progress) {
        return progress >= getStartProgress() && progress < getEndProgress();
    }
    public Keyframe withValues(Object startValue, Object endValue) {
        return new Keyframe(startValue, endValue);
    }
    public float getEndProgress() {
        if (composition == null) {
            return 1f;
        }
        // Computed once; changing the public endFrame afterwards does not update the cached
        // result.
        if (this.endProgress == Float.MIN_VALUE) {
            if (endFrame == null) {
                endProgress = 1f;
            } else {
                // Example: composition starting at frame 0 with getDurationFrames 100, keyframe
                // frames 20 to 50: 30/100 = 0.3 added to start progress 0.2 gives end progress
                // 0.5.
                float durationFrames = endFrame - startFrame;
                double durationProgress = (double) durationFrames / composition.getDurationFrames();
                endProgress = (float) (getStartProgress() + durationProgress);
            }
        }
        return endProgress;
    }
    /**
     * The initial constant marks the cache as empty; a real value equal to it is simply converted
     * again on each call.
     */
    private float cachedStartValue = -3987645.8f;
    public float getCachedEndValue() {
        if (cachedEndValue==-3987645.8f){
            // Casting Object to float needs a Float, and the int casts below need an Integer:
            // other types throw ClassCastException and null throws NullPointerException.
            cachedEndValue= (float)endValue;
        }
        return cachedEndValue;
    }
    private int cachedEndValueInt = 784923401;
    public int getCachedEndValueInt() {
        if (cachedEndValueInt==784923401){
            cachedEndValueInt= (int) endValue;
        }
        return cachedEndValueInt;
    }
    public float getStartProgress() {
        if (composition == null) {
            return 0f;
        }

        if (startProgress == Float.MIN_VALUE) {
            // Offset from the composition's start frame divided by its duration: frame 20 with
            // getStartFrame 10 and getDurationFrames 100 gives 0.1.
            startProgress = (startFrame - composition.getStartFrame()) / composition.getDurationFrames();
        }
        return startProgress;
    }
    private float cachedEndValue = -3987645.8f;
    public float getCachedStartValue() {
        if (cachedStartValue == -3987645.8f) {
            cachedStartValue= (float)startValue;
        }
        return cachedStartValue;
    }
    private int cachedStartValueInt = 784923401;
    public int getCachedStartValueInt() {
        if (cachedStartValueInt==784923401){
            cachedStartValueInt= (int) startValue;
        }
        return cachedStartValueInt;
    }
    /**
     * True for the one- and two-argument constructors, and whenever the interpolators passed in
     * are all null.
     */
    public boolean isStatic() {
        return interpolator == null && interpolatorX == null && interpolatorY == null;
    }

    @Override public String toString() {
        return "Keyframe{" +
                "startValue=" + startValue +
                ", endValue=" + endValue +
                ", startFrame=" + startFrame +
                ", endFrame=" + endFrame +
                ", interpolator=" + interpolator +
                '}';
    }

    public PointF pathControl1 = null;
    public PointF pathControl2 = null;
}
