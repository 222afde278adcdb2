/*
 * Sends SMS text through the platform SmsManager and routes each message's sent and delivery
 * result broadcasts back to callbacks on its SmsMessage. Every message takes a unique id from a
 * shared counter, and each broadcast action is a prefix plus that id. sendMessage registers one
 * shared receiver for those actions, sends the text, then records the message in waitingMessages.
 * The receiver strips the prefix, looks the message up, maps the result code to a callback and
 * drops the entry once no further result is expected. onStop and onRestart must follow the
 * Activity lifecycle, because they unregister the receiver and then register it again with a
 * filter rebuilt from waitingMessages.
 */
package com.lansarix;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;

import com.lansarix.factory.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Encapsulates sending and delivery of SMS messages, including the broadcast receiver that is
 * informed of the sent and delivered results.
 */
public class SmsCentre {

    /**
     * Joined with a message id to form a per-message action, for example "ORIGIN_SMS_SENT:" plus
     * "7". The two prefixes differ before either ends, so the receiver's startsWith tests cannot
     * confuse them.
     */
    private static final String SENT = "ORIGIN_SMS_SENT:";
    private static final String DELIVERED = "ORIGIN_SMS_DELIVERED:";

    private static final String LOGGER_TAG = "Origin_SMS";

    /**
     * Keyed by message id. An entry exists only after sendTextMessage returned without throwing,
     * and it stays until no further result is expected. onStop keeps the receiver only while this
     * map is not empty.
     */
    private final Map<String, SmsMessage> waitingMessages = new HashMap<>();
    private final Activity context;
    private final Logger logger;
    /**
     * One receiver shared by every message, created lazily. It stays null until the first send,
     * and becomes null again when onStop finds nothing outstanding.
     */
    private BroadcastReceiver receiver;

    /**
     * Static, so ids stay unique across all SmsCentre instances in the process. The first message
     * gets id "0".
     */
    private static final AtomicLong nextId = new AtomicLong( 0 );

    SmsCentre(Activity context, LoggerFactory loggerFactory) {
        this.context = context;
        this.logger = loggerFactory.createLogger(LOGGER_TAG);
    }

    /* ------------------------------------------------------------------------------------------ */
    /*                                                                                            */
    /*   Module Interface Methods                                                                 */
    /*                                                                                            */
    /* ------------------------------------------------------------------------------------------ */

    void onStop() {

        logger.info("SmsCentre.onStop - called");

        if ( receiver != null ) {
            logger.info( "SmsCentre.onStop - unregistering receiver" );
            // While unregistered, result broadcasts do not reach the receiver, so their messages
            // stay in waitingMessages.
            context.unregisterReceiver( receiver );
            // Keep the receiver only while messages are outstanding so it is registered again
            // on restart.
            if ( waitingMessages.isEmpty() ) {
                receiver = null;
            }
        }
    }

    void onRestart() {

        logger.info("SmsCentre.onRestart - called");

        // A non-null receiver here means messages were still outstanding at onStop. The filter is
        // rebuilt from those messages alone.
        if ( receiver != null ) {
            logger.info("SmsCentre.onRestart - registering receiver again");
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
                context.registerReceiver(receiver, buildIntentFilterFromPending(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, buildIntentFilterFromPending());
            }
        }
    }

    /**
     * Adds the SENT action for every pending message and the DELIVERED action unless it is
     * send-only. Pending ids "3" (full) and "4" (send-only) give three actions.
     */
    private IntentFilter buildIntentFilterFromPending() {
        IntentFilter intentFilter = new IntentFilter();

        for ( Map.Entry<String,SmsMessage> entry : waitingMessages.entrySet() ) {
            String id = entry.getKey();
            SmsMessage msg = entry.getValue();
            intentFilter.addAction( SENT + id );
            if ( !msg.waitForSendOnly ) {
                intentFilter.addAction( DELIVERED + id );
            }
            logger.trace("still waiting on message " + id);
        }

        return intentFilter;
    }

