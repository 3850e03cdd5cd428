/*
 * Runs a flashlight screen that lights the camera flash in torch mode, or raises the window to
 * full brightness when the device has no flash, plus a strobe and a looping siren. The static
 * camera and the params fetched by openCamera are shared by every on/off path, so a camera must be
 * opened before the flash mode can be set. onCreate opens the camera or asks for the permission,
 * and onStart registers the surface callback. surfaceChanged then lights the torch and attaches
 * the preview display. onDestroy releases the camera, strobe timer and media player.
 */
package com.lansavo.flashtorch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

public class MainActivity extends AppCompatActivity implements
		SurfaceHolder.Callback {
	private AdView adView;
	/**
	 * Static, so the camera outlives any one instance of this activity; onDestroy releases it and
	 * clears the field.
	 */
	public static Camera camera = null;
	
	LinearLayout mainLayout,l2;
	ToggleButton strobeToggle,torchToggle;
	WindowManager.LayoutParams lp;
	MediaPlayer player;
	SurfaceView preview;
	SurfaceHolder mHolder;
	View view = null;
	/**
	 * Filled only by a successful openCamera; the on/off methods change its flash mode and push it
	 * back with setParameters. While it is null, those calls throw inside their own catch blocks.
	 */
	private Camera.Parameters params;
	
	/**
	 * Strobe length in milliseconds: 3,000,000 ms is 50 minutes. divtime is the requested tick
	 * interval, so a tick is asked for every 10 ms.
	 */
	public int totaltime = 3000000; 
	public int divtime = 10;
	private CountDownTimer strobeTimer;
	
	static final int MY_PERMISSIONS_REQUEST_CAMERA = 100;
	/**
	 * Set to granted only in onCreate when the permission is already held; the later branch at the
	 * end of onCreate relies on it.
	 */
	int permissionCheck = PackageManager.PERMISSION_DENIED;


	
	/**
	 * Registering on every start makes surfaceChanged fire once the preview surface is ready,
	 * which is the path that turns the torch on.
	 */
	@Override
	protected void onStart(){
		super.onStart();
		
			SurfaceView preview = findViewById(R.id.PREVIEW);
			mHolder = preview.getHolder();
			mHolder.addCallback(MainActivity.this);
			
		}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
				
		strobeToggle = findViewById(R.id.strobetoggle);
		torchToggle = findViewById(R.id.toggle);
		
		// One attributes object is kept and reused by every brightness change, so each change only
		// edits screenBrightness and reapplies it.
		lp = getWindow().getAttributes();

		// Without a flash the screen serves as the light source
		if(!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH)){
			lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
			getWindow().setAttributes(lp);
		}
        
		mainLayout = findViewById(R.id.layoutmain);
				
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			Log.e("err", "Device has no camera!");
			
		} else {
			
			if (ContextCompat.checkSelfPermission(MainActivity.this,
					Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
				permissionCheck = PackageManager.PERMISSION_GRANTED;
				camera = openCamera();
			} else {
					if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,Manifest.permission.CAMERA)) {
					Toast.makeText(MainActivity.this, "Flash needs access to Camera for Torch to be ON, App does NOT USE IT FOR PICTURES OR VIDEO ", Toast.LENGTH_LONG).show();
					ActivityCompat.requestPermissions(MainActivity.this,new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
		        } else {
		        	ActivityCompat.requestPermissions(MainActivity.this,new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
		        }
			}
				
			// Before Android M, permission is granted at install, so a null camera here means the
			// open failed. On M and later, the only open attempt happens when the permission is
			// held.
			if (camera == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				Toast.makeText(MainActivity.this, "Camera is in Use",Toast.LENGTH_LONG).show();
			} else if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
									
			} else {
				Toast.makeText(MainActivity.this, "You are running Android M, ensure camera access is given in Settings->App->Permissions and relaunch the app, we are all set",Toast.LENGTH_LONG).show();
			}
			
			Log.i("oncreate", "onCreate Called");			
			// The ad is only loaded on devices with a camera; otherwise adView stays null, hence
			// the null checks in onResume and onDestroy.
			adView = findViewById(R.id.adView);
			adView.loadAd(new AdRequest.Builder().build());
		}

	}


/**
 * Stores into the static field and returns it. If Camera.open throws, the field keeps whatever it
 * held before and params is left unchanged.
 */
