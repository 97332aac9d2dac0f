package com.calnenix.mobile.analytics;

/* package */ class WTEventSendDataException extends RuntimeException {

    /* package */
    WTEventSendDataException() {
    }
}
