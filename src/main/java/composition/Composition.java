package composition;

/**
 * The animation a Keyframe belongs to: its first frame and its length in frames, from which the
 * keyframe's start and end progress are worked out.
 */
public interface Composition {
    float getStartFrame();

    float getDurationFrames();
}
