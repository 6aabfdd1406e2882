/*
 * Holds a username for Firebase; @IgnoreExtraProperties lets records that have additional keys
 * still load.
 */
package com.belmelio.epilepsyjournal.firebase_models;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class UserModel {

    public String username;

    public UserModel() {
    }

    public UserModel(String username) {
        this.username = username;
    }

}
