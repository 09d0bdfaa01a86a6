/*
 * Holds a packet as decoded from the server, read-only except for readpos. The same object serves
 * three flows. CreateRedPacketActivity reads paid and wx_pay to finish creation. RedPacketBaseView
 * fetches it and passes it in an Intent, which is why it and every object it holds are
 * Serializable. RedPacketAllocAdapter shows amounts and shares from it.
 */
package com.quavivio.app.redpacket.util;

import com.quavivio.app.all.bean.CommunityReadpos;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.pay.QuavivioPayRsp;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A red packet that a topic, a reply or a chat carries: its money (fen) split into packet_num
 * shares, the shares taken so far (alloc_infos, a page at a time from readpos), where it may be
 * taken (extend_item, within alloc_range metres; 0 = anywhere) and who may see it (display_type
 * 1 a chat room, 2 a topic, 3 one user toChatId, 4 a reply). A new packet waits for its payment
 * (wx_pay, order_id) until paid.
 */
public class RedPacketInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String redpacket_id;
    /**
     * May be null; the detail header then shows an empty sender name.
     */
    private CommunityUser user;
    private long amount;
    private int packet_num;
    private int alloc_num;
    private long alloc_amount;
    private int alloc_range;
    private int packet_type;
    private int display_type;
    private String toChatId;
    private String hello_words;
    private RedPacketExtendInfo extend_item;
    /**
     * Starts as an empty list, so a packet that sets no shares gives the adapter a header only.
     */
    private ArrayList<RedPacketAllocInfo> alloc_infos = new ArrayList<RedPacketAllocInfo>();
    private CommunityReadpos readpos;
    private boolean paid;
    private long order_id;
    private QuavivioPayRsp wx_pay;

    public String getRedpacket_id() {
        return redpacket_id;
    }

    /** Who sent the packet. */
    public CommunityUser getUser() {
        return user;
    }

    /** The money in the packet, fen. */
    public long getAmount() {
        return amount;
    }

    public int getPacket_num() {
        return packet_num;
    }

    /** How many shares were taken. */
    public int getAlloc_num() {
        return alloc_num;
    }

    /** The money taken so far, fen. */
    public long getAlloc_amount() {
        return alloc_amount;
    }

    public int getAlloc_range() {
        return alloc_range;
    }

    /** 1: shares of random size, 2: equal shares. */
    public int getPacket_type() {
        return packet_type;
    }

    public int getDisplay_type() {
        return display_type;
    }

    public String getToChatId() {
        return toChatId;
    }

    public String getHello_words() {
        return hello_words;
    }

    public RedPacketExtendInfo getExtend_item() {
        return extend_item;
    }

    public ArrayList<RedPacketAllocInfo> getAlloc_infos() {
        return alloc_infos;
    }

    public CommunityReadpos getReadpos() {
        return readpos;
    }

    /**
     * The only setter; every other field keeps the value it arrived with.
     */
    public void setReadpos(CommunityReadpos readpos) {
        this.readpos = readpos;
    }

    public boolean isPaid() {
        // CreateRedPacketActivity broadcasts the packet and closes only when a fresh fetch returns
        // true here.
        return paid;
    }

    public long getOrder_id() {
        return order_id;
    }

    /** The WeChat payment request that pays the packet. */
    public QuavivioPayRsp getWx_pay() {
        // The only input to PayTask when a new packet is paid.
        return wx_pay;
    }
}
