package com.quavivio.app.all.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.R;
import com.quavivio.app.all.StandInTest;
import com.quavivio.app.all.activity.CommunityAccountSettingActivity;
import com.quavivio.app.all.activity.CommunityChooseGenderActivity;
import com.quavivio.app.all.activity.CommunityChooseNicknameActivity;
import com.quavivio.app.all.activity.CommunityChooseSignatureActivity;
import com.quavivio.app.all.dialog.OngoingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.quavivio.app.all.community.CreateRedPacketTest.communityLogin;
import static com.quavivio.app.all.community.CreateRedPacketTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The community account settings, opened as CommunityMainFragment's left menu opens them. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingTest extends StandInTest {

    /** The stand-in's profile of uid, as community/users answers it. */
    static JsonObject profile(String uid) throws Exception {
        // The handler takes a uids array and answers an array of profiles, and the first one is
        // the uid asked for.
        JsonObject p = new JsonObject();
        p.add("uids", new com.google.gson.JsonArray());
        p.getAsJsonArray("uids").add(uid);
        return ((com.google.gson.JsonArray) server.handlers.get("/community/users").handle(p)).get(0).getAsJsonObject();
    }

    /** The settings row titled tip. */
    static View row(ListView list, String tip) {
        // Only the list's child views are searched, so the row has to be laid out on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.account_setting_tip);
            if (t != null && tip.contentEquals(t.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + tip);
    }

    static String desc(ListView list, String tip) {
        return ((TextView) row(list, tip).findViewById(R.id.account_setting_desc)).getText().toString();
    }

    /** Opens the row's editing screen, lets edit act on it and hands its result back to the settings. */
    private static <T extends Activity> T edit(Activity settings, ListView list, String tip, Class<T> type) {
        // The click must start the editing screen for a result, and its class is checked before
        // the screen is built and set up from that intent.
        row(list, tip).performClick();
        ShadowActivity.IntentForResult next = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, next.intent).setup().get();
    }

    @Test
    public void nameSexSignatureAndAvatarAreSavedAtTheServerAndShownBack() throws Exception {
        communityLogin();
        Application app = RuntimeEnvironment.getApplication();
        CommunityAccountSettingActivity a = AppDriver.start(CommunityAccountSettingActivity.class,
                new Intent(app, CommunityAccountSettingActivity.class)).get();
        ListView list = a.findViewById(android.R.id.list);
        // The nickname shown comes from the community login.
        assertEquals("张三", desc(list, "昵称"));

        CommunityChooseNicknameActivity n = edit(a, list, "昵称", CommunityChooseNicknameActivity.class);
        TextView name = n.findViewById(R.id.edit);
        name.setText(""); // a harmless mistake: an empty name
        n.findViewById(R.id.header_option).performClick();
        // An empty name is refused at once with a toast.
        assertEquals(n.getString(R.string.toast_nick_name_empty), ShadowToast.getTextOfLatestToast());
        name.setText("王小明"); // another user's name
        n.findViewById(R.id.header_option).performClick();
        // A name held by another user is refused by the server, so that toast arrives
        // asynchronously.
        waitFor(() -> n.getString(R.string.toast_nick_name_already_registered).equals(ShadowToast.getTextOfLatestToast()));
        name.setText("张 三丰");
        // The fragments present before saving are remembered, so the progress dialog can be found
        // as the first one added after them.
        List<Fragment> open = n.getSupportFragmentManager().getFragments();
        try (ServerSocket silent = new ServerSocket(0)) { // a host that takes the request and never answers
            AllOnlineApp.sHost = "127.0.0.1:" + silent.getLocalPort();
            n.findViewById(R.id.header_option).performClick();
            // The wait ends when the progress dialog is added, and it stays inside the try so the
            // socket is open while the request is out.
            waitFor(() -> n.getSupportFragmentManager().getFragments().size() > open.size());
        } // then drops it: a network error, told, and the progress dialog goes away
        // Index open.size() picks the first fragment added after those present before the save.
        Fragment progress = n.getSupportFragmentManager().getFragments().get(open.size());
        assertEquals(OngoingDialog.class, progress.getClass());
        waitFor(() -> n.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        // The dialog is no longer added once the error is reported.
        assertFalse(progress.isAdded());
        AllOnlineApp.sHost = "127.0.0.1:" + server.port();
        n.findViewById(R.id.header_option).performClick();
        waitFor(n::isFinishing);
        // The finished screen's result intent is delivered to the settings as if they had started
        // it; only that result intent is read here.
        shadowOf(a).receiveResult(new Intent(a, n.getClass()), Activity.RESULT_OK, shadowOf(n).getResultIntent());
        assertEquals("张 三丰", desc(list, "昵称"));
        // The server's profile for uid 100 holds the new name, space included.
        assertEquals("张 三丰", profile("100").get("name").getAsString());

        CommunityChooseGenderActivity g = edit(a, list, "性别", CommunityChooseGenderActivity.class);
        ListView sexes = g.findViewById(android.R.id.list);
        // The second gender row saves 女, which the community user holds as sex 2.
        sexes.getChildAt(1).performClick();
        waitFor(g::isFinishing);
        shadowOf(a).receiveResult(new Intent(a, g.getClass()), Activity.RESULT_OK, shadowOf(g).getResultIntent());
        assertEquals("女", desc(list, "性别"));
        assertEquals(2, AllOnlineApp.getCommunityUser().getSex());

        CommunityChooseSignatureActivity s = edit(a, list, "个性签名", CommunityChooseSignatureActivity.class);
        ((TextView) s.findViewById(R.id.input)).setText("一路向南");
        // With four characters typed the count tip reads 26, so it counts the characters left, not
        // those typed.
        assertEquals("26", ((TextView) s.findViewById(R.id.count_tip)).getText().toString());
        s.findViewById(R.id.header_option).performClick();
        waitFor(s::isFinishing);
        shadowOf(a).receiveResult(new Intent(a, s.getClass()), Activity.RESULT_OK, shadowOf(s).getResultIntent());
        assertEquals("一路向南", desc(list, "个性签名"));

        // the avatar: a picture of the album, cropped, uploaded (2559) and saved (2537)
        row(list, "头像").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Item 1 of the avatar dialog starts the album picker for a result with request code 200.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(200, pick.requestCode);
        File picture = new File(app.getCacheDir(), "road.png");
        // A few bytes written to the cache directory make the picked picture.
        Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        // The picker's own parameters come back with the chosen path set on them, in the same
        // extra.
        CameraSdkParameterInfo chosen = (CameraSdkParameterInfo) pick.intent.getSerializableExtra("extra_camerasdk_parameter");
        chosen.setImage_list(new ArrayList<>(Collections.singletonList(picture.getPath())));
        Bundle b = new Bundle();
        b.putSerializable("extra_camerasdk_parameter", chosen);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtras(b));
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        // The crop is asked to write to EXTRA_OUTPUT, and the test copies the picture there itself
        // before reporting success.
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(picture.toPath(), new File(out.getPath()).toPath());
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // Upload and save run asynchronously, so the wait ends only when the user's img is a path
        // under files/user/.
        waitFor(() -> AllOnlineApp.getCommunityUser().getImg() != null
                && AllOnlineApp.getCommunityUser().getImg().contains("files/user/"));
        String img = profile("100").get("img").getAsString();
        // The img stored at the server equals the user's, which shows the save reached the server.
        assertEquals(AllOnlineApp.getCommunityUser().getImg(), img);
        // The settings screen stays open after the avatar change.
        assertFalse(a.isFinishing());
    }
}
