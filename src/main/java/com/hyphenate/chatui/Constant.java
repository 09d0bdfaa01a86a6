/*
 * Holds the customer-service account's name, avatar and nickname, used by the Hyphenate chat
 * module.
 */
package com.hyphenate.chatui;

/** Settings of the Hyphenate chat module. */
public class Constant {
    /** The customer-service (help desk) account; the app replaces it with the one the server gives. */
    public static class CustomerServiceConfig {
        /**
         * Public and non-final, so they can be replaced at run time with the values the server
         * gives.
         */
        public static String helpDeskUsername = "kefu";
        public static String helpDeskAvatar = "";
        public static String helpDeskNickname = "在线客服";
    }
}
