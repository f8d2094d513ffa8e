// Stand-in for the microphone (a device) under Robolectric, whose own MediaRecorder shadow writes no file and has no
// pause or resume. Registered for every run in robolectric.properties. Like a real recorder it creates its MPEG-4
// output on start() and, on stop(), has filled it with what the encoder made of the time it recorded: bit rate times
// recorded (not paused) time; stop() with nothing recorded throws, as a real one does.
package devices;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class MicrophoneRecorderShadow extends ShadowMediaRecorder {
    private String path;
    private int bitRate = 128_000;
    private long spanStartedAt = -1;
    private long recordedMs;

    @Implementation
    @Override
    protected void setOutputFile(String path) {
        super.setOutputFile(path);
        this.path = path;
    }

    @Implementation
    @Override
    protected void setAudioEncodingBitRate(int bitRate) {
        super.setAudioEncodingBitRate(bitRate);
        this.bitRate = bitRate;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        write(false, ByteBuffer.allocate(24).putInt(24).put("ftypM4A ".getBytes()).putInt(0).put("isomM4A ".getBytes()).array());
        recordedMs = 0;
        spanStartedAt = SystemClock.elapsedRealtime();
    }

    @Implementation
    protected void pause() {
        if (spanStartedAt < 0) throw new IllegalStateException("not recording");
        recordedMs += SystemClock.elapsedRealtime() - spanStartedAt;
        spanStartedAt = -1;
    }

    @Implementation
    protected void resume() {
        if (spanStartedAt < 0) spanStartedAt = SystemClock.elapsedRealtime();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        if (spanStartedAt >= 0) recordedMs += SystemClock.elapsedRealtime() - spanStartedAt;
        spanStartedAt = -1;
        int encoded = (int) (recordedMs * bitRate / 8000);
        if (encoded == 0) throw new RuntimeException("stop failed: no audio was recorded");
        // The mdat holds only zero bytes and no moov box follows, so unlike a real recorder's file
        // this one cannot be played or have its duration read.
        write(true, ByteBuffer.allocate(8 + encoded).putInt(8 + encoded).put("mdat".getBytes()).array());
    }

    private void write(boolean append, byte[] bytes) {
        try (FileOutputStream out = new FileOutputStream(path, append)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + path, e);
        }
    }
}
