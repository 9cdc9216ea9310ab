package com.altelin.maplib.api;

import com.altelin.maplib.entity.Location;

/**
 * Receives each successful fix that MapManager turns into a Location.
 */
public interface LocationListener {
    void onReceiveLocation(Location location);
}
