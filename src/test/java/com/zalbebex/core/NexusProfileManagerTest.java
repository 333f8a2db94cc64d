/*
 * Tests NexusProfileManager through the single profile from TestGame.profile(). Accounts, friends,
 * invites and chat added here therefore pile up across tests, so the assertions look at list heads
 * or filter by name rather than comparing whole lists.
 */
package com.zalbebex.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.zalbebex.TestGame;

import org.junit.jupiter.api.Test;

class NexusProfileManagerTest {
	private final NexusProfileManager profile = TestGame.profile();

	@Test
	void accountsAreAddedSwitchedAndRemoved() {
		assertTrue(profile.registerOrUpdateAccount("Alpha_1"));
		assertTrue(profile.registerOrUpdateAccount("Beta_2"));
		// Each registration moves its name to the head of the list, newest first.
		assertEquals(List.of("Beta_2", "Alpha_1"), profile.getSavedAccounts().subList(0, 2));
		// Registering the same name in another case keeps a single saved entry and takes the new
		// case as the username.
		assertTrue(profile.registerOrUpdateAccount("alpha_1"));
		assertEquals("alpha_1", profile.getUsername());
		assertEquals(1, profile.getSavedAccounts().stream().filter("Alpha_1"::equalsIgnoreCase).count());
		// The UUID is the name-based UUID of "OfflinePlayer:" plus the exact username, so it
		// changes when the case changes.
		assertEquals(java.util.UUID.nameUUIDFromBytes("OfflinePlayer:alpha_1".getBytes()), profile.getCustomUuid());
		assertTrue(profile.getFullNexusId().matches("alpha_1#\\d{4}"));

		profile.removeSavedAccount("Beta_2");
		// Removing the account in use is ignored, so alpha_1 stays at the head.
		profile.removeSavedAccount("alpha_1");
		assertFalse(profile.getSavedAccounts().contains("Beta_2"));
		assertEquals("alpha_1", profile.getSavedAccounts().get(0));
		// A one-letter name and a name containing '|' are both refused, and the username stays as
		// it was.
		assertFalse(profile.registerOrUpdateAccount("Z"));
		assertFalse(profile.registerOrUpdateAccount("bad|name"));
		assertEquals("alpha_1", profile.getUsername());
	}

	@Test
	void profileIsSavedAndReadBackByAFreshLoad() {
		profile.registerOrUpdateAccount("Saver");
		profile.addOrUpdateFriend("Kept_Friend", "#4321", "NX-abc");
		profile.addOrUpdateInvite(new InvitePacket("i1", "Kept_Host", "#1111", "Realm", "127.0.0.1", 25570, "NX-def", 2, true, 5L));
		profile.setMuteToasts(true);
		profile.cycleGuestViewDistanceChunks();
		int viewDistance = profile.getGuestViewDistanceChunks();
		profile.setHostedWorldPassword("se|cret");

		// load() reads the saved state back over the in-memory one, so each value checked below
		// must have been saved by its setter.
		profile.load();

		assertEquals("Saver", profile.getUsername());
		assertEquals("Saver", profile.getSavedAccounts().get(0));
		FriendEntry friend = profile.findBestFriendMatch("Kept_Friend");
		assertEquals("#4321", friend.getNexusTag());
		// Presence is not kept: a reloaded friend comes back OFFLINE.
		assertEquals(PresenceState.OFFLINE, friend.getStatus());
		assertEquals("Realm", profile.getIncomingInvites().get(0).getWorldName());
		assertTrue(profile.isMuteToasts());
		assertEquals(viewDistance, profile.getGuestViewDistanceChunks());
		// A '|' in the password comes back as '-'.
		assertEquals("se-cret", profile.getHostedWorldPassword());
		// Set back because the profile is shared with tests that expect toasts to show.
		profile.setMuteToasts(false);
	}

	@Test
	void friendIsUpdatedInPlaceAndFoundByPartOfItsName() {
		FriendEntry added = profile.addOrUpdateFriend("Morgana_X", "#2222", "NX-share");
		FriendEntry updated = profile.addOrUpdateFriend("morgana_x", "#3333", "10.1.1.1:44455");
		assertSame(added, updated);
		assertEquals("#3333", updated.getNexusTag());
		// The endpoint given first is kept, even though the update passes an address.
		assertEquals("NX-share", updated.getEndpoint());
		// The substring organa finds Morgana_X. Blank text finds no one, and the profile's own
		// username cannot be added as a friend.
		assertSame(added, profile.findBestFriendMatch("organa"));
		assertNull(profile.findBestFriendMatch("   "));
		assertNull(profile.addOrUpdateFriend(profile.getUsername(), "#1", ""));
	}

	@Test
	void invitesKeepOnePerHostNewestFirst() {
		profile.addOrUpdateInvite(new InvitePacket("a", "Host_A", "#1", "W1", "127.0.0.1", 1, "", 0, true, 1L));
		profile.addOrUpdateInvite(new InvitePacket("b", "Host_B", "#1", "W2", "127.0.0.1", 1, "", 0, true, 2L));
		profile.addOrUpdateInvite(new InvitePacket("c", "host_a", "#1", "W3", "127.0.0.1", 1, "", 0, true, 3L));
		List<InvitePacket> invites = profile.getIncomingInvites();
		// Invite c, from host_a, replaced a and went to the head as the newest.
		assertEquals("c", invites.get(0).getInviteId());
		assertEquals(1, invites.stream().filter(i -> i.getHostUsername().equalsIgnoreCase("host_a")).count());
		// Removal by host name ignores case.
		profile.removeInvite("HOST_A");
		profile.removeInvite("host_b");
		assertTrue(profile.getIncomingInvites().stream().noneMatch(i -> i.getHostUsername().startsWith("Host_")));
	}

	@Test
	void chatIsKeptInOrderAndUnreadClearedOnRead() {
		profile.clearUnreadChatCount();
		profile.addSocialChatMessage("Friendly", profile.getUsername(), "hi");
		profile.addSocialChatMessage(profile.getUsername(), "Friendly", "hello back");
		profile.addSocialChatMessage("Friendly", "", "to everyone");
		List<NexusProfileManager.SocialChatMessage> chat = profile.getSocialChatMessages();
		assertEquals(List.of("hi", "hello back", "to everyone"), chat.subList(chat.size() - 3, chat.size()).stream().map(NexusProfileManager.SocialChatMessage::message).toList());
		// An empty recipient is stored as ALL.
		assertEquals("ALL", chat.get(chat.size() - 1).recipient());
		// Only the two messages from Friendly count as unread; the one sent by this user does not.
		assertEquals(2, profile.getUnreadChatCount());
		profile.clearUnreadChatCount();
		assertEquals(0, profile.getUnreadChatCount());
	}
}
