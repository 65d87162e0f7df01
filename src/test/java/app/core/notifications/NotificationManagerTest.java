/*
 * Exercises NotificationManager's store: adding a notification with an existing id replaces it and
 * keeps its read state. Unread counts follow those replacements, and a freshly created manager
 * reads back what the shared one saved. A second test runs a button-link action and catches the
 * DeepLink it posts on the PubSub bus.
 */
package app.core.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.common.eventbus.Subscribe;

import app.core.objects.DeepLink;
import app.core.objects.GridLocation;
import app.utils.PubSub;

class NotificationManagerTest {

	@Test
	void notificationsAreReplacedByIdCountedAndKeptAcrossRestarts() {
		// A nanoTime-based id keeps notifications saved by earlier runs from matching the filter
		// below.
		String id = "RESTART_TEST_" + System.nanoTime();
		NotificationManager manager = NotificationManager.get();
		// The shared manager may already hold other notifications, so counts are checked relative
		// to this starting value.
		int unreadBefore = manager.getUnreadNotificationCount();
		manager.addNotification(notification(id, "first"));
		Notification second = notification(id, "second");
		manager.addNotification(second);
		// The second add replaces the first because they share an id, so the unread count rises by
		// one, not two.
		assertEquals(unreadBefore + 1, manager.getUnreadNotificationCount());

		manager.markAsRead(second);
		assertEquals(unreadBefore, manager.getUnreadNotificationCount());
		manager.addNotification(notification(id, "third"));
		assertEquals(unreadBefore, manager.getUnreadNotificationCount(), "a replacement keeps the read state");

		// A new manager instance loads the saved notifications, which is how a restart is
		// mimicked; exactly one with the id must come back.
		List<Notification> restored = new NotificationManager().getNotifications().stream()
				.filter(n -> n.getId().equals(id)).collect(Collectors.toList());
		assertEquals(1, restored.size());
		Notification read = restored.get(0);
		assertEquals("third", read.getMessage());
		assertTrue(read.isRead() && read.isPinnedToTop());
		NotificationAction action = read.getCustomActions().get(0);
		// Comparing one list checks the action's type, URL, data and markAsRead flag in a single
		// assertion.
		assertEquals(List.of(52, "http://127.0.0.1/log", List.of("3.1"), false),
				List.of(action.getType(), action.getUrl(), action.getData(), action.isMarkAsRead()));
	}

	@Test
	void aButtonLinkActionPostsADeepLinkToThePageAndCell() {
		List<DeepLink> links = new ArrayList<>();
		// The bus finds the @Subscribe method and delivers by its parameter type, so only DeepLink
		// posts land in the list.
		Object listener = new Object() {
			@Subscribe
			public void onDeepLink(DeepLink link) {
				links.add(link);
			}
		};
		PubSub.get().register(listener);
		try {
			NotificationManager.get().runAction(new Notification(), new NotificationAction.Builder().type(1002)
					.addData("sub/page").addData("2").addData("1").markAsRead(false).build());
		} finally {
			PubSub.get().unregister(listener);
		}
		assertEquals(1, links.size());
		// The action's data "sub/page", "2", "1" becomes the link id and the grid location at
		// column 2, row 1.
		assertEquals(List.of(1002, "sub/page", new GridLocation(2, 1)),
				List.of(links.get(0).getType(), links.get(0).getId(), links.get(0).getLocation()));
	}

	private static Notification notification(String id, String message) {
		Notification notification = new Notification();
		notification.setId(id);
		notification.setTitle("Title");
		notification.setMessage(message);
		notification.setPinnedToTop(true);
		notification.addCustomAction(new NotificationAction.Builder().id("2").name("Log").type(52).url("http://127.0.0.1/log")
				.addData("3.1").markAsRead(false).build());
		return notification;
	}
}
