/*
 * Declares an empty abstract base type with no members, so it cannot be instantiated directly.
 */
package com.quatavio.components.qrcodeview.zxing.decoding;

public abstract class DecodingBase {

}
