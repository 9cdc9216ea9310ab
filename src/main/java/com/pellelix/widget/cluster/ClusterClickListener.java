/*
 * Click callback that receives a Marker and a list of ClusterItem values.
 */
package com.pellelix.widget.cluster;

import com.amap.api.maps.model.Marker;

import java.util.List;

public interface ClusterClickListener {

    void onClick(Marker marker, List<ClusterItem> clusterItems);
}
