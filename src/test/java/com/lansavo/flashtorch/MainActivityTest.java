/*
 * Robolectric tests drive MainActivity through its toggles, surface callbacks, permission results,
 * menu and lifecycle. They check the static camera's flash mode and preview state, the window
 * brightness, the layout background colour, toasts and the siren player. Each test builds its
 * activity with start, which sets the camera features and the CAMERA grant before the lifecycle
 * runs. setUp clears the static camera first so no test sees another's camera. Timed strobe steps
 * only advance when a test idles the main looper.
 */
package com.lansavo.flashtorch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() {
		// The camera field is static and outlives each test's activity.
		MainActivity.camera = null;
	}

	/**
	 * The flash flag chooses between the camera-flash path and the screen-only path, and
	 * permission false leaves CAMERA ungranted so the activity has to ask for it. Features and
	 * grants are set before setup so that the create and resume steps see them.
	 */
	private MainActivity start(boolean permission, boolean flash) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
		if (permission) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	/**
	 * Needs a non-null static camera, so it is only called where the activity has opened one.
	 */
	private static String flashMode() {
		return MainActivity.camera.getParameters().getFlashMode();
	}

	private static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * idleFor runs only main-looper tasks due within the window, so idle(0) runs just those
	 * already due.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * The cast holds only while the layout background is a plain colour drawable.
	 */
	private static int background(MainActivity activity) {
		return ((ColorDrawable) activity.findViewById(R.id.layoutmain).getBackground()).getColor();
	}

	@Test
	public void surfaceChangedLightsTorchAtStart() {
		MainActivity activity = start(true, true);
		assertNotNull(MainActivity.camera);
		// After setup the camera is open, but the torch waits for the preview surface.
		assertNotEquals("torch", flashMode());

		SurfaceView preview = activity.findViewById(R.id.PREVIEW);
		// The fake holder fires no callbacks itself, so each registered callback is called by
		// hand, created before changed, with a 1x1 size.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
			callback.surfaceChanged(preview.getHolder(), 0, 1, 1);
		}

		assertEquals("torch", flashMode());
		assertTrue(shadowOf(MainActivity.camera).isPreviewing());
		assertTrue(((ToggleButton) activity.findViewById(R.id.toggle)).isChecked());
	}

	@Test
	public void torchToggleSwitchesFlash() {
		MainActivity activity = start(true, true);

		// The toggle starts checked, so the first click turns the flash off and stops the preview,
		// and the second restores both.
		click(activity, R.id.toggle);
		assertEquals("off", flashMode());
		assertFalse(shadowOf(MainActivity.camera).isPreviewing());

		click(activity, R.id.toggle);
		assertEquals("torch", flashMode());
		assertTrue(shadowOf(MainActivity.camera).isPreviewing());
	}

	@Test
	public void torchToggleWithoutFlashSetsScreenBrightness() {
		MainActivity activity = start(true, false);
		// Without flash the window starts at full brightness 1.0, and -1.0 is the window default,
		// meaning no override.
		assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);

		click(activity, R.id.toggle);
		assertEquals(-1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);

		click(activity, R.id.toggle);
		assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
	}

	@Test
	public void strobeLocksTorchToggleAndFlashesUntilStopped() {
		MainActivity activity = start(true, true);
		View torch = activity.findViewById(R.id.toggle);
		// The torch is switched off first so that the strobe turning it on can be seen.
		click(activity, R.id.toggle);
		assertEquals("off", flashMode());

		// Strobe makes the torch toggle unclickable and checked, and idle(0) runs its first step.
		click(activity, R.id.strobetoggle);
		assertFalse(torch.isClickable());
		assertTrue(((ToggleButton) torch).isChecked());
		idle(0);
		assertEquals("torch", flashMode());

		// Stopping strobe leaves the torch lit. The next torch click turns it off, and idling 1000
		// ms shows no later strobe step relights it.
		click(activity, R.id.strobetoggle);
		assertTrue(torch.isClickable());
		assertEquals("torch", flashMode());
		click(activity, R.id.toggle);
		idle(1000);
		assertEquals("off", flashMode());
	}

	@Test
	public void strobeWithoutFlashCyclesScreenColours() {
		MainActivity activity = start(true, false);
		View torch = activity.findViewById(R.id.toggle);

		click(activity, R.id.strobetoggle);
		idle(0);
		assertEquals(Color.RED, background(activity));
		assertEquals(View.INVISIBLE, torch.getVisibility());

		// After stopping, timed steps still run: yellow by 800 ms, white 400 ms later.
		click(activity, R.id.strobetoggle);
		assertEquals(View.VISIBLE, torch.getVisibility());
		idle(800);
		assertEquals(Color.YELLOW, background(activity));
		idle(400);
		assertEquals(Color.WHITE, background(activity));
	}

	@Test
	public void cameraPermissionIsRequestedAndItsResultHandled() {
		MainActivity activity = start(false, true);
		// Without the grant the activity requests CAMERA with its own request code, opens no
		// camera and explains itself in a toast.
		assertEquals(MainActivity.MY_PERMISSIONS_REQUEST_CAMERA,
				shadowOf(activity).getLastRequestedPermission().requestCode);
		assertNull(MainActivity.camera);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You are running Android M"));

		String[] permissions = {Manifest.permission.CAMERA};
		activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_CAMERA, permissions,
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("No Permission - No Flash Torch for you", ShadowToast.getTextOfLatestToast());
		// Clearing toasts proves the empty-result call shows its own denial toast rather than
		// leaving the old one.
		ShadowToast.reset();
		activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_CAMERA, new String[0], new int[0]);
		assertEquals("No Permission - No Flash Torch for you", ShadowToast.getTextOfLatestToast());
		assertNull(MainActivity.camera);

		// A granted result opens the camera, lights the torch and attaches the preview display.
		activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_CAMERA, permissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("torch", flashMode());
		assertNotNull(shadowOf(MainActivity.camera).getPreviewDisplay());

		// Once denied, the relaunched app explains why and asks again.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		// start builds a fresh activity, which requests again even when a rationale is due.
		assertEquals(MainActivity.MY_PERMISSIONS_REQUEST_CAMERA,
				shadowOf(start(false, true)).getLastRequestedPermission().requestCode);
	}

	@Test
	public void settingsMenuItemShowsToast() {
		MainActivity activity = start(true, true);

		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("If You are running Android M"));
	}

	@Test
	public void alarmTogglePlaysSirenLoopingUntilOff() {
		// Any data source maps to empty media info so the shadow player accepts the siren.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
		MainActivity activity = start(true, true);

		click(activity, R.id.alarmtoggle);
		assertTrue(activity.player.isPlaying());
		assertTrue(activity.player.isLooping());

		// The second click ends the player for good, leaving it in END rather than merely paused.
		click(activity, R.id.alarmtoggle);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.player).getState());
	}

	@Test
	public void destroyStopsStrobeAndSirenAndReleasesCamera() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
		MainActivity activity = start(true, true);
		activity.totaltime = 100;
		click(activity, R.id.strobetoggle);
		click(activity, R.id.alarmtoggle);
		// The camera is kept in a local because destroy nulls the static field.
		Camera camera = MainActivity.camera;

		controller.pause().stop().destroy();
		idle(200);
		assertTrue(shadowOf(camera).isReleased());
		assertNull(MainActivity.camera);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.player).getState());
	}

	@Test
	public void recreatedActivityStartsWithStrobeAndSirenOff() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
		MainActivity activity = start(true, true);
		click(activity, R.id.strobetoggle);
		click(activity, R.id.alarmtoggle);

		// recreate builds a new instance, whose strobe starts unchecked and whose first alarm
		// click starts playback.
		activity = controller.recreate().get();
		assertFalse(((ToggleButton) activity.findViewById(R.id.strobetoggle)).isChecked());
		click(activity, R.id.alarmtoggle);
		assertTrue(activity.player.isPlaying());
	}
}
