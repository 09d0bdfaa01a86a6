/*
 * Robolectric tests of the home-screen widget. setUp adds a widget through the shadow
 * AppWidgetManager, remembers an account and builds the WidgetListViewService row factory for that
 * widget id. Tests press buttons on the widget's rendered view, check that each press broadcasts
 * to WidgetProvider, and rebuild the shown row from the factory after stepping for the answers it
 * needs. Unlike StandInTest, the class starts its own StandInServer and changes the server state
 * under that state's lock.
 */
package com.quavivio.app.all;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.quavivio.app.all.activity.BootActivity;
import com.quavivio.app.all.activity.SearchActivity;
import com.quavivio.app.all.activity.TabActionActivity;
import com.quavivio.app.all.appWidget.WidgetListViewService;
import com.quavivio.app.all.appWidget.WidgetProvider;
import com.quavivio.app.util.AppSettings;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import standin.server.StandInServer;
import standin.server.State;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget over zhangsan's three devices, driven through its buttons. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static StandInServer server;
    private Application app;
    /**
     * Id the shadow manager gave the added widget. The row factory and every press are bound to
     * it.
     */
    private int widgetId;
    /**
     * The factory that builds the widget's rows. It is destroyed after each test.
     */
    private RemoteViewsService.RemoteViewsFactory rows;

    @BeforeClass
    public static void startServer() throws Exception { server = StandInServer.start(0); }

    @AfterClass
    public static void stopServer() { server.stop(); }

    /** Adds the widget with zhangsan remembered. */
    @Before
    public void setUp() throws Exception {
        AppDriver.reset();
        AppDriver.useServer(server);
        app = RuntimeEnvironment.getApplication();
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_main);
        // Locked on server.state because the running server reads the same object while answering
        // requests.
        synchronized (server.state) { // the shown car stays put, so its address is the one computed for it
            server.state.states.get("868120000000201").speed = 0;
        }
        AppDriver.saveAccount("zhangsan", "123456");
        // Built after the account is saved, with this widget's id in the intent, so the factory
        // serves this widget.
        rows = Robolectric.buildService(WidgetListViewService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
    }

    /** Logs in through Boot, which hands the login to the widget's service. */
    private void startApp() throws Exception {
        AppDriver.start(BootActivity.class, null);
        assertNotNull(AppDriver.runUntilStarted(TabActionActivity.class, 15000));
        for (int i = 0; i < 10; i++) AppDriver.step(); // the updater's first state poll has its answer
    }

    @After
    public void tearDown() { rows.onDestroy(); }

    /** The app not started: the widget's service logs the remembered account in itself. */
    @Test
    public void addedWithARememberedAccountLogsInByItself() throws Exception {
        // Sets a refresh interval of 1, then sends the enabled broadcast straight to
        // WidgetProvider with no activity started. The bounded loop waits until DeviceManager
        // holds states.
        AppSettings.getInstance(app).setRefreshInterval(1);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, WidgetProvider.class));
        for (int i = 0; i < 100 && DeviceManager.getInstance().getStateCount() == 0; i++) AppDriver.step();
        assertEquals("张三的轿车(粤B2001)", text(row(), R.id.car_name_tv));
    }

    @Test
    public void showsTheDeviceAndStepsThroughTheDevices() throws Exception {
        startApp();
        View row = row();
        assertEquals("张三的轿车(粤B2001)", text(row, R.id.car_name_tv));
        assertEquals("行驶中", text(row, R.id.car_state_tv));
        com.quavivio.app.all.bean.DeviceState shown = DeviceManager.getInstance().getDevice("868120000000201").state;
        // Compared with the address the server computes for the car's current position, which
        // stays put because setUp set its speed to 0.
        assertEquals(server.state.address(shown.lat, shown.lng), text(row, R.id.car_address_tv));
        press(R.id.next_ib);
        assertEquals("静止中", text(row(), R.id.car_state_tv));
        press(R.id.next_ib);
        assertEquals("离线", text(row(), R.id.car_state_tv));
        // A third next, already on the last device, keeps showing it and toasts the_last. Three
        // previous presses likewise end on the first device with the_first.
        press(R.id.next_ib);
        assertEquals("张三的摩托(粤B2003)", text(row(), R.id.car_name_tv));
        assertEquals(app.getString(R.string.the_last), ShadowToast.getTextOfLatestToast());
        press(R.id.previous_ib);
        press(R.id.previous_ib);
        press(R.id.previous_ib);
        assertEquals("张三的轿车(粤B2001)", text(row(), R.id.car_name_tv));
        assertEquals(app.getString(R.string.the_first), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshAsksTheStandInAgain() throws Exception {
        startApp();
        press(R.id.next_ib);
        // Loads the second device's row before its position moves, so the refresh below has to
        // fetch a new address.
        row();
        State.DeviceState moved = server.state.states.get("868120000000202");
        // Moves the second device on the server. After the refresh, both the stored longitude and
        // the shown address must follow the new point.
        synchronized (server.state) { moved.lat = 22.5365; moved.lng = 113.974; }
        press(R.id.refresh_ib);
        row();
        assertEquals(app.getString(R.string.refresh_success), ShadowToast.getTextOfLatestToast());
        assertEquals(113.974, DeviceManager.getInstance().getDevice("868120000000202").state.lng, 1e-9);
        assertEquals(server.state.address(22.5365, 113.974), text(row(), R.id.car_address_tv));
    }

    @Test
    public void searchPicksTheWidgetDeviceAndOpensTheTabHost() throws Exception {
        startApp();
        press(R.id.search_ll);
        Intent search = AppDriver.runUntilStarted(SearchActivity.class, 1000);
        assertNotNull(search);
        // Clears the first car's state before SearchActivity starts, so the screen's counts are
        // checked with that car having no state.
        DeviceManager.getInstance().getDevice("868120000000201").state = null; // the first car has no state yet
        SearchActivity screen = AppDriver.start(SearchActivity.class, search).get();
        assertEquals("(1)", text(screen.getWindow().getDecorView(), R.id.tv_allDeviceOnVew_sub)); // 货车
        assertEquals("(1)", text(screen.getWindow().getDecorView(), R.id.tv_allDeviceOffVew_sub)); // 摩托
        screen.findViewById(R.id.allDeviceOffVew).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the list laid out again
        ExpandableListView list = screen.findViewById(R.id.result_lv);
        // Clicking position 1 picks the third device. It becomes current index 2 in the tab host,
        // the intent carries all three devices and states, and the widget row follows the choice.
        list.performItemClick(list.getChildAt(1), 1, 1); // 其他: 摩托
        Intent tabs = AppDriver.runUntilStarted(TabActionActivity.class, 1000);
        assertEquals(2, AppState.currentDeviceIndex);
        assertEquals(3, ((ArrayList<?>) tabs.getSerializableExtra("DEVICES")).size());
        assertEquals(3, ((ArrayList<?>) tabs.getSerializableExtra("STATES")).size());
        assertEquals("张三的摩托(粤B2003)", text(row(), R.id.car_name_tv));
    }

    /** Clicks a button of the widget; its broadcast must name the provider. */
    private void press(int button) throws Exception {
        // Clicks the view that the shadow manager rendered for the widget. The last broadcast must
        // target WidgetProvider, and one step lets it be handled.
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(button).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(WidgetProvider.class.getName(), sent.get(sent.size() - 1).getComponent().getClassName());
        AppDriver.step();
    }

    /** The widget's row once the answers it waits for (states, address) have arrived. */
    private View row() throws Exception {
        rows.getViewAt(0); // asks for the address of a new position
        // Ten steps let the answers arrive. The second getViewAt then builds the row with them,
        // and apply turns its RemoteViews into a View that can be read.
        for (int i = 0; i < 10; i++) AppDriver.step();
        return rows.getViewAt(0).apply(app, null);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
