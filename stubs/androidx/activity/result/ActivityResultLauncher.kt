// Stands in for androidx.activity.result.ActivityResultLauncher (androidx.activity:activity).
package androidx.activity.result

abstract class ActivityResultLauncher<I> {
    /** Starts the request; the result goes to the callback given at registration. */
    abstract fun launch(input: I)
}
