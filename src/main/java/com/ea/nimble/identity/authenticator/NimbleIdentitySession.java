/*
 * Tracks the login state of one authenticator and broadcasts the outcome when a login attempt
 * ends. getState and both setState overloads are synchronized on the session, so reads and writes
 * of the state happen one at a time. As a side effect, getState can move an Open session to
 * ClosedExpired when the refresh token has expired, or to Closed when there is no authenticator.
 * setState sends the update notification only on a transition out of LoggingIn.
 */
package com.ea.nimble.identity.authenticator;

import com.ea.nimble.Error;
import com.ea.nimble.Log;
import com.ea.nimble.Utility;

import java.io.Serializable;
import java.util.HashMap;

class NimbleIdentitySession {

    private static final String TAG = "NimbleIdentitySession";

    public enum NimbleIdentitySessionState {
        NimbleIdentitySessionStateOpen,
        NimbleIdentitySessionStateLoggingIn,
        NimbleIdentitySessionStateClosed,
        NimbleIdentitySessionStateClosedExpired,
        NimbleIdentitySessionStateClosedLoginFailed
    }

    private String sessionType = "";
    private AuthenticatorBase authenticator = null;
    private NimbleIdentitySessionState state = NimbleIdentitySessionState.NimbleIdentitySessionStateClosed;

    public NimbleIdentitySession(AuthenticatorBase authenicator, String type){
        this.sessionType = type;
        this.authenticator = authenicator;
    }

    /**
     * Expiry is checked on each read rather than by a timer: an open session whose refresh token
     * has expired reports ClosedExpired from its next getState call onward. States other than Open
     * are returned unchanged.
     */
    public synchronized NimbleIdentitySessionState getState() {
        if(state == NimbleIdentitySessionState.NimbleIdentitySessionStateOpen){
            if(authenticator != null){
                if(authenticator.hasRefreshTokenExpired()){
                    state = NimbleIdentitySessionState.NimbleIdentitySessionStateClosedExpired;
                }
            }else{
                state = NimbleIdentitySessionState.NimbleIdentitySessionStateClosed;
            }
        }
        return state;
    }

    public synchronized void setState(NimbleIdentitySessionState newState){
        setState(newState, null);
    }

    /**
     * Examples: LoggingIn to Open broadcasts status "success" and drops any error; LoggingIn to
     * ClosedLoginFailed broadcasts "error", plus error_object when an error is passed in. Open to
     * Closed, or LoggingIn to LoggingIn, broadcasts nothing. The new state is stored only after
     * the broadcast.
     */
    public synchronized void setState(NimbleIdentitySessionState newState, Error error){
        Log.Helper.LOGDS(TAG, "Setting state to: "+getNISessionStateString(newState));
        if(state == NimbleIdentitySessionState.NimbleIdentitySessionStateLoggingIn && newState != NimbleIdentitySessionState.NimbleIdentitySessionStateLoggingIn){
            //just finished logging in.  Lets post notification to let interested parties know
            String status = "";
            switch(newState){

                case NimbleIdentitySessionStateOpen: {
                    status = "success";
                    //if open, an error should not be here
                    error = null;
                    break;
                }
                case NimbleIdentitySessionStateClosed:
                case NimbleIdentitySessionStateClosedLoginFailed:
                case NimbleIdentitySessionStateClosedExpired: {
                    status = "error";
                    break;
                }
                default: status = "";
            }
            HashMap<String, Serializable> data = new HashMap<>();
            data.put("status", status);
            // The authenticator is used here without a null check, so any transition out of
            // LoggingIn needs the session to have been built with a non-null authenticator.
            data.put("authenticator", authenticator.getAuthenticatorId());

            if(error != null){

                data.put("error_object", error);

            }

            Utility.sendBroadcastSerializable(INimbleIdentityAuthenticator.NIMBLE_NOTIFICATION_IDENTITY_AUTHENTICATION_UPDATE, data);
        }
        state = newState;
    }

    /**
     * Maps each state to text that matches its enum constant name, for log output. A null state
     * throws NullPointerException at the switch.
     */
    public static String getNISessionStateString(NimbleIdentitySessionState state){
        String ret = "";
        switch(state){

            case NimbleIdentitySessionStateOpen: {
                ret = "NimbleIdentitySessionStateOpen";
                break;
            }
            case NimbleIdentitySessionStateClosed: {
                ret = "NimbleIdentitySessionStateClosed";
                break;
            }
            case NimbleIdentitySessionStateClosedLoginFailed: {
                ret = "NimbleIdentitySessionStateClosedLoginFailed";
                break;
            }
            case NimbleIdentitySessionStateClosedExpired: {
                ret = "NimbleIdentitySessionStateClosedExpired";
                break;
            }
            case NimbleIdentitySessionStateLoggingIn: {
                ret = "NimbleIdentitySessionStateLoggingIn";
                break;
            }
            default: ret = "";
        }
        return ret;
    }

    public String getType() {
        return sessionType;
    }

    public void setType(String type) {
        sessionType = type;
    }
}
