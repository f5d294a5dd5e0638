/*
 * Tests the red-packet screens (RedList for groups, RedPacket for a room, RedDetail for who
 * grabbed a packet) against the local HTTP server that AppTest starts before each test. A test
 * signs a user in by copying a signUp reply into MyApplication, seeds grabs directly through
 * HttpUtils with grab, then builds the activities with Robolectric. loaded and waitUntil bridge
 * the gap while the app's background requests fill the lists. Assertions compare the rows and
 * popups with the server's replies, and count red_chat.php requests in server.log() to tell
 * whether a room reloaded.
 */
package com.briritra.wealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.briritra.wealth.activity.JumpActivity;
import com.briritra.wealth.activity.MainActivity;
import com.briritra.wealth.activity.RedDetail;
import com.briritra.wealth.activity.RedList;
import com.briritra.wealth.activity.RedPacket;
import com.briritra.wealth.util.HttpUtils;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class RedTest extends AppTest {
    /**
     * Plain http, so the proxy properties set in startServer send these requests to the local
     * server; the host name never has to resolve.
     */
    private static final String RED = "http://redpacket.example:8080/appapi/";

    /** Signs the app's user in, as Login leaves it in MyApplication. */
    private JSONObject signIn(String phone) throws Exception {
        // Every user made here gets the password "secret"; only the uid and cookiekey from the
        // reply are copied into MyApplication, so the activities' own requests go out as this
        // user.
        JSONObject user = signUp(phone, "secret");
        app().setUid(uid(user));
        app().setCookie(user.getString("cookiekey"));
        return user;
    }

    /**
     * act goes into the query unchanged, so a non-empty value must end with "&": "act=1&" with rid
     * "101" gives "red_chatget.php?act=1&rid=101", and "" gives "?rid=101". The user's cookiekey
     * is passed as the cookie, so the grab counts for that user, not for the signed-in app.
     */
    private static JSONObject grab(String rid, JSONObject user, String act) throws Exception {
        return new JSONObject(HttpUtils.requestByGet(RED + "red_chatget.php?" + act + "rid=" + rid, user.getString("cookiekey")));
    }

    private static ListView loaded(android.app.Activity activity, int id) {
        // The adapter is set only after the activity's background request answers, so this waits
        // for it. populateItems then lays the rows out; without it getChildAt would return null.
        ListView list = (ListView) activity.findViewById(id);
        waitUntil(() -> list.getAdapter() != null);
        shadowOf(list).populateItems();
        return list;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Uses the same "title" and "id" extras that RedList puts on the intent when a group is
     * clicked, so a room can be opened without going through the list.
     */
    private RedPacket room(String id) {
        return Robolectric.buildActivity(RedPacket.class,
                new Intent().putExtra("title", "群" + id).putExtra("id", id)).setup().get();
    }

    @Test
    public void groupsAreListedAndEnteredAndTheAdOpens() throws Exception {
        // Reaches RedList the way a page would, through MainActivity's bridge, and expects two
        // groups from the server. The row's picture loads on its own, so the test waits for a
        // drawable.
        signIn("13800000001");
        bridge(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.main_webView).enterRed();
        RedList groups = start(nextStarted(RedList.class));
        ListView list = loaded(groups, R.id.redList_lv);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("新人福利群", text(list.getChildAt(0), R.id.listRedItem_title));
        ImageView picture = (ImageView) list.getChildAt(0).findViewById(R.id.listRedItem_img);
        waitUntil(() -> picture.getDrawable() != null);

        // Clicking row 0 must pass that group's title and its id "1" on to RedPacket.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent room = nextStarted(RedPacket.class);
        assertEquals("新人福利群", room.getStringExtra("title"));
        assertEquals("1", room.getStringExtra("id"));

        // The bottom ad must be visible and must open JumpActivity with a page on the api host.
        View ad = groups.findViewById(R.id.redList_ivBottom);
        assertEquals(View.VISIBLE, ad.getVisibility());
        ad.performClick();
        assertTrue(nextStarted(JumpActivity.class).getStringExtra("url").startsWith("http://api.wealth.example/"));
    }

    @Test
    public void refusedEntryShowsTheServersReason() {
        // No signIn here, so the app holds no session. Entering the second group is then refused,
        // and the toast text only appears once the reply has arrived, hence the wait.
        RedList groups = Robolectric.buildActivity(RedList.class).setup().get();
        ListView list = loaded(groups, R.id.redList_lv);
        list.performItemClick(list.getChildAt(1), 1, 1);
        waitUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void roomShowsGrabbersCountsDownToTheNextPacketAndRefreshes() throws Exception {
        // Three users grab packet 101 before room 1 opens. The first grab's amount is kept so the
        // row can be checked for the fastest grabber, shown with a masked phone and that amount,
        // all joined by '\b'.
        JSONObject first = signIn("13800000001");
        String fast = grab("101", first, "act=1&").getString("v");
        grab("101", signUp("13800000002", "x"), "act=1&");
        grab("101", signUp("13800000003", "x"), "act=1&");

        RedPacket room = room("1");
        ListView list = loaded(room, R.id.redPacket_lv);
        assertEquals(1, list.getAdapter().getCount());
        View item = list.getChildAt(0);
        assertEquals("手最快\b138****0001\b领取了红包\b" + fast, text(item, R.id.redPacketItem_tv1));
        assertEquals(View.VISIBLE, item.findViewById(R.id.redPacketItem_tv2).getVisibility());
        assertTrue(text(item, R.id.redPacketItem_tv3).contains("138****0003"));

        // The room counts down to the next packet and then reloads by itself; the second wait
        // passes only once that reload lists two packets.
        TextView time = (TextView) room.findViewById(R.id.redPacket_tvTime);
        waitUntil(() -> time.getText().toString().startsWith("下一波红包来袭倒计时"));
        // 倒计时结束后重新加载，第二个红包出现
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // The split length grows by one with each red_chat.php entry added to the log, so
        // comparing it before and after the click shows that the refresh button sent a new
        // request.
        int loads = server.log().split("red_chat.php").length;
        click(room, R.id.redPacket_btnRefresh);
        waitUntil(() -> server.log().split("red_chat.php").length > loads && list.getAdapter() != null);
    }

    @Test
    public void leftRoomStopsCountingDown() {
        // The room is destroyed right after its first load. The wait runs past the time the second
        // packet opens (2 s in the note), and a split length of 2 means the log still holds just
        // the first request.
        ActivityController<RedPacket> room = Robolectric.buildActivity(RedPacket.class, new Intent().putExtra("id", "1")).setup();
        loaded(room.get(), R.id.redPacket_lv);
        room.destroy();
        long end = System.currentTimeMillis() + 3500; // 第二个红包在2秒时开放
        waitUntil(() -> System.currentTimeMillis() > end);
        assertEquals(2, server.log().split("red_chat.php").length);
    }

    @Test
    public void packetIsGrabbedOnceOpenedAndClosed() throws Exception {
        // Room 2's first packet opens a popup, and the app first asks red_chatget.php about packet
        // 201 without act, before anything is grabbed.
        JSONObject me = signIn("13800000001");
        RedPacket room = room("2");
        ListView list = loaded(room, R.id.redPacket_lv);
        list.getChildAt(0).findViewById(R.id.redPacketItem_info).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View open = popup.getContentView().findViewById(R.id.redPacketPop_ivOpen);
        TextView number = (TextView) popup.getContentView().findViewById(R.id.redPacketPop_tvNumber);
        waitUntil(() -> server.log().contains("red_chatget.php?rid=201"));

        // Per the note, holding server's monitor makes the server answer only after the opening
        // animation, so the click and one second of main-looper time both run inside the block.
        synchronized (server) { // 服务器忙，开红包动画结束后才答复
            open.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        waitUntil(() -> number.getText().length() > 0);
        // A second grab with act=1 still returns s "0" and the same amount the popup shows, so the
        // app's grab was recorded for this user.
        JSONObject again = grab("201", me, "act=1&");
        assertEquals("0", again.getString("s"));
        assertEquals(again.getString("v"), number.getText().toString());
        assertEquals(View.GONE, open.getVisibility());

        // 再次打开：直接显示金额
        list.getChildAt(0).findViewById(R.id.redPacketItem_info).performClick();
        // Reopening must show the amount at once with no open button, and the delete button must
        // dismiss the popup.
        PopupWindow reopened = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView shown = (TextView) reopened.getContentView().findViewById(R.id.redPacketPop_tvNumber);
        waitUntil(() -> again.optString("v").equals(shown.getText().toString()));
        assertEquals(View.GONE, reopened.getContentView().findViewById(R.id.redPacketPop_ivOpen).getVisibility());
        reopened.getContentView().findViewById(R.id.redPacketPop_ivDelete).performClick();
        assertFalse(reopened.isShowing());
    }

    @Test
    public void detailListsEachGrabberWithTheUsersOwnAmountInRed() throws Exception {
        // Two users grab packet 101, this user first, and the room's "look" link opens RedDetail
        // for that packet.
        JSONObject me = signIn("13800000001");
        String mine = grab("101", me, "act=1&").getString("v");
        JSONObject other = signUp("13800000002", "x");
        grab("101", other, "act=1&");

        RedPacket room = room("1");
        loaded(room, R.id.redPacket_lv).getChildAt(0).findViewById(R.id.redPacketItem_tvLook).performClick();
        Intent intent = nextStarted(RedDetail.class);
        assertEquals("101", intent.getStringExtra("id"));
        RedDetail detail = start(intent);
        ListView list = loaded(detail, R.id.redDetail_lv);
        // Row 0 is the header picture, so the grabbers are rows 1 and 2. Only this user's amount
        // is drawn in 0xffff0000; the other user's is drawn in 0xff000000.
        assertEquals(3, list.getAdapter().getCount()); // 头部图片 + 两人
        TextView red = (TextView) list.getChildAt(1).findViewById(R.id.redDetailItem_red);
        assertEquals(mine, red.getText().toString());
        assertEquals(0xffff0000, red.getCurrentTextColor());
        assertEquals(0xff000000, ((TextView) list.getChildAt(2).findViewById(R.id.redDetailItem_red)).getCurrentTextColor());
        // The other grabber's avatar is cached under the external cache dir as head/<uid>.jpg.
        File avatar = new File(detail.getExternalCacheDir(), "head/" + uid(other) + ".jpg");
        waitUntil(() -> avatar.length() > 0);
    }

    @Test
    public void avatarThatWasNotFetchedLeavesNoFile() throws Exception {
        // Every reply becomes one grabber with id "7" whose picture "f" lies under /img/, which
        // answers 404. The test passes once that picture has been requested and head/7.jpg does
        // not exist.
        everyReplyIs("{\"s\":\"1\",\"v\":[{\"n\":\"a\",\"t\":\"1\",\"f\":\"http://a/img/a.png\",\"m\":\"1\",\"id\":\"7\"}]}");
        RedDetail detail = Robolectric.buildActivity(RedDetail.class).setup().get();
        loaded(detail, R.id.redDetail_lv);
        File avatar = new File(detail.getExternalCacheDir(), "head/7.jpg");
        waitUntil(() -> pictureAsked && !avatar.exists());
    }
}
