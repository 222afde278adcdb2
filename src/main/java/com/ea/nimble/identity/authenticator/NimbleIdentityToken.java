/*
 * Holds one set of identity tokens (access, refresh and ID tokens, their type, two lifetimes, a
 * creation time and an origin flag) and converts it between three forms: a key/value map read by
 * the map constructor, a map written by toDictionary, and a stream through the Externalizable
 * methods. The map constructor and toDictionary use the same string keys and value forms, so a
 * dictionary passed back into the constructor gives the stored non-empty values again. The expiry
 * checks count whole seconds since the creation time and compare them with the stored lifetime
 * strings, so the creation time must be set before either check is called.
 */
package com.ea.nimble.identity.authenticator;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;

class NimbleIdentityToken implements Externalizable {

    /**
     * These are the map keys; each one used below is read by the map constructor and written by
     * toDictionary under the same name, so changing a value here changes both sides.
     */
    public static final String NIMBLE_IDENTITY_TOKEN_ACCESS_TOKEN = "access_token";

    public static final String NIMBLE_IDENTITY_TOKEN_REFRESH_TOKEN = "refresh_token";

    public static final String NIMBLE_IDENTITY_TOKEN_EXPIRES_IN = "expires_in";
    
    public static final String NIMBLE_IDENTITY_REFRESH_TOKEN_EXPIRES_IN = "refresh_token_expires_in";    
    
    public static final String NIMBLE_IDENTITY_TOKEN_ID_TOKEN = "id_token";

    public static final String NIMBLE_IDENTITY_TOKEN_TYPE = "token_type";

    public static final String NIMBLE_IDENTITY_TOKEN_IS_ORIGIN_TOKEN = "is_origin_token";

    public static final String NIMBLE_IDENTITY_TOKEN_ORIGIN_ID_TOKEN = "origin_id_token";

    public static final String NIMBLE_IDENTITY_TOKEN_ADDITIONAL_ACCESS_TOKEN = "additional_access_tokens";

    public static final String NIMBLE_IDENTITY_TOKEN_ORIGIN_ACCESS_TOKEN = "origin_access_token";

    public static final String NIMBLE_IDENTITY_TOKEN_ORIGIN_REFRESH_TOKEN = "origin_refresh_token";

    public static final String NIMBLE_IDENTITY_TOKEN_CREATE_TIME = "token_create_time";

    private String accessToken;

    private String refreshToken;
    
    private String idToken;

    private boolean isOriginToken;

    /**Lifetime of access token**/   
    private String expiresIn;

    /**Lifetime of refresh token**/    
    private String refreshTokenExpiresIn;
    
    private String type;

    /**
     * Creation time; both lifetimes are counted in seconds from this moment.
     */
    private Date cTime;

    /**
     * Reads each field from the map by key; a missing string key leaves that field null, while the
     * lifetimes fall back to "0" and the creation time to now.
     */
    public NimbleIdentityToken(HashMap<String, Object> input) {
        this.accessToken = (String)input.get(NIMBLE_IDENTITY_TOKEN_ACCESS_TOKEN);

        this.refreshToken = (String)input.get(NIMBLE_IDENTITY_TOKEN_REFRESH_TOKEN);

        this.idToken = (String)input.get(NIMBLE_IDENTITY_TOKEN_ID_TOKEN);

        // The flag is stored as text, so only "yes" or "true" in any case sets it; a missing key
        // or any other text gives false.
        if(isTrue((String)input.get(NIMBLE_IDENTITY_TOKEN_IS_ORIGIN_TOKEN)) == true) {
            this.isOriginToken = true;
        }
        else {
            this.isOriginToken = false;
        }

        Object objExpiresIn = input.get(NIMBLE_IDENTITY_TOKEN_EXPIRES_IN);
        // A lifetime may arrive as a String or as a Double; DecimalFormat("#") prints the Double
        // with no fraction, e.g. 3600.0 becomes "3600", so it takes the same form as the String
        // case.
        if(objExpiresIn instanceof String){
            this.expiresIn = (String)objExpiresIn;
        }else if (objExpiresIn instanceof Double){
            Double dExpiresIn = (Double)objExpiresIn;
            this.expiresIn = new DecimalFormat("#").format(dExpiresIn);
        }else{
            // Any other type or a missing key gives "0", which the expiry check reports as expired
            // once a full second has passed.
            this.expiresIn = "0";
        }
        
        Object objRefreshTokenExpiresIn = input.get(NIMBLE_IDENTITY_REFRESH_TOKEN_EXPIRES_IN);
        if(objRefreshTokenExpiresIn instanceof String){
            this.refreshTokenExpiresIn = (String)objRefreshTokenExpiresIn;
        }else if (objRefreshTokenExpiresIn instanceof Double){
            Double dRtExpiresIn = (Double)objRefreshTokenExpiresIn;
            this.refreshTokenExpiresIn = new DecimalFormat("#").format(dRtExpiresIn);
        }else{
            // Same fallback as the access token lifetime.
            this.refreshTokenExpiresIn = "0";
        }        
        
        this.type = (String)input.get(NIMBLE_IDENTITY_TOKEN_TYPE);

        this.cTime = (Date)input.get(NIMBLE_IDENTITY_TOKEN_CREATE_TIME);

        // A map without a creation time starts both lifetimes at construction, while a map from
        // toDictionary carries its Date and keeps the original start.
        if(this.cTime == null) {
            this.cTime = new Date();
        }
    }
    
