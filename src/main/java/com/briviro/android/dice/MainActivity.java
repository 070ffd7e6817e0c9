/*
 * Shows one or two dice faces in a centred row and rerolls them when the accelerometer reports a
 * hard shake. A shake that passes the threshold and the 200 ms debounce starts a RollTask. That
 * task, on a background thread, asks the UI thread to redraw the dice five times, optionally
 * speaks the final faces, and then allows the next shake. The static flags canRun and
 * threadIsRunning are shared by the activity and the task: they block overlapping rolls and menu
 * changes during a roll, and let onPause stop a roll early. The die count and voice setting are
 * saved in the "DicePref" preferences and restored at start.
 */
package com.briviro.android.dice;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Random;

public class MainActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * Each die has its own six face views, because one View can only have one parent and both dice
     * may show the same face at once.
     */
    private ImageView imageView1, imageView2, imageView3, imageView4, imageView5, imageView6,
            imageView11, imageView12, imageView13, imageView14, imageView15, imageView16;

    private LinearLayout linearLayoutCenter;

    private SoundPool soundPool;
    /**
     * Sound IDs returned by SoundPool.load: a knock played on every redraw, and one recording per
     * face value, used by voice.
     */
    private int soundIdKnock,
            soundId1, soundId2, soundId3, soundId4, soundId5, soundId6;

    /**
     * Static so the static RollTask can read them. Each Position field holds the face last shown,
     * which nextFace uses. numberOfCubes is 1 or 2, and isVoice is 1 for on and 2 for off.
     */
    private static int currentCube1Position, currentNumberCube1,
            currentCube2Position, currentNumberCube2,
            numberOfCubes, isVoice;
    /**
     * canRun is true only while the activity is resumed and no roll is in progress.
     * threadIsRunning is true while a RollTask should keep going.
     */
    private static boolean canRun = false, threadIsRunning = false;

    private final String SELECTED_NUMBER_OF_CUBES = "selected_number",
            SELECTED_VOICE_ON = "selected_voice";

    /**
     * Time of the last shake that passed the threshold, used to space triggers at least 200 ms
     * apart.
     */
    private long lastUpdateTime;

    private MenuItem itemNumber;
    private MenuItem itemVoice;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(size);
        // Each die is a square a quarter of the real screen width, for example 270 px on a 1080 px
        // wide display.
        int width = size.x / 4;
        // All twelve views share this one LayoutParams object.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width);

        imageView1 = (ImageView) getLayoutInflater().inflate(R.layout.cube_1, null, false);
        imageView2 = (ImageView) getLayoutInflater().inflate(R.layout.cube_2, null, false);
        imageView3 = (ImageView) getLayoutInflater().inflate(R.layout.cube_3, null, false);
        imageView4 = (ImageView) getLayoutInflater().inflate(R.layout.cube_4, null, false);
        imageView5 = (ImageView) getLayoutInflater().inflate(R.layout.cube_5, null, false);
        imageView6 = (ImageView) getLayoutInflater().inflate(R.layout.cube_6, null, false);
        imageView11 = (ImageView) getLayoutInflater().inflate(R.layout.cube_1, null, false);
        imageView12 = (ImageView) getLayoutInflater().inflate(R.layout.cube_2, null, false);
        imageView13 = (ImageView) getLayoutInflater().inflate(R.layout.cube_3, null, false);
        imageView14 = (ImageView) getLayoutInflater().inflate(R.layout.cube_4, null, false);
        imageView15 = (ImageView) getLayoutInflater().inflate(R.layout.cube_5, null, false);
        imageView16 = (ImageView) getLayoutInflater().inflate(R.layout.cube_6, null, false);

        imageView1.setLayoutParams(layoutParams);
        imageView2.setLayoutParams(layoutParams);
        imageView3.setLayoutParams(layoutParams);
        imageView4.setLayoutParams(layoutParams);
        imageView5.setLayoutParams(layoutParams);
        imageView6.setLayoutParams(layoutParams);
        imageView11.setLayoutParams(layoutParams);
        imageView12.setLayoutParams(layoutParams);
        imageView13.setLayoutParams(layoutParams);
        imageView14.setLayoutParams(layoutParams);
        imageView15.setLayoutParams(layoutParams);
        imageView16.setLayoutParams(layoutParams);

        // At most two sounds play at the same time, which is enough for the two spoken faces.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        soundIdKnock = soundPool.load(this, R.raw.knock, 1);
        soundId1 = soundPool.load(this, R.raw.sound_one, 1);
        soundId2 = soundPool.load(this, R.raw.sound_two, 1);
        soundId3 = soundPool.load(this, R.raw.sound_three, 1);
        soundId4 = soundPool.load(this, R.raw.sound_four, 1);
        soundId5 = soundPool.load(this, R.raw.sound_five, 1);
        soundId6 = soundPool.load(this, R.raw.sound_six, 1);

        linearLayoutCenter = findViewById(R.id.linear_layout_center);

        // Defaults of one die and voice off, which are also used as fallbacks when the preferences
        // have no saved value.
        numberOfCubes = 1;
        isVoice = 2;
        SharedPreferences pref = getSharedPreferences("DicePref", Context.MODE_PRIVATE);
        numberOfCubes = pref.getInt(SELECTED_NUMBER_OF_CUBES, 1);
        isVoice = pref.getInt(SELECTED_VOICE_ON, 2);

        // The listener stays registered until onDestroy. Shakes while paused still arrive here,
        // but onSensorChanged ignores them because canRun is false.
        SensorManager sManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sManager != null) {
            Sensor sensor = sManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // Shows a first random roll, which also plays the knock.
        linearLayoutFilling();

        lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];
            long curTime = System.currentTimeMillis();
            // Squared magnitude divided by g squared, so a device at rest gives about 1. For x=0,
            // y=0, z=14 the result is 196/96.2 ≈ 2.04, which triggers a roll; the threshold of 2
            // needs about 1.41 g.
            float acceleration = (x * x + y * y + z * z)
                    / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
            if (acceleration >= 2) {
                // lastUpdateTime only moves when a strong reading is accepted here, so a steady
                // shake fires at most once per 200 ms.
                if ((curTime - lastUpdateTime) >= 200) {
                    lastUpdateTime = curTime;
                    if (canRun) {
                        // Both flags are set before the task starts, so readings during the roll
                        // are ignored until the task sets canRun back to true.
                        canRun = false;
                        threadIsRunning = true;
                        new RollTask(this).execute();
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        itemNumber = menu.findItem(R.id.menu_item_1_cubes);
        // The icons reflect the values loaded in onCreate or changed by later toggles.
        if (numberOfCubes == 1) {
            itemNumber.setIcon(R.mipmap.ic_1cube);
        } else {
            itemNumber.setIcon(R.mipmap.ic_2cube);
        }
        itemVoice = menu.findItem(R.id.menu_item_2_voice);
        if (isVoice == 1) {
            itemVoice.setIcon(R.mipmap.voice_on);
        } else {
            itemVoice.setIcon(R.mipmap.voice_off);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences pref = getSharedPreferences("DicePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = pref.edit();

        // Both toggles work only when canRun is true, so the setting cannot change while the
        // paused or rolling state holds.
        switch (item.getItemId()) {
            case R.id.menu_item_1_cubes:
                if (canRun) {
                    if (numberOfCubes == 1) {
                        numberOfCubes = 2;
                        itemNumber.setIcon(R.mipmap.ic_2cube);
                    } else {
                        numberOfCubes = 1;
                        itemNumber.setIcon(R.mipmap.ic_1cube);
                    }
                    prefEdit.putInt(SELECTED_NUMBER_OF_CUBES, numberOfCubes);
                    // Rebuilding draws a fresh random roll for the new die count and plays the
                    // knock.
                    linearLayoutCenter.removeAllViews();
                    linearLayoutFilling();
                }
                break;
            case R.id.menu_item_2_voice:
                if (canRun) {
                    if (isVoice == 1) {
                        isVoice = 2;
                        itemVoice.setIcon(R.mipmap.voice_off);
                        Toast.makeText(this, R.string.voice_off, Toast.LENGTH_SHORT).show();
                    } else {
                        isVoice = 1;
                        itemVoice.setIcon(R.mipmap.voice_on);
                        Toast.makeText(this, R.string.voice_on, Toast.LENGTH_SHORT).show();
                    }
                    prefEdit.putInt(SELECTED_VOICE_ON, isVoice);
                }
                break;
        }
        // commit writes synchronously. For an unrelated item it commits an editor with no changes.
        prefEdit.commit();
        return true;
    }

    /**
     * Picks a face for die 1 and corrects it with nextFace against the previous face. It clears
     * the row, adds the matching view and records the face. In two-dice mode it does the same for
     * die 2 and appends it after die 1. Runs on the UI thread, from onCreate, the menu or RollTask
     * progress code 1.
     */
    protected void linearLayoutFilling() {
        Random rand = new Random();

        // For example, a raw roll of 6 after a previous face of 1 becomes 2.
        currentNumberCube1 = nextFace(rand.nextInt(6) + 1, currentCube1Position);
        linearLayoutCenter.removeAllViews();
        switch (currentNumberCube1) {
            case 1:
                linearLayoutCenter.addView(imageView1);
                currentCube1Position = 1;
                break;
            case 2:
                linearLayoutCenter.addView(imageView2);
                currentCube1Position = 2;
                break;
            case 3:
                linearLayoutCenter.addView(imageView3);
                currentCube1Position = 3;
                break;
            case 4:
                linearLayoutCenter.addView(imageView4);
                currentCube1Position = 4;
                break;
            case 5:
                linearLayoutCenter.addView(imageView5);
                currentCube1Position = 5;
                break;
            case 6:
                linearLayoutCenter.addView(imageView6);
                currentCube1Position = 6;
                break;
        }

        if (numberOfCubes == 1) {
            // The knock is quieter for one die (0.5) than for two (0.8).
            soundPool.play(soundIdKnock, 0.5f, 0.5f, 0, 0, 1);
        }

        if (numberOfCubes == 2) {
            soundPool.play(soundIdKnock, 0.8f, 0.8f, 0, 0, 1);

            currentNumberCube2 = nextFace(rand.nextInt(6) + 1, currentCube2Position);
            switch (currentNumberCube2) {
                case 1:
                    linearLayoutCenter.addView(imageView11);
                    currentCube2Position = 1;
                    break;
                case 2:
                    linearLayoutCenter.addView(imageView12);
                    currentCube2Position = 2;
                    break;
                case 3:
                    linearLayoutCenter.addView(imageView13);
                    currentCube2Position = 3;
                    break;
                case 4:
                    linearLayoutCenter.addView(imageView14);
                    currentCube2Position = 4;
                    break;
                case 5:
                    linearLayoutCenter.addView(imageView15);
                    currentCube2Position = 5;
                    break;
                case 6:
                    linearLayoutCenter.addView(imageView16);
                    currentCube2Position = 6;
                    break;
            }
        }
    }

    /**
     * Plays the recording for face value i at full volume. Values outside 1 to 6 play nothing.
     */
    protected void voice(int i) {
        switch (i) {
            case 1:
                soundPool.play(soundId1, 1, 1, 0, 0, 1);
                break;
            case 2:
                soundPool.play(soundId2, 1, 1, 0, 0, 1);
                break;
            case 3:
                soundPool.play(soundId3, 1, 1, 0, 0, 1);
                break;
            case 4:
                soundPool.play(soundId4, 1, 1, 0, 0, 1);
                break;
            case 5:
                soundPool.play(soundId5, 1, 1, 0, 0, 1);
                break;
            case 6:
                soundPool.play(soundId6, 1, 1, 0, 0, 1);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing threadIsRunning makes a running RollTask return at its next check without
        // publishing code 4. onResume then sets canRun back to true.
        threadIsRunning = false;
        canRun = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        canRun = true;
    }

    @Override
    protected void onDestroy() {
        // Stops sensor callbacks and frees the loaded sounds when the activity is destroyed.
        super.onDestroy();
        SensorManager sManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sManager != null) {
            sManager.unregisterListener(this);
        }
        soundPool.release();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * Holds the activity only through a WeakReference, so the task does not keep a destroyed
     * activity in memory.
     */
    private static class RollTask extends AsyncTask<Void, Integer, Void> {

        private WeakReference<MainActivity> mainActivityReference;

        RollTask(MainActivity mainActivity) {
            mainActivityReference = new WeakReference<>(mainActivity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            for (int i = 0; i < 5; i++) {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!threadIsRunning) {
                    return null;
                }
                // Code 1 makes the UI thread call linearLayoutFilling, because views cannot be
                // changed from this thread.
                publishProgress(1);
            }
            if (isVoice == 2) {
                for (int i = 0; i < 10; i++) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!threadIsRunning) {
                        return null;
                    }
                }
            } else if (isVoice == 1) {
                for (int i = 0; i < 5; i++) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!threadIsRunning) {
                        return null;
                    }
                }
                // Code 2 speaks die 1's face as it is when the UI thread handles the update.
                publishProgress(2);
                for (int i = 0; i < 5; i++) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!threadIsRunning) {
                        return null;
                    }
                }
                if (numberOfCubes == 2) {
                    publishProgress(3);
                }
            }
            // Code 4 re-enables rolling, and is sent only if the roll was not stopped.
            if (threadIsRunning) {
                publishProgress(4);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            MainActivity mainActivity = mainActivityReference.get();
            if (mainActivity != null && !mainActivity.isDestroyed() && !mainActivity.isFinishing()) {
                for (int i : values) {
                    switch (i) {
                        case 1:
                            mainActivity.linearLayoutFilling();
                            break;
                        case 2:
                            mainActivity.voice(currentNumberCube1);
                            break;
                        case 3:
                            mainActivity.voice(currentNumberCube2);
                            break;
                        case 4:
                            threadIsRunning = false;
                            canRun = true;
                            break;
                    }
                }
            } else {
                threadIsRunning = false;
                canRun = true;
            }
        }
    }

    /**
     * Replaces a raw roll that equals the previous face or its opposite face (the pairs 1-6, 2-5
     * and 3-4 sum to 7). Such a roll maps 6 to 2, 5 to 1, 4 to 6, 3 to 5, 2 to 4 and 1 to 3. For
     * previous faces 1 to 6, the result is never the previous face or its opposite. A previous
     * value of 0, before any roll, leaves the roll unchanged.
     */
    private int nextFace(int cube, int cubePosition) {
        if ((cube == 6 && cubePosition == 6) || (cube == 6 && cubePosition == 1)) {
            cube = cube - 4;
        } else if ((cube == 5 && cubePosition == 5) || (cube == 5 && cubePosition == 2)) {
            cube = cube - 4;
        } else if ((cube == 4 && cubePosition == 4) || (cube == 4 && cubePosition == 3)) {
            cube = cube + 2;
        } else if ((cube == 3 && cubePosition == 3) || (cube == 3 && cubePosition == 4)) {
            cube = cube + 2;
        } else if ((cube == 2 && cubePosition == 2) || (cube == 2 && cubePosition == 5)) {
            cube = cube + 2;
        } else if ((cube == 1 && cubePosition == 1) || (cube == 1 && cubePosition == 6)) {
            cube = cube + 2;
        }
        return cube;
    }
}
