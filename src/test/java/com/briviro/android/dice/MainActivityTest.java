/*
 * Robolectric tests drive MainActivity through accelerometer events, menu clicks and lifecycle
 * calls, then read back its private and static fields, SoundPool playbacks and shared preferences.
 * Before each test a shadow accelerometer is registered. Each test launches through an
 * ActivityController and, after every launch or recreate, rebinds the activity and its sound pool
 * shadow. The shake helper sleeps past a 200 ms gap before sending a reading. The run helper idles
 * the main looper while the roll thread works, and finishRoll waits on the static canRun flag so
 * no test ends mid-roll.
 */
package com.briviro.android.dice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Indexed by face value 1 to 6, so a face reads its voice directly; voices() loops from 1 and
     * never reads index 0.
     */
    private static final int[] VOICES = {0, R.raw.sound_one, R.raw.sound_two, R.raw.sound_three,
            R.raw.sound_four, R.raw.sound_five, R.raw.sound_six};
    /** About 2 g along one axis: a shake. */
    private static final float SHAKE = 20;

    /**
     * The same Sensor is added to the shadow service and set on every event built by send, so
     * events reach listeners registered for it.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowSoundPool sounds;

    @Before
    public void addAccelerometer() {
        // Runs before any test launches, so the accelerometer already exists when the activity
        // starts.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class))
                .addSensor(accelerometer);
    }

    private void launch() {
        // setup() takes the activity through create, start and resume, so the activity is showing
        // and can take sensor events when setup returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bindToCurrentActivity();
    }

    /** Points the test at the controller's activity, as a launch or a recreate leaves it. */
    private void bindToCurrentActivity() {
        activity = controller.get();
        // Runs work posted during launch before the test reads views or sounds, such as the start
        // knock the first test counts.
        shadowOf(Looper.getMainLooper()).idle();
        // Re-read after every launch or recreate because each activity has its own soundPool, so
        // counts start afresh: after a recreate the shake test sees 2 knocks, the start knock plus
        // one frame.
        sounds = shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
    }

    private SharedPreferences prefs() {
        // Must use the same file name as the activity, since tests read back selected_number and
        // selected_voice from it.
        return RuntimeEnvironment.getApplication().getSharedPreferences("DicePref", Context.MODE_PRIVATE);
    }

    private LinearLayout dice() {
        return activity.findViewById(R.id.linear_layout_center);
    }

    private static int face(int die) {
        // Any value other than 1 selects the second die; these static fields outlive a recreate.
        return ReflectionHelpers.getStaticField(MainActivity.class, die == 1 ? "currentNumberCube1" : "currentNumberCube2");
    }

    private int knocks() {
        return sounds.getResourcePlaybacks(R.raw.knock).size();
    }

    private int voices() {
        int played = 0;
        for (int i = 1; i <= 6; i++) {
            played += sounds.getResourcePlaybacks(VOICES[i]).size();
        }
        return played;
    }

    private void assertIcon(String item, int icon) {
        MenuItem menuItem = ReflectionHelpers.getField(activity, item);
        // Compares the resource id the icon drawable was built from, not the drawable object.
        assertEquals(icon, shadowOf(menuItem.getIcon()).getCreatedFromResId());
    }

    /** One accelerometer reading, along x, delivered as the sensor service delivers it. */
    private void send(float x) {
        // Every event carries timestamp 1, so the 200 ms spacing the tests rely on comes from real
        // sleeps in shake, not from timestamps.
        shadowOf(activity.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, 0, 0})
                        .setTimestamp(1).build());
    }

    /** A reading past the 200 ms that follow the last one. */
    private void shake(float x) throws InterruptedException {
        // 210 ms leaves a 10 ms margin over the 200 ms gap.
        Thread.sleep(210);
        send(x);
    }

    /** Lets the real RollTask thread work for ms, running what it posts to the main thread. */
    private void run(long ms) throws InterruptedException {
        // Polls every 20 ms, so run(600) idles the main looper about 30 times, delivering each
        // frame the roll thread posts.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void finishRoll() throws InterruptedException {
        // Stops once canRun is true or after 400 passes of run(20), which caps the wait at roughly
        // 8 seconds or more.
        for (int i = 0; i < 400 && !(boolean) ReflectionHelpers.getStaticField(MainActivity.class, "canRun"); i++) {
            run(20);
        }
    }

    @Test
    public void startShowsOneQuarterWideSquareDieWithAKnock() {
        launch();
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        assertEquals(1, dice().getChildCount());
        View die = dice().getChildAt(0);
        // A quarter of the real display width in both directions: a 1080 px wide display gives a
        // 270 by 270 die.
        assertEquals(size.x / 4, die.getLayoutParams().width);
        assertEquals(size.x / 4, die.getLayoutParams().height);
        assertEquals(1, knocks());
    }

    @Test
    public void shakeRollsFiveFramesOnceThenTakesAShakeAgain() throws InterruptedException {
        launch();
        // This reading must not roll, while the 14 below must, so the shake threshold lies between
        // 13.5 and 14.
        shake(13.5f); // about 1.38 g
        run(600);
        assertEquals(1, knocks());

        shake(SHAKE);
        run(1000);
        shake(SHAKE); // during the roll
        finishRoll();
        run(600);
        // Six knocks are the start knock plus five frames of one roll; the shake during the roll
        // adds none.
        assertEquals(6, knocks());
        assertEquals(0, voices());

        shake(14); // about 1.43 g
        run(600);
        // The roll started by 14 knocks once within 600 ms; finishRoll lets it end before the
        // recreate.
        assertEquals(7, knocks());
        finishRoll();

        MainActivity old = activity;
        controller.recreate(); // as on rotation: the old screen must take no shake
        assertFalse(shadowOf(old.getSystemService(SensorManager.class)).hasListener(old));
        bindToCurrentActivity();
        shake(SHAKE);
        run(600);
        assertEquals(2, knocks());
        finishRoll();
    }

    @Test
    public void faceNeverRepeatsTheLastFaceOrItsOpposite() {
        // Two dice, so the rule is checked on both faces at once.
        prefs().edit().putInt("selected_number", 2).commit();
        launch();
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 300; i++) {
            int last1 = face(1), last2 = face(2);
            activity.linearLayoutFilling();
            int face1 = face(1), face2 = face(2);
            // Opposite faces sum to 7: after a 3, neither 3 nor 4 may follow.
            assertTrue(face1 != last1 && face1 != 7 - last1);
            assertTrue(face2 != last2 && face2 != 7 - last2);
            // Die one shows the field imageView plus its face and die two the field imageView1
            // plus its face, for example imageView14 for a 4.
            assertSame(ReflectionHelpers.getField(activity, "imageView" + face1), dice().getChildAt(0));
            assertSame(ReflectionHelpers.getField(activity, "imageView1" + face2), dice().getChildAt(1));
            seen.add(face1);
        }
        // 300 draws are expected to reach every face at least once.
        assertEquals(6, seen.size());
    }

    @Test
    public void voiceOnAnnouncesTheFirstDieThenTheSecond() throws InterruptedException {
        prefs().edit().putInt("selected_number", 2).putInt("selected_voice", 1).commit();
        launch();
        shake(SHAKE);
        // After 3500 ms only the first die has been announced.
        run(3500);
        assertEquals(1, voices());
        assertTrue(sounds.wasResourcePlayed(VOICES[face(1)]));
        finishRoll();
        assertEquals(2, voices());
        // When both dice show the same face, that voice resource has played twice.
        assertEquals(face(1) == face(2) ? 2 : 1, sounds.getResourcePlaybacks(VOICES[face(2)]).size());
    }

    @Test
    public void menuTogglesDiceCountAndKeepsIt() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.menu_item_1_cubes);
        assertEquals(2, dice().getChildCount());
        assertIcon("itemNumber", R.mipmap.ic_2cube);
        assertEquals(2, prefs().getInt("selected_number", 0));

        // A second launch builds a new activity, which must take the count of 2 from preferences.
        launch();
        assertEquals(2, dice().getChildCount());
        assertIcon("itemNumber", R.mipmap.ic_2cube);
        shadowOf(activity).clickMenuItem(R.id.menu_item_1_cubes);
        assertEquals(1, dice().getChildCount());
        assertIcon("itemNumber", R.mipmap.ic_1cube);
        assertEquals(1, prefs().getInt("selected_number", 0));
    }

    @Test
    public void menuTogglesVoiceAndKeepsIt() {
        launch();
        assertIcon("itemVoice", R.mipmap.voice_off);
        shadowOf(activity).clickMenuItem(R.id.menu_item_2_voice);
        assertEquals("Voice on", ShadowToast.getTextOfLatestToast());
        assertIcon("itemVoice", R.mipmap.voice_on);
        assertEquals(1, prefs().getInt("selected_voice", 0));

        shadowOf(activity).clickMenuItem(R.id.menu_item_2_voice);
        assertEquals("Voice off", ShadowToast.getTextOfLatestToast());
        assertIcon("itemVoice", R.mipmap.voice_off);
        // Voice off is stored as 2, not 0, so a missing key and off stay distinct.
        assertEquals(2, prefs().getInt("selected_voice", 0));
    }

    @Test
    public void menuIsIgnoredWhileARollRuns() throws InterruptedException {
        launch();
        shake(SHAKE);
        // 100 ms in, the roll is still running, so both clicks must change nothing, write no
        // preference and show no toast.
        run(100);
        shadowOf(activity).clickMenuItem(R.id.menu_item_1_cubes);
        shadowOf(activity).clickMenuItem(R.id.menu_item_2_voice);
        assertEquals(1, dice().getChildCount());
        assertFalse(prefs().contains("selected_number") || prefs().contains("selected_voice"));
        assertNull(ShadowToast.getLatestToast());
        finishRoll();
    }

    @Test
    public void pauseStopsARollAndAShakeAfterResumeRollsAgain() throws InterruptedException {
        launch();
        shake(SHAKE);
        run(600);
        // Knocks counted mid-roll must not grow after the pause.
        int knocks = knocks();
        controller.pause();
        run(1200);
        shake(SHAKE); // while paused
        controller.resume();
        // Sent without a sleep, within 200 ms of the shake made while paused; neither reading may
        // start a roll.
        send(SHAKE); // within 200 ms of the last
        run(600);
        assertEquals(knocks, knocks());

        // Once the gap has passed, a shake after resume rolls again.
        shake(SHAKE);
        run(600);
        assertNotEquals(knocks, knocks());
        finishRoll();
    }
}
