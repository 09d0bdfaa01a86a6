/*
 * Adds who signed up, and the order, to the shared event summary. All fields are read-only, and
 * the order is created on demand.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

/**
 * One sign-up of the user (an event order). general_status: 0 not paid, 1 going on, 2 finished,
 * 3 cancelled. Times are in seconds; pay.order_id is 0 when the sign-up made no order.
 */
public class MyActivity extends ActSummary {
    private static final long serialVersionUID = 1L;
    private int general_status;
    private String name;
    private String phone;
    private int people;
    private Pay pay;

    /** The order of a sign-up. */
    public static class Pay implements Serializable {
        private static final long serialVersionUID = 1L;
        private long order_id;
        private long pay_order_create_time;
        private int total_fee;

        public long getOrder_id() {
            return order_id;
        }

        public long getPay_order_create_time() {
            return pay_order_create_time;
        }

        /** The amount of the order, in fen. */
        public int getTotal_fee() {
            return total_fee;
        }
    }

    public int getGeneral_status() {
        return general_status;
    }

    /** Who signed up: name, phone and how many people. */
    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public int getPeople() {
        return people;
    }

    /** The order, never null. */
    public Pay getPay() {
        // Creates and keeps an empty Pay the first time. Its order_id is 0, which matches a
        // sign-up that made no order.
        if (pay == null) {
            pay = new Pay();
        }
        return pay;
    }
}
