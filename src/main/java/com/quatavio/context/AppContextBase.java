/*
 * Empty abstract base type; it declares no members for subclasses to inherit.
 */
package com.quatavio.context;

public abstract class AppContextBase {
}
