/*
 * Shows two step meters from a bound step-counter service: today's total and one of several
 * selectable trips, each with a step count, a distance and a walk time. A trip is stored only as
 * offsets, which are snapshots of the service's total step count and total walk time taken at
 * reset, so a trip's values are the current totals minus its offsets. onStart restores the
 * offsets, binds the service and registers Parameters listeners, and the connection callback then
 * registers for step updates and draws; onStop undoes these and saves. drawViews keeps the last
 * drawn values in the prev fields and repaints only the parts whose inputs changed.
 */
package jp.gr.java_conf.kino.walkroid.steps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import jp.gr.java_conf.kino.walkroid.R;
import jp.gr.java_conf.kino.walkroid.others.Constants;
import jp.gr.java_conf.kino.walkroid.others.MyLog;
import jp.gr.java_conf.kino.walkroid.others.MyUtils;
import jp.gr.java_conf.kino.walkroid.others.Parameters;
import jp.gr.java_conf.kino.walkroid.service.CountingSteps;
import jp.gr.java_conf.kino.walkroid.service.StepCounterService;

/**
 * A fragment for drawing Today's & Trip meter.
 */

public class StepsFragment extends Fragment
                implements CountingSteps.OnStepCountsChangedListener,
                           Parameters.OnDistUnitChangedListener,
                           Parameters.OnStepDistChangedListener{
    private static final String TAG = "StepsFragment";
    /**
     * Set only in onServiceConnected, which arrives some time after bindService, and cleared in
     * onStop and onServiceDisconnected, so each method that reads it checks for null first.
     */
    private StepCounterService service = null;
    /**
     * True only when bindService accepted the request, so onStop calls unbindService only for a
     * bind that exists.
     */
    private boolean bindRequested = false;

    private TextView todaysMeterTitleView, tripMeterTitleView;
    private TextView todaysStepsView, todaysDistView, todaysDistUnit;
    private TextView tripStepsView, tripDistView, tripDistUnit;
    private Button selectButton, clearButton, startStopButton;
    private ImageView startStopImage;

    /**
     * The prev fields hold what drawViews last drew; -1 marks "not drawn", so after
     * invalidatePrevViewState each section's comparison fails and the whole screen is repainted.
     */
    private long prevTodaysCount = -1;
    private long prevTodaysWalkTime = -1;
    private long prevTripCount = -1;
    private long prevTripWalkTime = -1;
    private int prevCurTrip = -1;
    private int prevState = -1;
    private int prevDistUnitId = -1;
    /**
     * Local copy of the running state, flipped by the start/stop button and overwritten by
     * drawViews whenever the service reports a different state.
     */
    private boolean startState = false;

    /**
     * Passed as the dialog's target request code and matched again in onActivityResult.
     */
    private static final int CONFIRM_RESET_REQUEST = 1;

    /**
     * Index into the two offset arrays, kept within 0..NUM_TRIPS-1 by the clamp in
     * restorePreferences and the wrap in the select button.
     */
    private int curTrip;
    /**
     * Per trip, the service's total step count at the last reset; for example a total of 5200 with
     * an offset of 5000 shows 200 trip steps.
     */
    private long tripOffset[];
    /**
     * Same scheme as tripOffset, applied to the service's total walk time.
     */
    private long tripWalkTimeOffset[];

    //------------------------------------------------------------------------------------------------------
    //
    // Overrides
    //
    //------------------------------------------------------------------------------------------------------
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyLog.d(TAG, "onCreateView");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_steps, container, false);
        setupViews(view);
        return view;
    }

    @Override
    public void onStart() {
        MyLog.d(TAG, "onStart");
        super.onStart();

        // Done before binding so that the drawViews call in onServiceConnected finds curTrip and
        // both offset arrays already loaded.
        restorePreferences();

        Intent intent = new Intent(getActivity(), StepCounterService.class);

        // BIND_AUTO_CREATE creates the service if needed; the connection arrives later, so service
        // is still null when this returns.
        if (getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            MyLog.d(TAG, "StepsActivity: bindService is succeeded.");
            bindRequested = true;
        } else {
            MyLog.d(TAG, "StepsActivity: bindService is failed.");
        }

        // Added here and removed in onStop, so listener registrations stay paired across
        // start/stop cycles.
        Parameters p = Parameters.getInstance(getActivity());
        p.addOnDistUnitChangedListener(this);
        p.addOnStepDistChangedListener(this);
    }

    @Override
    public void onStop() {
        MyLog.d(TAG, "onStop");

        Parameters p = Parameters.getInstance(getActivity());
        p.removeOnDistUnitChangedListener(this);
        p.removeOnStepDistChangedListener(this);
        // Persists curTrip and every trip's offsets while the activity is still available.
        savePreferences();

        // The listener is removed before unbinding so the service stops calling into this
        // fragment. Clearing service makes drawViews and the buttons do nothing until the next
        // bind. A successful bind is released even when no connection has arrived.
        if (service != null) {
            service.iSaveStepCount();
            service.iRemoveOnStepCountsChangedListener(this);
            service = null;
        }
        if (bindRequested) {
            getActivity().unbindService(connection);
            bindRequested = false;
        }

        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reset sets the current trip's offsets to the service's present totals, so its computed
        // step count and walk time become zero.
        switch(requestCode) {
            case CONFIRM_RESET_REQUEST:
                if (service != null) {
                    // For example, with a total of 5200 steps the offset becomes 5200, and
                    // drawViews then shows 00000 for this trip.
                    tripOffset[curTrip] = service.iGetTotalStepCount();
                    tripWalkTimeOffset[curTrip] = service.iGetTotalWalkTime();
                    // Saved at once so that the reset survives even if the fragment is destroyed
                    // before onStop runs.
                    savePreferences();
                    drawViews();
                }
                break;
        }
    }

    @Override
    public void onStepCountsChanged(long count) {
        // Called by the service through the listener added in onServiceConnected; drawViews itself
        // skips the sections that did not change.
        drawViews();
    }

    //------------------------------------------------------------------------------------------------------
    //
    // Privates
    //
    //------------------------------------------------------------------------------------------------------
    /**
     * Restore the persistent data that are stored in Shared Preferences.
     * <p/>
     * Restored data:
     * Current trip number
     * Trip offset values
     */

    private void restorePreferences() {
        // Defaults to trip 0 when nothing has been stored yet.
        curTrip = getActivity().getSharedPreferences(Constants.PERSISTENT_DATA, Context.MODE_PRIVATE).getInt(Constants.PERSISTENT_CUR_TRIP, 0);
        // A stored index outside 0..NUM_TRIPS-1 is clamped, so curTrip always indexes the offset
        // arrays safely.
        if (curTrip < 0) curTrip = 0;
        else if (Constants.NUM_TRIPS <= curTrip) curTrip = Constants.NUM_TRIPS - 1;

        // The arrays are rebuilt on every onStart; a missing key reads as 0, so that trip counts
        // from a total of zero.
        tripOffset = new long[Constants.NUM_TRIPS];
        tripWalkTimeOffset = new long[Constants.NUM_TRIPS];
        for (int i = 0; i < Constants.NUM_TRIPS; i++) {
            // Keys are the prefix followed by the trip index, giving one entry per trip in the
            // same preferences file.
            tripOffset[i] = getActivity().getSharedPreferences(Constants.PERSISTENT_DATA, Context.MODE_PRIVATE).getLong(Constants.PERSISTENT_TRIP_OFFSET + i, 0);
            tripWalkTimeOffset[i] = getActivity().getSharedPreferences(Constants.PERSISTENT_DATA, Context.MODE_PRIVATE).getLong(Constants.PERSISTENT_TRIP_WALK_TIME_OFFSET + i, 0);
        }
        MyLog.d(TAG, "restorePreferences. trip offset = " + tripOffset[0] + ", " + tripOffset[1]);
        MyLog.d(TAG, "restorePreferences. trip walk time offset = " + tripWalkTimeOffset[0] + ", " + tripWalkTimeOffset[1]);
    }

    /**
     * Save the persistent data to Shared Preferences.
     * <p/>
     * Saved data:
     * Current trip number
     * Trip offset values
     */

    private void savePreferences() {
        // Each value is written through its own editor and apply(), which updates memory at once
        // and queues the disk write.
        getActivity().getSharedPreferences(Constants.PERSISTENT_DATA, Context.MODE_PRIVATE).edit().putInt(Constants.PERSISTENT_CUR_TRIP, curTrip).apply();
        MyLog.d(TAG, "StepsActivity.savePreferences: trip offset = " + tripOffset[0] + ", " + tripOffset[1]);
        for (int i = 0; i < Constants.NUM_TRIPS; i++) {
            getActivity().getSharedPreferences(Constants.PERSISTENT_DATA, Context.MODE_PRIVATE).edit().putLong(Constants.PERSISTENT_TRIP_OFFSET + i, tripOffset[i]).apply();
            getActivity().getSharedPreferences(Constants.PERSISTENT_DATA, Context.MODE_PRIVATE).edit().putLong(Constants.PERSISTENT_TRIP_WALK_TIME_OFFSET + i, tripWalkTimeOffset[i]).apply();
        }
    }

    /**
     * Initialize views and controls.
     */

    private void setupViews(View view) {
        todaysMeterTitleView = (TextView) view.findViewById(R.id.today_meter_title);
        View todayPane = view.findViewById(R.id.today_pane);
        todaysStepsView = (TextView) todayPane.findViewById(R.id.steps_meter);
        todaysDistView = (TextView) todayPane.findViewById(R.id.dist_meter);
        todaysDistUnit = (TextView) todayPane.findViewById(R.id.dist_unit);
        tripMeterTitleView = (TextView) view.findViewById(R.id.trip_meter_title);
        View tripPane = view.findViewById(R.id.trip_pane);
        tripStepsView = (TextView) tripPane.findViewById(R.id.steps_meter);
        tripDistView = (TextView) tripPane.findViewById(R.id.dist_meter);
        tripDistUnit = (TextView) tripPane.findViewById(R.id.dist_unit);
        selectButton = (Button) view.findViewById(R.id.select_button);
        clearButton = (Button) view.findViewById(R.id.clear_button);
        startStopButton = (Button) view.findViewById(R.id.start_stop_button);
        startStopImage = (ImageView) view.findViewById(R.id.start_stop_image);

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles through the trips and wraps to the first; with three trips the index goes
                // 0, 1, 2, 0.
                ++curTrip;
                if (Constants.NUM_TRIPS <= curTrip) curTrip = 0;
                // Persisted so that the selected trip survives; drawViews repaints the trip pane
                // because curTrip no longer matches prevCurTrip.
                savePreferences();
                drawViews();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmResetDialog dialog = new ConfirmResetDialog();
                // The dialog reports back through the target fragment, which delivers
                // CONFIRM_RESET_REQUEST to onActivityResult.
                dialog.setTargetFragment(StepsFragment.this, CONFIRM_RESET_REQUEST);
                dialog.show(getFragmentManager(), "ConfirmResetDialog");
            }
        });

        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLog.d(TAG, "StepsActivity.startStopButton.onClick is called");
                // Taps are ignored until the service is connected.
                if (service != null) {
                    // Flips the local flag and commands the service; drawViews then reads
                    // iGetState and brings the colors and label in line.
                    startState = !startState;
                    MyLog.d(TAG, "StepsActivity.startStopButton.onClick: startState = " + startState);
                    if (startState) {
                        service.iTurnOn();
                    } else {
                        service.iTurnOff();
                    }
                    drawViews();
                }
            }
        });

        // Forces the first drawViews after view creation to paint every section.
        invalidatePrevViewState();
    }

    /**
     * Draw views with state values obtained from the service & Parameters.
     * To save the UI resources, only changed views are updated by comparing values with
     * the previous state values.
     */

    private void drawViews() {
        // Skips drawing when the service is not connected yet, the views are not created
        // (onCreateView not yet run), or the fragment is detached.
        if (service != null && todaysStepsView != null && getActivity() != null) {

            Parameters p = Parameters.getInstance(getActivity());

            int distUnitId = p.getDistUnitId();
            // Multiplied by a step count to give the shown distance, paired with the unit label
            // chosen below.
            float stepDist = p.getStepDistByKMorMile();

            String distUnitStr;
            if (distUnitId == Constants.DIST_UNIT_MILE) {
                distUnitStr = getResources().getString(R.string.distance_unit_miles);
            } else {
                distUnitStr = getResources().getString(R.string.distance_unit_km);
            }

            //----------------------
            //Today's Steps meter
            //----------------------
            long todaysCount = service.iGetTodaysCount();

            if (prevTodaysCount != todaysCount || prevDistUnitId != distUnitId) {
                // The meter shows the count modulo MAX_COUNT, zero-padded to five digits, so 42
                // steps read 00042; the distance below uses the full count.
                int todaysMeterCount = (int) (todaysCount % Constants.MAX_COUNT);
                todaysStepsView.setText(String.format("%05d", todaysMeterCount));
                float todaysDist = todaysCount * stepDist;
                todaysDistView.setText(String.format("%.2f", todaysDist));
                todaysDistUnit.setText(distUnitStr);
            }

            //----------------------
            //Today's Walk time
            //----------------------
            long todaysWalkTime = service.iGetTodaysWalkTime();

            // The title embeds the walk time formatted by MyUtils.formatNanoSecToHMS and is
            // rebuilt only when that time changes.
            if (prevTodaysWalkTime != todaysWalkTime) {
                String todaysTitle = getResources().getString(R.string.today_pane_label);
                todaysTitle += " (" + MyUtils.formatNanoSecToHMS(todaysWalkTime) + ")";
                todaysMeterTitleView.setText(todaysTitle);
            }

            //----------------------
            //Trip Steps meter
            //----------------------
            long totalCount = service.iGetTotalStepCount();
            // Trip steps are derived rather than stored, using the current trip's offset.
            long tripCount = totalCount - tripOffset[curTrip];

            // The trip pane also repaints when the selected trip or the unit changes, even if the
            // count happens to be equal.
            if (prevTripCount != tripCount || prevCurTrip != curTrip || prevDistUnitId != distUnitId) {
                int tripMeterCount = (int) (tripCount % Constants.MAX_COUNT);
                float tripDist = tripCount * stepDist;
                tripStepsView.setText(String.format("%05d", tripMeterCount));
                tripDistView.setText(String.format("%.2f", tripDist));
                tripDistUnit.setText(distUnitStr);
            }

            //----------------------
            //Trip Walk time
            //----------------------
            long totalWalkTime = service.iGetTotalWalkTime();
            long tripWalkTime = totalWalkTime - tripWalkTimeOffset[curTrip];

            if (prevTripWalkTime != tripWalkTime || prevCurTrip != curTrip) {
                String title = getResources().getString(R.string.trip_pane_label);
                // The trip label shows a 1-based number, so curTrip 0 is shown as trip 1.
                tripMeterTitleView.setText(title + (curTrip + 1) + " (" + MyUtils.formatNanoSecToHMS(tripWalkTime) + ")");
            }

            //----------------------
            //Start/Stop button
            //----------------------
            int state = service.iGetState();

            // Repaints only on a state change; any state other than ACTIVE_STATE is drawn as
            // stopped.
            if (prevState != state) {
                if (state == Constants.ACTIVE_STATE) {
                    startState = true;
                    setWalkView();
                } else {
                    startState = false;
                    setStopView();
                }
            }

            //update prev values
            prevTodaysCount = todaysCount;
            // Recorded after drawing so that the next call compares against what is now on screen.
            prevTodaysWalkTime = todaysWalkTime;
            prevTripCount = tripCount;
            prevTripWalkTime = tripWalkTime;
            prevDistUnitId = distUnitId;
            prevCurTrip = curTrip;
            prevState = state;
        }
    }

    //Change the views of controls to walking setting.

    private void setWalkView() {
        // Walking colors are applied to the step and distance numbers of both panes; the unit
        // labels and titles are not recolored.
        todaysStepsView.setTextColor(getResources().getColor(R.color.steps_meter_color_walk));
        todaysDistView.setTextColor(getResources().getColor(R.color.steps_meter_color_walk));
        tripStepsView.setTextColor(getResources().getColor(R.color.steps_meter_color_walk));
        tripDistView.setTextColor(getResources().getColor(R.color.steps_meter_color_walk));
        startStopButton.setText(getResources().getString(R.string.stop_button_label));
        startStopImage.setImageResource(R.drawable.ic_image_walk);
    }

    //Change the views of controls to stop setting.

    private void setStopView() {
        todaysStepsView.setTextColor(getResources().getColor(R.color.steps_meter_color_stop));
        todaysDistView.setTextColor(getResources().getColor(R.color.steps_meter_color_stop));
        tripStepsView.setTextColor(getResources().getColor(R.color.steps_meter_color_stop));
        tripDistView.setTextColor(getResources().getColor(R.color.steps_meter_color_stop));
        startStopButton.setText(getResources().getString(R.string.start_button_label));
        startStopImage.setImageResource(R.drawable.ic_image_stop);
    }

    //Clear prev view state values.

    private void invalidatePrevViewState() {
        // Resets every cached value to the -1 sentinel used by drawViews.
        prevTodaysCount = -1;
        prevTodaysWalkTime = -1;
        prevTripCount = -1;
        prevTripWalkTime = -1;
        prevCurTrip = -1;
        prevState = -1;
        prevDistUnitId = -1;
    }

    //------------------------------------------------------------------------------------------------------
    //
    // Service connection related
    //
    //------------------------------------------------------------------------------------------------------
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder srv) {
            MyLog.d(TAG, "StepsActivity.ServiceConnection.onServiceConnected is called");
            // The cast requires the binder to be the service's LocalBinder, which works only when
            // the service runs in this process.
            StepCounterService.LocalBinder binder = (StepCounterService.LocalBinder)srv;
            service = binder.getService();
            // Registered before drawing so that later count changes arrive through
            // onStepCountsChanged.
            service.iAddOnStepCountsChangedListener(StepsFragment.this);
            drawViews();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With service cleared, drawViews and the buttons do nothing; bindRequested stays
            // true, so onStop still unbinds.
            MyLog.e(TAG, "StepsActivity.ServiceConnection.onServiceDisconnected is called");
            // unexpectedly disconnected...
            service = null;
        }
    };

    @Override
    public void onDistUnitChanged(int distUnitId) {
        MyLog.d(TAG, "onDistUnitChanged");

        String distUnitStr;
        if (distUnitId == Constants.DIST_UNIT_MILE) {
            distUnitStr = getResources().getString(R.string.distance_unit_miles);
        } else {
            distUnitStr = getResources().getString(R.string.distance_unit_km);
        }

        todaysDistUnit.setText(distUnitStr);
        tripDistUnit.setText(distUnitStr);
    }

    @Override
    public void onStepDistChanged(float dist) {
        MyLog.d(TAG, "onStepDistChanged");

        if (service != null) {
            // The step distance is read back from Parameters rather than taken from the dist
            // argument.
            float stepDist = Parameters.getInstance(getActivity()).getStepDistByKMorMile();

            long todaysCount = service.iGetTodaysCount();
            float todaysDist = todaysCount * stepDist;
            todaysDistView.setText(String.format("%.2f", todaysDist));

            long totalCount = service.iGetTotalStepCount();
            long tripCount = totalCount - tripOffset[curTrip];
            float tripDist = tripCount * stepDist;
            tripDistView.setText(String.format("%.2f", tripDist));
        }
    }
}
