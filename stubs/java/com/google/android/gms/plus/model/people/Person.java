// Stand-in for com.google.android.gms.plus.model.people.Person (Google Play services, not served by
// any registry): the profile of the signed-in device account. The display name is the account's
// e-mail unless the account's user data gives one; the other fields come from the account's user
// data ("displayName", "givenName", "familyName", "gender" = male/female/other, "birthday"
// yyyy-MM-dd, "imageUrl", "coverPhotoUrl", "url") and are absent when it has none.
package com.google.android.gms.plus.model.people;

import android.accounts.Account;
import android.accounts.AccountManager;

/**
 * Built once from the signed-in account's user data through a public constructor, whereas in Play
 * services Person is an interface filled from the Google+ profile; each getter returns the value
 * read at construction, and a missing or unreadable key leaves that field null.
 */
public class Person {

    public static final class Gender {
        public static final int MALE = 0;
        public static final int FEMALE = 1;
        public static final int OTHER = 2;
    }

    private final String displayName;
    private final Name name;
    private final Image image;
    private final Cover cover;
    private final String url;
    private final String gender;
    private final String birthday;

    public Person(AccountManager accountManager, Account account) {
        String given = userData(accountManager, account, "givenName");
        String family = userData(accountManager, account, "familyName");
        String shown = userData(accountManager, account, "displayName");
        String coverUrl = userData(accountManager, account, "coverPhotoUrl");
        displayName = shown != null ? shown : account.name;
        name = given != null || family != null ? new Name(given, family) : null;
        image = new Image(userData(accountManager, account, "imageUrl"));
        cover = coverUrl != null ? new Cover(new Cover.CoverPhoto(coverUrl)) : null;
        url = userData(accountManager, account, "url");
        gender = userData(accountManager, account, "gender");
        birthday = userData(accountManager, account, "birthday");
    }

    /** Another app's account data may be unreadable (SecurityException): that field is then absent. */
    private static String userData(AccountManager accountManager, Account account, String key) {
        try {
            return accountManager.getUserData(account, key);
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public Image getImage() {
        return image;
    }

    public Cover getCover() {
        return cover;
    }

    public String getUrl() {
        return url;
    }

    public boolean hasName() {
        return name != null;
    }

    public Name getName() {
        return name;
    }

    public boolean hasGender() {
        return gender != null;
    }

    public int getGender() {
        if ("male".equalsIgnoreCase(gender)) {
            return Gender.MALE;
        }
        return "female".equalsIgnoreCase(gender) ? Gender.FEMALE : Gender.OTHER;
    }

    public boolean hasBirthday() {
        return birthday != null;
    }

    public String getBirthday() {
        return birthday;
    }

    public static class Name {
        private final String givenName;
        private final String familyName;

        Name(String givenName, String familyName) {
            this.givenName = givenName;
            this.familyName = familyName;
        }

        public boolean hasGivenName() {
            return givenName != null;
        }

        public String getGivenName() {
            return givenName;
        }

        public boolean hasFamilyName() {
            return familyName != null;
        }

        public String getFamilyName() {
            return familyName;
        }
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Cover {
        private final CoverPhoto coverPhoto;

        Cover(CoverPhoto coverPhoto) {
            this.coverPhoto = coverPhoto;
        }

        public CoverPhoto getCoverPhoto() {
            return coverPhoto;
        }

        public static class CoverPhoto {
            private final String url;

            CoverPhoto(String url) {
                this.url = url;
            }

            public String getUrl() {
                return url;
            }
        }
    }
}
