/*
 * Robolectric tests of the GMClient IM API used the way the app uses it. Each test first signs in
 * to the community through LogInInnerActivity, which yields the IM ticket, then logs in to the IM
 * and waits until it is connected. Callbacks arrive asynchronously, so Answer and MessageListener
 * catch the results, and every wait goes through waitFor, which steps the app a bounded number of
 * times and then asserts. IMEngine is reset before each test and the client is logged out after
 * it, so no connection or room carries over. Room 5608 is the joinable room, while 5609, 99999 and
 * 0 cover the failures.
 */
package com.quavivio.app.all;

import com.quavivio.app.all.activity.LogInInnerActivity;
import com.quavivio.app.all.activity.TabActionActivity;

import net.garroria.im.GMCallBack;
import net.garroria.im.GMConnectionListener;
import net.garroria.im.GMError;
import net.garroria.im.GMMessageListener;
import net.garroria.im.GMValueCallBack;
import net.garroria.im.chat.GMChatManager;
import net.garroria.im.chat.GMChatRoom;
import net.garroria.im.chat.GMChatRoomManager;
import net.garroria.im.chat.GMChatroomMemberInfo;
import net.garroria.im.chat.GMClient;
import net.garroria.im.chat.GMConstant;
import net.garroria.im.chat.GMConversation;
import net.garroria.im.chat.GMMessage;
import net.garroria.im.chat.GMPageResult;
import net.garroria.im.chat.GMTextMessageBody;
import net.garroria.im.chat.GMVoiceMessageBody;
import net.garroria.im.standin.IMEngine;
import net.garroria.im.standin.IMServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static net.garroria.im.chat.GMConstant.ConversationType.CHATROOM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The IM SDK on the libimclient stand-in, used through GMClient as the app uses it, as zhangsan (community uid 100). */
@RunWith(RobolectricTestRunner.class)
public class ImClientTest extends StandInTest {
    /**
     * The uid the community login gives the account. Assertions on senders, members and the
     * current IM user compare against it.
     */
    static final long ME = 100;
    static final long ROOM = 5608;

    /**
     * Synchronized because the client may add states from its own threads while the test reads the
     * list. The listener is a method reference kept in a field so that tearDown can remove the
     * same instance.
     */
    final List<GMConstant.ConnectionState> heard = Collections.synchronizedList(new ArrayList<GMConstant.ConnectionState>());
    final GMConnectionListener connection = heard::add;

    @Before
    public void resetIm() {
        // Gives each test a fresh IM engine, so rooms joined and messages sent in an earlier test
        // are not seen.
        IMEngine.reset();
    }

    @After
    public void tearDown() throws Exception {
        // GMClient is a singleton, so the listener is removed before logout to keep it from
        // holding a finished test's list. Waiting for the disconnect keeps the next test's login
        // from meeting a connection that is still closing.
        GMClient.getInstance().removeConnectionListener(connection);
        GMClient.getInstance().logout(true);
        waitFor(() -> !GMClient.getInstance().isConnected());
    }

    /**
     * Logs zhangsan in to the community on LogInInnerActivity (the community login of the backend,
     * which gives the IM ticket), then to the IM as the community tab does; waits until it is connected.
     */
    void login() throws Exception {
        // Points the app at the server's port on loopback before the login screen starts, so its
        // requests go there.
        AllOnlineApp.sHost = "127.0.0.1:" + server.port();
        LogInInnerActivity screen = AppDriver.start(LogInInnerActivity.class, null).get();
        AppDriver.enter(screen.getWindow().getDecorView(), R.id.login_confirm, R.id.login_name, "zhangsan", R.id.login_code, "123456");
        assertNotNull(AppDriver.runUntilStarted(TabActionActivity.class, 5000));
        // Confirms the community login returned uid 100, the ME value every IM assertion expects.
        assertEquals(String.valueOf(ME), AllOnlineApp.getCommunityUser().getUid());
        // Added before the IM login, so the CONNECTED state is not missed.
        GMClient.getInstance().addConnectionListener(connection);
        AllOnlineApp.loginGMIm(RuntimeEnvironment.getApplication());
        waitFor(() -> GMClient.getInstance().isConnected());
    }

