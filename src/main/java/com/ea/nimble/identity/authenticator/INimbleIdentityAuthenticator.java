/*
 * Declares the contract that identity authenticators implement: login and logout, state, user, PID
 * and persona lookups, and refresh calls that report back through
 * INimbleIdentityAuthenticatorCallback. It also holds the shared authenticator names and
 * notification names.
 */
package com.ea.nimble.identity.authenticator;

import com.ea.nimble.identity.INimbleIdentityApiCallback;
import com.ea.nimble.identity.dataobject.NimbleIdentityPersona;
import com.ea.nimble.identity.dataobject.NimbleIdentityPidInfo;
import com.ea.nimble.identity.dataobject.NimbleIdentityUserInfo;

import java.util.List;

public interface INimbleIdentityAuthenticator {


	// -- Constants -------------------------------------------------------
	static final String AUTHENTICATOR_COMPONENT_PREFIX                   = "com.ea.nimble.identity.authenticator";
	/**
	 * Short authenticator names; AuthenticatorOrigin joins one to the prefix with a dot to form
	 * its component id.
	 */
	static final String NIMBLE_AUTHENTICATOR_FACEBOOK                    = "facebook";
	static final String NIMBLE_AUTHENTICATOR_ANONYMOUS                   = "anonymous";
	static final String NIMBLE_AUTHENTICATOR_ORIGIN                      = "origin";

	/**
	 * Notification names as broadcast strings; listeners must use these exact values, including
	 * their spelling.
	 */
	public static final String NIMBLE_NOTIFICATION_IDENTITY_AUTHENTICATION_UPDATE       = "nimble.noitification.identity.authentication.update";
	public static final String  NIMBLE_NOTIFICATION_IDENTITY_PID_INFO_UPDATE            = "nimble.noitification.identity.authenticator.pid.info.update";
	public static final String  NIMBLE_NOTIFICATION_IDENTITY_PERSONA_INFO_UPDATE       = "nimble.noitification.identity.authenticator.persona.info.update";

	/**
	 * Values reported by getState.
	 */
	public static enum NimbleIdentityAuthenticationState {
		NIMBLE_IDENTITY_AUTHENTICATION_NONE,                    // authentication is in off state
		NIMBLE_IDENTITY_AUTHENTICATION_IN_PROGRESS,             // authentication is in progress
		NIMBLE_IDENTITY_AUTHENTICATION_SUCCESS,                 // authentication is success, token works fine.
		NIMBLE_IDENTITY_AUTHENTICATION_OFFLINE,
		NIMBLE_IDENTITY_AUTHENTICATION_REFRESH_TOKEN_EXPIRED,
	}

	// -- Methods ---------------------------------------------------------
	String getAuthenticatorId();
	NimbleIdentityAuthenticationState getState();
	NimbleIdentityUserInfo getUserInfo();
	NimbleIdentityPidInfo getPidInfo();
	List<NimbleIdentityPersona> getPersonas();
	/**
	 * Two overloads look up a persona within a namespace, one by persona name and one by numeric
	 * persona id.
	 */
	NimbleIdentityPersona getPersonaByNamespace(final String personaNamespace, final String personaName);
	NimbleIdentityPersona getPersonaByNamespace(String personaNamespace, long personaId);

	/**
	 * In AuthenticatorOrigin, the callback receives an error immediately when a session is already
	 * open, and later errors go through closeLoginWithError.
	 */
	void login(NimbleIdentityLoginParams params, INimbleIdentityAuthenticatorCallback callback);
	void logout();
	void requestAuthCode(String serverClientId, String scope, INimbleIdentityApiCallback callback);
	void refreshUserInfo(INimbleIdentityAuthenticatorCallback callback);
	void refreshPidInfo(INimbleIdentityAuthenticatorCallback callback);
	void refreshPersonas(INimbleIdentityAuthenticatorCallback callback);
}
