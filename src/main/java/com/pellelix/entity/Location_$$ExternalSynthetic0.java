/*
 * Declares an empty public class with no fields or methods.
 */
package com.pellelix.entity;

public class Location_$$ExternalSynthetic0 {

}
