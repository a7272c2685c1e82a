/*
 * Stand-in for the map renderer of Google Maps, which needs Google Play services and is absent
 * here (MapView.getMapAsync never calls back). Builds a GoogleMap whose delegate answers the calls
 * the app makes: it keeps the markers added (with their positions), answers the visible region a
 * test sets and keeps the target of the last camera move; everything else does nothing. It also
 * installs such delegates behind BitmapDescriptorFactory and CameraUpdateFactory, which a map
 * would initialise.
 */
package de.synevia.emotion_m25.service;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class MapStandIn implements InvocationHandler {

    public final GoogleMap map;
    /** The markers on the map, in the order they were added. */
    public final List<Marker> markers = new ArrayList<>();
    /** The region the map shows; the test sets it. */
    public LatLngBounds visible;
    /** Target of the last camera move, or null. */
    public LatLng cameraTarget;

    public MapStandIn(LatLngBounds visible) throws Exception {
        this.visible = visible;
        map = new GoogleMap((IGoogleMapDelegate) proxy(IGoogleMapDelegate.class, this));
        for (Class<?> factory : new Class<?>[]{BitmapDescriptorFactory.class, CameraUpdateFactory.class}) {
            for (Method m : factory.getMethods()) {
                if (m.getName().equals("zza") && m.getParameterTypes().length == 1 && m.getParameterTypes()[0].isInterface())
                    m.invoke(null, proxy(m.getParameterTypes()[0], this));
            }
        }
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        if (args != null && args.length == 1 && args[0] instanceof MarkerOptions) {
            MarkerOptions options = (MarkerOptions) args[0];
            Object delegate = proxy(method.getReturnType(), new MarkerDelegate(options.getPosition(), "m" + markers.size()));
            markers.add((Marker) Marker.class.getConstructor(method.getReturnType()).newInstance(delegate));
            return delegate;
        }
        if (args != null && args.length == 1 && args[0] instanceof CameraPosition)
            cameraTarget = ((CameraPosition) args[0]).target;
        if (method.getName().equals("clear"))
            markers.clear();
        Class<?> r = method.getReturnType();
        if (r == VisibleRegion.class)
            return new VisibleRegion(visible.southwest, new LatLng(visible.southwest.latitude, visible.northeast.longitude),
                    new LatLng(visible.northeast.latitude, visible.southwest.longitude), visible.northeast, visible);
        if (r.isInterface())
            return proxy(r, this);
        return primitive(r, proxy, args);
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

    /** Answers a marker's calls: its position, its id for every text, equality by identity. */
    private static class MarkerDelegate implements InvocationHandler {
        private final LatLng position;
        private final String id;

        MarkerDelegate(LatLng position, String id) {
            this.position = position;
            this.id = id;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            Class<?> r = method.getReturnType();
            if (r == LatLng.class)
                return position;
            if (r == String.class)
                return id;
            return primitive(r, proxy, args);
        }
    }
}
