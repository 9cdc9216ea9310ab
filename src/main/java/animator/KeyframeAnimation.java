package animator;

/**
 * The animation an AnimatableValueCallback is attached to through setAnimation.
 */
public interface KeyframeAnimation {
}
