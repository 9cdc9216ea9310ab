/*
 * An item only has to report its position as a LatLng.
 */
package com.pellelix.widget.cluster;

import com.amap.api.maps.model.LatLng;

public interface ClusterItem {

    LatLng getPosition();
}
