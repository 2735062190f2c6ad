/*
 * Shows the passenger's bookings in a full-window dialog with three tabs: allocated, pending, and
 * completed or canceled. Each tab has its own cached list, next server offset and end-of-data
 * flag, and SourceCurrent decides which set the helper getters and setters read or change. A tab
 * change goes through toggleTableViewBookingsType and setDataSource to setDisplayedBookings, which
 * either shows the cached rows or, for an empty tab, calls fetchBookingsForDataSource. Each
 * HistoryManager callback lands in completeFetchRequestWithBookings, which drops stale pages,
 * checks for overlap with the cached rows, appends the page and moves the offset. Tapping a row
 * opens a menu whose entries depend on the booking's status and payment state.
 */
package driver.insoftdev.androidpassenger.fragments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.paging.listview.PagingListView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.adapters.BookingListBaseAdapter;
import driver.insoftdev.androidpassenger.interfaces.MapCallback;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.interfaces.StringBlock;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.HistoryManager;
import driver.insoftdev.androidpassenger.managers.LocalizationManager;
import driver.insoftdev.androidpassenger.managers.PaymentManager;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.enums.CSBookingStatus;
import driver.insoftdev.androidpassenger.model.enums.CSPaymentMethod;
import driver.insoftdev.androidpassenger.model.enums.CSPaymentStatus;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Map;

public class HistoryDialogFragment extends DialogFragment {

    /**
     * The three SOURCE values are the keys stored in SourceCurrent and requestSource. Each one
     * selects one booking list, one offset and one end-of-data flag below.
     */
    public static final int SOURCE_ALLOCATED =    0;
    public static final int SOURCE_UNALLOCATED =  1;
    public static final int SOURCE_DONE_CANCELED= 2;
    /**
     * Page size for each paging request, and also the smallest count reloadListView asks for.
     */
    public static final int BOOKINGS_PER_QUERY  = 3;

    PagingListView  listView;
    View            mainView;
    RelativeLayout  menuBar;
    TextView        topButton;
    TextView        refreshButton;
    SegmentedGroup  segmentedControl;
    private ProgressDialog progressDialog;


    /**
     * One cache per tab. The lists are kept when tabs change, so going back to a tab shows its
     * rows without a new request.
     */
    ArrayList<Booking_Obj> bookingsAllocated         = new ArrayList<>();
    ArrayList<Booking_Obj> bookingsUnallocated       = new ArrayList<>();
    ArrayList<Booking_Obj> bookingsDone              = new ArrayList<>();

    /**
     * Each flag is set only when a fetch succeeds and returns an empty page.
     * toggleTableViewBookingsType reads it to decide whether the paging footer may show, and
     * reloadListView clears it for the shown tab.
     */
    boolean reachedLimitAllocated       = false;
    boolean reachedLimitUnallocated     = false;
    boolean reachedLimitDone            = false;

    ArrayList<Booking_Obj> currentTableViewData = new ArrayList<>();
    /**
     * Each offset grows by the number of rows the server returned for that tab. It goes back to 0
     * on reload, on the "Yes" answer to the overlap dialog, or when a fetch reports an error.
     */
    int                                 offsetAllocated     = 0; //the next offset to get data from
    int                                 offsetDone        = 0;
    int                                 offsetUnallocated   = 0;

    /**
     * While this is true, fetchBookingsForDataSource ignores calls, so at most one page request is
     * pending. completeFetchRequestWithBookings clears it.
     */
    boolean             requestInProgres          = false;
    private int requestSource   = -1; //the tab the pending fetch is for
    /**
     * The tab now shown. It is -1 until onCreateView sets it, and getCurrentDataArray resets any
     * value that is not a known tab to SOURCE_ALLOCATED.
     */
    private int SourceCurrent   = -1;

    public HistoryDialogFragment() {
        // Required empty public constructor
    }