    /**
     * Externalizable needs a public no-argument constructor; the fields stay unset until
     * readExternal or the setters fill them.
     */
    public NimbleIdentityToken() {

    }

    /**
     * Null or empty fields are left out of the map. The origin flag is always written, as the
     * string "true" or "false", so isTrue reads it back the same way.
     */
    public HashMap<String, Object> toDictionary() {
        HashMap<String, Object> dictionary = new HashMap<String, Object>();

        if(!isNullOrEmpty(accessToken)) {
            dictionary.put(NIMBLE_IDENTITY_TOKEN_ACCESS_TOKEN, accessToken);
        }

        if(!isNullOrEmpty(refreshToken)) {
            dictionary.put(NIMBLE_IDENTITY_TOKEN_REFRESH_TOKEN, refreshToken);
        }

        if(!isNullOrEmpty(expiresIn)) {
            dictionary.put(NIMBLE_IDENTITY_TOKEN_EXPIRES_IN, expiresIn);
        }
        
        if(!isNullOrEmpty(refreshTokenExpiresIn)) {
            dictionary.put(NIMBLE_IDENTITY_REFRESH_TOKEN_EXPIRES_IN, refreshTokenExpiresIn);
        }        
        
        if(!isNullOrEmpty(idToken)) {
            dictionary.put(NIMBLE_IDENTITY_TOKEN_ID_TOKEN, idToken);
        }

        if(!isNullOrEmpty(type)) {
            dictionary.put(NIMBLE_IDENTITY_TOKEN_TYPE, type);
        }

        if(cTime != null && !isNullOrEmpty(cTime.toString())) {
            dictionary.put(NIMBLE_IDENTITY_TOKEN_CREATE_TIME, cTime);
        }

        if(isOriginToken){
            dictionary.put(NIMBLE_IDENTITY_TOKEN_IS_ORIGIN_TOKEN,"true");
        }
        else{
            dictionary.put(NIMBLE_IDENTITY_TOKEN_IS_ORIGIN_TOKEN,"false");
        }

        return dictionary;
    }

    /**
     * Accepts "yes" or "true" ignoring case; null and any other text give false.
     */
    private boolean isTrue(String value) {
        boolean bRet = false;
        if(value != null ) {
            if(value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true")) {
                bRet = true;
            }
        }
        return bRet;
    }

    private boolean isNullOrEmpty(String input) {
        return ((input == null) || (input.length() == 0));
    }
    
    /**
     * Needs cTime set, which the map constructor ensures; compares elapsed whole seconds with
     * expiresIn.
     */
    public boolean isAccessTokenExpired(){
        // An unparsable lifetime counts as expired
        boolean ret = true;
        
        Date now = new Date();        
        // Integer division drops the milliseconds: a token created 3,601,500 ms ago gives 3601,
        // and with expiresIn "3600" the test 3601 > 3600 reports expired, while at exactly 3600 s
        // it is still valid.
        long timeInterval = (now.getTime() - this.cTime.getTime())/1000l;
        
        double d = (double)timeInterval;
        try {
            ret = d > Double.parseDouble(this.expiresIn);
        } catch (Exception e) {
        }

        return ret;
    }
    
    /**
     * Same test as isAccessTokenExpired, made against refreshTokenExpiresIn.
     */
    public boolean isRefreshTokenExpired(){
        // An unparsable lifetime counts as expired
        boolean ret = true;
        
        Date now = new Date();        
        long timeInterval = (now.getTime() - this.cTime.getTime())/1000l;
        
        double d = (double)timeInterval;
        try {
            ret = d > Double.parseDouble(this.refreshTokenExpiresIn);
        } catch (Exception e) {
        }

        return ret;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public boolean getIsOriginToken() {
        return isOriginToken;
    }

    public void setIsOriginToken(boolean isOriginToken) {
        this.isOriginToken = isOriginToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }
    
    public String getRefreshTokenExpiresIn() {
        return refreshTokenExpiresIn;
    }    

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }
    
    public void setRefreshTokenExpiresIn(String time) {
        this.refreshTokenExpiresIn = time;
    }

    public Date getcTime() {
        return cTime;
    }

    public void setcTime(Date cTime) {
        this.cTime = cTime;
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Fields are read in exactly the order writeExternal writes them, with
        // refreshTokenExpiresIn last after the flag, so a change to one method must be made at the
        // same position in the other.
        this.accessToken = input.readUTF();
        // A null token or type was written as "" and comes back as "" rather than null, so
        // toDictionary still leaves it out.
        this.refreshToken = input.readUTF();
        this.expiresIn = input.readUTF();
        this.idToken = input.readUTF();
        this.type = input.readUTF();
        this.cTime = (Date)input.readObject();
        this.isOriginToken = input.readBoolean();
        this.refreshTokenExpiresIn = input.readUTF();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // writeUTF throws NullPointerException on null, so the fields a response map may lack are
        // written as empty strings.
        output.writeUTF(this.accessToken == null ? "" : this.accessToken);
        output.writeUTF(this.refreshToken == null ? "" : this.refreshToken);
        output.writeUTF(this.expiresIn);
        output.writeUTF(this.idToken == null ? "" : this.idToken);
        output.writeUTF(this.type == null ? "" : this.type);
        // The Date goes through writeObject as a serialized object rather than as text.
        output.writeObject(this.cTime);
        output.writeBoolean(this.isOriginToken);
        output.writeUTF(this.refreshTokenExpiresIn);
    }
}