public Camera openCamera() {
	try {
		camera = Camera.open();
		params = camera.getParameters();
		
	} catch (Exception e) {
		Log.e(getString(R.string.app_name), "failed to open Camera");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
		Toast.makeText(MainActivity.this, "Failed to Open Camera",Toast.LENGTH_LONG).show();
		} else Toast.makeText(MainActivity.this, "You are running Android M, ensure camera access is given in Settings->App->Permissions and relaunch the app, we are all set",Toast.LENGTH_LONG).show();
		e.printStackTrace();
	}
	return camera;
}

	

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
	switch(requestCode){
	case MY_PERMISSIONS_REQUEST_CAMERA:{
		// The camera is still null here, so this first turnOnFlash only opens it. surfaceChanged
		// then calls turnOnFlash again, which now sets torch mode, and attaches the preview. An
		// empty grantResults counts as denied.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
			turnOnFlash();
			surfaceChanged(mHolder, 0, 0, 0);
		} else {
			Toast.makeText(MainActivity.this, "No Permission - No Flash Torch for you", Toast.LENGTH_LONG).show();
		}
		
	}
	}
}

public void onToggleClicked(View view){
	boolean on = ((ToggleButton) view).isChecked();
	if(on){
		Log.i("OnToggle", "I came for true on");
		turnOnFlash(view);
	} else {
		Log.i("OnToggle", "I came for false on");
		turnOffFlash(view);
		
	}
}

/**
 * With no camera this call only opens one and returns without lighting, so a second call is
 * needed. With a flash, torch mode plus startPreview lights it; without one, the screen goes to
 * full brightness.
 */
public void turnOnFlash(View view) {
	if (camera == null) {
		camera = openCamera();
	} else
	try {
		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH)) {

			Log.i("info", "torch is turn on!");
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

			camera.setParameters(params);
			camera.startPreview();
		} else {
			lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
			getWindow().setAttributes(lp);

		}
	} catch (Exception e) {
		
	}
}

/**
 * Any exception, such as a null camera or params, is swallowed, so turning off never crashes the
 * caller.
 */
private void turnOffFlash(View view) {
	
	try {
		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH)) {
			Log.i("info", "torch is turn off!");
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

			camera.setParameters(params);
			camera.stopPreview();
		} else {
			lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			getWindow().setAttributes(lp);

		}
	} catch (Exception e) {
	}
}


/**
 * Same steps as turnOnFlash(View) for callers that have no view, such as the permission result and
 * surfaceChanged.
 */
public void turnOnFlash() {
	if (camera == null) {
		camera = openCamera();
	} else
	try {
                                
		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH)) {
			Log.i("info on without view", "torch is turn on here!");
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

			camera.setParameters(params);
			camera.startPreview();
		} else {
			lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
			getWindow().setAttributes(lp);

		}
	} catch (Exception e) {
	}
}



