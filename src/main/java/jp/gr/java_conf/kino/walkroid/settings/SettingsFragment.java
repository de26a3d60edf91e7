/*
 * Shows the step-counter settings and keeps them in step with the Parameters singleton and, when
 * connected, with the running StepCounterService. onCreateView finds the widgets, fills them from
 * Parameters and attaches listeners. Each listener writes its new value to Parameters and also
 * forwards it to the service, but only when the bound flag is set. onStart binds to the service
 * and registers for tab changes, and onStop undoes both. The typed step distance is saved on stop
 * and on every tab change, and it is only stored when it differs from the saved value.
 */
package jp.gr.java_conf.kino.walkroid.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.text.ParseException;

import jp.gr.java_conf.kino.walkroid.R;
import jp.gr.java_conf.kino.walkroid.others.Constants;
import jp.gr.java_conf.kino.walkroid.others.MyLog;
import jp.gr.java_conf.kino.walkroid.others.Parameters;
import jp.gr.java_conf.kino.walkroid.service.StepCounterService;

/**
 * Receives onTabChanged from Parameters so that leaving this tab saves the typed step distance
 * without waiting for onStop.
 */
public class SettingsFragment extends Fragment implements Parameters.OnTabChangedListener {
	
	private static final String TAG = "SettingsFragment";
	
	private EditText stepDistView;
	private CheckBox powerSavingCheckBox;
	private CheckBox delayCountingCheckBox;
	private CheckBox foregroundServiceCheckBox;
	private TextView linkHowToUse;
	private RadioGroup radioGroup_distUnit;
	private RadioButton radioButton_km;
	private RadioButton radioButton_mile;
	