    /**
     * Later calls return the same instance, so every registration targets the one object that
     * onStop unregisters.
     */
    private BroadcastReceiver getSmsBroadcastReceiver() {

        if ( receiver == null ) {

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    logger.debug( "intent: " + intent.getAction() );
                    final Bundle extras = intent.getExtras();
                    if ( extras != null ) {
                        for (String key : extras.keySet()) {
                            logger.debug("  extra." + key + "=" + extras.get(key));
                        }
                    }

                    final String action = intent.getAction();
                    // This is the result code the platform set when it fired the PendingIntent;
                    // Activity.RESULT_OK means success.
                    final int rc = getResultCode();

                    if (action != null) {
                        if (action.startsWith(SENT)) {
                            // "ORIGIN_SMS_SENT:12" yields "12". The lookup gives null when the id
                            // is no longer pending, and then the result is only logged.
                            String id = action.substring(SENT.length());
                            SmsMessage smsMessage = waitingMessages.get(id);

                            switch (rc) {
                                case Activity.RESULT_OK:
                                    logger.info("SMS sent");
                                    if (smsMessage != null) {
                                        smsMessage.onSentOk();
                                    }
                                    break;
                                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                                    logger.info("Generic failure");
                                    if (smsMessage != null) {
                                        smsMessage.onSentGeneralFailure();
                                    }
                                    break;
                                case SmsManager.RESULT_ERROR_NO_SERVICE:
                                    logger.info("No service");
                                    if (smsMessage != null) {
                                        smsMessage.onSentNoService();
                                    }
                                    break;
                                // There is no dedicated callback for a null PDU, so the raw code
                                // goes to onSentUnknown.
                                case SmsManager.RESULT_ERROR_NULL_PDU:
                                    logger.info("Null PDU");
                                    if (smsMessage != null) {
                                        smsMessage.onSentUnknown(rc);
                                    }
                                    break;
                                case SmsManager.RESULT_ERROR_RADIO_OFF:
                                    logger.info("Radio off");
                                    if (smsMessage != null) {
                                        smsMessage.onSentRadioOff();
                                    }
                                    break;
                                default:
                                    logger.error("Unknown SENT RC: " + rc);
                                    if (smsMessage != null) {
                                        smsMessage.onSentUnknown(rc);
                                    }
                                    break;
                            }
                            // If we only waited for send, or the send failed, tidy up from here
                            if ( (smsMessage != null) && (smsMessage.waitForSendOnly || rc != Activity.RESULT_OK) ) {
                                // Send-only messages are finished once the sent result arrives,
                                // whatever the outcome. Other messages stay until their delivery
                                // report, which a message that failed to send never gets.
                                waitingMessages.remove( id );
                            }
                        }
                        else if (action.startsWith(DELIVERED)) {
                            // The lookup can give null, for example when the sent result already
                            // removed a message that failed to send.
                            String id = action.substring(DELIVERED.length());
                            SmsMessage smsMessage = waitingMessages.get(id);

                            switch (rc) {
                                case Activity.RESULT_OK:
                                    logger.info("SMS delivered");
                                    if (smsMessage != null) {
                                        smsMessage.onDeliveryOk();
                                    }
                                    break;
                                // RESULT_CANCELED is reported as not delivered, separately from
                                // other unexpected codes.
                                case Activity.RESULT_CANCELED:
                                    logger.info("SMS not delivered");
                                    if (smsMessage != null) {
                                        smsMessage.onDeliveryCancelled();
                                    }
                                    break;
                                default:
                                    logger.error("Unknown DELIVERED RC: " + rc);
                                    if (smsMessage != null) {
                                        smsMessage.onDeliveryUnknown(rc);
                                    }
                                    break;
                            }
                            // No longer waiting on this message
                            waitingMessages.remove(id);
                        }
                        else {
                            logger.error("Unknown ACTION: '" + action + "'");
                        }
                    }
                }
            };
        }

        return receiver;
    }

    /**
     * Each SmsMessage instance has its own id, so this only rejects sending the same object again
     * while it is still pending. Once its entry has been removed, the same object can be sent
     * again under the same id.
     */
    public void sendMessage(final SmsMessage message) {

        if ( waitingMessages.containsKey( message.id ) ) {
            logger.error( "Ignoring attempt to repost the same SMS" );
            throw new IllegalStateException( "Attempted to resend the same SMS message whilst still being processed" );
        }

        // The intents differ by action, so each message gets its own PendingIntent even though the
        // request code is always 0.
        final PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent( SENT + message.id ), 0);
        // A null delivery intent means no delivery report is requested for send-only messages.
        final PendingIntent deliveredPI = message.waitForSendOnly ?
                null :
                PendingIntent.getBroadcast(context, 0, new Intent( DELIVERED + message.id ), 0);

        // This filter covers only this message's actions, unlike the rebuilt filter used in
        // onRestart.
        IntentFilter intentFilter = new IntentFilter( SENT + message.id );
        if ( !message.waitForSendOnly ) {
            intentFilter.addAction( DELIVERED + message.id );
        }

        // The receiver is registered before sending, so a fast sent broadcast is not missed. Where
        // the platform allows it, it is not exported: only this app's own reports reach it.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            context.registerReceiver(getSmsBroadcastReceiver(), intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(getSmsBroadcastReceiver(), intentFilter);
        }

        final SmsManager sms = SmsManager.getDefault();
        try {
            // A null scAddress lets the platform use its default service centre.
            sms.sendTextMessage(message.destinationAddress, message.scAddress, message.text, sentPI, deliveredPI);
            // The message is recorded only after the platform accepted it. On an exception it is
            // never tracked, and it is reported at once as a send failure.
            this.waitingMessages.put(message.id, message);
        }
        catch ( IllegalArgumentException e ) {
            logger.error( "sendMessage: '" + e.getMessage() + "'" );
            // The failure callback runs at once on the caller's thread rather than through a
            // broadcast.
            message.onSentGeneralFailure();
        }
        catch ( Exception e ) {
            logger.error( "sendMessage: '" + e.getMessage() + "'" );
            message.onSentGeneralFailure();
        }
    }


    /**
     * Represents a message being sent or waiting delivery.  Includes callbacks on success or failure
     * that implementors can override.
     */
    static class SmsMessage {

        /**
         * Set at construction from the shared counter and held as a decimal string, which forms
         * the suffix of both broadcast actions.
         */
        final String id = Long.toString( SmsCentre.nextId.getAndIncrement() );
        final String destinationAddress;
        final String scAddress;
        final String text;
        /**
         * When true, no delivery report is requested, and the message leaves waitingMessages as
         * soon as its sent result arrives.
         */
        final boolean waitForSendOnly;

        /* -------------------------------------------------------------------------------------- */

        SmsMessage(String destinationAddress, String scAddress, String text) {
            // Messages created this way wait for a delivery report as well as the sent result.
            this(destinationAddress, scAddress, text, false);
        }

        SmsMessage(String destinationAddress, String scAddress, String text, boolean waitForSendOnly) {
            this.destinationAddress = destinationAddress;
            this.scAddress = scAddress;
            this.text = text;
            this.waitForSendOnly = waitForSendOnly;
        }

        /* ------------------------------------------------------------------------------------- */
        /*                                                                                       */
        /*  SENT callbacks                                                                       */
        /*                                                                                       */
        /* ------------------------------------------------------------------------------------- */

        public void onSentOk() {
            // Do nothing by default
        }

        /**
         * Called for the platform's generic failure code and also for any exception thrown by
         * sendTextMessage.
         */
        public void onSentGeneralFailure() {
            // Do nothing by default
        }

        public void onSentNoService() {
            // Do nothing by default
        }

        public void onSentRadioOff() {
            // Do nothing by default
        }

        /**
         * Receives the raw result code, both for unrecognised codes and for RESULT_ERROR_NULL_PDU.
         */
        public void onSentUnknown(int rc) {
            // Do nothing by default
        }

        /* ------------------------------------------------------------------------------------- */
        /*                                                                                       */
        /*  DELIVERY callbacks                                                                   */
        /*                                                                                       */
        /* ------------------------------------------------------------------------------------- */

        public void onDeliveryOk() {
            // Do nothing by default
        }

        /**
         * Called when the delivery result code is Activity.RESULT_CANCELED.
         */
        public void onDeliveryCancelled() {
            // Do nothing by default
        }

        /**
         * Called for any other delivery result code, after which the message is no longer tracked.
         */
        public void onDeliveryUnknown(int rc) {
            // Do nothing by default
        }
    }
}
