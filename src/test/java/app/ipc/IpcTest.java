/*
 * Robolectric tests of the binder layer and its neighbours. An EchoStub (a RemoteStub) is called
 * in-process through an EchoProxy (a RemoteProxy), checking that transaction codes and the one-way
 * flag arrive, that a remote exception comes back as itself, and that a proxy with another
 * interface descriptor is refused. A receiver registered through ReceiverCompat must get a
 * broadcast, and the feature tables must hold their named, versioned features.
 */
package app.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IpcTest {
    private static final String DESCRIPTOR = "app.ipc.Echo";

    /** The remote side: keeps each call's code and string; code 9 answers with an exception. */
    static final class EchoStub extends RemoteStub {
        final List<String> calls = new ArrayList<>();

        EchoStub() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
            // The entry joins code, string and flags, so a blocking call records flags 0 and a
            // one-way call records 1, IBinder.FLAG_ONEWAY, as in "7:one-way:1".
            calls.add(code + ":" + data.readString() + ":" + flags);
            // reply can be null, so only a present reply is written to.
            if (reply != null) {
                // Parcel.writeException stores the IllegalStateException and its message in the
                // reply; the test expects the proxy's caller to get that same type and message
                // back.
                if (code == 9) reply.writeException(new IllegalStateException("refused"));
                else reply.writeNoException();
            }
            // Returning true reports every code as handled.
            return true;
        }
    }

    static final class EchoProxy extends RemoteProxy {
        EchoProxy(IBinder binder, String descriptor) {
            super(binder, descriptor);
        }

        void send(int code, String text, boolean oneWay) {
            // dispatchTransaction reads exactly one string from data, so the payload is that one
            // string after whatever obtainRequest puts ahead of it.
            Parcel request = obtainRequest();
            request.writeString(text);
            if (oneWay) transactOneWay(code, request);
            else transactForResult(code, request);
        }
    }

    @Test
    public void proxyCallsStubWithItsCodesAndRethrowsItsException() {
        EchoStub stub = new EchoStub();
        // The stub itself serves as the IBinder, so each transaction runs on this thread and calls
        // is filled before the asserts read it.
        EchoProxy proxy = new EchoProxy(stub, DESCRIPTOR);
        proxy.send(5, "blocking", false);
        proxy.send(7, "one-way", true);
        assertEquals(List.of("5:blocking:0", "7:one-way:1"), stub.calls);
        try {
            proxy.send(9, "fails", false);
            fail("the stub's exception was not rethrown");
        } catch (IllegalStateException expected) {
            assertEquals("refused", expected.getMessage());
        }
    }

    @Test
    public void wrongInterfaceTokenIsRefused() {
        EchoStub stub = new EchoStub();
        try {
            // A proxy built with another descriptor must get a SecurityException before
            // dispatchTransaction runs, which the still-empty calls list proves.
            new EchoProxy(stub, "app.ipc.Other").send(5, "intruder", false);
            fail("a call with another token got through");
        } catch (SecurityException expected) {
            assertTrue(stub.calls.isEmpty());
        }
    }

    @Test
    public void registeredReceiverReceives() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> received = new ArrayList<>();
        ReceiverCompat.registerReceiverCompat(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("app.ipc.PING"));
        context.sendBroadcast(new Intent("app.ipc.PING"));
        // Robolectric queues broadcast delivery on the main looper; idling it runs onReceive
        // before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("app.ipc.PING"), received);
    }

    @Test
    public void featureListsHoldTheirFeatures() {
        // The first module-install feature is named "moduleinstall" at version 7, and the
        // telemetry table holds only CLIENT_TELEMETRY.
        assertEquals("moduleinstall", ModuleInstallFeatures.ALL_FEATURES[0].getName());
        assertEquals(7L, ModuleInstallFeatures.ALL_FEATURES[0].getVersion());
        assertEquals("CLIENT_TELEMETRY", TelemetryFeatures.ALL_FEATURES[0].getName());
        assertEquals(1, TelemetryFeatures.ALL_FEATURES.length);
    }
}
