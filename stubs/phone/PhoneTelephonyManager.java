package phone;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's telephony service, which Robolectric does not have. Not part of the
 * app: tests that screen calls register it with @Config(shadows = PhoneTelephonyManager.class).
 * TelephonyManager's hidden getITelephony, which CallReceiver reaches by reflection, hands back a
 * service that is also the app's ITelephony; it records each endCall and silenceRinger in calls.
 */
@Implements(TelephonyManager.class)
public class PhoneTelephonyManager extends ShadowTelephonyManager {

    public static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static Object getITelephony() throws ClassNotFoundException {
        ClassLoader loader = com.phone.internal.telephony.ITelephony.class.getClassLoader();
        Class<?>[] types = {com.phone.internal.telephony.ITelephony.class,
                Class.forName("com.android.internal.telephony.ITelephony", false, loader)};
        return Proxy.newProxyInstance(loader, types, (proxy, method, args) -> {
            calls.add(method.getName());
            return method.getReturnType() == boolean.class ? true : null;
        });
    }
}
