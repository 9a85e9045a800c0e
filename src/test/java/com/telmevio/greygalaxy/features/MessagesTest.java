package com.telmevio.greygalaxy.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telmevio.api.Utility;
import com.telmevio.greygalaxy.GF;
import com.telmevio.greygalaxy.R;
import com.telmevio.greygalaxy.TestSupport;
import com.telmevio.stub.StubBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private final Context app = TestSupport.app();
	private StubBackend backend;

	@After
	public void tearDown() {
		if(backend != null) backend.stop();
	}

	private void link() throws Exception {
		backend = TestSupport.startBackend();
		TestSupport.linkDevice("ALPHA7", "Kitchen phone");
	}

	private ActivityController<MessageActivity> open(long id, String text, boolean confirm, boolean reply) {
		Intent intent = new Intent(app, MessageActivity.class)
			.putExtra(MessageActivity.BUNDLE_ID, id).putExtra(MessageActivity.BUNDLE_MESSAGE, text)
			.putExtra(MessageActivity.BUNDLE_CONFIRM, confirm).putExtra(MessageActivity.BUNDLE_REPLY, reply);
		return Robolectric.buildActivity(MessageActivity.class, intent).setup();
	}

	private String row(ListView list, int position) {
		View view = list.getAdapter().getView(position, null, list);
		return ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
	}

	private String lastStatus() {
		return backend.statuses.get(backend.statuses.size() - 1);
	}

	@Test
	public void listShowsSavedMessagesReloadsOnBroadcastAndOpensThem() {
		MessageListActivity activity = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.message_list_listview);
		assertEquals("No Messages", row(list, 0));
		shadowOf(list).performItemClick(0);
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		long now = System.currentTimeMillis();
		MessageListActivity.saveMessage(app, now - 5 * 60000, "Come home", true, false);
		assertEquals(2, MessageListActivity.saveMessage(app, now - 2 * 3600000, "Call me?", false, true));
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MessageListActivity.BROADCAST_INCOMING_MESSAGE).putExtra(MessageListActivity.BROADCAST_NEW, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("5 minutes ago: Come home", row(list, 0));
		assertEquals("2 hours ago: Call me?", row(list, 1));

		shadowOf(list).performItemClick(1);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(now - 2 * 3600000, opened.getLongExtra(MessageActivity.BUNDLE_ID, 0));
		assertEquals("Call me?", opened.getStringExtra(MessageActivity.BUNDLE_MESSAGE));
		assertTrue(opened.getBooleanExtra(MessageActivity.BUNDLE_REPLY, false));
	}

	@Test
	public void plainMessageShowsClosesDeletesAndItsNotificationGoes() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		MessageListActivity.saveMessage(app, 1000, "Hello", false, false);
		MessageListActivity.createMessageNotification(app, "Hello", 1, 1000, false, new Intent(app, MessageListActivity.class));
		Notification posted = shadowOf(notifications).getNotification(MessageListActivity.messageNotifyId);
		assertEquals(app.getString(R.string.message_notify_title), shadowOf(posted).getContentTitle());
		MessageListActivity.createMessageNotification(app, "Hello", 1, 1000, true, new Intent(app, MessageListActivity.class));
		posted = shadowOf(notifications).getNotification(MessageListActivity.messageNotifyId);
		assertEquals(app.getString(R.string.message_notify_important_title), shadowOf(posted).getContentTitle());

		MessageActivity message = open(1000, "Hello", false, false).get();
		assertEquals(Utility.getTimeStamp(1000, 0), ((TextView) message.findViewById(R.id.message_time)).getText().toString());
		assertEquals("Hello", ((TextView) message.findViewById(R.id.message_content)).getText().toString());
		assertEquals(View.GONE, message.findViewById(R.id.message_reply_edittext).getVisibility());
		message.findViewById(R.id.message_submit_button).performClick();
		assertTrue(message.isFinishing());
		assertEquals(1, MessageListActivity.loadMessages(app).length());

		ActivityController<MessageActivity> second = open(1000, "Hello", false, false);
		second.get().findViewById(R.id.message_delete_button).performClick();
		assertEquals(0, MessageListActivity.loadMessages(app).length());
		assertEquals(1, shadowOf(notifications).size());
		second.pause().stop();
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void confirmMessageSendsItsConfirmation() throws Exception {
		link();
		ActivityController<MessageActivity> message = open(1000, "Come home", true, false);
		TestSupport.serve();
		assertTrue(lastStatus(), lastStatus().contains("Message read: Come home"));
		message.pause().stop().restart().start().resume();
		assertEquals(null, shadowOf(TestSupport.app()).getNextStartedService());
	}

	@Test
	public void replyIsSentThenTheMessageDeleted() throws Exception {
		link();
		MessageListActivity.saveMessage(app, 1000, "Call me?", false, true);
		MessageListActivity.saveMessage(app, 2000, "Are you ok?", false, true);
		MessageActivity message = open(1000, "Call me?", false, true).get();
		assertEquals(View.VISIBLE, message.findViewById(R.id.message_reply_title).getVisibility());
		message.findViewById(R.id.message_submit_button).performClick();
		assertEquals(app.getString(R.string.message_reply_error_blank), TestSupport.toast());

		((EditText) message.findViewById(R.id.message_reply_edittext)).setText("Yes, at 5");
		message.findViewById(R.id.message_submit_button).performClick();
		TestSupport.serve();
		assertEquals(app.getString(R.string.message_reply_send_success), TestSupport.toast());
		assertTrue(message.isFinishing());
		assertEquals(1, MessageListActivity.loadMessages(app).length());
		assertTrue(lastStatus(), lastStatus().contains("Reply to \\\"Call me?\\\": Yes, at 5"));

		MessageActivity other = open(2000, "Are you ok?", false, true).get();
		other.findViewById(R.id.message_delete_button).performClick();
		TestSupport.serve();
		assertTrue(lastStatus(), lastStatus().contains("{Message was deleted.}"));
		assertEquals(0, MessageListActivity.loadMessages(app).length());
	}

	@Test
	public void replyErrorsKeepTheMessage() throws Exception {
		link();
		MessageListActivity.saveMessage(app, 1000, "Call me?", false, true);
		MessageActivity message = open(1000, "Call me?", false, true).get();
		((EditText) message.findViewById(R.id.message_reply_edittext)).setText("Yes");

		GF.getSavePref(app).edit().putString("device_id", "unknown-device").commit();
		message.findViewById(R.id.message_submit_button).performClick();
		TestSupport.serve();
		assertEquals(app.getString(R.string.message_send_fail), TestSupport.toast());

		GF.getSavePref(app).edit().putString("auth", "stale").commit();
		message.findViewById(R.id.message_submit_button).performClick();
		TestSupport.serve();
		assertEquals(app.getString(R.string.auth_invalid), TestSupport.toast());
		assertFalse(message.isFinishing());
		assertEquals(1, MessageListActivity.loadMessages(app).length());
	}
}
