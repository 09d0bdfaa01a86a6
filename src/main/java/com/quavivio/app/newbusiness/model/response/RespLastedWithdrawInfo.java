/*
 * The bank details come under data as a LatestWithdrawInfoMD. Unlike the outer answer, that nested
 * bean has setters and is Serializable, so the app can also build or change it and write it out,
 * not only read it.
 */
package com.quavivio.app.newbusiness.model.response;

import java.io.Serializable;

/**
 * The answer with the bank details of the user's last withdrawal.
 */
public class RespLastedWithdrawInfo extends RespBase {
    private LatestWithdrawInfoMD data;

    public LatestWithdrawInfoMD getData() {
        return data;
    }

    /** Bank details of a withdrawal: card holder, bank, card number and phone; kept on the phone too. */
    public static class LatestWithdrawInfoMD implements Serializable {
        /**
         * Fixed at 1L; changing the fields incompatibly without changing it breaks reading copies
         * written earlier.
         */
        private static final long serialVersionUID = 1L;
        private String tel;
        private String bank_name;
        private String account;
        private String user_name;

        public String getTel() {
            return tel;
        }

        public void setTel(String tel) {
            this.tel = tel;
        }

        public String getBank_name() {
            return bank_name;
        }

        public void setBank_name(String bank_name) {
            this.bank_name = bank_name;
        }

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getUser_name() {
            return user_name;
        }

        public void setUser_name(String user_name) {
            this.user_name = user_name;
        }
    }
}
