/*
 * A serializable set of user fields filled in through setters; it has no getters of its own, and
 * any field may stay null.
 */
package com.ea.nimble.identity.dataobject;

import java.io.Serializable;

/**
 * What is known of the logged-in user, gathered from the account, personas and Facebook; stored
 * in persistence for offline use.
 */
public class NimbleIdentityUserInfo implements Serializable {
    /**
     * Fixed at 1, so stored objects keep loading as long as the fields stay compatible; changing a
     * field's type breaks reading data saved earlier.
     */
    private static final long serialVersionUID = 1L;

    private String nucleusId;
    private String dateOfBirth;
    private String email;
    private String displayName;
    private String userName;
    private String fName;
    private String lName;
    private String avatarUri;

    public void setNucleusId(String nucleusId) {
        this.nucleusId = nucleusId;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setfName(String fName) {
        this.fName = fName;
    }

    public void setlName(String lName) {
        this.lName = lName;
    }

    public void setAvatarUri(String avatarUri) {
        this.avatarUri = avatarUri;
    }
}
