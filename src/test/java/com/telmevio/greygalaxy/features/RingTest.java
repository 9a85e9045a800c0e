package com.telmevio.greygalaxy.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import com.telmevio.greygalaxy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RingTest {

	@Test
	public void ringsUntilTheScreensButtonStopsIt() {
		// the device's default ringtone, a second of sound, and its ring volume up
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ServiceController<RingService> service = Robolectric.buildService(RingService.class, new Intent().putExtra("OPTIONS", 1)).create().startCommand(0, 1);
		Ringtone ringtone = ReflectionHelpers.getField(service.get(), "ringtone");
		assertTrue(ringtone.isPlaying());
		Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RingActivity.class.getName(), screen.getComponent().getClassName());

		RingActivity ring = Robolectric.buildActivity(RingActivity.class, screen).setup().get();
		RingActivity other = Robolectric.buildActivity(RingActivity.class, screen).setup().get();
		assertNotEquals(0, ring.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ring.findViewById(R.id.feature_ring_button).performClick();
		assertTrue(ring.isFinishing());
		Intent stop = shadowOf(ring).getNextStartedService();
		assertEquals(2, stop.getIntExtra("OPTIONS", 0));

		service.withIntent(stop).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ringtone.isPlaying());
		assertTrue(other.isFinishing());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
