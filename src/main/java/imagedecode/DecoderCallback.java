package imagedecode;

/**
 * Set on a RegionDecoderFactory through setCallback.
 */
public interface DecoderCallback {
}
