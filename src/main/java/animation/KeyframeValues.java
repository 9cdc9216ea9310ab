/*
 * Mutable holder for the seven arguments of one evaluation, the start and end points, start and
 * end values and a rotation, read back through getters.
 */
package animation;

public class KeyframeValues{
    private float startX;
    private float startY;

    private Object startValue;
    private Object endValue;
    private float endX;
    private float endY;
    private float rotation;

    public float getStartX() {
        return startX;
    }

    public float getStartY() {
        return startY;
    }

    public Object getStartValue() {
        return startValue;
    }

    public Object getEndValue() {
        return endValue;
    }
    public float getEndX() {
        return endX;
    }

    public float getEndY() {
        return endY;
    }

    public float getRotation() {
        return rotation;
    }

    /**
     * Overwrites every field and returns this, so a single instance can be reused per call; values
     * from an earlier call are lost.
     */
    public KeyframeValues set(float startX, float startY,Object startValue, Object endValue,float endX, float endY,  float rotation){
        this.startX=startX;
        this.startY=startY;
        this.startValue=startValue;
        this.endValue=endValue;
        this.endX=endX;
        this.endY=endY;

        this.rotation=rotation;
        return this;
    }

}
