/*
 * Drives a two-request cycle keyed by the request ids that ActivityService returns.
 * ActivityService answers every registered listener, so callback sorts answers by comparing ids.
 * The first tap on the button validates the input and sends createRedPacket. A successful answer
 * stores the packet in created, locks the inputs and opens WeChat. Every later onResume asks for
 * the packet again. Once a fetched packet reports paid, the screen broadcasts it and finishes;
 * otherwise the user can tap again to pay the same packet. The field created is the only state
 * that switches the button between creating and paying.
 */
package com.quavivio.app.redpacket.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.ExActivity;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.pay.PayTask;
import com.quavivio.app.redpacket.util.RedPacketInfo;

import java.math.BigDecimal;

/**
 * Creates a red packet: the total amount (yuan) and the number of shares, with a greeting; the
 * server makes the unpaid packet and its WeChat payment, which this screen hands to WeChat. When
 * the user comes back (onResume) the packet is asked for again; once it is paid, the broadcast
 * REDPACKET_PAYED_ACTION carries it (redpacket_data) to the screen that asked for it, and this one
 * closes. Extras: extra_type_display (1 a chat room, 2 a topic, 3 one user, 4 a reply),
 * extra_specified_id (the section, room or user), extra_people_count (a room's members).
 */
public class CreateRedPacketActivity extends ExActivity implements View.OnClickListener,
        ActivityService.RequestCallback {
    /**
     * The broadcast is given this app's package name, so only receivers in this app get it.
     */
    public static final String ACTION_PAYED = "com.quavivio.car.app.redpacket.REDPACKET_PAYED_ACTION";

    private EditText amountEdit;
    private EditText numEdit;
    private EditText helloEdit;
    private Button putButton;
    private ActivityService service;
    private int displayType;
    private String specifiedId;
    /**
     * -1 means no create request is pending. Answers to requests from other screens carry other
     * ids and never match.
     */
    private int createRequestId = -1;
    /**
     * Overwritten on each onResume, so only the latest check's answer is acted on.
     */
    private int checkRequestId = -1;
    /** The packet made and waiting for its payment. */
    private RedPacketInfo created;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_redpacket);
        Intent intent = getIntent();
        // With no extra, the packet is made for a topic (2).
        displayType = intent.getIntExtra("extra_type_display", 2);
        specifiedId = intent.getStringExtra("extra_specified_id");
        // Zero, the default, leaves the people-count line hidden.
        int people = intent.getIntExtra("extra_people_count", 0);
        amountEdit = (EditText) findViewById(R.id.editAmount);
        numEdit = (EditText) findViewById(R.id.editNum);
        helloEdit = (EditText) findViewById(R.id.editHello);
        putButton = (Button) findViewById(R.id.btnPutMoney);
        if (people > 0) {
            TextView peopleView = (TextView) findViewById(R.id.textPeopleCount);
            peopleView.setText(getString(R.string.redpacket_people_count, people));
            peopleView.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.actionbar_left).setOnClickListener(this);
        putButton.setOnClickListener(this);
        service = ActivityService.getInstance(this);
        // Paired with removeCallback in onDestroy, so ActivityService stops calling this screen
        // once it is gone.
        service.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing is checked before a packet exists. Afterwards every return to the screen,
        // including the one from WeChat, fetches the packet with its first page of shares (0, 15),
        // the same request the packet card sends.
        if (created != null) {
            checkRequestId = service.requestRedPacketDetail(hashCode(), AppSession.getInstance().getToken(),
                    created.getRedpacket_id(), 0, 15, null, null, null, 0);
        }
    }

    @Override
    protected void onDestroy() {
        service.removeCallback(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_left:
                finish();
                break;
            case R.id.btnPutMoney:
                // Once a packet exists, a tap never makes a second packet. It only reopens the
                // payment of the one already made.
                if (created != null) {
                    pay();
                } else {
                    create();
                }
                break;
            default:
                break;
        }
    }

    /** The amount typed in yuan as fen; -1 when it is not a number of yuan with at most two decimals. */
    private static long toFen(String yuan) {
        try {
            // movePointRight(2) turns yuan into fen: "12.5" becomes 1250. "0.001" becomes 0.1, and
            // longValueExact throws ArithmeticException because of the fraction. Empty or
            // non-numeric text throws NumberFormatException. Both are RuntimeExceptions, so each
            // gives -1.
            return new BigDecimal(yuan.trim()).movePointRight(2).longValueExact();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private void create() {
        long amount = toFen(amountEdit.getText().toString());
        int num;
        try {
            num = Integer.parseInt(numEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            // Text that is not a whole number counts as zero shares, which the check below
            // rejects.
            num = 0;
        }
        // every share holds at least one fen
        if (amount <= 0 || num <= 0 || amount < num) {
            Toast.makeText(this, R.string.redpacket_input_error, Toast.LENGTH_SHORT).show();
            return;
        }
        String ticket = getTicket(true, false);
        // With no ticket the attempt ends quietly, and the button stays enabled.
        if (ticket == null) {
            return;
        }
        String hello = helloEdit.getText().toString().trim();
        if (hello.length() == 0) {
            // A blank greeting is replaced by the hint text, so the packet never carries an empty
            // greeting.
            hello = getString(R.string.redpacket_hello_hint);
        }
        // Stays disabled until the create answer arrives, so a double tap cannot send two create
        // requests. callback re-enables it whether the request succeeded or failed.
        putButton.setEnabled(false);
        createRequestId = service.createRedPacket(hashCode(), ticket, amount, num, displayType, specifiedId, hello);
    }

    private void pay() {
        // Pays with the request the server attached to this packet. The result is learned only
        // through the check in onResume.
        new PayTask(this, PayTask.CHANNEL_WECHAT).pay(created.getWx_pay());
    }

    @Override
    public void callback(int requestId, Result result) {
        if (requestId == createRequestId) {
            putButton.setEnabled(true);
            // Success counts only if the answer also carries a RedPacketInfo. Any other answer
            // falls through to the error toast.
            if (result.success && result.mResult instanceof RedPacketInfo) {
                created = (RedPacketInfo) result.mResult;
                putButton.setText(R.string.redpacket_go_pay);
                // Amount and share count are frozen so the inputs keep showing what the stored
                // packet was made with.
                amountEdit.setEnabled(false);
                numEdit.setEnabled(false);
                pay();
            } else {
                // Status -10 shows the network-error text. Otherwise the server's message is
                // shown, or a generic failure text when the server sent none.
                Toast.makeText(this, result.statusCode == -10 ? getString(R.string.network_error)
                        : result.errorMessage == null ? getString(R.string.redpacket_create_fail)
                        : result.errorMessage, Toast.LENGTH_SHORT).show();
            }
        } else if (requestId == checkRequestId && result.success && result.mResult instanceof RedPacketInfo) {
            RedPacketInfo info = (RedPacketInfo) result.mResult;
            if (info.isPaid()) {
                Intent payed = new Intent(ACTION_PAYED);
                payed.setPackage(getPackageName());
                payed.putExtra("redpacket_data", info);
                sendBroadcast(payed);
                finish();
            } else {
                // The screen stays open, and the button still pays the same packet.
                Toast.makeText(this, R.string.redpacket_unpaid, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
