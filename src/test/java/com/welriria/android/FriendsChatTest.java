/*
 * Tests create several players in one Firebase project, switch the signed-in player with actAs,
 * and check both callback answers and raw database nodes under users/<uid>/friends/<uid> and
 * message/<chatId>. Each callback stores its result in the single answer field. await polls for
 * that field, returns it cast to the caller's type and clears it, so only one call may be
 * outstanding at a time. Notifications are found by scanning OneSignal.sentNotifications for a
 * player's push id and data type. Helpers such as request, accept and friendsOf sign in the acting
 * player first, so the signed-in player after a helper is the last one it acted as.
 */
package com.welriria.android;

import static com.welriria.android.TestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.onesignal.OneSignal;
import com.welriria.models.FriendUser;
import com.welriria.models.MessageObject;
import com.welriria.models.User;
import com.welriria.playpasssdkinternal.WelriRiaInternal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** The friends, chat and presence API of PlayPass, between players who sign in by turns. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // "accepted..." must run before any friend-list listener exists
public class FriendsChatTest {

    /**
     * Icon name passed to every call that may send a notification.
     */
    private static final String ICON = "ic_notification";

    private final PlayPass pass = PlayPass.getInstance();
    private WelriRiaUnityBridge game;
    /**
     * One pending callback result at a time; await clears it after reading.
     */
    private Object answer;

    private static final class Player {
        /**
         * push is the id stored under the player's onesignalId node, used to find notifications
         * sent to them.
         */
        String uid, email, playID, name, push;
    }

    @Before
    public void start() {
        game = startGame();
    }

    /** A player as the sign-in and PlayID screens leave one: a Firebase user and its users/<uid> node. */
    private Player player(String name) {
        Player p = new Player();
        p.name = name;
        // unique values give each created player its own email, PlayID and push id.
        p.email = unique("friend") + "@mail.example";
        p.playID = unique(name).toLowerCase();
        p.push = unique("push");
        // createUserWithEmailAndPassword signs the new user in, which is why the uid is read from
        // the current user right after.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(p.email, "Secret42");
        p.uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        String node = "users/" + p.uid + "/";
        Map<String, Object> user = new HashMap<>();
        user.put(node + "displayName", p.playID);
        user.put(node + "photoURL", "https://photo.example/" + name);
        user.put(node + "online", true);
        user.put(node + "profile/name", name);
        user.put(node + "onesignalId/" + unique("device"), p.push);
        // Slash paths in one updateChildren write set several fields of the node together without
        // replacing its other children.
        FirebaseDatabase.getInstance().getReference().updateChildren(user, null);
        return p;
    }

