// Stand-in name: AndroidX's Lifecycle, as the code calls it (androidx.lifecycle.i_2).
package androidx.lifecycle

typealias i_2 = Lifecycle
