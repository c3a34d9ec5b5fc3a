/*
 * Plays a sound clip together with a frame animation on an image when the user taps a button, says
 * a stored trigger word, or jolts the phone. Trigger words live in a comma-separated text file in
 * app-private storage; it is seeded with three words and extended by a second speech request. Each
 * play schedules a one-shot timer task that posts to a Handler, and the Handler stops the
 * animation on the main thread 3000 ms later. The accelerometer listener is registered in onStart
 * and calls the same playGregor path as the buttons.
 */
package com.evneria.grager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Grager extends Activity {
	private static final String TAG = "SPEECHREC";
	/**
	 * Request codes let onActivityResult tell a trigger-word check apart from a request to learn
	 * new words.
	 */
	private final int RESULT_SPEECH = 0;
	private final int NEW_WORD = 1;
	// Global Preferences
	public static SharedPreferences globals;
	static SharedPreferences.Editor globalsEditor;

	AnimationDrawable frameAnimation;
	ImageView gregorView;
	MediaPlayer mediaPlayer;
	
	/**
	 * Holds the pending stop timer so that playGregor can cancel it before starting a new one.
	 */
	Timer animationTimer;
	Timer timer2;
	AnimationRoutine animationRoutine;
	File grammarFile;
	ArrayList<String> grammar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mediaPlayer = MediaPlayer.create(this, R.raw.grager2a);
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		setContentView(R.layout.main);
		gregorView = findViewById(R.id.gragger);
		// Each word in this file is followed by a comma, so the seeded content reads
		// "Hooman,Hey,Haman,".
		grammarFile = new File(getDir("grammar", MODE_PRIVATE), "grammar.txt");
		try {
				// The three defaults are written only when the file is new.
				if (!grammarFile.exists()) {
				appendFile(grammarFile, "Hooman,");
				appendFile(grammarFile, "Hey,");
				appendFile(grammarFile, "Haman,");
				}

	    } catch (IOException e) {
           	e.printStackTrace();
		}
		//check for speech recognition library
		PackageManager pm = getPackageManager();
		// The query result is only logged; nothing else in the activity depends on it.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0 ) {
		    Log.d(TAG, "No speech library exists");
		}
		else {
		    Log.d(TAG, "Speech library exists");
		}
		// playGregor and the Handler both cast getBackground() to AnimationDrawable, which relies
		// on this animation resource being set here first.
		gregorView.setBackgroundResource(R.drawable.graggeranim);
		
	}
	@Override
	public void onStart() {
	  	super.onStart();
	  	// The listener is registered on every onStart, and onDestroy unregisters it.
	  	sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	  	sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}    
	@Override
	public void onDestroy() {
	  	sensorManager.unregisterListener(listener);
	  	mediaPlayer.release();
	  	super.onDestroy();
	}
	@Override
	public void onResume() {
	  	super.onResume();
	  	// The click listeners are attached again on every resume, and each one replaces the last.
	  	final Button playspeak = findViewById(R.id.playspeak);
	  	playspeak.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
	  	    	Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	  	        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	  	      	intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Listening For Trigger Word");
	  	     	startActivityForResult(intent, RESULT_SPEECH);
	  		}
		});
	  	final Button playnow = findViewById(R.id.playnow);
	  	playnow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
	  	    	playGregor();
	  		}
		});
	  	final Button newname = findViewById(R.id.newname);
	  	newname.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
	  	    	Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	  	        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	  	      	intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say The Trigger Word");
	  	     	startActivityForResult(intent, NEW_WORD);
	  		}
		});
	}
	  
  	@Override
  	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  	    //handle speech recognition result
  		super.onActivityResult(requestCode, resultCode, data);
  	 	if(resultCode==RESULT_OK){
  	 		if(requestCode==RESULT_SPEECH){
  	 			// text.toString() joins all alternatives into one bracketed string, so the
  	 			// case-sensitive contains check can match a word inside any alternative. For
  	 			// example, ["Hey you", "hay you"] becomes "[Hey you, hay you]", which contains
  	 			// "Hey", so playGregor runs. Each matching word calls playGregor again and
  	 			// restarts the stop timer.
  	 			ArrayList<String> text = data
  	 				.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
 				try {
					String[] grammar = readFile(grammarFile);
	  	 			for(int i = 0; i < grammar.length; i++ ){
	  	 				if(text.toString().contains(grammar[i]))
	  	 					playGregor();
	  	 			} //for
	  	 			if (text.toString().contains("stop") ) {
	  	 				mediaPlayer.stop();
	  	 				// a stopped player must be prepared before it can start again
	  	 				mediaPlayer.prepare();
	  	 			}
				} catch (IOException e) {
                  	e.printStackTrace();
				}
  	 		} //if
  	 		if(requestCode==NEW_WORD){
  	 			// Every alternative the recognizer returns is stored, not just the first, and each
  	 			// is written through a separate full rewrite of the file.
  	 			ArrayList<String> newGrammar = data
	  	 				.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					
	 	 			for(int j = 0; j < newGrammar.size(); j++ ){
	 	 				try {
						  			appendFile(grammarFile, newGrammar.get(j) + ",");
					        } catch (IOException e) {
                               	e.printStackTrace();
							}
	 	 			} //for
	 	 		
  	 		}
  	 	}//if
	  	 
  	}//onActivityResult
	  	
  	void playGregor(){
  		mediaPlayer.start();
		// The animation object is fetched again on each call instead of being cached from
		// onCreate.
		frameAnimation = (AnimationDrawable) gregorView.getBackground();
	    frameAnimation.start();
	    
	    animationRoutine = new AnimationRoutine();
	    // Each call cancels the last timer and starts a new non-daemon one whose task fires once after 3000 ms.
	    if (animationTimer != null) animationTimer.cancel();
	    // A cancelled Timer can't be reused, so each call makes a new one, and only the newest
	    // 3000 ms window stops the animation.
	    animationTimer = new Timer(false);
	    animationTimer.schedule(animationRoutine, 3000 );
  	}
	  	
  	static void appendFile(File file, String appendToFile) throws IOException {
  		// A missing file reads as an empty string, so the first append creates the file holding
  		// only the new text.
  		String currentText = readFileBuffer(file);
    	FileOutputStream fos = new FileOutputStream(file);
    	OutputStreamWriter out = new OutputStreamWriter(fos);
    	out.write(currentText + appendToFile);
    	out.flush(); 
    	// The sync forces the rewritten text onto storage before the stream is closed.
    	fos.getFD().sync(); 
    	out.close();  		
  	}
	        
  	static String[] readFile(File file) throws IOException {
 		// Java's split drops trailing empty strings, so "Hooman,Hey,Haman," yields three words and
 		// no empty last entry.
 		return readFileBuffer(file).split(",");
  	} //readFile

  	static String readFileBuffer(File file) throws IOException {
  		String readThisFile = "";
  		InputStream inputStream;
  		try {
			inputStream = new FileInputStream(file);
		  		try {
			        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			        StringBuilder stringBuilder = new StringBuilder();
			        BufferedReader reader = new BufferedReader(inputStreamReader);
			        char[] inputBuffer = new char[1024];
			        int c = 0;
			        // Only the c characters actually read are appended, so a short final chunk of
			        // the 1024-char buffer adds no stale characters.
			        while ((c = reader.read(inputBuffer))!= -1) {
			            stringBuilder.append(String.valueOf(inputBuffer, 0, c));
			        }
			        readThisFile = stringBuilder.toString();
			        reader.close();
			    } finally {
			    	inputStream.close();
			    }
		} catch (FileNotFoundException e) {
			// missing file reads as empty text
		} //catch
  			return readThisFile;
  	} //readFileBuffer
  	
