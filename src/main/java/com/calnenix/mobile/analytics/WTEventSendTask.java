package com.calnenix.mobile.analytics;

import java.net.URL;

/* package */ class WTEventSendTask extends WTTask<Void> {

    private final WTDataCollector _wtdc;
    private final boolean _sendAll;
    private final WTEventSender _eventSender;

    private final WTEventStore _store;
    private final WTSendHealthStatus _sendHealth;
    private final WTConfig _config;

    protected WTEventSendTask(boolean sendAll, WTDataCollector wtdc, WTEventSender eventSender) {
        this._wtdc = wtdc;
        this._sendAll = sendAll;
        this._eventSender = eventSender;

        this._store = _eventSender.getEventStore();
        this._sendHealth = _eventSender.getSendHealth();
        this._config = wtdc.getConfig();
    }

    @Override
    public Void runTask() {
        if (!_eventSender.isPaused()) {
            if (_store.getEventCount() > 0 && _sendHealth.isOk()) {
                sendEvents();
            } else {
                WTLog.i("Skipping send window due to no events, low battery, or no network connection");
            }
        }
        return null;
    }

    private void sendEvents() {
        int apiVersion;
        URL url;
        // Read together, under the lock that setConfig holds: the RCS thread may switch the collection URL (and with
        // it the API version) meanwhile, and one version's payload must not go to the other version's URL.
        synchronized (_config) {
            apiVersion = _config.getDcApiVersion();
            url = _config.getCollectionUrl();
        }

        int remainingEventsToSend;
        // When throttled, one run sends at most EVENTS_PER_SEND events. The outer loop still runs
        // if the store holds fewer, and stops on an empty fetch.
        if (_sendAll) {
            // Not throttled, send all stored events.
            remainingEventsToSend = _store.getEventCount();
        } else {
            // Throttled, just send this many per interval.
            remainingEventsToSend = (Integer) WTConfigSetting.EVENTS_PER_SEND.getParsedValue();
        }
        int eventsPerFetch = (Integer) WTConfigSetting.EVENTS_PER_SEND.getParsedValue();
        int eventsPerRequest;
        // API version 1 sends one event per HTTP request, while version 2 batches up to
        // MAX_EVENTS_PER_REQUEST.
        if (apiVersion == 1) {
            eventsPerRequest = 1;
        } else {
            eventsPerRequest = (Integer) WTConfigSetting.MAX_EVENTS_PER_REQUEST.getParsedValue();
        }

        // 'remainingEventsToSend' is the max number of events to send during this send task.
        while (remainingEventsToSend > 0) {
            // Fetch the number of events configured to be sent on each throttled send interval
            // or the number left over from 'remainingEventsToSend' (whichever is smaller).
            int numEventsToFetch = Math.min(remainingEventsToSend, eventsPerFetch);
            WTEventBatch fetchedEvents = _store.getEvents(numEventsToFetch);

            if (fetchedEvents.size() == 0) { // No more events to send.
                break;
            }

            while (fetchedEvents.size() > 0) { // loop for each DC request.
                // Send a maximum of 'eventsPerRequest' events per request.
                WTEventBatch requestEvents = fetchedEvents.extractBatch(eventsPerRequest);
                requestEvents.addAdditionalData(WTClientInfo.getClientInfo(_eventSender.getContext()));
                try {
                    switch (apiVersion) {
                        case 1:
                            // The flag is true only when this request uses up the remaining
                            // budget. Its negation is passed to the client as the fourth post
                            // argument.
                            sendV1(url, requestEvents, remainingEventsToSend - requestEvents.size() == 0);
                            break;
                        case 2:
                            sendV2(url, requestEvents, remainingEventsToSend - requestEvents.size() == 0);
                            break;
                        default:
                            throw new RuntimeException("Unsupported DC API version: " + apiVersion);
                    }

                    // Remove the successfully uploaded events from the db and decrement 'remainingEventsToSend'
                    // by the number of events that were just uploaded.
                    _store.removeEventBatch(requestEvents);
                    remainingEventsToSend -= requestEvents.size();
                } catch (WTEventSendDataException e) {
                    // The data being sent was rejected.
                    // Remove the attempted batch of events from the db so we don't get stuck on it.
                    _store.removeEventBatch(requestEvents);
                    remainingEventsToSend -= requestEvents.size();
                } catch (WTEventSendException e) {
                    // Events that failed to upload stay in the store and are retried on a later
                    // run. Whatever is left of fetchedEvents is discarded from memory only.
                    return; // Failed to upload data for some reason; return from this task and try again later.
                } catch (Exception ex) {
                    // Unknown exception.
                    WTLog.e("Unknown exception while sending data", ex);
                    return;
                }
            }
        }
    }

    private void sendV1(URL url, WTEventBatch event, boolean lastRequestInSendInterval) {
        byte[] payload = event.getPayloadV1();
        _wtdc.getHttpClient().post(url, payload, "application/x-www-form-urlencoded", !lastRequestInSendInterval);
    }

    private void sendV2(URL url, WTEventBatch events, boolean lastRequestInSendInterval) {
        byte[] payload = events.getPayloadV2();
        _wtdc.getHttpClient().postCompressed(url, payload, "application/json", !lastRequestInSendInterval);
    }

    @Override
    protected boolean canBeDisabled() {
        return true;
    }
}
