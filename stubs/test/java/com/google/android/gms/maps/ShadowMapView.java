package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.internal.maps.zzk;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps renderer (test path only): it lives in Google Play services, which
 * are absent here, so MapView never hands out a map. This Robolectric shadow of MapView (use it
 * with {@code @Config(shadows = ShadowMapView.class)}) answers getMapAsync on the main looper with
 * a real GoogleMap whose renderer delegate records each call in {@link #CALLS} as
 * {method name, arguments...}, so a test reads what the app drew (addPolyline, addMarker,
 * animateCamera, clear). Camera updates and marker icons get recording delegates too; their
 * installers (CameraUpdateFactory.zza, BitmapDescriptorFactory.zza) are the obfuscated names of
 * play-services-maps 20.1.0.
 */
@Implements(MapView.class)
public class ShadowMapView extends ShadowViewGroup {

    public static final List<Object[]> CALLS = new ArrayList<>();

    @Implementation
    protected void getMapAsync(final OnMapReadyCallback callback) {
        CameraUpdateFactory.zza(recorder(ICameraUpdateFactoryDelegate.class, null));
        BitmapDescriptorFactory.zza(recorder(zzk.class, null));
        final GoogleMap map = new GoogleMap(recorder(IGoogleMapDelegate.class, CALLS));
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** The names of the recorded calls, in order. */
    public static List<String> callNames() {
        List<String> names = new ArrayList<>();
        for (Object[] call : CALLS)
            names.add((String) call[0]);
        return names;
    }

    @Resetter
    public static void reset() {
        CALLS.clear();
    }

    /** A delegate that records its calls (if calls is given) and answers interfaces with recorders. */
    private static <T> T recorder(Class<T> type, final List<Object[]> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class)
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
            if (calls != null) {
                Object[] call = new Object[(args == null ? 0 : args.length) + 1];
                call[0] = method.getName();
                if (args != null)
                    System.arraycopy(args, 0, call, 1, args.length);
                calls.add(call);
            }
            Class<?> r = method.getReturnType();
            if (r.isInterface())
                return recorder(r, null);
            if (r == boolean.class)
                return false;
            if (r == float.class)
                return 0f;
            if (r == int.class)
                return 0;
            if (r == long.class)
                return 0L;
            if (r == double.class)
                return 0d;
            return null;
        }));
    }
}
