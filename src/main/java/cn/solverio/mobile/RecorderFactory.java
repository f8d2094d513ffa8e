/*
 * Uninstantiable holder whose one static method builds a MediaRecorder bound to the given Context.
 */
package cn.solverio.mobile;

import android.content.Context;
import android.media.MediaRecorder;

final class RecorderFactory {
    private RecorderFactory() {}

    /** The context-bound constructor exists only from API 31. */
    static MediaRecorder create(Context context) {
        return new MediaRecorder(context);
    }
}
