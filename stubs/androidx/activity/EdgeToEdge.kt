// Stands in for androidx.activity.enableEdgeToEdge (androidx.activity:activity).
package androidx.activity

/** Does nothing: the offscreen scene has no status or navigation bar to draw behind. */
fun ComponentActivity.enableEdgeToEdge() {}
