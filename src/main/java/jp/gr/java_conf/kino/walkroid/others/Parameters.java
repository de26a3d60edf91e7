/*
 * Keeps the user's settings in one process-wide instance: distance unit, step length, power
 * saving, delayed counting and foreground service. All of them are loaded from the PERSISTENT_DATA
 * preferences on the first getInstance call. Setters update the field and then write it back with
 * apply(), which saves asynchronously. Changes to the unit and the step length are announced
 * synchronously to registered listeners, and tab changes are relayed from callers to tab
 * listeners. The step length is held in centimetres under km and in inches under miles.
 */
package jp.gr.java_conf.kino.walkroid.others;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import jp.gr.java_conf.kino.walkroid.R;

public final class Parameters {
    private static final String TAG = "Parameters";
    private static Parameters instance;
    private Context context;
    private int distUnitId = Constants.DIST_UNIT_NOT_SELECTED;
    private float stepDist;
    private boolean powerSaving;
    private boolean delayCounting;
    private boolean foregroundService;
    private List<OnDistUnitChangedListener> distUnitChangedListeners = new ArrayList<OnDistUnitChangedListener>();
    private List<OnStepDistChangedListener> stepDistChangedListeners = new ArrayList<>();
    private List<OnTabChangedListener> tabChangedListeners = new ArrayList<>();