	private TextView stepDistTitleTextView;
	
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected or onStop; every call on
	 * it is guarded by bound.
	 */
	private StepCounterService service = null;
	/**
	 * True only after onServiceConnected obtained a non-null service; cleared on disconnect and in
	 * onStop.
	 */
	private boolean bound = false;
	/**
	 * Records that bindService returned true, so onStop knows an unbind is owed even if no
	 * connection ever arrived.
	 */
	private boolean bindRequested = false;
	
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container, 
			Bundle savedInstanceState
			) {
		
		View mainView = inflater.inflate(R.layout.fragment_settings, container, false);

		setupViews(mainView);
		
		return mainView;
	}
	
	private void setupViews(View mainView) {
		
		radioGroup_distUnit = (RadioGroup)mainView.findViewById(R.id.radio_group_dist_unit);
		radioButton_km = (RadioButton)mainView.findViewById(R.id.radio_button_dist_unit_km);
		radioButton_mile = (RadioButton)mainView.findViewById(R.id.radio_button_dist_unit_mile);
		stepDistView = (EditText)mainView.findViewById(R.id.settings_step_dist);
		stepDistTitleTextView = (TextView)mainView.findViewById(R.id.settings_step_dist_title);
		powerSavingCheckBox = (CheckBox)mainView.findViewById(R.id.setting_power_savings_checkbox);
		delayCountingCheckBox = (CheckBox)mainView.findViewById(R.id.setting_delay_counting_checkbox);
		foregroundServiceCheckBox = (CheckBox)mainView.findViewById(R.id.setting_foreground_service);
		linkHowToUse = (TextView)mainView.findViewById(R.id.link_how_to_use);
		
		initViews();
		addListeners();
	}
	
	private void initViews() {
		
		/* set radio button according to distance unit */
		
		Parameters params = Parameters.getInstance(getActivity());
		
		/* set radio button of distance unit (2: mile, otherwise km) */
		int distId = params.getDistUnitId();
		if ( distId == Constants.DIST_UNIT_MILE ) {
			radioButton_mile.setChecked(true);
		}
		else {
			radioButton_km.setChecked(true);
		}
		// Any stored unit id other than mile leaves km checked and gives the cm title suffix.
		changeStepDistanceUnit(distId);
		
		/* set step distance */
		float stepDist = params.getStepDist();
		// "%.1f" uses the default locale, as does the NumberFormat in readStepDistance, so a shown
		// value such as "65,0" in a comma-decimal locale parses back to 65.0.
		showStepDistance(stepDist);
		
		/* set check box of power saving */
		boolean powerSaving = params.isPowerSaving();
		MyLog.d(TAG, "initViews: power saving = " + powerSaving);
		powerSavingCheckBox.setChecked(powerSaving);
		
		/* set check box of delay counting */
		boolean isDelayCounting = params.isDelayCounting();
		MyLog.d(TAG, "initViews: delay counting = " + isDelayCounting);
		delayCountingCheckBox.setChecked(isDelayCounting);
		
		boolean foregroundService = params.isForegroundService();
		MyLog.d(TAG, "initViews: foreground service = " + foregroundService);
		foregroundServiceCheckBox.setChecked(foregroundService);
	}
	
	private void addListeners() {
		/* radio button of unit of distance */
		radioGroup_distUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Parameters params = Parameters.getInstance(getActivity());

				/* 2: mile, 1: km */
				int distId;
				if ( checkedId == R.id.radio_button_dist_unit_mile ) {
					distId = Constants.DIST_UNIT_MILE;
				}
				else {
					distId = Constants.DIST_UNIT_KM;
				}
				
				MyLog.d(TAG, "radioGroup_distUnit#onCheckedChanged. unit:" + 
						( (distId == Constants.DIST_UNIT_MILE) ? "mile" : "km" ) );
				
				/* set distance unit to parameters */
				params.setDistUnitId(distId);
				
				/* change text of title according to dist unit */
				changeStepDistanceUnit(distId);
				
				/* set step distance to EditText */
				float stepDist = params.getStepDist();
				// Replaces any typed but unsaved text in the field with the stored distance; the
				// stored number itself is not converted between units.
				showStepDistance(stepDist);
				/* update widget */
				if (bound) {
					// While unbound the widget is not refreshed by this unit change.
					service.iUpdateWidget();
				}
				
			}
		});
		
		/* power saving check box */
		powerSavingCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox check = (CheckBox)v;
				boolean checked = check.isChecked();
				MyLog.d(TAG, "powerSavingCheckBox#onClick. checked:" + checked);
				
				if (checked) {
					// The alert is shown only when power saving is turned on, not when it is
					// turned off.
					showPowerSavingAlert();
				}
				
				if (bound) {
					service.iSetPowerSaving(checked);
				} else {
					MyLog.w(TAG, "powerSavingCheckBox#onClick. powerSavings is changed, but no connection to the service");
				}
				// Parameters is written even when the service was unreachable, so the choice still
				// persists and is seen by whatever next reads Parameters.
				Parameters.getInstance(getActivity()).setPowerSaving(checked);
			}
		});
		
		/* check box of delay couting */
		delayCountingCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox check = (CheckBox)v;
				boolean checked = check.isChecked();
				MyLog.d(TAG, "delayCountingCheckBox#onClick. checked:" + checked);
				
				if (bound) {
					service.iSetDelayCounting(checked);
				} else {
					MyLog.w(TAG, "delayCountingCheckBox#onClick. delayCounting is changed, but no connection to the service");
				}
				Parameters.getInstance(getActivity()).setDelayCounting(checked);
			}
		});
		
		/* check box of foreground service */
		foregroundServiceCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox check = (CheckBox)v;
				boolean checked = check.isChecked();
				MyLog.d(TAG, "foregroundServiceCheckBox#onClick. checked:" + checked);
				
				if (bound) {
					service.iSetForegroundService(checked);
				} else {
					MyLog.w(TAG, "foregroundServiceCheckBox#onClick. foregroundService is changed, but no connection to the service");
				}
				Parameters.getInstance(getActivity()).setForegroundService(checked);
			}
		});
		
		/* link of how to use */
		linkHowToUse.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url_str = getResources().getString(R.string.url_how_to_use_web_site);
				Uri uri = Uri.parse(url_str);
				
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					// An exception here, for example when no app can handle the view intent, is
					// only printed, and the user sees nothing.
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		
	}

	private void showPowerSavingAlert() {
		
		PowerSavingsAlertDialog dialog = new PowerSavingsAlertDialog();
		dialog.show(getFragmentManager(), "PowerSavingsAlertDialog");
		
	}
	

	
	/**
	 * Builds the title by appending a unit suffix to the step distance label; inch for mile, cm
	 * for km and for any other id.
	 */
	private void changeStepDistanceUnit(int distId) {
		String stepDistTitle = getResources().getString(R.string.step_distance);
		String stepDistTitleUnit = "";
		switch(distId) {
		case Constants.DIST_UNIT_KM:
			stepDistTitleUnit = getResources().getString(R.string.step_distance_cm);
			break;
		case Constants.DIST_UNIT_MILE:
			stepDistTitleUnit = getResources().getString(R.string.step_distance_inch);
			break;
		default:
			stepDistTitleUnit = getResources().getString(R.string.step_distance_cm);
			break;
		}
		stepDistTitleTextView.setText(stepDistTitle + stepDistTitleUnit);
	}
	
	/**
	 * NumberFormat.parse reads the leading number and ignores trailing text, so "65.3cm" gives
	 * 65.3, and it throws ParseException when the text does not start with a number, such as
	 * "abc".
	 */
	private float readStepDistance() throws ParseException {
		
		String stepDistString = stepDistView.getText().toString();
		
		NumberFormat nf = NumberFormat.getInstance();
		Number num = nf.parse(stepDistString);
		float floatValue = num.floatValue();
		MyLog.d(TAG, "NumberFormat: parse value" + floatValue + ", Is Grouping Used?" + nf.isGroupingUsed());
		
		return floatValue;
	}
	
	private void showStepDistance(float stepDist) {
		String str = String.format("%.1f", stepDist);
		stepDistView.setText(str);
	}
	
	/**
	 * Rounds to one decimal: 65.26 becomes 652.6, Math.round gives 653, and dividing by 10f yields
	 * 65.3.
	 */
	private float roundStepDistance(float floatVal) {
		return Math.round(floatVal * 10) / 10f;
	}

	@Override
	public void onStart() {
		super.onStart();
		MyLog.d(TAG, "onStart is called");
		
        // サービス起動 (Activity に結び付ける)
        Intent intent = new Intent(getActivity(), StepCounterService.class);
        // BIND_AUTO_CREATE starts the service if needed; the connection arrives later and
        // asynchronously, so bound stays false until onServiceConnected runs.
        if ( getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE) ) {
        	MyLog.d(TAG, "bindService is succeeded.");	
        	bindRequested = true;
        } else {
        	MyLog.d(TAG, "bindService is failed.");
        }
		
		// Paired with the removal in onStop, so tab changes trigger saves only while this fragment
		// is started.
		Parameters.getInstance(getActivity()).addOnTabChangedListener(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		MyLog.d(TAG, "onStop");
		
		// Runs before the unbind below so that a changed distance can still refresh the widget
		// through the service.
		saveStepDist();
		
		Parameters.getInstance(getActivity()).removeOnTabChangedListener(this);
		
        // A successful bind is released even when no connection has arrived, and the flags are
        // cleared so later clicks do not reach a released service.
        if (bindRequested) {
        	getActivity().unbindService(connection);
            bindRequested = false;
            bound = false;
        }
	}
	
	@Override
	public void onTabChanged() {
		MyLog.d(TAG, "onTabChanged");
		saveStepDist();
	}

	/**
	 * Parses and rounds the field, stores it only if it changed, then refreshes the widget when
	 * bound; a parse failure leaves Parameters untouched and warns with a toast.
	 */
	private void saveStepDist() {
		try {
			
			Parameters params = Parameters.getInstance(getActivity());
			float stepDist = readStepDistance();
			stepDist = roundStepDistance(stepDist);
			
			float prevStepDist = params.getStepDist();
			
			// Example: stored 65.0 and typed 65.04 round to 65.0, no change; typed 65.1 differs by
			// about 0.1, which exceeds 0.05, so it is saved.
			if(isStepDistanceChanged(prevStepDist, stepDist)) {
				/* set step distance to parameter */
				Parameters.getInstance(getActivity()).setStepDist(stepDist);
				
				if (bound) {
					service.iUpdateWidget();
				}
			}
			
			MyLog.d(TAG, "saveStepDist. save step distance:" + stepDist);
			
		} catch (ParseException e) {
			
			MyLog.e(TAG, "Bad decimal number");
			MyLog.e(TAG, e.toString());
			// The invalid text stays in the field, so the next save attempt will show this toast
			// again until it is corrected.
			Toast toast = Toast.makeText(getActivity(), R.string.invalid_step_dist, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			
		}
		
		/* close soft keyboard */
		InputMethodManager inputMethodMngr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Runs on both the success and the failure path, since it sits outside the try block.
		inputMethodMngr.hideSoftInputFromWindow(stepDistView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
    private boolean isStepDistanceChanged(float dist1, float dist2) {
    	
    	// Half the 0.1 step of rounded values, so any two different rounded distances count as
    	// changed while float error below 0.05 does not.
    	final float delta = 0.05f;
    	return delta < Math.abs(dist1 - dist2);
    }
    
    /**
     * サービスにバインドされたときのコネクション
     */
    private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			MyLog.d(TAG, "ServiceConnection#onServiceConnected is called");
			/* callback method which is called when service bind. */
            
            // サーバのインタフェースを取得
            StepCounterService.LocalBinder binder = (StepCounterService.LocalBinder)service;
            // The cast assumes the service returns its LocalBinder; bound is set only if
            // getService gives a non-null instance.
            SettingsFragment.this.service = binder.getService();
            
            if ( SettingsFragment.this.service != null) {
                bound = true;
            }
            
            /* settings has no call back from service */
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			MyLog.e(TAG, "ServiceConnection.onServiceDisconnected is called");
			/* callback method which is called when service has crashed. */
			
			// サービスにアクセスできなくなったときに呼び出される
            SettingsFragment.this.service = null;
            
            // bindRequested is left set, so onStop still calls unbindService for the original
            // bind.
            bound = false;
		}
    };

}
