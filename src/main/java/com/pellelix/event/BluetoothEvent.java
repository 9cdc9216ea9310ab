/*
 * Declares an empty event class with no fields or methods.
 */
package com.pellelix.event;

public class BluetoothEvent {

}