//stops the animation on the handler's thread once the timer fires
    private final Handler responseHandler = new Handler() {
    	public void handleMessage(Message msg) {
    	    frameAnimation = (AnimationDrawable) gregorView.getBackground();
    		frameAnimation.stop();
    		
    	}
    };

    class AnimationRoutine extends TimerTask {
       	public void run () { 
    	    // This runs on the Timer's own thread and only posts a message, leaving the view work
    	    // to responseHandler.
    	    responseHandler.sendEmptyMessage(0);
    	}
    }
	/**
	 * These hold the previous accelerometer reading, which each event is compared against.
	 */
	double prevx = 0, prevy =0, prevz = 0;
	Boolean firstReading = true;
    SensorManager sensorManager;
    public final SensorEventListener listener = new SensorEventListener(){

		@Override
		public void onAccuracyChanged(Sensor sensor, int arg1) {
			
		}
		
		@Override
		public void onSensorChanged(SensorEvent event) {
            double  x, y, z;
            x = event.values[0];
            y = event.values[1];
            z = event.values[2];
            Log.e(TAG, "x = " + x + "y = " + y + "z= " + z );
            // The first event is only recorded, because the stored previous values are still the
            // initial zeros.
            if (!firstReading) {
    			// The summed absolute change across the three axes, in the sensor's m/s² units,
    			// must exceed 50. For example, going from (0, 9.8, 0) to (30, -10, 5) gives 30 +
    			// 19.8 + 5 = 54.8, which triggers playGregor.
    			if (Math.abs(x - prevx) + Math.abs( y - prevy) + Math.abs(z - prevz) > 50 ) {
    	  	  		playGregor();
    			}
            }
            prevx = x;
            prevy = y;
            prevz = z;
            firstReading = false;
		}
    };
}
