/*
 * Builds a vertical form in code and keeps its children in this order: pickup, vias, dropoff,
 * pickup time, an optional return time, then car type. Address entries resolve typed text to a
 * RouteCheckpoint that is stored as the entry's tag. Every change ends in journeyChanged, which
 * rebuilds the whole journey from the tags and the time and car-type fields. EventBus and
 * price-view listeners are registered while the form is attached to a window. The form slides out
 * of sight or back, and it sits higher while the price view shows.
 */
package driver.insoftdev.androidpassenger.customViews;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import de.greenrobot.event.EventBus;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.StringBlock;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.BookingDataHolder;
import driver.insoftdev.androidpassenger.managers.BookingDataViaStructure;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.EventBusManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.managers.NotificationCenter;
import driver.insoftdev.androidpassenger.model.booking.CarType;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Booking form of the main screen (a plain object that places linearFormLayout at the bottom of the
 * screen's root layout, lifted by bottomOffsetView's height while the price view shows): pickup,
 * vias, dropoff (not in taxi regime), pickup time, an optional return pickup time and the car
 * type. Typed addresses are looked up with the Geocoder and sent to the map (EventBus source 0);
 * checkpoints set on the map (source 1) show here. Every change goes to BookingManager.setJourney.
 */
public class BookingFormView {
    public View linearFormLayout;
    /**
     * Assigned from outside; offset() reads its height, so it has to be set before the form is
     * shown or the price view announces itself.
     */
    public View bottomOffsetView;

    /**
     * Format of pickupTime and returnPickupTime as they are kept, handed to BookingManager and
     * pretty-printed; Locale.US keeps the digits ASCII.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private Context context;
    private LinearLayout form;
    private EditText pickupEntry, dropoffEntry;
    private ArrayList<EditText> viaEntries = new ArrayList<EditText>();
    private TextView pickupTimeEntry, returnPickupTimeEntry, carTypeEntry;
    /**
     * id_car_type is null until car types are loaded; returnPickupTime is null while there is no
     * return journey.
     */
    private String pickupTime, returnPickupTime, id_car_type;
    /**
     * hidden follows the last hide or show call, enabled blocks showing while a booking is being
     * made, and priceViewShown picks the vertical offset.
     */
    private boolean hidden, enabled = true, priceViewShown;