    private void actAs(Player p) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(p.email, "Secret42");
        // PlayPass is initialised again after every switch of player.
        pass.initPlayPass(game);
    }

    @SuppressWarnings("unchecked")
    private <T> T await() throws Exception {
        waitFor("an answer", () -> answer != null);
        // Read and clear before returning, so the next await waits for a fresh answer. The cast is
        // unchecked, so a wrong type fails at the caller.
        Object a = answer;
        answer = null;
        return (T) a;
    }

    private WelriRiaInternal.AddFriendCallback done() {
        return new WelriRiaInternal.AddFriendCallback() {
            @Override
            public void onSuccess() {
                answer = "done";
            }
        };
    }

    private WelriRiaInternal.DeleteFriendCallback changed() {
        return new WelriRiaInternal.DeleteFriendCallback() {
            @Override
            public void onSuccess() {
                answer = "done";
            }
        };
    }

    private WelriRiaInternal.GetFriendListCallback list() {
        return new WelriRiaInternal.GetFriendListCallback() {
            @Override
            public void onSuccess(ArrayList<FriendUser> friends) {
                // The friends are copied into a new list before being stored.
                answer = new ArrayList<>(friends);
            }
        };
    }

    private Object search(String playID) throws Exception {
        pass.searchFriendByPlayID(playID, new WelriRiaInternal.SearchFriendByPlayIDCallback() {
            @Override
            public void onSuccess(FriendUser friend) {
                answer = friend;
            }

            @Override
            public void onFailure(String message) {
                answer = message;
            }
        });
        return await();
    }

    private void request(Player from, Player to) throws Exception {
        actAs(from);
        // Run as the sender; the done callback fires once the request is stored.
        pass.addFriendFromSearch(to.uid, ICON, done());
        await();
    }

    private void accept(Player by, Player from) throws Exception {
        actAs(by);
        pass.acceptFriendRequest(ICON, from.uid, done());
        await();
    }

    private List<FriendUser> friendsOf(Player p) throws Exception {
        actAs(p);
        pass.getFriendList(list());
        return await();
    }

    private static List<String> uids(List<FriendUser> friends) {
        List<String> uids = new ArrayList<>();
        for (FriendUser f : friends)
            uids.add(f.getUid());
        return uids;
    }

    /**
     * Example: Bob with status request gives " Bob:request". An empty list gives an empty string,
     * so "requests" alone means no pending requests.
     */
    private static String names(List<FriendUser> friends) {
        StringBuilder s = new StringBuilder();
        for (FriendUser f : friends)
            s.append(' ').append(f.getProfile().getName()).append(':').append(f.getStatus());
        return s.toString();
    }

    private Object db(String path) throws Exception {
        // box[1] marks that a snapshot arrived, because box[0] stays null when the node is absent.
        // This lets db return null for a missing path instead of waiting forever.
        Object[] box = {null, null};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                box[0] = snapshot.getValue();
                box[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(path, () -> box[1] != null);
        return box[0];
    }

    private static String path(Player p, Player f) {
        return "users/" + p.uid + "/friends/" + f.uid;
    }

    private JSONObject push(Player to, String type) throws Exception {
        JSONObject[] found = {null};
        waitFor(type + " push", () -> {
            // A copy is scanned so the list can grow while it is being read.
            for (JSONObject n : new ArrayList<>(OneSignal.sentNotifications))
                if (n.getJSONArray("include_player_ids").toString().contains(to.push) && n.getJSONObject("data").getString("type").equals(type))
                    found[0] = n;
            return found[0] != null;
        });
        return found[0];
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        // Keys and values alternate: map("a", 1, "b", 2) gives {a=1, b=2}.
        for (int i = 0; i < keysAndValues.length; i += 2)
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    @Test
    public void acceptedRequestsMakeFriendsWithOneChatListedByLastChat() throws Exception {
        Player ann = player("Ann"), bob = player("Bob"), cid = player("Cid");
        request(bob, ann);
        request(cid, ann);

        accept(ann, bob); // no friend-list listener was ever set
        assertEquals("accept", db(path(ann, bob) + "/status"));
        assertEquals("accept", db(path(bob, ann) + "/status"));
        // Both sides of the friendship share one chat id.
        String chatId = (String) db(path(ann, bob) + "/chatId");
        assertEquals(chatId, db(path(bob, ann) + "/chatId"));
        assertEquals("Ann accepted your friend request.", push(bob, "accept").getJSONObject("contents").getString("en"));
        accept(ann, cid);

        // With no chat yet, the friend list is ordered by uid, so the expected order is computed
        // from the two uids.
        Player first = bob.uid.compareTo(cid.uid) < 0 ? bob : cid, second = first == bob ? cid : bob;
        List<FriendUser> friends = friendsOf(ann);
        assertEquals(asList(first.uid, second.uid), uids(friends));
        assertEquals("accept", friends.get(1).getStatus());

        // Sending to the second friend moves them to the front, since listing follows the last
        // chat.
        pass.sendMessage("Hi", ICON, friends.get(1));
        waitFor("chat update", () -> db(path(ann, second) + "/chatUpdate") != null);
        assertEquals(asList(second.uid, first.uid), uids(friendsOf(ann)));
    }

    @Test
    public void blockUnblockCancelAndDeleteChangeBothSides() throws Exception {
        Player ann = player("Ann"), bob = player("Bob");
        request(ann, bob);
        // Ann is still signed in after request, so she cancels her own pending request, which
        // removes both nodes.
        pass.cancelFriendInvitedOrRequest(bob.uid, done());
        await();
        assertNull(db(path(ann, bob)));
        assertNull(db(path(bob, ann)));

        request(ann, bob);
        accept(bob, ann);
        // friendsOf signs Ann back in, so the blocking below is done as Ann.
        FriendUser friend = friendsOf(ann).get(0);
        pass.blockFriend(friend, true, changed());
        await();
        // The blocker's side reads block and the other side blocked. A blocked friend leaves the
        // friend list and appears in the block list.
        assertEquals("block", db(path(ann, bob) + "/block"));
        assertEquals("blocked", db(path(bob, ann) + "/block"));
        pass.getBlockFriendList(list());
        assertEquals(asList(bob.uid), uids(await()));
        assertTrue(friendsOf(ann).isEmpty());

        pass.blockFriend(friend, false, changed());
        await();
        // Unblocking sets both sides to unblock.
        assertEquals("unblock", db(path(ann, bob) + "/block"));
        assertEquals("unblock", db(path(bob, ann) + "/block"));
        pass.getBlockFriendList(list());
        assertTrue(this.<List<FriendUser>>await().isEmpty());

        // A message is sent first so the test can see that deleting the friend removes the chat
        // too.
        pass.sendMessage("Bye", ICON, friend);
        waitFor("message", () -> db("message/" + friend.getChatId()) != null);
        pass.deleteFriend(friend, changed());
        await();
        assertNull(db(path(ann, bob)));
        assertNull(db(path(bob, ann)));
        assertNull(db("message/" + friend.getChatId()));
    }

    @Test
    public void chatSendsReadsDeletesAndReportsMessagesAndTyping() throws Exception {
        Player ann = player("Ann"), bob = player("Bob");
        request(bob, ann);
        accept(ann, bob);
        // The last friendsOf leaves Ann signed in, so the typing listener below is Ann's.
        FriendUser friendAnn = friendsOf(bob).get(0), friendBob = friendsOf(ann).get(0);
        String chat = "message/" + friendBob.getChatId();

        List<Boolean> typing = new ArrayList<>();
        pass.addListenerForFriendTyping(friendBob, new WelriRiaInternal.ListenerFriendTypingCallback() {
            @Override
            public void onSuccess(boolean status) {
                typing.add(status);
            }
        });
        actAs(bob);
        pass.setTypingEvent(friendAnn, true);
        // Ann's listener sees Bob's typing flag change.
        waitFor("typing", () -> typing.equals(asList(true)));
        pass.setTypingEvent(friendAnn, false);
        waitFor("typing stopped", () -> typing.equals(asList(true, false)));
        pass.RemoveListenerForFriendTyping();
        // After removal this change must not reach the list, which the later check of exactly two
        // entries confirms.
        pass.setTypingEvent(friendAnn, true);

        // The badge set on the local friend object is written to Ann's node together with the
        // message.
        friendAnn.setBadge("1");
        pass.sendMessage("Hello", ICON, friendAnn);
        pass.sendMessage("Are you there?", ICON, friendAnn);
        waitFor("two messages", () -> db(chat) != null && ((Map<?, ?>) db(chat)).size() == 2);
        assertEquals("1", db(path(ann, bob) + "/friendBadge"));
        JSONObject push = push(ann, "chat");
        assertEquals("Bob", push.getJSONObject("headings").getString("en"));
        assertEquals(asList(true, false), typing);

        actAs(ann);
        pass.getChatMessasge(friendBob, new WelriRiaInternal.GetChatMessageCallback() {
            @Override
            public void onSuccess(ArrayList<MessageObject> messages) {
                answer = messages;
            }
        });
        List<MessageObject> history = await();
        assertEquals("Hello", history.get(0).getMessage());
        assertEquals("Are you there?", history.get(1).getMessage());
        assertEquals(bob.uid, history.get(0).getSenderId());
        // Fetching the history marks the messages Read.
        assertEquals("Read", db(chat + "/" + history.get(1).getMessageId() + "/status"));

        pass.deleteMessage(friendBob, history.get(0).getMessageId());
        assertNull(db(chat + "/" + history.get(0).getMessageId()));

        List<String> seen = new ArrayList<>();
        pass.addListenerForChatUpdate(friendBob, new WelriRiaInternal.ListenerChatUpdateCallback() {
            @Override
            public void onSuccess(MessageObject message) {
                seen.add(message.getMessage());
            }

            @Override
            public void onRead(MessageObject message) {
            }

            @Override
            public void onDelete(MessageObject message) {
            }
        });
        // The listener first replays the existing message, then new ones. Attaching it resets
        // Ann's badge to 0.
        waitFor("history message", () -> seen.equals(asList("Are you there?")));
        assertEquals("0", db(path(ann, bob) + "/friendBadge"));
        pass.sendMessage("Yes", ICON, friendBob);
        waitFor("new message", () -> seen.equals(asList("Are you there?", "Yes")));
        pass.RemoveListenerForChatUpdate();
        pass.sendMessage("Later", ICON, friendBob);
        waitFor("sent", () -> ((Map<?, ?>) db(chat)).size() == 3);
        // Messages sent after removal are not reported.
        assertEquals(2, seen.size());

        pass.getFriendProfile(friendBob, new WelriRiaInternal.FriendProfileCallback() {
            @Override
            public void onSuccess(User user) {
                answer = user;
            }
        });
        User profile = await();
        assertEquals(bob.playID, profile.getDisplayName());
        assertEquals("Bob", profile.getProfile().getName());
        // The returned profile carries no push ids.
        assertNull(profile.getOnesignalId());
    }

    @Test
    public void liveListenersReportRequestsAndAcceptancesUntilRemoved() throws Exception {
        Player ann = player("Ann"), bob = player("Bob"), cid = player("Cid");
        List<String> events = new ArrayList<>();
        // friendsOf signs Ann in before the listeners are attached.
        friendsOf(ann);
        pass.addListenerForFriendListUpdate(new WelriRiaInternal.GetFriendListCallback() {
            @Override
            public void onSuccess(ArrayList<FriendUser> friends) {
                events.add("friends" + names(friends));
            }
        });
        pass.addListenerForFriendRequestOrInvitedList(new WelriRiaInternal.ListenerFriendRequestOrInvitedCallback() {
            @Override
            public void onSuccessFriendRequest(ArrayList<FriendUser> friends) {
                events.add("requests" + names(friends));
            }

            @Override
            public void onSuccessFriendInvited(ArrayList<FriendUser> friends) {
                events.add("invited" + names(friends));
            }
        });
        request(bob, ann);
        waitFor("request", () -> events.contains("requests Bob:request"));
        accept(ann, bob);
        waitFor("acceptance", () -> events.size() == 3);
        // The request appears first, then acceptance adds Bob to the friends and empties the
        // requests, in that order.
        assertEquals(asList("requests Bob:request", "friends Bob:accept", "requests"), events);

        pass.removeListenerForFriendUpdate();
        pass.removeListenerForFriendRequestList();
        events.clear();
        pass.addListenerForFriendList(new WelriRiaInternal.UpdateFriendCallback() {
            @Override
            public void onSuccess(FriendUser friend) {
                events.add("friend " + friend.getProfile().getName() + ":" + friend.getStatus());
            }

            @Override
            public void onRemove(FriendUser friend) {
                events.add("removed " + friend.getProfile().getName());
            }
        });
        pass.addListenerForFriendRequestList(new WelriRiaInternal.UpdateFriendRequestCallback() {
            @Override
            public void onSuccessFriendRequest(String status, FriendUser friend) {
                events.add(status + " " + friend.getProfile().getName() + ":" + friend.getStatus());
            }

            @Override
            public void onSuccessFriendInvited(String status, FriendUser friend) {
                events.add(status + " " + friend.getProfile().getName());
            }
        });
        request(cid, ann);
        waitFor("request", () -> events.size() == 1);
        accept(ann, cid);
        waitFor("acceptance", () -> events.size() == 2);
        // The per-item listeners report each change once: the add as ADD_FRIEND with status
        // request, then the acceptance.
        assertEquals(asList(PlayPass.ADD_FRIEND + " Cid:request", "friend Cid:accept"), events);

        pass.removeListenerForFriendUpdate();
        pass.removeListenerForFriendRequestList();
        // Only uid and chat id are set, which is enough for deleteFriend here.
        FriendUser friendCid = new FriendUser();
        friendCid.setUid(cid.uid);
        friendCid.setChatId((String) db(path(ann, cid) + "/chatId"));
        pass.deleteFriend(friendCid, changed());
        await();
        assertNull(db(path(ann, cid)));
        // No removal event arrives, because both listeners were removed first.
        assertEquals(2, events.size());
    }

    @Test
    public void presenceAndDeviceAreRecorded() throws Exception {
        Player ann = player("Ann");
        actAs(ann);
        // Seconds since the epoch, the unit lastActiveDate is compared in.
        long before = System.currentTimeMillis() / 1000;
        pass.setUserOfflineStatus();
        assertEquals(false, db("users/" + ann.uid + "/online"));
        long seen = (Long) db("users/" + ann.uid + "/lastActiveDate");
        assertTrue(seen >= before && seen <= System.currentTimeMillis() / 1000);
        pass.setUserOnlineStatus();
        assertEquals(true, db("users/" + ann.uid + "/online"));

        pass.recordDevice(game, new PlayPass.OnRecordDeviceListener() {
            @Override
            public void onSuccess() {
                answer = "done";
            }

            @Override
            public void onFailure(String error) {
                answer = error;
            }
        });
        assertEquals("done", await());
        String device = WelriRiaInternal.getInstance().getDeviceUID(game);
        // The device record, stored under the device UID, holds the model name, type Android, the
        // UID and a timestamp.
        Map<?, ?> stored = (Map<?, ?>) db("users/" + ann.uid + "/devices/" + device);
        assertEquals(Build.MODEL, stored.get("name"));
        assertEquals("Android", stored.get("type"));
        assertEquals(device, stored.get("udid"));
        assertTrue((Long) stored.get("lastActiveDate") >= before);
    }

    @Test
    public void searchFindsAPlayerByPlayIDAndSendsARequestShownInBothLists() throws Exception {
        Player zara = player("Zara"), zeke = player("Zeke"), zoe = player("Zoe");
        actAs(zara);
        FriendUser found = (FriendUser) search(zeke.playID);
        assertEquals(zeke.uid, found.getUid());
        assertEquals("Zeke", found.getProfile().getName());

        // An empty uid still adds Zeke, the player found by the last search.
        pass.addFriendFromSearch("", ICON, done());
        await();
        // The sender's side reads invited and the receiver's side reads request, both unblocked
        // and online.
        assertEquals(map("status", "invited", "uid", zeke.uid, "block", "unblock", "online", true), db(path(zara, zeke)));
        assertEquals(map("status", "request", "uid", zara.uid, "block", "unblock", "online", true), db(path(zeke, zara)));
        assertEquals("Zara has requested you as friend.", push(zeke, "add").getJSONObject("contents").getString("en"));

        pass.getFriendInvitedList(list());
        assertEquals(asList(zeke.uid), uids(await()));
        pass.getFriendRecommended(list());
        List<String> recommended = uids(await());
        assertTrue(recommended.contains(zoe.uid));
        // The recommendations include Zoe but neither the searcher nor the player she just
        // requested.
        assertFalse(recommended.contains(zara.uid) || recommended.contains(zeke.uid));

        actAs(zeke);
        pass.getFriendRequestList(list());
        assertEquals(asList(zara.uid), uids(await()));
    }

    @Test
    public void searchRefusesSelfUnknownAndExistingFriends() throws Exception {
        Player ann = player("Ann"), bob = player("Bob");
        actAs(ann);
        assertEquals("You cannot add yourself as a friend.", search(ann.playID));
        assertEquals("PlayID Not Found.", search(unique("nobody")));

        request(ann, bob);
        // A player already linked is answered with a status text instead of a friend: request
        // while pending, accept after acceptance.
        assertEquals("request", search(bob.playID));
        accept(bob, ann);
        actAs(ann);
        assertEquals("accept", search(bob.playID));
    }
}
