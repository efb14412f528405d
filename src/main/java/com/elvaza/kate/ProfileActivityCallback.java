/*
 * Lets the profile host hear of avatar changes and refreshed user data.
 */
package com.elvaza.kate;

import com.elvaza.kate.api.User;

public interface ProfileActivityCallback {
    void onAvatarChanged();
    void onUserRefreshed(User user);
}
