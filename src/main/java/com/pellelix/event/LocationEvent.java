package com.pellelix.event;

/**
 * 地理位置
 */

public class LocationEvent {

}
