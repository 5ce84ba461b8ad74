/*
 * Tests the conversation list, the chat screen and push handling against the server. The helpers
 * open screens and wait for their adapters to reach a row count, and build row views or items
 * straight from the adapters. They also make a context-menu item that carries a row position and
 * answer the latest text dialog. push() sets which activity is on top, sends the push broadcast
 * and runs the started GCMIntentService by hand, so each push is handled before the helper
 * returns.
 */
package com.brisalia.ascia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class MessagesTest extends AppTestBase {

	/**
	 * Opens the conversation list and waits until it holds exactly rows conversations, which shows
	 * that the server reply has arrived.
	 */
	static MessagesActivity openConversations(int rows) {
		MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
		ListView listview = (ListView) messages.findViewById(R.id.listview);
		waitFor(() -> listview.getAdapter().getCount() == rows);
		return messages;
	}

	static View conversationRow(MessagesActivity messages, int position) {
		ListView listview = (ListView) messages.findViewById(R.id.listview);
		return listview.getAdapter().getView(position, null, listview);
	}

	/**
	 * The chat's row count includes one extra row after the messages; its item is null and its
	 * view holds the send button.
	 */
	static ChatActivity openChat(Intent intent, int rows) {
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		waitFor(() -> ((ListView) chat.findViewById(R.id.chatListView)).getAdapter().getCount() == rows);
		return chat;
	}

	static Message message(ChatActivity chat, int position) {
		return (Message) ((ListView) chat.findViewById(R.id.chatListView)).getAdapter().getItem(position);
	}

	/**
	 * Overrides getMenuInfo to return an AdapterContextMenuInfo for position, as a context menu
	 * opened on that row would; id chooses the action, 1 to edit and 2 to delete in these tests.
	 */
	static RoboMenuItem menuItem(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	/**
	 * Types text into the latest AlertDialog and presses its positive button; the dialog's view
	 * must be the EditText itself, or the cast fails.
	 */
	static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void conversationsShowTheLastMessagesWithAnUnreadDotAndOpenTheChat() throws Exception {
		newUser("ann", 0, 0);
		newUser("bob", 0, 0);
		newUser("carl", 0, 0);
		call("sendmessage", "from", "bob", "to", "ann", "content", "hi+ann");
		// The short sleep gives the two messages different send times, so the newer conversation,
		// with carl, is row 0.
		Thread.sleep(5);
		call("sendmessage", "from", "ann", "to", "carl", "content", "hey+carl");
		logIn("ann");
		MessagesActivity messages = openConversations(2);
		View carl = conversationRow(messages, 0);
		assertEquals("carl", ((TextView) carl.findViewById(R.id.nicknameTextView)).getText().toString());
		// The list shows the content decoded, with + read as a space.
		assertEquals("hey carl", ((TextView) carl.findViewById(R.id.messageTextView)).getText().toString());
		// ann sent the last message to carl, so that row has no unread dot, while bob's message to
		// ann shows one.
		assertEquals(View.GONE, carl.findViewById(R.id.unreadImageView).getVisibility());
		View bob = conversationRow(messages, 1);
		assertEquals("hi ann", ((TextView) bob.findViewById(R.id.messageTextView)).getText().toString());
		assertEquals(View.VISIBLE, bob.findViewById(R.id.unreadImageView).getVisibility());

		((ListView) messages.findViewById(R.id.listview)).performItemClick(null, 1, 1);
		ChatActivity chat = openChat(shadowOf(messages).getNextStartedActivity(), 2);
		assertEquals("hi ann", message(chat, 0).content);

		// Reopening the list after the chat has loaded shows bob's conversation as read.
		MessagesActivity again = openConversations(2);
		assertEquals(View.GONE, conversationRow(again, 1).findViewById(R.id.unreadImageView).getVisibility());
	}

	@Test
	public void chatLoadsOlderPagesWhenScrolledToTheTopUntilFullyLoaded() {
		newUser("ann", 0, 0);
		newUser("bob", 0, 0);
		// Odd i go from bob to ann and even i from ann to bob, giving m1 to m45 in one
		// conversation.
		for (int i = 1; i <= 45; i++)
			call("sendmessage", "from", i % 2 == 0 ? "ann" : "bob", "to", i % 2 == 0 ? "bob" : "ann", "content", "m" + i);
		logIn("ann");
		MessagesActivity messages = openConversations(1);
		((ListView) messages.findViewById(R.id.listview)).performItemClick(null, 0, 0);
		Intent chatIntent = shadowOf(messages).getNextStartedActivity();
		// The first page holds the 20 newest messages, m26 to m45, plus the null send row, 21 rows
		// in all, and the adapter has built one view per row.
		ChatActivity chat = openChat(chatIntent, 21);
		assertEquals("m26", message(chat, 0).content);
		assertNull(message(chat, 20));
		assertEquals(21, ((ChatListAdapter) ((ListView) chat.findViewById(R.id.chatListView)).getAdapter()).views.size());

		ScrollView scroll = (ScrollView) chat.findViewById(R.id.mainscrollview);
		// Each round loads one older page: 40 messages plus the send row make 41, then all 45 make
		// 46, and the last round adds nothing once everything is loaded.
		int[] expected = { 41, 46, 46 };
		for (int rows : expected) {
			// Scrolling to the bottom and back to the top, with a move event after each, makes
			// every round a fresh arrival at the top.
			scroll.scrollTo(0, 100000);
			scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
			scroll.scrollTo(0, 0);
			scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0));
			waitFor(() -> ((ListView) chat.findViewById(R.id.chatListView)).getAdapter().getCount() == rows);
		}
		assertEquals("m1", message(chat, 0).content);
		assertEquals("m45", message(chat, 44).content);

		stopServer();
		// Reopening the chat with the server stopped reports a connection error.
		Robolectric.buildActivity(ChatActivity.class, chatIntent).setup();
		waitForToast(string(R.string.connectionError));
	}

	@Test
	public void chatSendsEditsAndDeletesMyOwnMessagesOnlyAndReloadsOnPush() {
		newUser("ann", 0, 0);
		newUser("bob", 0, 0);
		call("sendmessage", "from", "bob", "to", "ann", "content", "hello+ann");
		call("sendmessage", "from", "ann", "to", "bob", "content", "hi+bob");
		logIn("ann");
		MessagesActivity messages = openConversations(1);
		((ListView) messages.findViewById(R.id.listview)).performItemClick(null, 0, 0);
		Intent chatIntent = shadowOf(messages).getNextStartedActivity();
		// The rows are bob's message, ann's message and the send row.
		ChatActivity chat = openChat(chatIntent, 3);
		ListView list = (ListView) chat.findViewById(R.id.chatListView);

		ContextMenuBuilder menu = new ContextMenuBuilder(chat);
		// bob's message gets no menu items and ann's own gets two, so only one's own messages can
		// be edited or deleted.
		chat.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, 0, 0));
		assertEquals(0, menu.size());
		chat.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, 1, 1));
		assertEquals(2, menu.size());

		// Item 1 on ann's message opens the edit dialog; after saving, the chat finishes, so it is
		// reopened for the next step.
		chat.onContextItemSelected(menuItem(1, 1));
		answer("hi bob!");
		waitFor(chat::isFinishing);
		String conversation = call("getchat", "nickname", "bob", "otherNickname", "ann", "page", "0");
		// The edited text is stored form-encoded, with ! as %21, and marked as edited.
		assertTrue(conversation, conversation.contains("\"content\":\"hi+bob%21\",\"edited\":true"));

		chat = openChat(chatIntent, 3);
		// Item 2 deletes the message; it stays in the conversation marked as deleted, which is why
		// the reopened chat still has three rows.
		chat.onContextItemSelected(menuItem(2, 1));
		waitFor(chat::isFinishing);
		assertTrue(call("getchat", "nickname", "bob", "otherNickname", "ann", "page", "0").contains("\"deleted\":true"));

		chat = openChat(chatIntent, 3);
		list = (ListView) chat.findViewById(R.id.chatListView);
		// The send button sits on the last row's view; after sending, the chat finishes, and the
		// reopened one shows four rows.
		list.getAdapter().getView(2, null, list).findViewById(R.id.sendImageButton).performClick();
		answer("third");
		waitForToast(string(R.string.messageSent) + "!");
		assertTrue(chat.isFinishing());
		assertTrue(call("getchat", "nickname", "bob", "otherNickname", "ann", "page", "0").contains("\"content\":\"third\""));

		ChatActivity open = openChat(chatIntent, 4);
		// A chat_refresh broadcast naming the open chat's partner makes the chat finish and start
		// a new ChatActivity.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("chat_refresh").putExtra("sender", "bob"));
		waitFor(open::isFinishing);
		assertEquals(ChatActivity.class.getName(), shadowOf(open).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * top is reported as the running task's top activity, which decides below whether a
	 * notification is posted.
	 */
	static void push(String content, Class<?> top) {
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, top);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// The content extra holds receiver, message type and sender; in these tests type 1 gives a
		// chat-message notification and type 2 a friend-request notification.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("content", content));
		waitFor(() -> true);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// The broadcast must have started GCMIntentService; its onHandleIntent then runs on the
		// test thread with that same intent.
		Robolectric.buildIntentService(GCMIntentService.class, started).create().get().onHandleIntent(started);
	}

	@Test
	public void pushShowsMessageAndRequestNotificationsUnlessTheirScreenIsOnTop() {
		newUser("ann", 0, 0);
		logIn("ann");
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Context app = RuntimeEnvironment.getApplication();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The location alarm is cancelled first so that the check after the first push shows that
		// handling a push schedules it again.
		PendingIntent alarm = PendingIntent.getBroadcast(app, 0, new Intent(app, LocationUpdateReceiver.class), PendingIntent.FLAG_NO_CREATE);
		alarms.cancel(alarm);
		alarm.cancel();

		push("{\"receiver\":\"ann\",\"message\":1,\"sender\":\"bob\"}", LoggedInActivity.class);
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
		Notification message = shadowOf(notifications).getNotification(GCMIntentService.MESSAGES_ID);
		assertEquals(string(R.string.newMessage2), message.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("bob", message.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A message push also broadcasts chat_refresh naming the sender, which makes an open chat
		// with him reload.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(sent -> "chat_refresh".equals(sent.getAction()) && "bob".equals(sent.getStringExtra("sender"))));

		push("{\"receiver\":\"ann\",\"message\":2,\"sender\":\"carl\"}", LoggedInActivity.class);
		Notification request = shadowOf(notifications).getNotification(GCMIntentService.FAVOURITES_ID);
		assertEquals(string(R.string.newRequest), request.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		notifications.cancelAll();
		// No notification is posted when the screen for that kind of push is on top, or when the
		// push is for another user.
		push("{\"receiver\":\"ann\",\"message\":1,\"sender\":\"bob\"}", MessagesActivity.class);
		push("{\"receiver\":\"ann\",\"message\":2,\"sender\":\"carl\"}", FavouritesActivity.class);
		push("{\"receiver\":\"dave\",\"message\":1,\"sender\":\"bob\"}", LoggedInActivity.class);
		assertEquals(0, shadowOf(notifications).size());
	}
}
