/*
 * Decodes the claims segment of a dot-separated token into a JSON object once, in the constructor,
 * and every getter reads from that stored object. String getters throw JSONException when a claim
 * is absent, while the list getters return an empty list instead.
 */
package br.com.lanlelio.smartcanvas.models.user;

import android.util.Base64;

import br.com.lanlelio.smartcanvas.models.cards.Person;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthUser implements Serializable {
    private static final long serialVersionUID = 5472947620434250315L;
    private final JSONObject mUserAuthentication;

    public AuthUser(String authToken) throws JSONException {
        // split takes a regex, so the dot is escaped; a token with no dot leaves split[1] out of
        // range and throws ArrayIndexOutOfBoundsException rather than JSONException.
        String[] split = authToken.split("\\.");
        // Flag 0 is Base64.DEFAULT; the decoded bytes become text in the platform default charset.
        this.mUserAuthentication = new JSONObject(new String(Base64.decode(split[1], 0)));
    }

    public JSONObject getUserAuthentication() throws Exception {
        return this.mUserAuthentication;
    }

    public String getPersonId() throws Exception {
        return this.mUserAuthentication.getString("personId");
    }

    public String getTokenType() throws Exception {
        return this.mUserAuthentication.getString("tokenType");
    }

    public String getDomain() throws Exception {
        return this.mUserAuthentication.getString("iss");
    }

    public List<String> getScopes() throws Exception {
        List<String> list = new ArrayList<>();
        // optJSONArray yields null when the key is missing or is not an array, which produces an
        // empty list.
        JSONArray jsonArray = this.mUserAuthentication.optJSONArray("scopes");

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getString(i));
            }
        }

        return list;
    }

    /**
     * Gets the user tags from jwt token
     *
     * @return user tags
     */
    public List<String> getTags() throws Exception {
        List<String> list = new ArrayList<>();
        JSONArray jsonArray = this.mUserAuthentication.optJSONArray("tags");

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getString(i));
            }
        }

        return list;
    }

    /**
     * Gets the user default tag from jwt token (first array item)
     *
     * @return user default tag as string
     */
    public String getDefaultTag() throws Exception {
        // For tags ["a","b"] this yields "a"; a missing tags claim or an empty array yields null.
        List<String> tags = this.getTags();
        return (tags != null) && (!tags.isEmpty()) ? tags.get(0) : null;
    }

    /**
     * An untagged user passes null straight to getTrackByName.
     */
    public Person.PersonTrack getDefaultTrack() throws Exception {
        return Person.PersonTrack.getTrackByName(this.getDefaultTag());
    }
}
