/*
 * Empty abstract class with no members that subclasses could inherit.
 */
package com.quatavio.modules.pay.paylib.ali;

public abstract class AliPayBase {
}
