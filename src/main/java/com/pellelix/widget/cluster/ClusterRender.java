/*
 * Supplies a Drawable for a given cluster count passed as an int.
 */
package com.pellelix.widget.cluster;

import android.graphics.drawable.Drawable;

public interface ClusterRender {

    Drawable getDrawAble(int clusterNum);
}
