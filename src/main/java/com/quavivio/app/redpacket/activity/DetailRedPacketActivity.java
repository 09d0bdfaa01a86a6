/*
 * Shows one red packet's allocation list and loads more entries from the server when the user
 * pulls up at the end of the list. The packet arrives serialized in the intent, and initViews
 * decides whether paging is allowed. The pull-up listener sends a request through ActivityService
 * and records its id. callback matches that id before handleRedPacketInfo appends the page and
 * moves the read cursor. Paging stops on an empty page or when alloc_num is 15 or less, and the
 * adapter's start and stop calls follow onStart, onStop and onDestroy.
 */
package com.quavivio.app.redpacket.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.ExActivity;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.redpacket.util.RedPacketAllocAdapter;
import com.quavivio.app.redpacket.util.RedPacketInfo;
import com.quavivio.app.util.ListViewStyles;
import com.quavivio.app.util.StringUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class DetailRedPacketActivity extends ExActivity implements View.OnClickListener, ActivityService.RequestCallback {
    public static final String EXTRA_REDPACKET_INFO = "extra_redpacket_info";

    private PullToRefreshListView listView;
    private RedPacketInfo redPacketInfo = null;
    private RedPacketAllocAdapter adapter = null;
    private ActivityService service;
    /**
     * Id of the latest page request, and -1 until the first pull-up; callback ignores any result
     * that carries a different id.
     */
    private int requestId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_redpacket);
        if (getIntent() != null && getIntent().hasExtra(EXTRA_REDPACKET_INFO)) {
            redPacketInfo = (RedPacketInfo) getIntent().getSerializableExtra(EXTRA_REDPACKET_INFO);
        }
        initViews();
        service = ActivityService.getInstance(this);
        service.addCallback(this);
    }

    /**
     * Set once from alloc_num when paging is enabled, then sent unchanged with every page request;
     * it stays 0 when paging is off.
     */
    private int allocOffset = 0;

    private void initViews() {
        View titlebar = findViewById(R.id.detailRedPacketActionBar);
        titlebar.setBackgroundColor(getResources().getColor(R.color.redpacket_red));
        findViewById(R.id.actionbar_left).setOnClickListener(this);
        ((TextView) findViewById(R.id.actionbar_title)).setText(R.string.redpacket_detail);

        listView = (PullToRefreshListView) findViewById(R.id.listViewContentAlloc);
        listView.setOnRefreshListener(refreshListener);
        // Paging is enabled only for packets with more than 15 shares whose loaded entries are
        // fewer than alloc_num. For example, packet_num 20 and alloc_num 18 with 15 entries loaded
        // gives PULL_FROM_END, while 18 entries loaded disables pulling.
        if (redPacketInfo != null && redPacketInfo.getPacket_num() > 15) {
            if (redPacketInfo.getAlloc_infos().size() >= redPacketInfo.getAlloc_num()) {
                listView.setMode(Mode.DISABLED);
            } else {
                if (allocOffset == 0) {
                    allocOffset = redPacketInfo.getAlloc_num();
                }
                listView.setMode(Mode.PULL_FROM_END);
            }
        } else {
            listView.setMode(Mode.DISABLED);
        }
        ListViewStyles.applyStyle(listView);
        // The adapter is built over the same RedPacketInfo object that handleRedPacketInfo later
        // appends to.
        adapter = new RedPacketAllocAdapter(this, redPacketInfo);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dividers around the pull-to-refresh header and footer are switched off on the inner
        // ListView each time the screen resumes.
        listView.getRefreshableView().setHeaderDividersEnabled(false);
        listView.getRefreshableView().setFooterDividersEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (service != null) {
            service.removeCallback(this);
        }
        redPacketInfo = null;
        // The adapter is stopped here again, even though onStop already stopped it, and is then
        // dropped.
        if (adapter != null) {
            adapter.onActivityStop();
            adapter = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_left:
            // actionbar_left_text also leads to finish, but initViews attaches this listener only
            // to actionbar_left.
            case R.id.actionbar_left_text:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }


    private PullToRefreshBase.OnRefreshListener2<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        // Left empty: the only modes set here are DISABLED and PULL_FROM_END, so a pull from the
        // start never reaches this method.
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Requests the next 15 entries, using the read position's pointer as the cursor (0
            // when there is none) and the offset from initViews. The returned id lets callback
            // pick out this reply.
            if (redPacketInfo != null) {
                double createPos = 0;
                if (redPacketInfo.getReadpos() != null) {
                    createPos = redPacketInfo.getReadpos().getPointer();
                }

                requestId = service.requestRedPacketDetail(hashCode(), StringUtils.getAccessToken(), redPacketInfo.getRedpacket_id(), createPos,
                        15, null, null, null, allocOffset);
            }
        }
    };

    @Override
    public void callback(int reqId, Result result) {
        if (result != null && requestId == reqId) {
            // A status of -10 is reported as a network error. The spinner is stopped in that case too.
            if (result.statusCode == -10) {
                listView.onRefreshComplete();
                Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
            } else {
                // Any other status also stops the spinner. Only a success that carries a
                // RedPacketInfo is merged; everything else shows the open-failure toast.
                listView.onRefreshComplete();
                if (result.success && result.mResult != null && result.mResult instanceof RedPacketInfo) {
                    handleRedPacketInfo((RedPacketInfo) (result.mResult));
                } else {
                    Toast.makeText(this, R.string.redpacket_open_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void handleRedPacketInfo(RedPacketInfo result) {
        if (result != null) {
            if (redPacketInfo != null) {
                // The read position is replaced with the server's, so the next pull-up continues
                // from it.
                redPacketInfo.setReadpos(result.getReadpos());
                if (result.getAlloc_infos() != null && result.getAlloc_infos().size() > 0) {
                    redPacketInfo.getAlloc_infos().addAll(result.getAlloc_infos());
                } else {
                    // An empty page is taken as the end of the list, so pulling is turned off
                    // after the toast.
                    Toast.makeText(this, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                    listView.setMode(Mode.DISABLED);
                }
            } else {
                redPacketInfo = result;
            }
            // Packets with 15 or fewer allocations never page, whatever the result holds.
            if (redPacketInfo.getAlloc_num() <= 15) {
                listView.setMode(Mode.DISABLED);
            }
            // Makes the list redraw its rows after the in-place append.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (adapter != null) {
            // The adapter's start and stop calls follow the activity's visibility.
            adapter.onActivityStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (adapter != null) {
            adapter.onActivityStop();
        }
    }
}
