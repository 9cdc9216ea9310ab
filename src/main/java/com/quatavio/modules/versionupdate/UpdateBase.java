/*
 * Empty abstract class with no members that subclasses could inherit.
 */
package com.quatavio.modules.versionupdate;

public abstract class UpdateBase {
}
