// Stands in for androidx.activity.result.contract.ActivityResultContracts (androidx.activity:activity).
package androidx.activity.result.contract

class ActivityResultContracts private constructor() {
    /** Asks for one runtime permission; the result is true when it was granted. */
    class RequestPermission
}
