package com.calnenix.mobile.analytics;

/* package */ class WTEventSendException extends RuntimeException {

    /* package */
    WTEventSendException() {
    }
}