    /**
     * Steps the app up to 100 times, stopping early once the condition holds, then asserts it. A
     * condition that is never met therefore fails the test instead of hanging it.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            AppDriver.step();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The answer a GMValueCallBack got. */
    static class Answer<T> implements GMValueCallBack<T> {
        /**
         * Both fields are volatile, so a write from a callback thread is seen by the test thread
         * polling in await.
         */
        volatile T value;
        volatile GMError error;

        @Override
        public void onSuccess(T value) {
            this.value = value;
        }

        @Override
        public void onError(GMError error) {
            this.error = error;
        }

        /**
         * Returns as soon as either field is set. On an error the result is null, and the caller
         * reads error.
         */
        T await() throws InterruptedException {
            waitFor(() -> value != null || error != null);
            return value;
        }
    }

    /**
     * Joins with a fixed position, nickname and avatar. That nickname comes back as ME's entry in
     * the member list.
     */
    GMChatRoom join(long room) throws Exception {
        Answer<GMChatRoom> joined = new Answer<>();
        GMClient.getInstance().chatroomManager().joinChatRoom(room, 22.54, 114.06, "小明", "me.png", joined);
        return joined.await();
    }

    @Test
    public void loginIsHeardAndWorksAgainAfterLogout() throws Exception {
        login();
        waitFor(() -> heard.contains(GMConstant.ConnectionState.CONNECTED));
        assertTrue(GMClient.getInstance().isLoggedInBefore());
        assertEquals(ME, GMClient.getInstance().getCurrentUserId());

        GMClient.getInstance().logout(true);
        // Only the last state is checked, because earlier entries still hold the CONNECTED from
        // the first login.
        waitFor(() -> heard.get(heard.size() - 1) == GMConstant.ConnectionState.DISCONNECTED);
        assertFalse(GMClient.getInstance().isLoggedInBefore());

        // Cleared so the CONNECTED awaited next can only come from the second login.
        heard.clear();
        login();
        waitFor(() -> heard.contains(GMConstant.ConnectionState.CONNECTED));
        assertTrue(GMClient.getInstance().isConnected());
        assertTrue(GMClient.getInstance().isLoggedInBefore());
    }

    @Test
    public void joinReadRoomAndMembersThenLeave() throws Exception {
        login();
        GMChatRoomManager rooms = GMClient.getInstance().chatroomManager();
        Answer<GMPageResult<GMChatRoom>> page = new Answer<>();
        // A page of size 2 from position 0 returns two rooms and a next position of 1.
        rooms.getChatroomsFromServerWithPage(0, 2, page);
        assertEquals(2, page.await().getData().size());
        assertEquals(1, page.value.getNextPos());

        assertFalse(rooms.isInChatroom(ROOM, ME));
        GMChatRoom room = join(ROOM);
        assertEquals("车友交流群", room.getSubject());
        assertEquals(4, room.getOccupantsCount());
        assertEquals(GMConstant.PermissionType.MEMBER, room.getPermissionType());
        assertEquals("深圳车友每天聊路况", rooms.getRoomById(ROOM).getDescription());
        assertTrue(rooms.isInChatroom(ROOM, ME));

        Answer<GMPageResult<GMChatroomMemberInfo>> members = new Answer<>();
        // Fetches up to 500 members from position 0. The four come back with ME last, and after
        // the fetch the cached list from getChatroomMemberListWithId holds the nickname given at
        // join.
        rooms.getChatroomMemberListFromServerWithId(ROOM, 0, 500, members);
        List<GMChatroomMemberInfo> list = members.await().getData();
        assertEquals(4, list.size());
        assertEquals("李华", list.get(0).getNickname());
        assertEquals(ME, list.get(3).getUid());
        assertEquals("小明", rooms.getChatroomMemberListWithId(ROOM).get(3).getNickname());

        Answer<GMError> left = new Answer<>();
        rooms.leaveChatRoom(ROOM, left);
        // Leaving reports its result as an ERROR_OK GMError through onSuccess, which is why this
        // Answer takes GMError as its value. Afterwards the room is neither joined nor kept by
        // getRoomById.
        assertEquals(GMError.ERROR_OK, left.await().errCode());
        assertFalse(rooms.isInChatroom(ROOM, ME));
        assertNull(rooms.getRoomById(ROOM));
    }