    /**
     * The first tab is checked and SourceCurrent set before setDisplayedBookings runs. Its list is
     * still empty at that point, so the call starts the first fetch: offset 0, count 3.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mainView =  inflater.inflate(R.layout.booking_list_layout, container, false);
        mainView.setBackgroundColor(Color.parseColor(ColorManager.backgroundColor));

        buildUI();

        RadioButton button = mainView.findViewById(R.id.radioButton1);
        button.setChecked(true);

        SourceCurrent = SOURCE_ALLOCATED;
        setDisplayedBookings(getCurrentDataArray(), true);
        return mainView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        // No title bar, using the platform's base theme.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme);
    }

    /**
     * Looks up the views, sets the localized tab labels and colors, and wires three actions. A tab
     * change reloads the display for the new tab, the top button scrolls to the first row, and
     * refresh refetches the shown tab. The progress dialog is built on the context from
     * AppSettings rather than on this fragment's activity.
     */
    private void buildUI() {

        progressDialog = new ProgressDialog(AppSettings.getDefaultContext());
        listView = mainView.findViewById(R.id.listViewBookings);
        menuBar = mainView.findViewById(R.id.layoutMenuBar);
        topButton = mainView.findViewById(R.id.barButtonTop);
        refreshButton = mainView.findViewById(R.id.barButtonRefresh);
        segmentedControl = mainView.findViewById(R.id.segmentedControll);
        RadioButton radioButton1 = mainView.findViewById(R.id.radioButton1);
        RadioButton radioButton2 = mainView.findViewById(R.id.radioButton2);
        RadioButton radioButton3 = mainView.findViewById(R.id.radioButton3);

        radioButton1.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.allocated));
        radioButton2.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.pending));
        radioButton3.setText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.completed));

        segmentedControl.setTintColor(Color.parseColor(ColorManager.controlsColor));
        segmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                toggleTableViewBookingsType();
            }
        });

        topButton.setTextSize(19f);
        topButton.setTextColor(Color.parseColor(ColorManager.controlsColor));
        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listView.smoothScrollToPosition(0);
            }
        });

        refreshButton.setTextSize(19f);
        refreshButton.setTextColor(Color.parseColor(ColorManager.controlsColor));
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadListView();
            }
        });


        radioButton1 = mainView.findViewById(R.id.radioButton1);
        radioButton1.setChecked(true);
    }


    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * index is the tapped row's position in the shown tab's list, so that list must still hold the
     * rows the adapter shows. "Details" always comes first. Example: a Done booking gives Details,
     * Rate. An unpaid Allocated booking with a drop-off gives Details, Ready for pickup, Pay.
     */
    private void showOptionsForCell(View view, int index){
        ArrayList<String> titles    = new ArrayList<>();
        final String detailsTitle   = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.booking_details);
        final String rateTitle      = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.rate_journey);
        final String cancelTitle    = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel_booking);
        final String payTitle       = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.pay);
        final String readyForPickupTitle       = LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.ready_for_pickup);

        titles.add(detailsTitle);
        final Booking_Obj someBookingObj = getCurrentDataArray().get(index);
        if (someBookingObj.Booking.status.equals(CSBookingStatus.DOW) || someBookingObj.Booking.status.equals(CSBookingStatus.DAP) || someBookingObj.Booking.status.equals(CSBookingStatus.POB)) {
        }

        if (someBookingObj.Booking.status.equals(CSBookingStatus.Done)) {
            titles.add(rateTitle);
        }

        if (someBookingObj.Booking.status.equals(CSBookingStatus.Unallocated)) {
            titles.add(cancelTitle);
        }

        if (someBookingObj.Booking.status.equals(CSBookingStatus.Allocated)||someBookingObj.Booking.status.equals(CSBookingStatus.DOW)||someBookingObj.Booking.status.equals(CSBookingStatus.DAP)) {
            titles.add(readyForPickupTitle);
        }

        // Pay is offered only for active statuses, only when the booking is not already Paid, and
        // only when it has a drop-off.
        if (    (someBookingObj.Booking.status.equals(CSBookingStatus.Allocated) ||
                someBookingObj.Booking.status.equals(CSBookingStatus.Confirmed) ||
                someBookingObj.Booking.status.equals(CSBookingStatus.DOW) ||
                someBookingObj.Booking.status.equals(CSBookingStatus.DAP) ||
                someBookingObj.Booking.status.equals(CSBookingStatus.POB))
                && !someBookingObj.Payment.payment_status.equals(CSPaymentStatus.Paid) && !someBookingObj.hasNoDropoff()) {
            titles.add(payTitle);
        }


        // The chosen entry comes back in resultMap under "MapKeyTitle". It is matched against the
        // localized titles in the order of the branches below, so if two titles had the same text,
        // the first matching branch would win.
        GlobalNotifier.displayPopupMenu(view, new MapCallback() {
            @Override
            public void onComplete(final String errorString, Map resultMap) {
                String selectedTitle = (String) resultMap.get("MapKeyTitle");
                if (selectedTitle.equals(detailsTitle)) {
                    // Details opens a separate dialog for this booking and leaves the list open.
                    JobDialogFragment newFragment = new JobDialogFragment();
                    newFragment.attachedJob = someBookingObj;
                    newFragment.show(getFragmentManager(), "jobDialog");
                } else
                if (selectedTitle.equals(readyForPickupTitle)) {
                    // The request is sent and this dialog is dismissed at once, without waiting
                    // for the answer. A warning appears only if the result is not NoErr.
                    AccountManager.getInstance().readyForPickup(someBookingObj, new StringBlock() {
                        @Override
                        public void onComplete(String result) {
                            if (!result.equals(SQError.NoErr)) {
                                GlobalNotifier.displayWarningMessage(result);
                            }
                        }
                    });
                    dismiss();
                } else

                if (selectedTitle.equals(cancelTitle)) {
                    // The spinner stays up until the server answers. The tab is then reloaded
                    // whatever the result, so the row shows the server's current status.
                    playLoadingAnimation();
                    BookingManager.getInstance().cancelBooking(someBookingObj, new StringBlock() {
                        @Override
                        public void onComplete(String result) {
                            stopLoadingAnimation();
                            if (result.equals(SQError.NoErr)) {
                                GlobalNotifier.displaySuccessMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.booking_canceled));
                            } else {
                                GlobalNotifier.displayWarningMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel_booking_failed) + "\n" + result);
                            }
                            reloadListView();
                        }
                    });
                } else

                if (selectedTitle.equals(rateTitle)) {
                    // Rating is handed to AccountManager as is, and the list is not reloaded.
                    AccountManager.getInstance().rateJourneyForBooking(someBookingObj);

                } else

                if (selectedTitle.equals(payTitle)) {
                    // The spinner shows the waiting-for-payment text. If post-booking payments are
                    // turned off in AppSettings, it closes again at once and a message explains
                    // why.
                    playLoadingAnimation();
                    setLoadingText(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.waiting_for_payment));
                    if (AppSettings.getInstance().CSPaymentEnableClientPostBookingPayments) {
                        PaymentManager paymentManger = new PaymentManager();
                        // The double-brace initializer builds a one-element list that holds only
                        // this booking.
                        paymentManger.selectPaymentGetPriceAndFinalizePaymentForBookings(new ArrayList<Booking_Obj>() {{
                            add(someBookingObj);
                        }}, true, new ObjectCallback() {

                            @Override
                            public void onComplete(String errorString, Object object) {
                                stopLoadingAnimation();
                                if (!errorString.equals(SQError.NoErr)) {
                                    GlobalNotifier.displayUserMessage(errorString);
                                } else {
                                    // Only the first returned booking is looked at. An empty list
                                    // gives the "could not understand server response" message, a
                                    // Cash payment method gives "payment method updated", and any
                                    // other method gives "payment complete".
                                    ArrayList<Booking_Obj> computedBookings = (ArrayList<Booking_Obj>) object;
                                    Booking_Obj computedBooking = null;
                                    if (computedBookings.size() > 0) {
                                        computedBooking = computedBookings.get(0);
                                    }

                                    if (computedBooking == null) {
                                        GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.uderstand_server_response_failed));
                                    } else if (computedBooking.Booking.payment_method.equals(CSPaymentMethod.Cash)) {
                                        GlobalNotifier.displaySuccessMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.payment_method_updated));
                                    } else {
                                        GlobalNotifier.displaySuccessMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.payment_complete));
                                    }
                                }
                                // Reloads after both success and error, so the payment state on
                                // the row comes from the server.
                                reloadListView();
                            }
                        });
                    } else {
                        stopLoadingAnimation();
                        GlobalNotifier.displayUserMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.post_booking_payments_disabled));
                    }
                }

            }
        }, titles, AppSettings.getDefaultContext());

    }

    /**
     * With rows, this builds a new adapter, wires row taps to the options menu, sets the paging
     * footer and hooks load-more for the current tab. With no rows, it shows an empty adapter with
     * no footer and asks for a page at the tab's offset instead, so showing an empty tab is what
     * starts its first fetch.
     */
    private void setDisplayedBookings(ArrayList<Booking_Obj> jobs, boolean canDisplayMore){
        if (jobs != null && jobs.size() > 0) {
            listView.setAdapter(new BookingListBaseAdapter(AppSettings.getDefaultContext(), jobs));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    HistoryDialogFragment.this.showOptionsForCell(view, i);
                }
            });
            try {
                listView.setHasMoreItems(canDisplayMore);
            } catch (ClassCastException e) {
                // re-setting the adapter when paging state can't be updated
                if (canDisplayMore) {
                    ListAdapter adapter = listView.getAdapter();
                    listView.setAdapter(adapter);
                }
            } catch (Exception e) {
                listView.setHasMoreItems(false);
            }
            // The offset is read when the footer asks for more, not when the listener is set.
            // Example: after a first page of 3 rows the offset is 3, so the next request is offset
            // 3, count 3.
            listView.setPagingableListener(new PagingListView.Pagingable() {

                @Override
                public void onLoadMoreItems() {
                    fetchBookingsForDataSource(SourceCurrent, getCurrentOffset(), BOOKINGS_PER_QUERY);
                }
            });
        } else {
            listView.setAdapter(new BookingListBaseAdapter(AppSettings.getDefaultContext(),new ArrayList<Booking_Obj>()));
            listView.setHasMoreItems(false);
            fetchBookingsForDataSource(SourceCurrent, getCurrentOffset(), BOOKINGS_PER_QUERY);
        }
        // Removes the row dividers. A failure here is ignored and changes nothing else.
        try {
            listView.setDivider(null);
            listView.setDividerHeight(0);
        } catch (Exception e) {

        }
    }

    /**
     * Refetches the shown tab from offset 0 with enough rows to cover what was on screen, at least
     * one page. Example: 7 cached rows give offset 0, count 7, while 1 cached row gives count 3.
     * The end flag and the cache are cleared before the request.
     */
    private void reloadListView() {

        int count = getCurrentDataArray().size();
        if (count < BOOKINGS_PER_QUERY){
            count = BOOKINGS_PER_QUERY;
        }

        switch (SourceCurrent) {
            case SOURCE_ALLOCATED:
                reachedLimitAllocated = false;
                break;
            case SOURCE_UNALLOCATED:
                reachedLimitUnallocated = false;
                break;
            case SOURCE_DONE_CANCELED:
                reachedLimitDone = false;
                break;
        }

        getCurrentDataArray().clear();
        setCurrentOffset(0);
        fetchBookingsForDataSource(SourceCurrent, 0, count);
    }

    /**
     * Maps the checked button to its tab. The negated end flag is passed on, so a tab that already
     * hit its end does not show the loading footer again.
     */
    private void toggleTableViewBookingsType() {
        if (segmentedControl.getCheckedRadioButtonId() == R.id.radioButton1){
            setDataSource(SOURCE_ALLOCATED, !reachedLimitAllocated);

        } else if (segmentedControl.getCheckedRadioButtonId() == R.id.radioButton2){
            setDataSource(SOURCE_UNALLOCATED, !reachedLimitUnallocated);

        } else if (segmentedControl.getCheckedRadioButtonId() == R.id.radioButton3){

            setDataSource(SOURCE_DONE_CANCELED, !reachedLimitDone);
        }
    }

    /**
     * Switches the tab first, so that getCurrentDataArray and the fetch both act on the new tab.
     */
    private void setDataSource (int source, boolean canDisplayMore) {
        SourceCurrent = source;
        setDisplayedBookings(getCurrentDataArray(), canDisplayMore);
    }

    /**
     * A SourceCurrent value that is not a known tab changes no offset.
     */
    private void setCurrentOffset(int newOffset) {
        if (SourceCurrent == SOURCE_ALLOCATED) {
            offsetAllocated = newOffset;
        } else if (SourceCurrent == SOURCE_UNALLOCATED) {
            offsetUnallocated = newOffset;
        } else if (SourceCurrent == SOURCE_DONE_CANCELED) {
            offsetDone = newOffset;
        }
    }

    /**
     * Returns -1 when SourceCurrent is not a known tab.
     */
    private int getCurrentOffset() {
        return SourceCurrent == SOURCE_ALLOCATED ? offsetAllocated : SourceCurrent == SOURCE_UNALLOCATED ? offsetUnallocated : SourceCurrent == SOURCE_DONE_CANCELED ? offsetDone : -1;
    }

    /**
     * If SourceCurrent is not a known tab, it is also set to SOURCE_ALLOCATED here. This side
     * effect makes a call made before any tab was chosen act on the allocated tab.
     */
    private ArrayList<Booking_Obj> getCurrentDataArray() {
        ArrayList<Booking_Obj> ret;
        if (SourceCurrent == SOURCE_ALLOCATED){
            ret = bookingsAllocated;
        } else if (SourceCurrent == SOURCE_UNALLOCATED) {
            ret = bookingsUnallocated;
        } else if (SourceCurrent == SOURCE_DONE_CANCELED) {
            ret = bookingsDone;
        } else {
            SourceCurrent = SOURCE_ALLOCATED;
            ret = bookingsAllocated;
        }
        return ret;
    }

    /**
     * Appends to the shown tab's list. Rows are dropped if SourceCurrent is not a known tab.
     */
    private void addObjectsToCurrentDataArray(ArrayList<Booking_Obj> objects) {
        if (SourceCurrent == SOURCE_ALLOCATED){
            bookingsAllocated.addAll(objects);
        } else if (SourceCurrent == SOURCE_UNALLOCATED) {
            bookingsUnallocated.addAll(objects);
        } else if (SourceCurrent == SOURCE_DONE_CANCELED) {
            bookingsDone.addAll(objects);
        }
    }

    /**
     * Records which tab the request is for, so the answer can be checked against the tab shown
     * when it arrives. All three callbacks pass the server's list and error string to
     * completeFetchRequestWithBookings.
     */
    public void fetchBookingsForDataSource(int dataSource, int offset, int count){
        if (!requestInProgres) {
            requestInProgres = true;
            requestSource = dataSource;
            if (dataSource == SOURCE_ALLOCATED) {
                HistoryManager.getAllocatedBookings(offset, count, new ObjectCallback() {
                    @Override
                    public void onComplete(String errorString, Object object) {
                        HistoryDialogFragment.this.completeFetchRequestWithBookings((ArrayList<Booking_Obj>)object, errorString);
                    }
                });
            } else if (dataSource == SOURCE_UNALLOCATED) {
                HistoryManager.getUnallocatedBookings(offset, count, new ObjectCallback() {
                    @Override
                    public void onComplete(String errorString, Object object) {
                        HistoryDialogFragment.this.completeFetchRequestWithBookings((ArrayList<Booking_Obj>)object, errorString);
                    }
                });

            } else if (dataSource == SOURCE_DONE_CANCELED) {
                HistoryManager.getDoneBookings(offset, count, new ObjectCallback() {
                    @Override
                    public void onComplete(String errorString, Object object) {
                        HistoryDialogFragment.this.completeFetchRequestWithBookings((ArrayList<Booking_Obj>)object, errorString);
                    }
                });
            }
        }
    }

    public void completeFetchRequestWithBookings(final ArrayList<Booking_Obj> bookings, String errorString) {
        // A page for a tab that is no longer shown is dropped, and the shown tab is displayed again
        // so that it fetches its own rows.
        if (requestSource != SourceCurrent) {
            requestInProgres = false;
            toggleTableViewBookingsType();
            return;
        }

        // Appends a page to the shown tab and updates the display. It is used directly, or after
        // the overlap dialog with the matching rows removed. On an error the tab's offset first
        // goes back to 0, and a null list counts as an empty page with no more to load.
        final ObjectCallback displayBookings = new ObjectCallback() {
            @Override
            public void onComplete(String errorString, Object bookingz) {
                if (!errorString.equals(SQError.NoErr)) {
                    setCurrentOffset(0);
                    GlobalNotifier.displayWarningMessage(errorString);
                }
                boolean canDisplayMore = true; //hasMoreData
                ArrayList<Booking_Obj> bookings = (ArrayList<Booking_Obj>)bookingz;
                if (bookings == null) {
                    bookings = new ArrayList<>();
                    canDisplayMore = false;
                }

                // An empty page is taken as the end of that tab's data. The flag stops the loading
                // footer from coming back when the tab is selected again. A failed fetch sets no flag.
                if (bookings.size() == 0) {
                    canDisplayMore = false;
                    if (errorString.equals(SQError.NoErr)) switch (SourceCurrent) {
                        case SOURCE_ALLOCATED:
                            reachedLimitAllocated = true;
                            break;
                        case SOURCE_UNALLOCATED:
                            reachedLimitUnallocated = true;
                            break;
                        case SOURCE_DONE_CANCELED:
                            reachedLimitDone = true;
                            break;
                    }
                } //has returned no bookings so it must have reached the end

                // A tab that already has rows gets only the new page through onFinishLoading. A
                // tab that was empty gets a new adapter instead. When this runs directly from the
                // fetch callback, requestInProgres is still true, so the fetch that
                // setDisplayedBookings starts for an empty result is ignored.
                if (getCurrentDataArray().size() != 0) {
                    addObjectsToCurrentDataArray(bookings);
                    // The offset moves by the number of rows added. Rows dropped as duplicates were
                    // already counted. Example: offset 3 plus a page of 3 gives 6.
                    setCurrentOffset(getCurrentOffset() + bookings.size());
                    try {
                        listView.onFinishLoading(canDisplayMore, bookings);
                    } catch (Exception e) {
                    }
                } else {
                    addObjectsToCurrentDataArray(bookings);
                    setCurrentOffset(getCurrentOffset() + bookings.size());
                    setDisplayedBookings(getCurrentDataArray(), true);
                }
            }
        };

        // Only the last cached row is compared with the new page, by id_booking. A match means the
        // server's rows have moved since the earlier page, so the page overlaps rows already
        // shown.
        boolean foundDuplicate = false;
        Booking_Obj lastBooking = null;
        if (getCurrentDataArray().size() > 0) {

            lastBooking = getCurrentDataArray().get(getCurrentDataArray().size() - 1);
        }

        if (lastBooking != null && bookings != null) {
            for (Booking_Obj someBooking : bookings) {
                if (someBooking.Booking.id_booking.equals(lastBooking.Booking.id_booking)){
                    foundDuplicate = true;
                    break;
                }
            }
        }


        // A final copy so the dialog callbacks can read the last cached row.
        final Booking_Obj finalLastBooking = lastBooking;
        if (foundDuplicate) {
            // "Yes" drops the tab's cache and fetches the first page again from offset 0. The
            // other choice keeps the page without the matching rows. Example: offset 6 and a page
            // of 3 with one match gives 6+3-2=7, then displayBookings adds the 2 kept rows, making
            // 9.
            GlobalNotifier.displayDialog(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.info), LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.new_bookings_reload_data_question), LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.yes), LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.cancel), new SQResult() {
                @Override
                public void onComplete() {
                    getCurrentDataArray().clear();
                    setCurrentOffset(0);
                    fetchBookingsForDataSource(SourceCurrent, getCurrentOffset(), BOOKINGS_PER_QUERY);
                }
            }, new SQResult() {
                @Override
                public void onComplete() {
                    ArrayList<Booking_Obj> bookingsToAdd = new ArrayList<>();
                    for (Booking_Obj someBooking : bookings) {
                        if (!someBooking.Booking.id_booking.equals(finalLastBooking.Booking.id_booking)) {
                            bookingsToAdd.add(someBooking);
                        }
                    }
                    // The dropped rows still count towards the server's offset.
                    setCurrentOffset(getCurrentOffset() + bookings.size() - bookingsToAdd.size());
                    displayBookings.onComplete(errorString, bookingsToAdd);
                }

            });
        } else {
            displayBookings.onComplete(errorString, bookings);
        }
        // Cleared before the overlap dialog is answered, so the fetch that its "Yes" choice starts
        // is not ignored.
        requestInProgres = false;
    }

    //animation  methods
    private void playLoadingAnimation(){

        // The message is reset to "loading" on each show. The pay action then replaces it through
        // setLoadingText.
        progressDialog.setMessage(LocalizationManager.getLocalizedStringCapitalizedSentence(R.string.loading));
        if (progressDialog != null) progressDialog.show();
    }

    /**
     * Closes the shared progress dialog opened by the cancel and pay actions.
     */
    private void stopLoadingAnimation(){
        if (progressDialog != null) progressDialog.dismiss();
    }

    private void setLoadingText(String message){
        if (progressDialog != null) progressDialog.setMessage(message);
    }


}
