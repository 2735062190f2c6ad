/*
 * Shows the booking route on a Leaflet map that runs in a WebView loaded from a bundled HTML page,
 * and keeps the pickup, dropoff, via and driver markers in step with the rest of the app. Booking
 * changes arrive as EventBus events and NotificationCenter broadcasts. Each handler updates the
 * stored checkpoints or driver list and then calls drawMarkers, which clears every marker and
 * redraws it from that state. The page's script calls back through the methods exposed under the
 * name app, for map drags, pin moves and driver detail requests. The first draw waits for the page
 * to finish loading, and cleanUp ends both kinds of subscription.
 */
package driver.insoftdev.androidpassenger.managers;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.model.DriverToCar;
import driver.insoftdev.androidpassenger.model.ServerDistance;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.util.ArrayList;

import org.json.JSONObject;

public class MapManagerLeaflet extends MapManager {
    /**
     * Holds the via stops, matched by their index field. It is null until a via structure event
     * supplies a list, and resetToDefaults sets it back to null; while it is null, single via
     * updates from booking data are dropped.
     */
    private ArrayList<RouteCheckpoint> viaAddresses;
    private RouteCheckpoint pickupAddress;
    private RouteCheckpoint dropoffAddress;
    /**
     * When false, zoomMapToCoord does nothing, so booking changes redraw the markers without
     * moving the map. The first centring in setupMap ignores this flag.
     */
    private boolean autoZoomEnabled = true;
    private static final String separator = "@";
    private WebView webView;
    private LeafletWrapper leafletMap;
    private Context context;
    /**
     * Holds the last driver list received. drawMarkers draws it, and getDriverDetails looks up
     * driver ids in it.
     */
    private ArrayList<DriverToCar> driversToDisplay;
    private ProgressDialog progressDialog;
    private BroadcastReceiver logoutReceiver;
    private BroadcastReceiver startedPostingReceiver;
    private BroadcastReceiver finishedPostingReceiver;
    private BroadcastReceiver startedPriceRequest;
    private BroadcastReceiver nearbyDriversReceiver;
    private BroadcastReceiver nearbyDriverAvailable;