    public void initComponents(RelativeLayout mainView, Context context) {
        this.context = context;
        form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setId(Utilities.getNextViewID());
        int padding = Utilities.getDPFromPixels(8);
        form.setPadding(padding, padding, padding, padding);
        form.setBackgroundColor(Color.parseColor(ColorManager.subviewsColor));
        linearFormLayout = form;

        // The pickup goes at index 0 and the dropoff at 1; vias are later inserted between them at
        // 1 plus the number of vias.
        pickupEntry = addAddressEntry(R.string.pickup, RouteCheckpoint.RouteCheckpointTypePickup, 0);
        if (!AppSettings.getInstance().CSForceTaxiRegime)
            dropoffEntry = addAddressEntry(R.string.dropoff, RouteCheckpoint.RouteCheckpointTypeDropoff, 1);
        // Needs pickupEntry and dropoffEntry to exist already, because its index is counted from
        // them; here it lands right after the dropoff (index 2), or after the pickup in taxi
        // regime.
        pickupTimeEntry = addTimeEntry(false);
        // Appended last, so a return-time entry added later slots in before it.
        carTypeEntry = addTextEntry(form.getChildCount());
        carTypeEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickCarType();
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        mainView.addView(form, params);

        // The form sits above the price view while that shows.
        final BroadcastReceiver priceViewReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The same receiver handles both notifications; any action other than WillShow
                // counts as hidden.
                priceViewShown = NotificationCenter.CSPriceViewWillShow.equals(intent.getAction());
                // While the form is hidden, only the flag changes; showViewAnimated applies the
                // offset when the form comes back.
                if (!hidden)
                    form.animate().translationY(offset()).setDuration(AppSettings.viewsAnimationDuration);
            }
        };
        form.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Registration is tied to the window attachment so the map events and
                // notifications stop once the screen's views are detached.
                EventBus.getDefault().register(BookingFormView.this);
                NotificationCenter.registerReceiver(priceViewReceiver, NotificationCenter.CSPriceViewWillShow);
                NotificationCenter.registerReceiver(priceViewReceiver, NotificationCenter.CSPriceViewWillHide);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                EventBus.getDefault().unregister(BookingFormView.this);
                NotificationCenter.unregisterReceiver(priceViewReceiver);
            }
        });
        // Runs last because showDetails and journeyChanged read every entry created above.
        resetToDefaults();
        // The quick actions' payment-method picker lists the methods these details bring.
        AppSettings.getInstance().getPaymentDetails(new StringBlock() {
            @Override
            public void onComplete(String errorString) {
            }
        });
    }

    //region entries
    private TextView addTextEntry(int position) {
        TextView entry = new TextView(context);
        entry.setTextColor(Color.parseColor(ColorManager.labelsColor));
        entry.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFormTextSize());
        // 36 dp minimum keeps single-line labels tall enough to tap.
        entry.setMinHeight(Utilities.getDPFromPixels(36));
        entry.setGravity(android.view.Gravity.CENTER_VERTICAL);
        form.addView(entry, position);
        return entry;
    }

    /** An address entry; its tag is its RouteCheckpoint (null while not set). */
    private EditText addAddressEntry(int hint, final String type, int position) {
        final EditText entry = new EditText(context);
        entry.setHint(LocalizationManager.getLocalizedStringCapitalizedSentence(hint));
        entry.setSingleLine();
        entry.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getFormTextSize());
        entry.setImeOptions(EditorInfo.IME_ACTION_DONE);
        entry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                lookUpAddress(entry, type);
                // Returning false leaves the IME's own handling of Done in place.
                return false;
            }
        });
        entry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A lookup also runs when the entry loses focus, so an address is taken even
                // without pressing Done.
                if (!hasFocus)
                    lookUpAddress(entry, type);
            }
        });
        form.addView(entry, position);
        return entry;
    }

    private TextView addTimeEntry(final boolean isReturn) {
        // Time entries follow the dropoff, or the pickup in taxi regime. The pickup time goes one
        // past it and the return time two past it, i.e. right after the pickup time. With two vias
        // the dropoff is at 3, the pickup time at 4 and the return time at 5.
        TextView entry = addTextEntry(form.indexOfChild(dropoffEntry != null ? dropoffEntry : pickupEntry) + (isReturn ? 2 : 1));
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(isReturn);
            }
        });
        return entry;
    }

    public void addViaEntry() {
        // Silently ignored at CSBookingMaxViaLocations; position 1 plus the count puts the new via
        // after the pickup and earlier vias, before the dropoff.
        if (viaEntries.size() < AppSettings.getInstance().CSBookingMaxViaLocations)
            viaEntries.add(addAddressEntry(R.string.via, RouteCheckpoint.RouteCheckpointTypeVia, 1 + viaEntries.size()));
    }

    public void removeViaEntry() {
        if (viaEntries.isEmpty())
            return;
        // The last via goes first.
        EditText entry = viaEntries.remove(viaEntries.size() - 1);
        form.removeView(entry);
        // Only a via that held a checkpoint changes the map's list, so only then is the list
        // reposted; journeyChanged always runs.
        if (entry.getTag() != null)
            postVias();
        journeyChanged();
    }

    public void addReturnPickupTimeEntry() {
        // No return journey in taxi regime (no dropoff entry) and no second return entry.
        if (returnPickupTimeEntry != null || dropoffEntry == null)
            return;
        Calendar calendar = calendarFor(pickupTime);
        // The default return is one hour after the pickup, e.g. 14:05:00 gives 15:05:00, and after
        // 23:00 it rolls to the next day.
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        returnPickupTime = timeFormat.format(calendar.getTime());
        returnPickupTimeEntry = addTimeEntry(true);
        showDetails();
    }

    public void removeReturnPickupTimeEntry() {
        if (returnPickupTimeEntry == null)
            return;
        form.removeView(returnPickupTimeEntry);
        returnPickupTimeEntry = null;
        returnPickupTime = null;
        showDetails();
    }
    //endregion

    //region checkpoints
    /** Looks up a changed address off the main thread; a found one is set and sent to the map. */
    private void lookUpAddress(final EditText entry, final String type) {
        final String text = entry.getText().toString().trim();
        RouteCheckpoint current = (RouteCheckpoint) entry.getTag();
        // Unchanged text is skipped. With no checkpoint that means empty text; otherwise it means
        // the checkpoint's own address. So the text written by setCheckpoint does not trigger a
        // second lookup.
        if (current == null ? text.isEmpty() : text.equals(current.address))
            return;
        if (text.isEmpty()) {
            // Clearing the text clears the checkpoint; setCheckpoint sends the removal to the map
            // only for a dropoff or a via.
            setCheckpoint(entry, null, true);
            return;
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // getFromLocationName blocks on the lookup, so it runs on its own thread and the result is
        // handed back to the main looper, where the views may be touched.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> found = null;
                try {
                    found = new Geocoder(context).getFromLocationName(text, 1);
                } catch (Exception e) {}
                final Address address = found == null || found.isEmpty() ? null : found.get(0);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dropped when the entry was removed or edited again meanwhile.
                        if (entry.getParent() == null || !text.equals(entry.getText().toString().trim()))
                            return;
                        if (address == null) {
                            GlobalNotifier.displayWarningMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.address_not_found) + ": " + text);
                            return;
                        }
                        RouteCheckpoint checkpoint = new RouteCheckpoint();
                        checkpoint.type = type;
                        checkpoint.address = text;
                        // Coordinates are kept as decimal strings, which is how RouteCheckpoint
                        // holds them.
                        checkpoint.lat = "" + address.getLatitude();
                        checkpoint.lng = "" + address.getLongitude();
                        setCheckpoint(entry, checkpoint, true);
                    }
                });
            }
        }).start();
    }

    /** toMap: send a pickup (only when set: the map cannot remove it) or dropoff to the map; vias always go as the whole list, so the map numbers them as the form does. */
    private void setCheckpoint(EditText entry, RouteCheckpoint checkpoint, boolean toMap) {
        // The tag is set before the text, so a lookup triggered later compares against the new
        // checkpoint's address.
        entry.setTag(checkpoint);
        entry.setText(checkpoint != null ? checkpoint.address : "");
        if (viaEntries.contains(entry))
            postVias();
        else if (toMap && (checkpoint != null || entry == dropoffEntry))
            EventBusManager.postNewBookingData(checkpoint, entry == pickupEntry ? 0 : 2, 0);
        journeyChanged();
    }

    /** A checkpoint set on the map; a via goes to the entry of its index, else to an empty or new entry. */
    public void onEventMainThread(BookingDataHolder event) {
        // Only checkpoints set on the map are taken; the form's own posts use source 0 and come
        // back here ignored.
        if (event.dataSource != 1)
            return;
        RouteCheckpoint checkpoint = (RouteCheckpoint) event.data;
        EditText entry = event.dataType == 0 ? pickupEntry : event.dataType == 2 ? dropoffEntry : null;
        if (event.dataType == 1) {
            ArrayList<EditText> setVias = new ArrayList<EditText>(), emptyVias = new ArrayList<EditText>();
            for (EditText someEntry : viaEntries)
                (someEntry.getTag() != null ? setVias : emptyVias).add(someEntry);
            // The map's index counts only set vias. With entries [A set, empty, B set], index 1
            // goes to B's entry and index 2 to the empty one.
            if (checkpoint.index < setVias.size())
                entry = setVias.get(checkpoint.index);
            else if (!emptyVias.isEmpty())
                entry = emptyVias.get(0);
            else if (viaEntries.size() < AppSettings.getInstance().CSBookingMaxViaLocations) {
                addViaEntry();
                entry = viaEntries.get(viaEntries.size() - 1);
            }
        }
        if (entry != null)
            setCheckpoint(entry, checkpoint, false);
    }

    /** The set vias in form order, indexed from 0. */
    private ArrayList<RouteCheckpoint> vias() {
        ArrayList<RouteCheckpoint> vias = new ArrayList<RouteCheckpoint>();
        for (EditText someEntry : viaEntries) {
            RouteCheckpoint checkpoint = (RouteCheckpoint) someEntry.getTag();
            if (checkpoint != null) {
                // Indexes are rewritten on the tagged checkpoints themselves, skipping empty
                // entries, so [A, empty, B] gives A index 0 and B index 1.
                checkpoint.index = vias.size();
                vias.add(checkpoint);
            }
        }
        return vias;
    }

    private void postVias() {
        BookingDataViaStructure structure = new BookingDataViaStructure();
        structure.data = vias();
        // The whole set list is sent each time, so the map replaces its vias instead of adding to
        // them.
        EventBus.getDefault().post(structure);
    }

    private void journeyChanged() {
        // In taxi regime there is no dropoff entry, so the dropoff goes as null.
        BookingManager.getInstance().setJourney((RouteCheckpoint) pickupEntry.getTag(), vias(),
                dropoffEntry != null ? (RouteCheckpoint) dropoffEntry.getTag() : null, id_car_type, pickupTime, returnPickupTime);
    }
    //endregion

    //region time and car type
    private Calendar calendarFor(String time) {
        Calendar calendar = Calendar.getInstance();
        try {
            // A null or unparsable time leaves the calendar at the current moment, so a picker
            // opens on now.
            calendar.setTime(timeFormat.parse(time));
        } catch (Exception e) {}
        return calendar;
    }

    private void pickTime(final boolean isReturn) {
        final Calendar calendar = calendarFor(isReturn ? returnPickupTime : pickupTime);
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // The date alone is not stored; the field changes only in onTimeSet, so cancelling
                // the time dialog keeps the old value.
                calendar.set(year, month, day);
                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        // Seconds are zeroed so the stored time matches the minute the user
                        // picked.
                        calendar.set(Calendar.SECOND, 0);
                        if (isReturn)
                            returnPickupTime = timeFormat.format(calendar.getTime());
                        else
                            pickupTime = timeFormat.format(calendar.getTime());
                        showDetails();
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickCarType() {
        final ArrayList<CarType> carTypes = AccountManager.getInstance().carTypes;
        // Nothing is offered before the car types are loaded.
        if (carTypes == null)
            return;
        ArrayList<String> names = new ArrayList<String>();
        for (CarType carType : carTypes)
            names.add(carType.name);
        GlobalNotifier.displayListPicker(context, LocalizationManager.getLocalizedStringCapitalized(R.string.car_type), names, new MapCallback() {
            @Override
            public void onComplete(String errorString, Map resultMap) {
                if (errorString.equals(SQError.NoErr)) {
                    // names was built in carTypes' order, so the picked index maps straight back
                    // to its car type; an error, such as a dismissed picker, changes nothing.
                    id_car_type = carTypes.get((Integer) resultMap.get("MapKeyIndex")).id_type;
                    showDetails();
                }
            }
        });
    }

    /** Shows the times and car type and hands the journey to BookingManager. */
    private void showDetails() {
        pickupTimeEntry.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.pickup_date_and_time) + ": " + Utilities.getPrettyTimeStringFromDate(pickupTime));
        if (returnPickupTimeEntry != null)
            returnPickupTimeEntry.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.return_journey) + ": " + Utilities.getPrettyTimeStringFromDate(returnPickupTime));
        // An id not found among the loaded car types shows an empty name.
        CarType carType = id_car_type != null ? AccountManager.getInstance().getCarType(id_car_type) : null;
        carTypeEntry.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.car_type) + ": " + (carType != null ? carType.name : ""));
        journeyChanged();
    }
    //endregion

    //region showing
    private float offset() {
        // Negative, so the form moves up by the price view's height, e.g. 120 px gives a
        // translationY of -120.
        return priceViewShown ? -bottomOffsetView.getHeight() : 0;
    }

    /** Slides the form out of sight (during a map drag). */
    public void hideViewAnimated(boolean animated) {
        hidden = true;
        // Slides down by the form's own height and fades out.
        form.animate().translationY(form.getHeight()).alpha(0).setDuration(animated ? AppSettings.viewsAnimationDuration : 0)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // A showViewAnimated that started before the hiding animation ended has
                        // cleared hidden, so the form is not made invisible under it.
                        if (hidden)
                            form.setVisibility(View.INVISIBLE);
                    }
                });
    }

    /** Brings the form back, unless it is disabled while a booking is made. */
    public void showViewAnimated(boolean animated) {
        if (!enabled)
            return;
        hidden = false;
        form.setVisibility(View.VISIBLE);
        // Moves back to the current offset, so the form comes back above the price view if that
        // shows.
        form.animate().translationY(offset()).alpha(1).setDuration(animated ? AppSettings.viewsAnimationDuration : 0);
    }

    public void hideAndDisable() {
        enabled = false;
        // Disabled children take no edits or taps while the booking is made.
        for (int i = 0; i < form.getChildCount(); i++)
            form.getChildAt(i).setEnabled(false);
        hideViewAnimated(true);
    }

    public void showAndEnable() {
        enabled = true;
        for (int i = 0; i < form.getChildCount(); i++)
            form.getChildAt(i).setEnabled(true);
        showViewAnimated(true);
    }

    /** An empty journey: no checkpoints, vias or return, pickup now and the first car type. */
    public void resetToDefaults() {
        // Via entries are removed from the form as well as from the list.
        while (!viaEntries.isEmpty())
            form.removeView(viaEntries.remove(0));
        if (returnPickupTimeEntry != null)
            form.removeView(returnPickupTimeEntry);
        returnPickupTimeEntry = null;
        returnPickupTime = null;
        // Tags are cleared directly rather than through setCheckpoint, so nothing is posted to the
        // map here. In taxi regime dropoffEntry is null and is skipped.
        for (EditText entry : new EditText[]{pickupEntry, dropoffEntry})
            if (entry != null) {
                entry.setTag(null);
                entry.setText("");
            }
        pickupTime = timeFormat.format(new Date());
        ArrayList<CarType> carTypes = AccountManager.getInstance().carTypes;
        // The first loaded car type is the default; with none loaded, none is chosen.
        id_car_type = carTypes != null && !carTypes.isEmpty() ? carTypes.get(0).id_type : null;
        showDetails();
    }
    //endregion
}
