// Stand-in for androidx.activity's ActivityResultCallback: receives a launcher's answer.
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
