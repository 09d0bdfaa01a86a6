package com.quavivio.app.pay;

/**
 * The app's payments.
 */
public interface IQuavivioPay {

    /** What an order pays for. */
    enum ORDER_FROM {
        /** A top-up of the wallet balance. */
        FROM_RECHARGE_BALANCE,
        /** A renewal of devices: their platform service or their SIM cards. */
        FROM_RECHARGE_PLATFORM_DEVICES
    }
}