@Override
public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		// The lookup is overwritten at once: mHolder always ends up as the holder passed in. The
		// permission path passes the mHolder saved in onStart, with zeros for the unused size
		// arguments.
		SurfaceView preview = findViewById(R.id.PREVIEW);
		mHolder = preview.getHolder();
		mHolder = holder;

		try {
			Log.i("SurfaceChanged", "setting preview");
			turnOnFlash();

			// The camera stays null when opening failed, so the preview display is attached only
			// to a real camera.
			if (camera != null) {
				camera.setPreviewDisplay(mHolder);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

}

@Override
public void surfaceCreated(SurfaceHolder holder) {

	Log.i("SurfaceCreated", "Came IN Created");
}

@Override
public void surfaceDestroyed(SurfaceHolder holder) {
	Log.i("SurfaceDestroyed", "Surface destroyed");
	
}

@Override
protected void onStop() {
	super.onStop();
	Log.i("onStop Called", "onStop Called");

}

@Override
public void onPause() {
	super.onPause();
	Log.i("onPause Called", "onPause Called");
}

@Override
public void onResume() {
	super.onResume();
	// Only updates the button's checked state; the light itself comes from the surfaceChanged
	// path.
	torchToggle.setChecked(true);
		
	if (adView != null) {
		adView.resume();
	
	}
	Log.i("onResume Called", "onResume Called");
}


@Override
public void onBackPressed() {
	super.onBackPressed();
	Log.d("Camera", "Back Pressed");
	
}

@Override
public void onDestroy() {
	
	Log.i("destroy called", "destroyed");
	super.onDestroy();
	
	if (adView != null) {
		adView.destroy();
	}
	// Preview is stopped and the callback cleared before release. The static field is then nulled
	// so a later onCreate opens a fresh camera.
	if (camera != null) {
		camera.stopPreview();
		camera.setPreviewCallback(null);
		camera.release();
		camera = null;

	}
	if (strobeTimer != null) {
		strobeTimer.cancel();
	}
	if (player != null) {
		player.release();
	}
	
}

/**
 * While strobing, the torch toggle is held checked and unclickable, so the two toggles cannot
 * fight over the flash.
 */
public void onStrobeToggleClicked(View view){
	boolean on = ((ToggleButton) view).isChecked();
	if(on){
		
		torchToggle.setChecked(true);
		torchToggle.setClickable(false);
		strobe(view);
	} else {
		StrobeOff(view);
		torchToggle.setClickable(true);
		
	}
}

public void onAlarmToggleClicked(View view){
	boolean on = ((ToggleButton) view).isChecked();
	if(on){
		playSiren(view);
	} else {
		stopSiren(view);		
	}
}

/**
 * Each tick turns the flash off and straight back on, giving a flicker at roughly the tick rate.
 * Devices without a flash get ScreenFlash instead. The timer reference is kept so StrobeOff and
 * onDestroy can cancel it.
 */
public void strobe(final View view){
	Log.i("Strobe", "Start Strobe");
	strobeTimer =  new CountDownTimer(totaltime,divtime) {
		@Override
		public void onTick(long millisUntilFinished) {
			
			try {
				if(getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA_FLASH)) {
				

				turnOffFlash(view);
				turnOnFlash(view);
				
			
			} else {
			ScreenFlash(view);
			}
			} catch (Exception e) {
			}
	
		}
		@Override
		@SuppressLint("NewApi")
		public void onFinish() {
			// Runs only if the full 50 minutes elapse without a cancel; it leaves the flash off
			// and shows the torch toggle again.
			torchToggle.setVisibility(View.VISIBLE);
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(params);
			camera.stopPreview();
		}
	}.start();
}


/**
 * Red is set at once, yellow 800 ms later, then white 400 ms after that, so one cycle spans 1200
 * ms. The torch toggle is hidden during the screen flash.
 */
public void ScreenFlash(View view){
	torchToggle.setVisibility(View.INVISIBLE);
		
	new Handler().postDelayed(new Runnable() {

		@Override
		public void run() {
			mainLayout.setBackgroundColor(Color.YELLOW);
			
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mainLayout.setBackgroundColor(Color.WHITE);
				}
			}, 400);
			
		}
	}, 800);
		mainLayout.setBackgroundColor(Color.RED);
}

/**
 * The strobe ends with the torch lit and the toggle checked, matching the state the torch toggle
 * shows. The call below receives the view field rather than the parameter.
 */
@SuppressLint("NewApi")
public void StrobeOff(View v){
	Log.i("StrobeOff", "stop Strobe");
	torchToggle.setVisibility(View.VISIBLE);
	
	turnOnFlash(view);
	torchToggle.setChecked(true);
	// strobeTimer is set by strobe. This method is reached only when the strobe toggle goes off after
	// having been on.
	strobeTimer.cancel();
}


/**
 * A new player is built each time and loops the asset until stopSiren. IOException is only logged,
 * leaving the siren silent.
 */
public void playSiren(View view) {

	try {
		AssetFileDescriptor afd = getAssets().openFd("siren.mp3");
		player = new MediaPlayer();
		player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),	afd.getLength());
		afd.close();
		player.prepare();
		player.setLooping(true);
		player.start();
	} catch (IOException e) {
		e.printStackTrace();
	}
	
}

/**
 * Stops and releases the player made by the last playSiren call.
 */
public void stopSiren(View view) {
	player.stop();
	player.release();
}


@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.main, menu);
	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	// Handle item selection
	int id = item.getItemId();
	// The settings item only shows the permission hint and consumes the event; other items go to
	// the default handler.
	if (id == R.id.action_settings) {
		Toast.makeText(MainActivity.this, "If You are running Android M, ensure camera access is given in Settings->App->Permissions and relaunch the app, it should work",Toast.LENGTH_LONG).show();
		return true;
	}
	
	return super.onOptionsItemSelected(item);
}

}