    private Parameters(Context context) {
        // Keeps the application context, which lives as long as the process, rather than the
        // caller's context, since the instance is held in a static field.
        this.context = context.getApplicationContext();
        restoreParams();
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever the
     * argument.
     */
    public static Parameters getInstance(Context context) {
        if (instance == null) {
            instance = new Parameters(context);
        }
        return instance;
    }

    private void restoreParams() {
        // The unit must be loaded before the step length, because the step length's default
        // depends on it; restoreStepDist also reloads the unit itself.
        restoreDistUnitId();
        restoreStepDist();
        restorePowerSaving();
        restoreDelayCounting();
        restoreForegroundService();
    }

    public int getDistUnitId() {
        return distUnitId;
    }

    public String getDistUnit() {
        String s;
        // Any id other than DIST_UNIT_MILE, including DIST_UNIT_NOT_SELECTED, is shown as
        // kilometres.
        if (distUnitId == Constants.DIST_UNIT_MILE) {
            s = context.getString(R.string.distance_unit_miles);
        } else {
            s = context.getString(R.string.distance_unit_km);
        }
        return s;
    }

    /**
     * The step length is converted and saved after this.distUnitId holds the new unit, so
     * step-length listeners see the new getDistUnitId(). Example: 75 cm becomes 75/2.54 ≈
     * 29.53 inch. Switching to the same unit converts nothing but still saves and notifies.
     */
    public void setDistUnitId(int distUnitId) {
        // 歩幅換算は、キーを変更する前に行う。
        int oldDistUnitId = this.distUnitId;
        // Any pair other than km to miles or miles to km, such as a change to or from
        // DIST_UNIT_NOT_SELECTED, saves the new id but leaves the step length unconverted.
        this.distUnitId = distUnitId;

        // 旧設定距離単位→新設定距離単位にしたとき、歩幅はどう換算されるべきか
        //	・km→miles: stepDistUnit [inch]
        //	・miles→km: stepDistUnit [cm]

        if (oldDistUnitId == Constants.DIST_UNIT_KM && distUnitId == Constants.DIST_UNIT_MILE) {
            // km→milesの場合
            float stepDist = getStepDist();
            stepDist /= Constants.INCH2CM;
            setStepDist(stepDist);
        } else if (oldDistUnitId == Constants.DIST_UNIT_MILE && distUnitId == Constants.DIST_UNIT_KM) {
            // miles→kmの場合
            float stepDist = getStepDist();
            // Example: 30 inch × 2.54 = 76.2 cm.
            stepDist *= Constants.INCH2CM;
            setStepDist(stepDist);
        }

        // The unit is saved and announced even after setStepDist above has notified its own
        // listeners. A km/mile switch with a non-zero step length therefore produces both events,
        // step length first.
        saveDistUnitId(distUnitId);
        notifyDistUnitChanged(distUnitId);
    }

    private void restoreDistUnitId() {
        SharedPreferences prefs = context.getSharedPreferences(Constants.PERSISTENT_DATA, Context.MODE_PRIVATE);
        // getInt returns DEF_DIST_UNIT, that is DIST_UNIT_KM, when the key has never been written.
        distUnitId = prefs.getInt(Constants.PERSISTENT_STEP_DIST_UNIT, Constants.DEF_DIST_UNIT);
    }

    /**
     * 単位をSharedPreferencesへ保存。
     */
    private void saveDistUnitId(int distUnitId) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.PERSISTENT_DATA, Context.MODE_PRIVATE);
        prefs.edit()
                .putInt(Constants.PERSISTENT_STEP_DIST_UNIT, distUnitId)
                .apply();
    }

    public float getStepDist() {
        return stepDist;
    }

    public float getStepDistByKMorMile() {
        // マイル設定時はインチ→マイル、それ以外はセンチ→キロで換算
        float unitConvCoef = distUnitId == Constants.DIST_UNIT_MILE ? Constants.INCH2MILE : Constants.CM2KM;
        return stepDist * unitConvCoef;
    }

    public void setStepDist(float stepDist) {
        // Uses exact float comparison, so setting the same value neither saves nor notifies, and
        // listeners see only real changes.
        if (this.stepDist != stepDist) {
            this.stepDist = stepDist;
            saveStepDist(stepDist);
            notifyStepDistChanged(stepDist);
        }
    }

    private void restoreStepDist() {
        // Example: with miles stored and no step length saved, stepDist starts at 30 (inches).
        // With km or no unit saved, it starts at 75 (cm).
        restoreDistUnitId();    // 歩幅を取得する前にまず単位を取得すること。初期値が変わります。
        final float def_val = distUnitId == Constants.DIST_UNIT_MILE ? Constants.DEF_STEP_DIST_INCH : Constants.DEF_STEP_DIST_CM;
        SharedPreferences prefs = context.getSharedPreferences(Constants.PERSISTENT_DATA, Context.MODE_PRIVATE);
        stepDist = prefs.getFloat(Constants.PERSISTENT_STEP_DIST_F, def_val);
    }

    private void saveStepDist(float stepDist) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.PERSISTENT_DATA, Context.MODE_PRIVATE);
        prefs.edit()
                .putFloat(Constants.PERSISTENT_STEP_DIST_F, stepDist)
                .apply();
    }

    public boolean isPowerSaving() {
        return powerSaving;
    }

    /**
     * Unlike the step length, the three boolean setters always write and notify nobody, so readers
     * must call the getters again.
     */
    public void setPowerSaving(boolean powerSaving) {
        this.powerSaving = powerSaving;
        savePowerSaving(powerSaving);
    }

    private void restorePowerSaving() {
        SharedPreferences prefs = context.getSharedPreferences(Constants.PERSISTENT_DATA, Context.MODE_PRIVATE);
        powerSaving = prefs.getBoolean(Constants.PERSISTENT_POWER_SAVING, Constants.DEF_POWER_SAVING);
    }

    private void savePowerSaving(boolean powerSaving) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.PERSISTENT_DATA, Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(Constants.PERSISTENT_POWER_SAVING, powerSaving)
                .apply();
    }

    public boolean isDelayCounting() {
        return delayCounting;
    }

    public void setDelayCounting(boolean delayCounting) {
        this.delayCounting = delayCounting;
        saveDelayCounting(delayCounting);
    }

    private void restoreDelayCounting() {
        SharedPreferences prefs = context.getSharedPreferences(Constants.PERSISTENT_DATA, Context.MODE_PRIVATE);
        delayCounting = prefs.getBoolean(Constants.PERSISTENT_DELAY_COUNTING, Constants.DEF_DELAY_COUNTING);
    }

    private void saveDelayCounting(boolean delayCounting) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.PERSISTENT_DATA, Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(Constants.PERSISTENT_DELAY_COUNTING, delayCounting)
                .apply();
    }

    public boolean isForegroundService() {
        return foregroundService;
    }

    public void setForegroundService(boolean foregroundService) {
        this.foregroundService = foregroundService;
        saveForegroundService(foregroundService);
    }

    private void restoreForegroundService() {
        SharedPreferences prefs = context.getSharedPreferences(Constants.PERSISTENT_DATA, Context.MODE_PRIVATE);
        foregroundService = prefs.getBoolean(Constants.PERSISTENT_FOREGROUND_SERVICE, Constants.DEF_FOREGROUND_SERVICE);
    }

    private void saveForegroundService(boolean foregroundService) {
        SharedPreferences prefs = context.getSharedPreferences(Constants.PERSISTENT_DATA, Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(Constants.PERSISTENT_FOREGROUND_SERVICE, foregroundService)
                .apply();
    }

    /**
     * Listeners stay referenced by this singleton until removed, so each registrant should remove
     * itself when done. Adding the same listener twice makes it called twice.
     */
    public void addOnDistUnitChangedListener(OnDistUnitChangedListener listener) {
        distUnitChangedListeners.add(listener);
    }

    public void removeOnDistUnitChangedListener(OnDistUnitChangedListener listener) {
        distUnitChangedListeners.remove(listener);
    }

    private void notifyDistUnitChanged(int distUnitId) {
        // Callbacks run on the caller's thread. A listener that adds or removes a listener during
        // its callback makes the for-each iterator throw ConcurrentModificationException.
        for (OnDistUnitChangedListener listener : distUnitChangedListeners) {
            listener.onDistUnitChanged(distUnitId);
        }
    }

    public void addOnStepDistChangedListener(OnStepDistChangedListener listener) {
        stepDistChangedListeners.add(listener);
    }

    public void removeOnStepDistChangedListener(OnStepDistChangedListener listener) {
        stepDistChangedListeners.remove(listener);
    }

    private void notifyStepDistChanged(float stepDist) {
        for (OnStepDistChangedListener listener : stepDistChangedListeners) {
            listener.onStepDistChanged(stepDist);
        }
    }

    public void addOnTabChangedListener(OnTabChangedListener listener) {
        tabChangedListeners.add(listener);
    }

    public void removeOnTabChangedListener(OnTabChangedListener listener) {
        tabChangedListeners.remove(listener);
    }

    /**
     * Public because nothing in this class raises tab changes; callers announce them here, and
     * listeners receive no arguments.
     */
    public void notifyTabChanged() {
        for (OnTabChangedListener listener : tabChangedListeners) {
            listener.onTabChanged();
        }
    }

    public interface OnDistUnitChangedListener {
        void onDistUnitChanged(int distUnitId);
    }

    public interface OnStepDistChangedListener {
        void onStepDistChanged(float stepDist);
    }

    public interface OnTabChangedListener {
        void onTabChanged();
    }
}
