package com.lansarix.api;

/**
 * Class provided to configure the Origin bootstrap JavaScript and mechanics given specific
 * operating parameters.
 */
public class OriginConfiguration {

    private static final String DEFAULT_APPLICATION_LOADER_URL = "https://oms.lansarix.com/loader/mobile/android/";
    private static final String DEFAULT_BOOTSTRAP_URL = "file:///android_asset/bootstrap.html";
    private static final String DEFAULT_SERVER_ENDPOINT_URL = "https://oms.lansarix.com/api/js/";
    private static final boolean DEFAULT_CREATE_DISCO_IMG = true;
    private static final boolean DEFAULT_FORCE_FACEBOOK_LEGACY_LOGIN = false;
    private static final boolean DEFAULT_USE_FRICTIONLESS_FB_DIALOGS = true;
    /**
     * An empty id stands for the default application id.
     */
    private static final String DEFAULT_APP_ID = "";
    /**
     * Off by default. Enabling it accepts any server certificate.
     */
    private static final boolean DEFAULT_ALLOW_ANY_SSL_CERTIFICATE = false;

    private String appId = DEFAULT_APP_ID;
    private String bootstrapUrl = DEFAULT_BOOTSTRAP_URL;
    private String applicationLoaderUrl = DEFAULT_APPLICATION_LOADER_URL;
    private String serverEndpointUrl = DEFAULT_SERVER_ENDPOINT_URL;
    private boolean forceFacebookLegacyLogin = DEFAULT_FORCE_FACEBOOK_LEGACY_LOGIN;
    private boolean creationOfDiscoveryStripImageOnTransitionDesired = DEFAULT_CREATE_DISCO_IMG;
    private boolean useFrictionless = DEFAULT_USE_FRICTIONLESS_FB_DIALOGS;
    private boolean allowAnySslCertificate = DEFAULT_ALLOW_ANY_SSL_CERTIFICATE;

    /**
     * Construct for normal usage
     */
    public OriginConfiguration() {
    }

    /**
     * Copy the settings from another instance, providing a non-null param.  The frictionless dialog
     * and SSL certificate settings are not copied.
     *
     * @param originalConfiguration configuration being copied
     */
    public OriginConfiguration(OriginConfiguration originalConfiguration) {
       // A null source leaves every field at its default.
       if ( originalConfiguration != null ) {
           appId = originalConfiguration.appId;
           bootstrapUrl = originalConfiguration.bootstrapUrl;
           applicationLoaderUrl = originalConfiguration.applicationLoaderUrl;
           serverEndpointUrl = originalConfiguration.serverEndpointUrl;
           forceFacebookLegacyLogin = originalConfiguration.forceFacebookLegacyLogin;
           // The frictionless and certificate settings keep their defaults here rather than the
           // source's values.
           creationOfDiscoveryStripImageOnTransitionDesired = originalConfiguration.creationOfDiscoveryStripImageOnTransitionDesired;
       }
    }

    /**
     * Set the Origin App ID used during authentication
     * @param applicationId String Application Id, can be null to represent the default Origin Application ID
     * @return this instance of configuration, enabling call chaining
     */
    public OriginConfiguration setApplicationId( final String applicationId ) {
        // Passing null restores the default instead of storing null, so the getter never returns
        // null.
        this.appId = defaultableValue( applicationId, DEFAULT_APP_ID );
        return this;
    }

    /**
     * Retrieve the set application ID
     * @return id of the application
     */
    public String getApplicationId() {
        return appId;
    }

    /**
     * Set the bootstrap HTML file to be used to initialise the Origin library.
     *
     * @param bootstrapUrl String bootstrap HTML URL or null to represent the default Origin Android URL.
     * @return this instance of configuration, enabling call chaining
     */
    public OriginConfiguration setBootstrapUrl( final String bootstrapUrl ) {
        this.bootstrapUrl = defaultableValue( bootstrapUrl, DEFAULT_BOOTSTRAP_URL );
        return this;
    }

    /**
     * Retrieve the bootstrap HTML file URL to be used to initialise the Origin library.
     *
     * @return URL used by the library to initialise the JavaScript
     */
    public String getBootstrapUrl() {
        return bootstrapUrl;
    }

    /**
     * Set the URL to use to load the application loader.
     *
     * @param applicationLoaderUrl URL to load the application loader, or null for the default
     * @return this instance of configuration, enabling call chaining
     */
    public OriginConfiguration setApplicationLoaderUrl( final String applicationLoaderUrl ) {
        this.applicationLoaderUrl = defaultableValue( applicationLoaderUrl, DEFAULT_APPLICATION_LOADER_URL );
        return this;
    }

