/*
 * Groups map items into count markers by screen distance and redraws them whenever the camera
 * stops. The constructor copies the items, subscribes to camera and marker-click events, and
 * clusters once. assignClusters removes the previous markers and projects each item to screen
 * pixels. Each item joins the first cluster whose first point is within clusterSize pixels, or
 * else starts a new cluster. One marker per cluster is then added with its Cluster object
 * attached. Clicks on those markers go to the ClusterClickListener, and onDestroy undoes the
 * subscriptions and markers.
 */
package com.pellelix.widget.cluster;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * 点聚合：屏幕上相距不超过 clusterSize 像素的点合成一个标记，标记上显示点数；
 * 每次相机停止移动后重新聚合，点击标记回调 ClusterClickListener。
 */
public class ClusterOverlay implements AMap.OnCameraChangeListener, AMap.OnMarkerClickListener {

    private final AMap mAMap;
    private final Context mContext;
    /**
     * The overlay's own copy of the items, so later changes to the caller's list are not seen
     * here.
     */
    private final List<ClusterItem> mClusterItems = new ArrayList<>();
    private final List<Cluster> mClusters = new ArrayList<>();
    /**
     * Markers currently on the map, one per cluster, kept so they can be removed before the next
     * pass.
     */
    private final List<Marker> mMarkers = new ArrayList<>();
    /**
     * Pixel radius for joining a cluster, compared with the straight-line screen distance.
     */
    private final int mClusterSize;
    private ClusterClickListener mClusterClickListener;

    public ClusterOverlay(AMap amap, List<ClusterItem> clusterItems, int clusterSize, Context context) {
        mAMap = amap;
        mContext = context;
        mClusterSize = clusterSize;
        if (clusterItems != null) {
            mClusterItems.addAll(clusterItems);
        }
        amap.addOnCameraChangeListener(this);
        amap.addOnMarkerClickListener(this);
        // Clusters using the camera as it is now; later camera stops are handled by the listener
        // registered just above.
        assignClusters();
    }

    public void setOnClusterClickListener(ClusterClickListener clusterClickListener) {
        mClusterClickListener = clusterClickListener;
    }

    /**
     * Removes the cluster markers and stops listening to the map.
     */
    public void onDestroy() {
        mAMap.removeOnCameraChangeListener(this);
        mAMap.removeOnMarkerClickListener(this);
        clearMarkers();
        mClusters.clear();
        mClusterItems.clear();
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Re-clustering waits until the camera settles; onCameraChange does nothing, so markers
        // stay as they are during a zoom or pan.
        assignClusters();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Object object = marker.getObject();
        if (!(object instanceof Cluster)) {
            // Not one of ours: left to the other listeners.
            return false;
        }
        if (mClusterClickListener != null) {
            mClusterClickListener.onClick(marker, ((Cluster) object).items);
        }
        // Returning true marks the click as handled for cluster markers.
        return true;
    }

    /**
     * Items without a position are left out.
     */
    private void assignClusters() {
        // Old markers and clusters must go first; otherwise each camera stop would add a new set
        // on top of the old ones.
        clearMarkers();
        mClusters.clear();
        for (ClusterItem item : mClusterItems) {
            LatLng position = item.getPosition();
            if (position == null) {
                continue;
            }
            // Distances are measured in screen pixels, so the same items merge when zoomed out and
            // split when zoomed in.
            Point point = mAMap.getProjection().toScreenLocation(position);
            // Example with clusterSize 100: items at pixels (0,0), (60,80) and (150,0). The second
            // is exactly 100 from the first and joins it; the third is 150 away and starts its own
            // cluster.
            Cluster cluster = findCluster(point);
            if (cluster == null) {
                cluster = new Cluster(position, point);
                mClusters.add(cluster);
            }
            cluster.items.add(item);
        }
        for (Cluster cluster : mClusters) {
            MarkerOptions options = new MarkerOptions()
                    .position(cluster.center)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromView(countView(cluster.items.size())));
            Marker marker = mAMap.addMarker(options);
            // This Cluster tag is how onMarkerClick recognises these markers and finds their
            // items.
            marker.setObject(cluster);
            mMarkers.add(marker);
        }
    }

    private Cluster findCluster(Point point) {
        for (Cluster cluster : mClusters) {
            double dx = point.x - cluster.point.x;
            double dy = point.y - cluster.point.y;
            // The test is inclusive and only against each cluster's first point, so two members
            // can be up to twice clusterSize apart. The first match in creation order wins, even
            // if a later cluster is nearer.
            if (Math.sqrt(dx * dx + dy * dy) <= mClusterSize) {
                return cluster;
            }
        }
        return null;
    }

    private TextView countView(int count) {
        TextView textView = new TextView(mContext);
        textView.setText(String.valueOf(count));
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        // Green box at alpha 200 of 255, so the map shows slightly through it.
        textView.setBackgroundColor(Color.argb(200, 44, 189, 38));
        textView.setPadding(16, 8, 16, 8);
        return textView;
    }

    private void clearMarkers() {
        for (Marker marker : mMarkers) {
            marker.remove();
        }
        mMarkers.clear();
    }

    /**
     * One marker's worth of items: the first item's position is the centre.
     */
    private static class Cluster {
        final LatLng center;
        final Point point;
        final List<ClusterItem> items = new ArrayList<>();

        /**
         * center and point both come from the item that started the cluster.
         */
        Cluster(LatLng center, Point point) {
            this.center = center;
            this.point = point;
        }
    }
}