    @Test
    public void roomMessagesAreSentReceivedCountedAndDeleted() throws Exception {
        login();
        join(ROOM);
        GMChatManager chat = GMClient.getInstance().chatManager();
        List<GMMessage> received = Collections.synchronizedList(new ArrayList<GMMessage>());
        GMMessageListener listener = new MessageListener(received);
        chat.addMessageListener(listener);
        // Rounded down to whole seconds, so a message timestamp kept only to the second still
        // passes the lower bound below.
        long start = System.currentTimeMillis() / 1000 * 1000;

        // As GMChatActivity does, the conversation exists before the first send, so both sends are cached.
        GMConversation room = chat.getConversation(String.valueOf(ROOM), CHATROOM, true);
        GMMessage text = GMMessage.createTxtSendMessage("深南大道堵车了", ROOM);
        text.setChatType(CHATROOM);
        chat.sendMessage(text);
        File amr = File.createTempFile("voice", ".amr");
        try (FileOutputStream out = new FileOutputStream(amr)) {
            // A short file that starts with the AMR header. Its content is never checked, only
            // that the sent voice gets a remote path.
            out.write(new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
        }
        GMMessage voice = GMMessage.createVoiceSendMessage(amr.getPath(), 7, ROOM);
        voice.setChatType(CHATROOM);
        chat.sendMessage(voice);

        // the two sends run on the client's pool, so either may be answered first
        waitFor(() -> room.getAllMessages().size() == 2
                && room.getAllMessages().get(0).getStatus() == GMConstant.MsgStatus.SUCCESSED
                && room.getAllMessages().get(1).getStatus() == GMConstant.MsgStatus.SUCCESSED);
        // Starting from Long.MAX_VALUE excludes no stored message. The text comes back at index 0
        // and the voice at index 1.
        List<GMMessage> sent = room.loadMoreMsgFromDB(Long.MAX_VALUE, 10);
        assertEquals(2, sent.size());
        for (GMMessage m : sent) {
            assertEquals(ME, m.getFrom());
            assertEquals(GMConstant.MsgStatus.SUCCESSED, m.getStatus());
            assertTrue(m.getTimestamp() >= start && m.getTimestamp() <= System.currentTimeMillis());
        }
        assertEquals("深南大道堵车了", ((GMTextMessageBody) sent.get(0).getMsgBody()).getText());
        GMVoiceMessageBody body = (GMVoiceMessageBody) sent.get(1).getMsgBody();
        assertEquals(7, body.getDuration());
        assertNotNull(body.getRemotePath());

        // Uid 10002 speaks in the room on the server side. The listener receives that message
        // once, and the conversation then holds three messages with one unread, so the two own
        // sends do not count as unread.
        assertEquals(GMError.ERROR_OK, IMServer.get().speak(ROOM, 10002, "前面有事故，绕行"));
        waitFor(() -> received.size() == 1);
        assertEquals(10002, received.get(0).getFrom());
        GMConversation again = chat.getConversation(String.valueOf(ROOM), CHATROOM);
        assertEquals(1, again.getUnreadMsgCount());
        assertEquals("前面有事故，绕行", ((GMTextMessageBody) again.getLastMessage().getMsgBody()).getText());
        assertEquals(3, again.getAllMessages().size());
        assertEquals(1, chat.getConversationsByType(CHATROOM).size());

        // After the delete no CHATROOM conversation remains, and getConversation without the
        // create flag returns null.
        assertTrue(chat.deleteConversation(String.valueOf(ROOM), true));
        assertEquals(0, chat.getConversationsByType(CHATROOM).size());
        assertNull(chat.getConversation(String.valueOf(ROOM), CHATROOM));
        chat.removeMessageListener(listener);
    }

    @Test
    public void joiningARoomThatDoesNotExistFails() throws Exception {
        login();
        Answer<GMChatRoom> missing = new Answer<>();
        // Room 99999 does not exist, so the join ends in onError and the room is not recorded as
        // joined.
        GMClient.getInstance().chatroomManager().joinChatRoom(99999, 22.54, 114.06, "小明", "me.png", missing);
        missing.await();
        assertEquals(GMError.ERROR_CHATROOM_NOT_EXIST, missing.error.errCode());
        assertFalse(GMClient.getInstance().chatroomManager().isInChatroom(99999, ME));
    }

    @Test
    public void aRoomIdOfZeroIsRefusedAtOnce() throws Exception {
        login();
        Answer<GMChatRoom> invalid = new Answer<>();
        // Id 0 is refused synchronously: the error is already set when joinChatRoom returns, with
        // no await.
        GMClient.getInstance().chatroomManager().joinChatRoom(0, 22.54, 114.06, "小明", "me.png", invalid);
        assertEquals(GMError.ERROR_CHATROOM_INVALID_ID, invalid.error.errCode());
    }

    @Test
    public void aFullRoomCannotBeJoined() throws Exception {
        login();
        Answer<GMChatRoom> full = new Answer<>();
        // Room 5609 is full on the server, so the join ends in onError with
        // ERROR_CHATROOM_MEMBERS_FULL.
        GMClient.getInstance().chatroomManager().joinChatRoom(5609, 22.54, 114.06, "小明", "me.png", full);
        full.await();
        assertEquals(GMError.ERROR_CHATROOM_MEMBERS_FULL, full.error.errCode());
    }

    @Test
    public void aWrongTicketIsRefused() throws Exception {
        login();
        // Logs out, then logs in again with a ticket the server does not accept. The login fails
        // authentication and leaves the client not logged in.
        GMClient.getInstance().logout(true);
        Answer<Object> refused = new Answer<>();
        // Bridges the GMCallBack into an Answer so the same await can be used. The success value
        // is only a marker.
        GMClient.getInstance().login(ME, "tk-stale", new GMCallBack() {
            @Override
            public void onSuccess() {
                refused.onSuccess("ok");
            }

            @Override
            public void onError(GMError error) {
                refused.onError(error);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        refused.await();
        assertEquals(GMError.ERROR_USER_AUTHENTICATION_FAILED, refused.error.errCode());
        assertFalse(GMClient.getInstance().isLoggedInBefore());
    }

    @Test
    public void aMessageToARoomNotJoinedFails() throws Exception {
        login();
        GMChatManager chat = GMClient.getInstance().chatManager();
        MessageListener listener = new MessageListener(new ArrayList<GMMessage>());
        chat.addMessageListener(listener);
        GMMessage text = GMMessage.createTxtSendMessage("有人吗", ROOM);
        text.setChatType(CHATROOM);
        chat.sendMessage(text);
        // The room was never joined, so the send fails. The status change reaches onMessageChanged
        // with ERROR_CHATROOM_NOT_JOINED, and the cached message is marked FAILED.
        waitFor(() -> listener.changed.size() == 1);
        assertEquals(GMError.ERROR_CHATROOM_NOT_JOINED, listener.changed.get(0).errCode());
        GMConversation room = chat.getConversation(String.valueOf(ROOM), CHATROOM);
        assertEquals(GMConstant.MsgStatus.FAILED, room.getAllMessages().get(0).getStatus());
        chat.removeMessageListener(listener);
    }

    /** Keeps the messages received and the errors of status changes. */
    static class MessageListener implements GMMessageListener {
        final List<GMMessage> received;
        /**
         * Synchronized because callbacks may add errors while the test polls the size.
         */
        final List<GMError> changed = Collections.synchronizedList(new ArrayList<GMError>());

        MessageListener(List<GMMessage> received) {
            this.received = received;
        }

        @Override
        public void onMessageReceived(List<GMMessage> messages) {
            received.addAll(messages);
        }

        @Override
        public void onCmdMessageReceived(List<GMMessage> messages) {
        }

        @Override
        public void onMessageRead(List<GMMessage> messages) {
        }

        @Override
        public void onMessageDelivered(List<GMMessage> messages) {
        }

        @Override
        public void onMessageChanged(GMMessage message, GMError error) {
            // Keeps only the error. The changed message itself is dropped.
            changed.add(error);
        }
    }
}
