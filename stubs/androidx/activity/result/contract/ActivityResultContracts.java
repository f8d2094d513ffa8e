// Stand-in for androidx.activity's ActivityResultContracts: the one contract used, asking for a runtime permission.
package androidx.activity.result.contract;

public final class ActivityResultContracts {
    private ActivityResultContracts() {}

    /** Input: the permission name; answer: whether it was granted. */
    public static final class RequestPermission {
    }
}
