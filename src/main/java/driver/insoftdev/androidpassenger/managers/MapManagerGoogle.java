/*
 * Shows a booking's route on a Google map and keeps the markers in step with the booking data.
 * Pickup, dropoff and via markers can come from a long press on the map, from booking events on
 * the EventBus, or from a pin drag. Nearby drivers come from the account manager, both at
 * construction and on later notifications. Every marker goes into one list and is keyed by
 * "type@index" to its map id, and lookups by type or index go through that key map. Route markers
 * also go into a second list that drives the automatic zoom. A server distance event replaces the
 * single red polyline.
 */
package driver.insoftdev.androidpassenger.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.greenrobot.event.EventBus;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.interfaces.StringBlock;
import driver.insoftdev.androidpassenger.model.DriverToCar;
import driver.insoftdev.androidpassenger.model.GeoPoint;
import driver.insoftdev.androidpassenger.model.MapCheckpoint;
import driver.insoftdev.androidpassenger.model.ServerDistance;
import driver.insoftdev.androidpassenger.model.SimpleCoord;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MapManagerGoogle extends MapManager {
	/**
	 * Joins a checkpoint type and its index into the key of mapMarkersIds, so Via with index 2
	 * becomes "Via@2"; a type that held "@" would split wrongly when read back.
	 */
	private final static String separator = "@";

    // Global vars
    private GoogleMap map;
    /**
     * Checked only by zoomToAnnotations(); the no-argument call that addMarker makes is skipped
     * while this is false.
     */
    private boolean autoZoomEnabled = true;
    private Context context;

    // Collections
    private ArrayList<Marker> mapMarkers = new ArrayList<Marker>();
    /**
     * Maps "type@index" keys to Marker ids; it is the only record of which checkpoint a marker
     * shows, so drag handling and every lookup by type depend on it.
     */
    private Map<String, String> mapMarkersIds = new HashMap<String, String>();
    /**
     * Holds the one route line from the last ServerDistance event, so a new route can remove the
     * old line before drawing.
     */
    private Polyline currentRoute;

    /**
     * Holds only the Pickup, Dropoff and Via markers, which are the points zoomToAnnotations()
     * fits the camera to; driver markers are left out so they don't widen the view.
     */
    private ArrayList<Marker> mapMarkersRoute = new ArrayList<Marker>();


    private MapView mapView;
    
    // Notification center vars
    private BroadcastReceiver logoutReceiver, startedPostingReceiver, finishedPostingReceiver, startedPriceRequest, nearbyDriversReceiver;

    /**
     * Builds the map manager and wires it up in one pass: long-press and drag listeners, a first
     * request for nearby drivers, and the event and notification listeners.
     */
    public MapManagerGoogle(MapView someMapView, Context someContext) {
    	this.context = someContext;
    	this.mapView = someMapView;
        map = someMapView.getMap();
        MapsInitializer.initialize(someContext);
        
        // Setting various listener stuff
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			
			@Override
			public void onMapLongClick(final LatLng someCoord) {
                // The three labels are kept so the picked entry can be matched by its text later,
                // not by its position in the list.
                final String pickup = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.pickup);
                final String dropoff = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.dropoff);
                final String via = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.via);
                
                final ArrayList<String> options = new ArrayList<String>(){
					private static final long serialVersionUID = 1L; {
                    add(pickup);
                    // When the taxi regime is forced, dropoff is left out of the list, so
                    // positions shift: with it off the list is [pickup, dropoff, via]; with it on
                    // it is [pickup, via] and index 1 means via.
                    if(AppSettings.getInstance().CSForceTaxiRegime == false)
                    	add(dropoff);
                    add(via);
                }};

                GlobalNotifier.displayListPicker(context, LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.add_route_checkpoint), options, new MapCallback() {
					
					@Override
					public void onComplete(String error, final Map map) {
						// Only a pick that finishes without error looks up the address; the
						// checkpoint is built inside the address callback, so it is only built
						// once an address string comes back.
						if(error.equals(SQError.NoErr)) {
							GPSManager.getAddress(someCoord, new StringBlock() {
								
								@Override
								public void onComplete(String someString) {
									// The picker reports the chosen row under "MapKeyIndex"; the
									// index is turned back into its label so the match below works
									// even when dropoff is missing.
									Integer optionId =  (Integer) map.get("MapKeyIndex");
		                            String option = options.get(optionId);
		                            
		                            RouteCheckpoint checkpoint = new RouteCheckpoint();
		                            checkpoint.address = someString;
		                            checkpoint.lat = "" + someCoord.latitude;
		                            checkpoint.lng = "" + someCoord.longitude;
		                            
		                            if(option.equals(pickup))
		                            	checkpoint.type = RouteCheckpoint.RouteCheckpointTypePickup;
		                            else if(option.equals(dropoff))
		                            	checkpoint.type = RouteCheckpoint.RouteCheckpointTypeDropoff;
		                            else if(option.equals(via)){
		                            	checkpoint.type = RouteCheckpoint.RouteCheckpointTypeVia;
		                            	// A new via gets the next free index, counted from the via
		                            	// markers on the map: with vias 0 and 1 shown, the new one
		                            	// becomes 2.
		                            	checkpoint.index = getMarkersForCheckpointType("Via").size();
		                            }

		                            // The marker is placed here first; the booking event is then
		                            // posted with 1 as its last argument, the same value that
		                            // onEvent(BookingDataHolder) skips.
		                            addMarker(new MapCheckpoint(checkpoint));
		                            EventBusManager.postNewBookingData(checkpoint, checkpoint.getEventDataType(), 1);
								}
							});
						}
					}
				});
			}
		});
        
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

            @Override
            public void onMarkerDragStart(Marker marker) {

            }

            @Override
            public void onMarkerDrag(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
            	// The marker's checkpoint type and index are read back from its "type@index" key;
            	// either one comes back as "Invalid" when the marker is not in mapMarkersIds.
            	String type = getMapCheckpointTypeForMarker(marker);
            	int index = -1;
            	String stringIndex = getMapCheckpointIndexForMarker(marker);
            	// An index that is not a number is marked "Invalid" so the drag is ignored, not
            	// reported with index -1.
            	try {
            		index = Integer.parseInt(stringIndex);
				} catch (Exception e) {
					stringIndex = "Invalid";
				}
            	
            	if(type.equals("Invalid") || stringIndex.equals("Invalid"))
            		return;
            	
            	// Only route markers report a drag, passing their new position, type and index;
            	// driver markers are not draggable and fall through.
            	if(type.equals("Pickup") || type.equals("Dropoff") || type.equals("Via")) 
            		onRoutePinDragged(marker.getPosition(), type, index);
            }

        });

        // Fetches nearby drivers once at start; after that, nearbyDriversReceiver refreshes them
        // from AccountManager's cached list.
        AccountManager.getInstance().getNearbyDriversWithCompletionBlock(new ObjectCallback() {

            @Override
            public void onComplete(String someError, Object someResult) {

                if (someResult != null)
                    displayNearbyDrivers((ArrayList<DriverToCar>) someResult);
            }
        });
        
        setNotificationListeners();
    }
    
    // <---------------------------- Notification listeners ---------------------------->
    public void setNotificationListeners() {
		// Registers for the onEvent methods below; cleanUp() must run later to unregister, or this
		// object stays subscribed after its map is gone.
		EventBus.getDefault().register(this);

		// Setting notification listeners
		logoutReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				cleanUp();
			}
		};

		startedPostingReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// All markers are locked while a booking is being posted, so the route can't be
				// changed in the middle of a post.
				for (Marker someMarker : mapMarkers)
					someMarker.setDraggable(false);
			}
		};

		finishedPostingReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Unlocks every marker when posting ends, including driver markers that addMarker
				// created as not draggable.
				for (Marker someMarker : mapMarkers)
					someMarker.setDraggable(true);
			}
		};

        startedPriceRequest = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A new price request takes the old route line off the map; the next
				// ServerDistance event draws the new one.
				if(currentRoute != null)
            		currentRoute.remove();
			}
		};
		
		nearbyDriversReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				displayNearbyDrivers(AccountManager.getInstance().nearbyDrivers);
			}
		};

		NotificationCenter.registerReceiver(logoutReceiver, NotificationCenter.CSNotificationAccountManagerLogout);
		NotificationCenter.registerReceiver(startedPostingReceiver, NotificationCenter.CSBookingManagerPostingStarted);
		NotificationCenter.registerReceiver(finishedPostingReceiver, NotificationCenter.CSBookingManagerPostingFinished);
		NotificationCenter.registerReceiver(startedPriceRequest, NotificationCenter.CSBookingManagerStartedPriceRequest);
		NotificationCenter.registerReceiver(nearbyDriversReceiver, NotificationCenter.CSNotificationAccountManagerNearbyDrivers);
	}

    /**
     * Runs on logout and when the map's screen is destroyed. Unregistering comes after the fields
     * are cleared, so events that are already queued may still reach this object.
     */
    @Override
    public void cleanUp() {
        mapView = null;
        map = null;
		mapMarkers.clear();
		currentRoute = null;

		EventBus.getDefault().unregister(this);
		NotificationCenter.unregisterReceiver(logoutReceiver);
		NotificationCenter.unregisterReceiver(startedPostingReceiver);
		NotificationCenter.unregisterReceiver(finishedPostingReceiver);
		NotificationCenter.unregisterReceiver(startedPriceRequest);
		NotificationCenter.unregisterReceiver(nearbyDriversReceiver);
	}
    
    /**
     * Clears the map back to an empty state by removing every marker (drivers too) and the route
     * line, and by emptying all three collections, so later type lookups find nothing.
     */
    @Override
    public void resetToDefaults() {
    	// Removing all markers & bounds
    	for(Marker someMarker : mapMarkers)
            someMarker.remove();
    	if(currentRoute != null) {
    		currentRoute.remove();
    		currentRoute = null;
    	}

    	mapMarkers.clear();
    	mapMarkersRoute.clear();
    	mapMarkersIds.clear();
    }
    
    /**
     * The else pairs with the inner if: events from source 1 are ignored; for others, a null
     * dropoff (type 2) removes the dropoff marker and anything else goes to
     * setBookingDataFromNotification.
     */
    public void onEvent(BookingDataHolder someData) { // When something changes outside of the map screen, react to it

        if(someData.dataSource != 1)
        	if(someData.dataType == 2 && someData.data == null)
        		removeDropoffAddress();
        	else
        		setBookingDataFromNotification(someData);
    }
    
    /**
     * Redraws the route from the server's points, parsing each lat and lng string as a double; a
     * string that is not a number throws NumberFormatException and no new line is drawn.
     */
    public void onEvent(ServerDistance someData) {
    	if(currentRoute != null)
    		currentRoute.remove();
    	ArrayList<LatLng> routePoints = new ArrayList<LatLng>();

    	for(SimpleCoord someCoord : someData.routePoints)
    		routePoints.add(new LatLng(Double.parseDouble(someCoord.lat), Double.parseDouble(someCoord.lng)));
    	currentRoute = map.addPolyline(new PolylineOptions().addAll(routePoints).width(6).color(Color.RED).visible(true));
    }
    
    /**
     * Via changes from other sources rebuild all via markers from the new list.
     */
    public void onEvent(BookingDataViaStructure someData) {
        if(someData.dataSource != 1)
        	restructurateViaAddresses((ArrayList<RouteCheckpoint>) someData.data);
    }
    
    /**
     * Takes the dropoff pin away and refits the camera to the route markers that are left.
     */
    private void removeDropoffAddress() {
        Marker dropoffMarker = getMarkerForCheckpointType("Dropoff");
        if(dropoffMarker != null)
        	removeMarker(dropoffMarker);
        
        zoomToAnnotations();
    }
    
    /**
     * Removes every via marker, then re-adds each via whose latitude and longitude are both
     * non-zero, so a checkpoint with no coordinates yet gets no pin.
     */
    private void restructurateViaAddresses(ArrayList<RouteCheckpoint> newViaAddresses) {
        ArrayList<Marker> viaMarkers = getMarkersForCheckpointType("Via");
        for(Marker someMarker : viaMarkers)
            removeMarker(someMarker);
        
        for(RouteCheckpoint someNewAddress : newViaAddresses)
            if(someNewAddress.getGeoPoint().latitude != 0.0 && someNewAddress.getGeoPoint().longitude != 0.0)
            	addMarker(new MapCheckpoint(someNewAddress));
    }

    /**
     * Source 2 is ignored here, and only data types 0, 1 and 2 are treated as single route
     * checkpoints; addMarker replaces any marker already shown for that type and index.
     */
    private void setBookingDataFromNotification(BookingDataHolder data) {
    	if(data.dataSource != 2) {
    		if(data.dataType == 0 || data.dataType == 1 || data.dataType == 2) {

                RouteCheckpoint checkpoint = (RouteCheckpoint) data.data;

    			addMarker(new MapCheckpoint(checkpoint));
    		}
    	}
    }
    
    /**
     * Drops all green and red driver markers first, so the map shows only the drivers in the
     * latest list; a null list leaves none.
     */
    private void displayNearbyDrivers(ArrayList<DriverToCar> nearbyDrivers) {
        ArrayList<Marker> nearbyDriversMapMarkers = getMarkersForCheckpointType("Driver_Green");
        ArrayList<Marker> nearbyCarsMapMarkers = getMarkersForCheckpointType("Driver_Red");
        
        ArrayList<Marker> allNearbyDriverMarkers = new ArrayList<Marker>();
        allNearbyDriverMarkers.addAll(nearbyDriversMapMarkers);
        allNearbyDriverMarkers.addAll(nearbyCarsMapMarkers);

        if(allNearbyDriverMarkers != null)
            for(Marker someMarker : allNearbyDriverMarkers)
            	removeMarker(someMarker);

        if(nearbyDrivers == null) {
        	return;
        }
        
        // Drivers with a missing or empty lat or lng are skipped; a coordinate that won't parse,
        // or a null available flag, throws and that driver is skipped as well.
        for(DriverToCar someCheckpoint : nearbyDrivers) {
        	if(someCheckpoint.lat == null || someCheckpoint.lat.equals("") || someCheckpoint.lng == null || someCheckpoint.lng.equals(""))
        		continue;
        	
        	MapCheckpoint checkpoint;
        	try {
        		checkpoint = new MapCheckpoint();
	        	checkpoint.coordinate = new GeoPoint(Double.parseDouble(someCheckpoint.lat), Double.parseDouble(someCheckpoint.lng));
	        	// Only available equal to "1" is shown as green; any other value is shown as red.
	        	if(someCheckpoint.available.equals("1"))
	        		checkpoint.type = "Driver_Green";
	        	else
	        		checkpoint.type = "Driver_Red";
        	} catch (Exception e) {
				checkpoint = null;
			}
        	
        	if(checkpoint != null)
        		addMarker(checkpoint);
        }
    }
    
    /**
     * Adds one marker for a checkpoint, replacing any marker already keyed to the same type and
     * index, so a second Pickup replaces the first.
     */
    private void addMarker(MapCheckpoint someCheckpoint) {
    	Marker existingMarker = getMarkerForCheckpointType(someCheckpoint.type, someCheckpoint.index);
    	if(existingMarker != null)
    		removeMarker(existingMarker);
    	
    	MarkerOptions tempOptions = new MarkerOptions().position(new LatLng(someCheckpoint.coordinate.latitude, someCheckpoint.coordinate.longitude))
        		 .title(someCheckpoint.getTitle())
        		 .icon(BitmapDescriptorFactory.fromBitmap(someCheckpoint.getIconBitmap(context)));
        
        // Only route points can be dragged, which is what lets onMarkerDragEnd report them.
        if(someCheckpoint.type.equals("Dropoff") || someCheckpoint.type.equals("Pickup")|| someCheckpoint.type.equals("Via"))
        	tempOptions = tempOptions.draggable(true);
        else
        	tempOptions = tempOptions.draggable(false);

        Marker mapMarker = map.addMarker(tempOptions);
        mapMarkers.add(mapMarker); // Keeping latest marker in collection

        if(someCheckpoint.type.equals("Dropoff") || someCheckpoint.type.equals("Pickup") || someCheckpoint.type.equals("Via"))
        	mapMarkersRoute.add(mapMarker);
        
        // Linking marker to checkpoint type
        if(someCheckpoint.type != null & someCheckpoint.type.equals("") == false)
        	mapMarkersIds.put(someCheckpoint.type + separator + someCheckpoint.index, mapMarker.getId());
        
        // Adding a route point refits the camera, subject to the auto-zoom setting.
        if(someCheckpoint.type.equals("Pickup") || someCheckpoint.type.equals("Via") || someCheckpoint.type.equals("Dropoff"))
            zoomToAnnotations(); // Autozoom
    }

    /**
     * Takes the marker off the map and out of both marker lists; its entry in mapMarkersIds is
     * left as it is.
     */
    private void removeMarker(Marker someMarker) {
        someMarker.remove();
        mapMarkers.remove(someMarker);
        mapMarkersRoute.remove(someMarker);
    }
    
    /**
     * Finds the key whose stored id matches the marker and returns the part before "@"; with no
     * match it returns "Invalid".
     */
    private String getMapCheckpointTypeForMarker(Marker someMarker) {
    	for(String someMarkerId : mapMarkersIds.keySet()) {
    		if(mapMarkersIds.get(someMarkerId).equals(someMarker.getId())) {
    			String[] components = someMarkerId.split(separator);
    			if(components.length > 0)
    				return components[0];
    		}
    	}
    	
    	return "Invalid";
    }
    
    /**
     * Same search as the type lookup, but returns the index part after "@" as a string.
     */
    private String getMapCheckpointIndexForMarker(Marker someMarker) {
    	
    	for(String someMarkerId : mapMarkersIds.keySet()) {
    		if(mapMarkersIds.get(someMarkerId).equals(someMarker.getId())) {
    			String[] components = someMarkerId.split(separator);
    			if(components.length > 0)
    				return components[1];
    		}
    	}
    	
    	return "Invalid";
    }
    
    /**
     * An index of -1 means any index, so this returns every marker of the type.
     */
    private ArrayList<Marker> getMarkersForCheckpointType(String checkpointType) {
    	return getMarkersForCheckpointType(checkpointType, -1);
    }
    
    private ArrayList<Marker> getMarkersForCheckpointType(String checkpointType, int index) {
        ArrayList<Marker> foundMarkers = new ArrayList<Marker>();

        for(String someId : mapMarkersIds.keySet()) {
        	String[] components = someId.split(separator);
        	// A negative index matches any index; otherwise the key's index part must equal the
        	// number as text, so for keys "Via@0" and "Via@1", index 1 finds only the second.
        	if(components.length > 1 && components[0].equals(checkpointType) && (index < 0 || index >= 0 && components[1].equals(index + ""))) {
	            // The id is matched back to a Marker object in mapMarkers, so an id with no marker
	            // in that list adds nothing.
	            for(Marker someMarker : mapMarkers)
	                if(someMarker.getId().equals(mapMarkersIds.get(someId)))
	                    foundMarkers.add(someMarker);
        	}
        }

        return foundMarkers;
    }
    
    private Marker getMarkerForCheckpointType(String checkpointType) {
    	return getMarkerForCheckpointType(checkpointType, -1);
    }
    
    /**
     * Returns the first match, or null when none is shown; with several matches the order follows
     * the HashMap's key order.
     */
    private Marker getMarkerForCheckpointType(String checkpointType, int index) {
    	ArrayList<Marker> foundMarkers = getMarkersForCheckpointType(checkpointType, index);
    	if(foundMarkers != null && foundMarkers.size() > 0)
    		return foundMarkers.get(0);
    	
    	return null;
    }
    
    @Override
    public void setAutoZoom(boolean zoom) {
        autoZoomEnabled = zoom;
    }
    
    /**
     * Flips auto-zoom and shows a localized message with the new state.
     */
    public void toggleAutoZoom() {
    	if(autoZoomEnabled) {
    		autoZoomEnabled = false;
    		GlobalNotifier.displayInfoMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.auto_zoom_disabled));
    	}
    	else {
    		autoZoomEnabled = true;
    		GlobalNotifier.displayInfoMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.auto_zoom_enabled));
    	}
    }

    /**
     * Centres the map at zoom 17 on the marker for this checkpoint's type and index; if no such
     * marker is shown, nothing happens.
     */
    public void zoomAtAnnotation(MapCheckpoint checkpoint) {

        Marker marker = getMarkerForCheckpointType(checkpoint.type, checkpoint.index);
        if(marker != null){
            zoomMapToCoord(marker.getPosition().latitude, marker.getPosition().longitude);
        }
    }


    /**
     * Moves the camera with an animation to the point at a fixed street-level zoom of 17.
     */
    public void zoomMapToCoord(double latitude, double longitude) {
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 17f);
        map.animateCamera(cu);
    }
    
    public void zoomToUserLocation() {
    	
    }
    
    public void zoomToAnnotations() {
    	zoomToAnnotations(false);
    }

    /**
     * Zooming at annotations
     *
     * @param ignoreAutoZoom should zoom at annotations be performed even if autozoom settings is disabled
     */
    public void zoomToAnnotations(boolean ignoreAutoZoom) {
        // With no route markers there is nothing to fit, so the camera is left as it is.
        if (mapMarkersRoute == null || mapMarkersRoute.size() == 0)
            return; // no annotations, nothing to zoom at

        if (ignoreAutoZoom || autoZoomEnabled) { // Doing auto zoom only if it's enabled

            CameraUpdate cu;
            // The padding that keeps edge pins off the border comes from
            // Utilities.getDPFromPixels(45).
            int padding = Utilities.getDPFromPixels(45);

            // Two or more route points are fitted inside one bounding box; a single point can't
            // form a useful box, so the camera centres on it at zoom 17 instead.
            if (mapMarkersRoute.size() > 1) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker marker : mapMarkersRoute) {
                    builder.include(marker.getPosition());
                }
                LatLngBounds bounds = builder.build();

                cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            } else
                cu = CameraUpdateFactory.newLatLngZoom(new LatLng(mapMarkersRoute.get(0).getPosition().latitude, mapMarkersRoute.get(0).getPosition().longitude), 17f);

            map.animateCamera(cu);
        }
    }


}
