/*
 * Supplies a value for an animated property: evaluate packs its seven arguments into one reused
 * KeyframeValues holder and passes it to getValue, which by default ignores it and returns the
 * value field, null unless given to the constructor.
 */
package animation;

import animator.KeyframeAnimation;

public class AnimatableValueCallback {
    private KeyframeAnimation animation;
    private final KeyframeValues valueHolder = new KeyframeValues();
    protected Object value = null;
    public AnimatableValueCallback() {
    }
    public AnimatableValueCallback(Object value) {
        this.value = value;
    }

    public Object getValue(KeyframeValues values) {
        return value;
    }


    public final Object evaluate(
            float startX, float startY,
            Object startValue, Object endValue,
            float endX,
            float endY,
            float rotation) {
        return getValue(valueHolder.set(startX,startY,startValue,endValue,endX,endY,rotation));
    }

    public final void setAnimation(KeyframeAnimation animation) {
        this.animation = animation;
    }
}
