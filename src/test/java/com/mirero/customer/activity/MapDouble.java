/*
 * Builds a real GoogleMap over delegates made with java.lang.reflect.Proxy, so map code runs
 * without Google Play services. Each addMarker call becomes a Pin with its own proxied marker
 * delegate that records tag, info-window and remove calls. Camera updates are recorded as text,
 * and polyline options are kept as they were passed. Every call the double does not handle gets a
 * zero-like default from none.
 */
package com.mirero.customer.activity;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzad;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays Google Play services' part (not on these machines) for the map screens: a GoogleMap whose delegate
 * records the markers, camera moves and polylines the code asks for. Marker calls go through play-services-maps
 * 18.0.x's internal marker interface (zzx: zzi position, zzh/zzx tag, zzB showInfoWindow, zzn remove).
 */
final class MapDouble {
    /**
     * One per addMarker call: position and icon presence are fixed when it is added, while tag,
     * infoShown and removed are changed through its marker delegate.
     */
    static final class Pin {
        final LatLng position;
        final boolean hasIcon;
        Object tag;
        boolean infoShown, removed;
        /** The marker the app got, for the test to tap. */
        Marker marker;

        Pin(LatLng position, boolean hasIcon) {
            this.position = position;
            this.hasIcon = hasIcon;
        }
    }

    /**
     * Removed pins stay in the list with removed set; shown() filters them out.
     */
    final List<Pin> pins = new ArrayList<>();
    /** Camera moves as "zoomTo [16.0]", "newLatLng [lat/lng: (1.0,2.0)]", "newLatLngBounds [LatLngBounds{..}, 200]". */
    final List<String> camera = new ArrayList<>();
    final List<PolylineOptions> polylines = new ArrayList<>();
    final GoogleMap map;

    MapDouble() {
        // Every CameraUpdateFactory call yields a wrapper around its method name and arguments;
        // for example, zoomTo(16f) gives "zoomTo [16.0]", which moveCamera later unwraps.
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class,
                (p, m, a) -> ObjectWrapper.wrap(m.getName() + " " + Arrays.toString(a))));
        // Icon descriptors wrap only the method name, so getIcon() is non-null exactly when the
        // app set an icon, and that is what hasIcon records.
        BitmapDescriptorFactory.zza(proxy(zzi.class, (p, m, a) -> ObjectWrapper.wrap(m.getName())));
        map = new GoogleMap(proxy(IGoogleMapDelegate.class, (p, m, a) -> {
            switch (m.getName()) {
                case "addMarker":
                    MarkerOptions options = (MarkerOptions) a[0];
                    Pin pin = new Pin(options.getPosition(), options.getIcon() != null);
                    pins.add(pin);
                    // The delegate closes over its own pin; GoogleMap gets it back and wraps it in
                    // its own Marker, while pin.marker is a second Marker over the same delegate
                    // for taps.
                    zzx delegate = proxy(zzx.class, (q, n, b) -> marker(pin, q, n, b));
                    pin.marker = new Marker(delegate);
                    return delegate;
                case "addPolyline":
                    polylines.add((PolylineOptions) a[0]);
                    return proxy(zzad.class, (q, n, b) -> none(n.getReturnType()));
                case "moveCamera":
                case "animateCamera":
                    // The argument carries the string made by the camera factory proxy, so both
                    // move and animate land in camera alike.
                    camera.add((String) ObjectWrapper.unwrap((IObjectWrapper) a[0]));
                    return null;
                case "getUiSettings":
                    return proxy(IUiSettingsDelegate.class, (q, n, b) -> none(n.getReturnType()));
                default:
                    // Needed because a proxy returning null for a primitive return type throws
                    // NullPointerException.
                    return none(m.getReturnType());
            }
        }));
    }

    /** The markers still on the map. */
    List<Pin> shown() {
        List<Pin> shown = new ArrayList<>();
        for (Pin pin : pins) if (!pin.removed) shown.add(pin);
        return shown;
    }

    String lastCamera() {
        return camera.get(camera.size() - 1);
    }

    /**
     * Dispatches on the method name as the handler sees it. zzg answers with the proxy's identity
     * hash and zzC with whether the argument is this same proxy, so the two agree with each other.
     */
    private static Object marker(Pin pin, Object self, Method m, Object[] a) {
        switch (m.getName()) {
            case "zzi": return pin.position;
            case "zzh": return ObjectWrapper.wrap(pin.tag);
            // The tag is stored unwrapped, as the plain object, and zzh wraps it again on the way
            // out.
            case "zzx": pin.tag = ObjectWrapper.unwrap((IObjectWrapper) a[0]); return null;
            case "zzB": pin.infoShown = true; return null;
            case "zzn": pin.removed = true; return null;
            case "zzg": return System.identityHashCode(self);
            case "zzC": return self == a[0];
            default: return none(m.getReturnType());
        }
    }

    /**
     * Only boolean, int and float get a zero value; every other type, void included, gets null.
     */
    private static Object none(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // A single-interface proxy from this class's loader; the cast holds because type is its
        // only interface.
        return (T) Proxy.newProxyInstance(MapDouble.class.getClassLoader(), new Class<?>[]{type}, handler);
    }
}