    /**
     * Retrieve the URL used to load the application loader.
     *
     * @return URL being used to load the application loader
     */
    public String getApplicationLoaderUrl() {
        return this.applicationLoaderUrl;
    }


    /**
     * Set a URL for the Server endpoint to be used when setting up Origin, the URL should start with protocol
     * in use then host or IP address then endpoint context.
     *
     * @param serverEndpointUrl String server endpoint being used, or null for the default
     * @return this instance of configuration, enabling call chaining
     */
    public OriginConfiguration setServerEndpointUrl( final String serverEndpointUrl ) {
        this.serverEndpointUrl = defaultableValue( serverEndpointUrl, DEFAULT_SERVER_ENDPOINT_URL );
        return this;
    }

    /**
     * Retrieve the server endpoint URL set in the configuration
     * @return server endpoint URL being used.
     */
    public String getServerEndpointUrl() {
        return serverEndpointUrl;
    }

    /**
     * Determine whether Origin will attempt to use the legacy Facebook login mechanism which
     * loads the Facebook login JavaScript into the Origin WebView bootstrap.
     *
     * @param force true if legacy login should be forced, otherwise the default behaviour of letting
     *              Origin decide should apply.
     * @return this instance of configuration, enabling call chaining
     */
    public OriginConfiguration setForceFacebookLegacyLogin( final Boolean force ) {
        // A Boolean is taken so that null can mean reset to the default of false.
        this.forceFacebookLegacyLogin = defaultableValue( force, DEFAULT_FORCE_FACEBOOK_LEGACY_LOGIN );
        return this;
    }

    /**
     * Is the ability to force Facebook onto the Legacy login (forcing the use of JavaScript to log
     * the user in) set?
     * @return true if the setting is active, otherwise false
     */
    public boolean getForceFacebookLegacyLogin() {
        return this.forceFacebookLegacyLogin;
    }

    /**
     * Is the creation of the image to be represented in the Discovery Strip needed?
     * @param desired false if the Discovery Strip image will not be needed
     * @return this instance of configuration, enabling call chaining
     */
    public OriginConfiguration setCreationOfDiscoveryStripImageOnTransitionDesired(final Boolean desired ) {
        // Passing null restores the default of true.
        this.creationOfDiscoveryStripImageOnTransitionDesired = defaultableValue( desired, DEFAULT_CREATE_DISCO_IMG );
        return this;
    }

    /**
     * Is the creation of the image to be represented in the Discovery Strip needed?
     * @return true if the Discovery Strip image is needed, false if not
     */
    public boolean isCreationOfDiscoveryStripImageOnTransitionDesired() {
        return creationOfDiscoveryStripImageOnTransitionDesired;
    }

    /**
     * Set whether the Facebook frictionless dialog should be used.
     * @param set true if will be used, false if not
     * @return this instance of configuration, enabling call chaining
     */
    public OriginConfiguration setFrictionlessFacebookDialogUse( final boolean set ) {
        // This takes a primitive, so it cannot be reset through null as the Boolean setters can.
        useFrictionless = set;
        return this;
    }

    /**
     * Whether the Facebook frictionless dialog should be used.
     * @return true if will be used, false if not
     */
    public boolean useFrictionlessFacebookDialogs() {
        return useFrictionless;
    }

    /**
     * Set whether any SSL certificate should be allowed, this should only be done for development purposes where the
     * server being connected to has been hosted with a self signed certificate.
     *
     * @param setting true if any certificate should be accepted.
     * @return this instance of configuration, enabling call chaining
     */
    public OriginConfiguration setAnySslCertificateAllowed( final boolean setting ) {
        this.allowAnySslCertificate = setting;
        return this;
    }

    /**
     * Whether any certificate is to be accepted.
     * @return true if any certificate can be accepted otherwise false
     */
    public boolean isAnySslCertificateAllowed() {
        return this.allowAnySslCertificate;
    }

    /* ------------------------------------------------------------------------------------------ */
    /*                                                                                            */
    /*    Private utility methods                                                                 */
    /*                                                                                            */
    /* ------------------------------------------------------------------------------------------ */

    private String defaultableValue( final String proposedValue, final String defaultValue ) {
        return proposedValue != null ? proposedValue : defaultValue;
    }

    /**
     * Unboxes the value only when it is non-null, which avoids a NullPointerException.
     */
    private boolean defaultableValue( final Boolean proposedValue, final boolean defaultValue ) {
        return proposedValue != null ? proposedValue : defaultValue;
    }
}
