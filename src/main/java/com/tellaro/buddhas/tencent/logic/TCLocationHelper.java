package com.tellaro.buddhas.tencent.logic;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Locale;

/**
 * One-off location fix with the city or street it falls in, for the live room's place label and
 * the nearby/city pages.
 */
public class TCLocationHelper {

    /** Request code of the location permission request (see the callers' onRequestPermissionsResult). */
    public static final int REQUEST_LOCATION = 1;

    public interface OnLocationListener {
        /**
         * @param errorCode 0 with a place, -1 when no fix or no place could be had
         */
        void onLocationChanged(int errorCode, double latitude, double longitude, String address);
    }

    /**
     * True when location may be read; otherwise asks for it (REQUEST_LOCATION) and returns false.
     */
    public static boolean checkLocationPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        return false;
    }

    public static boolean getMyLocation(Fragment fragment, String prompt, OnLocationListener listener) {
        return fragment.getActivity() != null && getMyLocation(fragment.getActivity(), prompt, listener);
    }

    /**
     * Starts a one-off fix; the listener hears its result on the main thread. Returns false when
     * no fix can be started: location is switched off (the prompt then offers the settings) or
     * not permitted.
     */
    public static boolean getMyLocation(final Activity activity, String prompt, final OnLocationListener listener) {
        final LocationManager lm = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
        String provider = null;
        if (lm != null) {
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            } else if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            }
        }
        if (provider == null) {
            if (!activity.isFinishing()) {
                new AlertDialog.Builder(activity).setMessage(prompt)
                        .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                        .setNegativeButton("取消", null).show();
            }
            return false;
        }
        try {
            lm.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    resolveAddress(activity, location, listener);
                }

                @Override
                public void onStatusChanged(String p, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String p) {
                }

                @Override
                public void onProviderDisabled(String p) {
                    if (listener != null) listener.onLocationChanged(-1, 0, 0, "");
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            return false;
        }
        return true;
    }

    /**
     * Looks the place up off the main thread and reports back on it.
     */
    private static void resolveAddress(final Activity activity, final Location location, final OnLocationListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String place = "";
                try {
                    List<Address> list = new Geocoder(activity, Locale.CHINA).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (list != null && !list.isEmpty()) {
                        Address address = list.get(0);
                        place = address.getLocality() != null ? address.getLocality()
                                : address.getAdminArea() != null ? address.getAdminArea() : "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String result = place;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLocationChanged(result.isEmpty() ? -1 : 0, location.getLatitude(), location.getLongitude(), result);
                        }
                    }
                });
            }
        }).start();
    }
}
