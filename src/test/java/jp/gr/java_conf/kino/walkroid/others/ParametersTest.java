/*
 * Drives the Parameters singleton: changing the distance unit rescales the stored step length and
 * calls both kinds of listener, while setting the step length it already has saves no preference
 * and calls no listener.
 */
package jp.gr.java_conf.kino.walkroid.others;

import android.content.Context;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import jp.gr.java_conf.kino.walkroid.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ParametersTest extends AppTest {
    @Test
    public void aUnitChangeConvertsTheStepLengthBothWays() {
        Parameters params = Parameters.getInstance(app);
        final List<String> heard = new ArrayList<>();
        params.addOnStepDistChangedListener(d -> heard.add("step " + d));
        params.addOnDistUnitChangedListener(u -> heard.add("unit " + u));

        params.setDistUnitId(Constants.DIST_UNIT_MILE);
        // 75 cm divided by 2.54 cm per inch gives 29.53 inches once miles are chosen.
        assertEquals(29.53f, params.getStepDist(), 0.01f);
        assertEquals("mile", params.getDistUnit());
        params.setDistUnitId(Constants.DIST_UNIT_KM);
        assertEquals(75f, params.getStepDist(), 0.01f);
        // Each of the two unit changes gives one step-length notice and then one unit notice, four
        // in all; the last is the switch back to km, whose id is 1.
        assertEquals(4, heard.size());
        assertEquals("unit 1", heard.get(3));
    }

    @Test
    public void anEqualStepLengthSavesAndNotifiesNothing() {
        Parameters params = Parameters.getInstance(app);
        final List<Float> heard = new ArrayList<>();
        params.addOnStepDistChangedListener(heard::add);
        params.setStepDist(75f);
        assertEquals(0, heard.size());
        assertFalse(app.getSharedPreferences("WalkroidPersistentData", Context.MODE_PRIVATE)
                .contains("StepDistFloat"));
    }
}
