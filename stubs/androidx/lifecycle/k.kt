// Stand-in name: AndroidX's LifecycleObserver, as the code calls it (androidx.lifecycle.k).
package androidx.lifecycle

typealias k = LifecycleObserver
