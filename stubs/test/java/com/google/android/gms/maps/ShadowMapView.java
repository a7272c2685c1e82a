/*
 * Stand-in for the Google Maps renderer (test path only): it lives in Google Play services, which
 * are absent here, so MapView never hands out a map. This Robolectric shadow of MapView (use it
 * with @Config(shadows = ShadowMapView.class)) answers getMapAsync on the main looper with a real
 * GoogleMap whose renderer delegate records each call in CALLS as {method name, arguments...}, so a
 * test reads what the app drew (addPolyline, addMarker, animateCamera, clear). It also keeps the
 * markers added (MARKERS, with their positions; clear empties it), answers the visible region a
 * test sets (visibleRegion) and keeps the target of the last camera position the app built
 * (cameraTarget). Camera updates and marker icons get such delegates too; their installers
 * (CameraUpdateFactory.zza, BitmapDescriptorFactory.zza) are the obfuscated names of
 * play-services-maps 20.1.0.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.internal.maps.zzaj;
import com.google.android.gms.internal.maps.zzk;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@Implements(MapView.class)
public class ShadowMapView extends ShadowViewGroup {

    public static final List<Object[]> CALLS = new ArrayList<>();
    /** The markers on the map, in the order they were added. */
    public static final List<Marker> MARKERS = new ArrayList<>();
    /** The region the map shows; the test sets it. */
    public static LatLngBounds visibleRegion;
    /** Target of the last camera position, or null. */
    public static LatLng cameraTarget;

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
        MARKERS.clear();
        visibleRegion = null;
        cameraTarget = null;
    }

    /**
     * A delegate that records its calls (if calls is given), keeps the markers and the camera target,
     * answers the visible region and answers interfaces with recorders.
     */
    private static <T> T recorder(Class<T> type, final List<Object[]> calls) {
        return proxy(type, (proxy, method, args) -> {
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
            Object arg = args != null && args.length == 1 ? args[0] : null;
            if (arg instanceof MarkerOptions) {
                zzaj marker = marker(((MarkerOptions) arg).getPosition(), "m" + MARKERS.size());
                MARKERS.add(new Marker(marker));
                return marker;
            }
            if (arg instanceof CameraPosition)
                cameraTarget = ((CameraPosition) arg).target;
            if (method.getName().equals("clear"))
                MARKERS.clear();
            Class<?> r = method.getReturnType();
            if (r == VisibleRegion.class && visibleRegion != null)
                return new VisibleRegion(visibleRegion.southwest, new LatLng(visibleRegion.southwest.latitude, visibleRegion.northeast.longitude),
                        new LatLng(visibleRegion.northeast.latitude, visibleRegion.southwest.longitude), visibleRegion.northeast, visibleRegion);
            if (r.isInterface())
                return recorder(r, null);
            return primitive(r, proxy, args);
        });
    }

    /** A marker's delegate: its position, its id for every text, equality by identity. */
    private static zzaj marker(LatLng position, String id) {
        return proxy(zzaj.class, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            return r == LatLng.class ? position : r == String.class ? id : primitive(r, proxy, args);
        });
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    private static Object primitive(Class<?> r, Object proxy, Object[] args) {
        if (r == boolean.class)
            return args != null && args.length == 1 && args[0] == proxy;
        if (r == int.class)
            return System.identityHashCode(proxy);
        if (r == float.class)
            return 0f;
        if (r == double.class)
            return 0d;
        if (r == long.class)
            return 0L;
        return null;
    }
}
