/*
 * Holds an event's price as parsed, with no setters. Which field matters depends on type.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The price of an event. type: 0 paid offline, 1 a fixed price (fixed_price, in fen), 2 priced by
 * rule (one price per kind of participant, price_rule), 3 free.
 */
public class ActPrice implements Serializable {
    private static final long serialVersionUID = 1L;
    private int type;
    private int fixed_price;
    private ArrayList<Rule> price_rule;

    /** One price of a rule-priced event: who it is for and how much (fen). */
    public static class Rule implements Serializable {
        private static final long serialVersionUID = 1L;
        private String name;
        private int price;

        public String getName() {
            return name;
        }

        public int getPrice() {
            return price;
        }
    }

    public int getType() {
        return type;
    }

    /**
     * Read only when type is 1. For example, 1500 fen is 15.00 yuan.
     */
    public int getFixed_price() {
        return fixed_price;
    }

    /**
     * Read only for type 2. It is null unless filled from outside the class.
     */
    public ArrayList<Rule> getPrice_rule() {
        return price_rule;
    }
}