    /**
     * Builds the WebView, adds it to fill mainView, asks for nearby drivers and subscribes to
     * events. Marker drawing waits for the page, because setupMap runs from onPageFinished.
     */
    public MapManagerLeaflet(Context context, RelativeLayout mainView) {
        this.context = context;

        webView = new WebView(AppSettings.getDefaultContext());
        webView.setScrollContainer(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                setupMap();
            }

        });
        webView.getSettings().setJavaScriptEnabled(true);

        // The bridge is registered before loadUrl, so the page's script can reach the methods
        // marked JavascriptInterface under the name app as soon as it runs.
        webView.addJavascriptInterface(this, "app");
        leafletMap = new LeafletWrapper(webView);
        webView.loadUrl("file:///android_asset/leaflet-mobile.html");

        progressDialog = new ProgressDialog(AppSettings.getDefaultContext());
        progressDialog.setMessage(LocalizationManager.getLocalizedStringCapitalized(R.string.loading));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainView.addView(webView, params);

        // The fetch is asynchronous, and a null result leaves the driver list unset. setupMap
        // redraws from the stored list, so a result that comes early is still shown once the page
        // loads.
        AccountManager.getInstance().getNearbyDriversWithCompletionBlock(new ObjectCallback() {
            @Override
            public void onComplete(String errorString, Object object) {
                if (object != null) {
                    displayNearbyDrivers((ArrayList) object);
                }
            }
        });


        setNotificationListeners();
    }

    /**
     * From JavaScript
     */
    @JavascriptInterface
    public void logMessage(String message) {
        Log.w("LeafletLog", message);
        GlobalNotifier.displayInfoMessage(message);
    }

    @JavascriptInterface
    public void mapDragStarted() {
        NotificationCenter.postNotification(NotificationCenter.CSMapManagerUserInteractionStarted);
    }

    @JavascriptInterface
    public void mapDragEnded() {
        NotificationCenter.postNotification(NotificationCenter.CSMapManagerUserInteractionEnded);
    }

    @JavascriptInterface
    public void mapPinDragged(String lat, String lng, int type, int index) {
        String trueType = null;
        if (type == 1) trueType = "Pickup";
        else if (type == 2) trueType = "Dropoff";
        else if (type == 3) trueType = "Via";

        if (trueType != null) {
            LatLng position = null;
            // If the latitude or longitude fails to parse, position stays null and the drag is
            // dropped without notice.
            try {
                position = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
            } catch (Exception e) {

            }

            if (position != null) {
                // The new checkpoint carries only coordinates, with an empty address, and it
                // replaces the stored one outright. A pickup's popup message is therefore lost.
                RouteCheckpoint checkpoint = new RouteCheckpoint();
                checkpoint.lat = "" + position.latitude;
                checkpoint.lng = "" + position.longitude;
                checkpoint.coords = new Location("");
                checkpoint.coords.setLatitude(position.latitude);
                checkpoint.coords.setLongitude(position.longitude);
                checkpoint.address = "";
                checkpoint.index = index;

                if (trueType.equals("Pickup")) pickupAddress = checkpoint;
                else if (trueType.equals("Dropoff")) dropoffAddress = checkpoint;
                else if (trueType.equals("Via")) {
                    // The last via with the same index is removed and the new one is appended, so
                    // a dragged via moves to the end of the list. For example, vias with indexes
                    // 1, 2, 3 become 2, 3, 1 after via 1 is dragged. This branch reads
                    // viaAddresses, so a via drag expects that list to be set.
                    RouteCheckpoint toReplace = null;
                    for (RouteCheckpoint routeCheckpoint : viaAddresses) {
                        if (routeCheckpoint.index == checkpoint.index) toReplace = routeCheckpoint;
                    }
                    if (toReplace != null) viaAddresses.remove(toReplace);
                    viaAddresses.add(checkpoint);
                }
                // Passes the parsed position, the type name and the index on to onRoutePinDragged.
                // No markers are redrawn here.
                onRoutePinDragged(position, trueType, index);
            }
        }
    }

    @JavascriptInterface
    public void mapLongPress() {
        Log.i("MapManager", "LongPress");
    }

    @JavascriptInterface
    public void getDriverDetails(String id_driver_to_car, final String callback) {
        DriverToCar driverToCar = null;
        for (DriverToCar someDriverToCar : driversToDisplay) {
            if (someDriverToCar.id_driver_to_car.equals(id_driver_to_car)) {
                driverToCar = someDriverToCar;
                break;
            }
        }

        if (driverToCar != null) {
            AccountManager.getInstance().getDriverProfile(driverToCar, new ObjectCallback() {
                @Override
                public void onComplete(String errorString, Object object) {
                    // Any error yields an empty JSON object, "{}", so the page callback always
                    // gets text it can parse.
                    String driverJsonString = new JSONObject().toString();
                    if (errorString.equals(SQError.NoErr)) {
                        driverJsonString = new Gson().toJson(object);
                    }
                    leafletMap.callJavaScriptFunction(callback, driverJsonString);
                }
            });
        }
    }

    /**
     * Registers this object with EventBus, which sends each event to the onEvent overload that
     * matches its type, and ties each broadcast to its handler. The constructor calls this once,
     * and cleanUp undoes every registration.
     */
    public void setNotificationListeners() {
        //EventBus
        EventBus.getDefault().register(this);

        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cleanUp();
            }
        };
        startedPostingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

            }
        };
        finishedPostingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

            }
        };

        // A new price request clears the drawn route; the ServerDistance handler draws the next
        // one.
        startedPriceRequest = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                removeCurrentRoute();
            }
        };
        nearbyDriversReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                displayNearbyDrivers(AccountManager.getInstance().nearbyDrivers);
            }
        };

        // A missing or unparseable message extra yields null. displayNearestDriver treats null as
        // no driver and resets the pickup popup.
        nearbyDriverAvailable = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                JSONObject notification = null;
                if (intent.getStringExtra("message") != null) {
                    try {
                        notification = new JSONObject(intent.getStringExtra("message"));
                    } catch (Exception e) {

                    }
                }
                displayNearestDriver(notification);
            }
        };

        NotificationCenter.registerReceiver(logoutReceiver, NotificationCenter.CSNotificationAccountManagerLogout);
        NotificationCenter.registerReceiver(startedPostingReceiver, NotificationCenter.CSBookingManagerPostingStarted);
        NotificationCenter.registerReceiver(finishedPostingReceiver, NotificationCenter.CSBookingManagerPostingFinished);
        NotificationCenter.registerReceiver(startedPriceRequest, NotificationCenter.CSBookingManagerStartedPriceRequest);
        NotificationCenter.registerReceiver(nearbyDriversReceiver, NotificationCenter.CSNotificationAccountManagerNearbyDrivers);
        NotificationCenter.registerReceiver(nearbyDriverAvailable, NotificationCenter.CSAccountManagerNearestDriver);
    }

    /**
     * Runs when the page finishes loading. It centres on the last known device location, if there
     * is one, whatever the auto zoom setting, and then draws all stored markers.
     */
    private void setupMap() {
        if (GPSManager.lastKnownDeviceLocation != null) {
            leafletMap.zoomToPosition(GPSManager.lastKnownDeviceLocation.getLatitude(), GPSManager.lastKnownDeviceLocation.getLongitude());
        }
        drawMarkers();
    }

    /**
     * Setting leafletMap to null turns drawMarkers into a no-op, so broadcasts that arrive during
     * teardown draw nothing.
     */
    @Override
    public void cleanUp() {
        leafletMap = null;
        webView = null;

        EventBus.getDefault().unregister(this);
        NotificationCenter.unregisterReceiver(logoutReceiver);
        NotificationCenter.unregisterReceiver(startedPostingReceiver);
        NotificationCenter.unregisterReceiver(finishedPostingReceiver);
        NotificationCenter.unregisterReceiver(startedPriceRequest);
        NotificationCenter.unregisterReceiver(nearbyDriversReceiver);
        NotificationCenter.unregisterReceiver(nearbyDriverAvailable);
    }

    @Override
    public void resetToDefaults() {
        pickupAddress = dropoffAddress = null; viaAddresses = null;
        leafletMap.removeMarkers();
        leafletMap.removePolygons();
        leafletMap.removePolylines();
    }

    /**
     * EventBus handler for booking data changes; ignores data coming from source 1.
     * Data type 2 with no data means the dropoff address was removed.
     */
    public void onEvent(BookingDataHolder event) {
        // Source 2 is filtered later, in setBookingDataFromNotification. From that source, only
        // the dropoff removal case reaches the map.
        if (event.dataSource != 1) {
            if (event.dataType == 2 && event.data == null) {
                removeDropoffAddress();
            } else {
                setBookingDataFromNotification(event);
            }
        }
    }

    /**
     * EventBus handler for a computed route; long routes are not drawn.
     */
    public void onEvent(ServerDistance event) {
        // The old route is removed even when the new one is not drawn. A route of 600 or more
        // points leaves the map with no route, while one of 599 points is drawn in red.
        removeCurrentRoute();

        if (event.routePoints.size() < 600)
            leafletMap.addPolylines(event.routePoints, "#ff0000");
    }

    public void onEvent(BookingDataViaStructure event) {
        // Via list replacements from source 1 are ignored, as they are for single booking events.
        if (event.dataSource != 1) {
            restructurateViaAddresses((ArrayList) event.data);
        }
    }

    /**
     * After the dropoff is cleared, this recentres on the pickup if one is set, subject to auto
     * zoom.
     */
    private void removeDropoffAddress() {
        dropoffAddress = null;
        drawMarkers();

        if (pickupAddress != null) {
            zoomMapToCoord(Double.parseDouble(pickupAddress.lat), Double.parseDouble(pickupAddress.lng));
        }
    }

    private void removeCurrentRoute() {
        leafletMap.removePolylines();
    }

    /**
     * Keeps a reference to the list that came with the event, not a copy, and then redraws.
     */
    private void restructurateViaAddresses(ArrayList<RouteCheckpoint> viaAddresses) {
        this.viaAddresses = viaAddresses;
        drawMarkers();
    }

    // Data type 0 is pickup, 1 is via, 2 is dropoff
    private void setBookingDataFromNotification(BookingDataHolder notification) {
        if (notification.dataSource != 2) {
            if (notification.dataType == 0) {
                pickupAddress = (RouteCheckpoint) notification.data;
                zoomMapToCoord(Double.parseDouble(pickupAddress.lat), Double.parseDouble(pickupAddress.lng));
            } else if (notification.dataType == 2) {
                dropoffAddress = (RouteCheckpoint) notification.data;
                zoomMapToCoord(Double.parseDouble(dropoffAddress.lat), Double.parseDouble(dropoffAddress.lng));
            } else if (notification.dataType == 1) {
                // A via with a matching index is replaced in its current position, unlike after a
                // drag, which moves it to the end. A via with no match is appended.
                if(viaAddresses != null) {
                    RouteCheckpoint newVia = (RouteCheckpoint) notification.data;
                    RouteCheckpoint toReplace = null;
                    for (RouteCheckpoint viaAddress : viaAddresses) {
                        if (viaAddress.index == newVia.index) {
                            toReplace = viaAddress;
                        }
                    }
                    if (toReplace != null) {
                        viaAddresses.set(viaAddresses.indexOf(toReplace), newVia);
                    } else {
                        viaAddresses.add(newVia);
                    }
                    zoomMapToCoord(Double.parseDouble(newVia.lat), Double.parseDouble(newVia.lng));
                }
            }
            // Runs for every data type, including any code other than 0, 1 and 2 that changed no
            // state.
            drawMarkers();
        }
    }

    /**
     * Builds an ETA popup for the pickup pin from the distance in the notification. It needs both
     * a driver object and a non-empty distance. For example, if getMinutesFromDistance returns 5,
     * the popup reads the localized pickup-can-be-done-in text, then 5, then the localized minutes
     * text. A null notification instead resets an earlier popup to the plain pickup label.
     */
    private void displayNearestDriver(JSONObject notification) {
        if (notification != null) {
            JSONObject driverDict = notification.optJSONObject("driver");
            String distance = notification.optString("distance", "");

            if (driverDict != null && !distance.equals("")) {
                long time = Utilities.getMinutesFromDistance(Double.parseDouble(distance));
                String driverEtaString = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.pickup_can_be_done_in) + " " + time + " " + LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.minutes);
                if (pickupAddress != null) {
                    pickupAddress.annotationPopupMessage = driverEtaString;
                }
                drawMarkers();
            }
        } else if (pickupAddress != null && pickupAddress.annotationPopupMessage != null) {
            pickupAddress.annotationPopupMessage = LocalizationManager.getLocalizedStringCapitalized(R.string.pickup);
            drawMarkers();
        }
    }

    private void displayNearbyDrivers(ArrayList<DriverToCar> drivers) {
        driversToDisplay = drivers;
        drawMarkers();
    }

    /**
     * Clears every marker and redraws them all from the stored state, so callers only update
     * fields and then call this. Marker type codes are 1 for pickup, 2 for dropoff, 3 for via
     * (with its index), and 4 or 5 for drivers; pickup and dropoff pass index 0.
     */
    private void drawMarkers() {
        if (leafletMap != null) {
            leafletMap.removeMarkers();

            if (pickupAddress != null) {
                leafletMap.addMarker(
                        Double.parseDouble(pickupAddress.lat), Double.parseDouble(pickupAddress.lng),
                        1, 0, pickupAddress.annotationPopupMessage == null ? LocalizationManager.getLocalizedStringCapitalized(R.string.pickup) : pickupAddress.annotationPopupMessage);
            }

            if (dropoffAddress != null) {
                leafletMap.addMarker(
                        Double.parseDouble(dropoffAddress.lat), Double.parseDouble(dropoffAddress.lng),
                        2, 0, LocalizationManager.getLocalizedStringCapitalized(R.string.dropoff));
            }

            if (viaAddresses != null) {
                for (RouteCheckpoint viaAddress : viaAddresses) {
                    // A via whose geo point has a latitude or longitude of exactly 0.0 is skipped,
                    // so a via that lies exactly on either zero line is not drawn.
                    if(viaAddress.getGeoPoint().latitude != 0.0 && viaAddress.getGeoPoint().longitude != 0.0) {
                        leafletMap.addMarker(
                                Double.parseDouble(viaAddress.lat), Double.parseDouble(viaAddress.lng),
                                3, viaAddress.index, LocalizationManager.getLocalizedStringCapitalized(R.string.via));
                    }
                }
            }

            if (driversToDisplay != null) {
                for (DriverToCar driverToCar : driversToDisplay) {
                    // A driver is skipped unless both coordinates are present and non-empty.
                    if (driverToCar.lat != null && !driverToCar.lat.equals("") && driverToCar.lng != null && !driverToCar.lng.equals("")) {
                        // Drivers that are offline, unavailable or inactive get a different marker
                        int markerType = 4;
                        // For example, online "1", available "0" and status "1" gives type 5.
                        if (driverToCar.online.equals("0") || driverToCar.available.equals("0") || driverToCar.status.equals("0")) {
                            markerType = 5;
                        }
                        leafletMap.addDriverMarker(Double.parseDouble(driverToCar.lat), Double.parseDouble(driverToCar.lng), markerType, driverToCar.id_driver_to_car);
                    }
                }
            }
        }

    }

    @Override
    public void setAutoZoom(boolean flag) {
        autoZoomEnabled = flag;
    }

    /**
     * Flips the flag and tells the user the new state; setAutoZoom changes the flag without any
     * message.
     */
    public void toggleAutoZoom() {
        if (autoZoomEnabled) {
            autoZoomEnabled = false;
            GlobalNotifier.displayInfoMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.auto_zoom_disabled));
        } else {
            autoZoomEnabled = true;
            GlobalNotifier.displayInfoMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.auto_zoom_enabled));
        }
    }

    /**
     * Moves the map only when auto zoom is on. Both the booking data handler and dropoff removal
     * go through here.
     */
    public void zoomMapToCoord(double lat, double lng) {
        if (autoZoomEnabled) {
            leafletMap.zoomToPosition(lat, lng);
        }
    }
}
