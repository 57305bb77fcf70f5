/*
 * Represents the signed-in account: profile fields copied from the Google Plus API, the
 * server-issued auth and refresh tokens, and the push token. Role and identity checks are derived
 * on demand by parsing the auth token into an AuthUser through a static cache shared by all
 * instances, so each distinct token string is decoded once. Most of these checks catch exceptions
 * and fall back to false or null, so a missing or malformed token does not throw from them.
 * Persistence goes through save and UserManager.
 */
package br.com.lanlelio.smartcanvas.models.user;

import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.utils.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.common.base.Charsets;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.hash.Hashing;

import java.io.Serializable;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {
    /**
     * Keyed by the raw auth token string; the loader builds an AuthUser, and any loader failure
     * reaches callers wrapped by the cache's get.
     */
    private static final LoadingCache<String, AuthUser> sAuthUserCache = CacheBuilder.newBuilder()
            .build(
                    new CacheLoader<String, AuthUser>() {
                        @Override
                        @SuppressWarnings("NullableProblems")
                        public AuthUser load(String AuthToken) throws Exception {
                            return new AuthUser(AuthToken);
                        }
                    }
            );

    private String mName;
    private String mEmail;
    private String mCover;
    private String mPhotoUrl;
    private String mAuthToken;
    private String mRefreshToken;
    private String mGPlusProfile;
    private String mGCMToken;
    private String mFirstName;
    private String mLastName;
    private String mGender;
    private String mBirthday;

    public User() {
    }

    /**
     * Any exception from the API calls or from reading the person is rethrown as LoginException
     * carrying only the original message.
     */
    public User(GoogleApiClient apiClient) throws LoginException {
        try {
            String email = Plus.AccountApi.getAccountName(apiClient);
            setEmail(email);
            Person person = Plus.PeopleApi.getCurrentPerson(apiClient);
            parseGooglePerson(person);
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
    }

    /**
     * Absent keys and explicit JSON nulls are both skipped, leaving the field null, which keeps
     * isLogged false.
     */
    public User(JSONObject userToken) throws JSONException {
        if (userToken.has("authToken") && !userToken.isNull("authToken")) {
            this.setAuthToken(userToken.getString("authToken"));
        }

        if (userToken.has("refreshToken") && !userToken.isNull("refreshToken")) {
            this.setRefreshToken(userToken.getString("refreshToken"));
        }
    }

    /**
     * A null person leaves every profile field untouched, so after updateUserWithGoogle older
     * values survive. Otherwise the name parts, gender and birthday always end up non-null, with
     * an empty string when the profile lacks them.
     */
    private void parseGooglePerson(Person person) throws Exception {
        if (person != null) {
            this.setName(person.getDisplayName());
            this.setPhotoUrl(person.getImage().getUrl());
            this.setCover(person.getCover());

            this.setGPlusProfile(person.getUrl());

            if (person.hasName()) {
                Person.Name n = person.getName();
                mFirstName = n.hasGivenName() ? n.getGivenName() : "";
                mLastName = n.hasFamilyName() ? n.getFamilyName() : "";
            } else {
                mFirstName = "";
                mLastName = "";
            }

            if (person.hasGender()) {
                int genderId = person.getGender();
                // Known codes map to "male" or "female"; any other code present on the profile
                // becomes "other", while an absent gender is stored as "".
                switch (genderId) {
                    case Person.Gender.MALE:
                        mGender = "male";
                        break;
                    case Person.Gender.FEMALE:
                        mGender = "female";
                        break;
                    default:
                        mGender = "other";
                        break;
                }
            } else {
                mGender = "";
            }

            // Dashes are removed, so a value shaped YYYY-MM-DD becomes YYYYMMDD.
            mBirthday = person.hasBirthday() ? StringUtils.replace(person.getBirthday(), "-", "") : "";
        }
    }

    /**
     * Runs the same steps as the GoogleApiClient constructor, but on this instance so its tokens
     * are kept; returns this for chaining.
     */
    public User updateUserWithGoogle(GoogleApiClient apiClient) throws LoginException {
        try {
            String email = Plus.AccountApi.getAccountName(apiClient);
            setEmail(email);
            Person person = Plus.PeopleApi.getCurrentPerson(apiClient);
            parseGooglePerson(person);
            return this;
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
    }

    /**
     * Only keys present with non-null values overwrite, so a response carrying just a new
     * authToken keeps the old refresh token.
     */
    public User updateUserToken(JSONObject userToken) throws JSONException {
        if (userToken.has("authToken") && !userToken.isNull("authToken")) {
            this.setAuthToken(userToken.getString("authToken"));
        }

        if (userToken.has("refreshToken") && !userToken.isNull("refreshToken")) {
            this.setRefreshToken(userToken.getString("refreshToken"));
        }

        return this;
    }

    /**
     * Requires both tokens; a user built from a payload with only authToken is not logged in.
     */
    public boolean isLogged() {
        return this.mAuthToken != null && this.mRefreshToken != null;
    }

    public boolean isAnonymous() {
        return this.mName == null && this.mEmail == null && this.mPhotoUrl == null;
    }

    /**
     * With no auth token the cache lookup throws; that and any parse failure are printed and yield
     * false.
     */
    public boolean isPublisher() {
        boolean isPublisher = false;
        try {
            List<String> scopes = (getAuthUser().getScopes());

            isPublisher = scopes.contains("PUBLISHER");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return isPublisher;
    }

    public boolean isModerator() {
        boolean isModerator = false;
        try {
            List<String> scopes = (getAuthUser().getScopes());
            isModerator = scopes.contains("MODERATOR");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return isModerator;
    }

    /**
     * True only when getTrackByName returns a track for the first tag; any exception is printed
     * and yields false.
     */
    public boolean isAttendee() {
        boolean isAttendee = false;
        try {
            String userTagStr = getAuthUser().getDefaultTag();
            br.com.lanlelio.smartcanvas.models.cards.Person.PersonTrack personTrack = br.com.lanlelio.smartcanvas.models.cards.Person.PersonTrack.getTrackByName(userTagStr);
            if (personTrack != null) {
                return true;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return isAttendee;
    }

    /**
     * Returns null, not an empty list, when the token cannot be read; an empty list means the
     * token has no scopes claim.
     */
    public List<String> getScopes() {
        List<String> scopes = null;
        try {
            scopes = getAuthUser().getScopes();
        } catch (Exception e) {
        }
        return scopes;
    }

    /**
     * Null when the token is unreadable, the claim is missing, or its text is not a decimal long.
     */
    public Long getPersonId() {
        Long personId = null;
        try {
            personId = Long.valueOf(getAuthUser().getPersonId());
        } catch (Exception e) {
        }
        return personId;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public void setAuthToken(String authToken) {
        this.mAuthToken = authToken;
    }

    /**
     * Throws when mAuthToken is null, since the cache rejects null keys; a token already parsed
     * returns the same cached AuthUser.
     */
    public AuthUser getAuthUser() throws Exception {
        return sAuthUserCache.get(this.mAuthToken);
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getGPlusProfile() {
        return mGPlusProfile;
    }

    public void setGPlusProfile(String mGPlusProfile) {
        this.mGPlusProfile = mGPlusProfile;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getCover() {
        return mCover;
    }

    public void setCover(String cover) {
        this.mCover = cover;
    }

    /**
     * Used for profile import; an exception such as a null cover or cover photo is caught and
     * stores null.
     */
    private void setCover(Person.Cover cover) {
        try {
            this.mCover = cover.getCoverPhoto().getUrl();
        } catch (Exception e) {
            this.mCover = null;
        }
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.mPhotoUrl = photoUrl;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.mRefreshToken = refreshToken;
    }

    public String getGCMToken() {
        return mGCMToken;
    }

    public void setGCMToken(String mGCMToken) {
        this.mGCMToken = mGCMToken;
    }

    /**
     * Falls back to the email only when the name is null; an empty name is returned as is.
     */
    public String getDisplayName() {
        return StringUtils.defaultString(this.getName(), this.getEmail());
    }

    public String getMnemonic() {
        return TextUtils.slugify(this.mEmail);
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getGender() {
        return mGender;
    }

    public String getBirthday() {
        return mBirthday;
    }

    /**
     * Prefers the lowercase hex MD5 of the email, 32 characters. A blank email such as "  " falls
     * back to the token's personId, and if that fails the result stays "".
     */
    public String getTrackID() {
        String trackId = "";
        if (!StringUtils.isBlank(this.mEmail)) {
            trackId = Hashing.md5().hashString(this.mEmail, Charsets.UTF_8).toString();
        } else {
            try{
                trackId = getAuthUser().getPersonId();
            } catch (Exception e){}
        }
        return trackId;
    }

    /**
     * Setters change only the in-memory object; storing it goes through this call.
     */
    public void save(UserManager manager) {
        manager.setUser(this);
    }
}
