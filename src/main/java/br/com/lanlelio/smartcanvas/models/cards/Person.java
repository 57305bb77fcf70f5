/*
 * Models a person content block on a card. It fills the name, title, company, contact fields,
 * skills and tracks from a JSON object, and exposes them through the person-block accessors that
 * build display strings and image URLs. The String and card-only constructors parse their input or
 * pass null, then delegate to the JSON constructor; a null object leaves every field null.
 * parsePersonFromCoCastWS is a separate loader that fills the same fields from JSON with different
 * keys, and it appends to any skills and tracks already held. The track list is ordered, and its
 * first entry serves as the person's default track.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import android.content.Context;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.helpers.ImagesLoaderHelper;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentPerson;
import br.com.lanlelio.smartcanvas.utils.TextUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Person extends BlockContentPerson implements Serializable {

    private static final long serialVersionUID = 9007281274753624415L;

    /**
     * Tracks a person can be assigned to
     */
    public enum PersonTrack {

        /**
         * Each constant pairs a string resource for its display name with a color resource. Names
         * are resolved through Android resources at run time, so matching by name depends on the
         * strings of the current configuration.
         */
        GOOGLER(R.string.track_googler, R.color.track_googler_color),
        APPS(R.string.track_apps, R.color.track_apps_color),
        MAPS(R.string.track_maps, R.color.track_maps_color),
        CLOUD(R.string.track_cloud, R.color.track_cloud_color),
        DEVICES(R.string.track_devices, R.color.track_devices_color)
        ;

        private final int mNameRes;
        private final int mColorRes;

        /**
         * Constructor
         * @param nameRes
         * @param colorRes
         */
        PersonTrack(int nameRes, int colorRes) {
            this.mNameRes = nameRes;
            this.mColorRes = colorRes;
        }

        /**
         * @param trackStr
         * @return {@link Person.PersonTrack}
         */
        public static PersonTrack getTrackByName(String trackStr) {
            // Matches by comparing the display name, resolved through the app context, with the
            // given text exactly and case-sensitively. Returns null when no constant matches or
            // when trackStr is null, and addTrack drops that null.
            for (PersonTrack track : PersonTrack.values()) {
                if (track.getName(AppHelper.getContext()).equals(trackStr)) {
                    return track;
                }
            }
            return null;
        }

        public boolean isSearchable() {
            // Only GOOGLER is excluded from search; every other track returns true.
            switch (this) {
                case GOOGLER:
                    return false;
                default:
                    return true;
            }
        }

        public int getColorRes() {
            return mColorRes;
        }

        /**
         * @param context
         * @return int
         */
        public int getColor(Context context) {
            // Resolves the color through the given context on each call; getColorRes returns just
            // the resource id without a lookup.
            return context.getResources().getColor(mColorRes);
        }

        /**
         * @return int
         */
        public int getNameRes() {
            return mNameRes;
        }

        /**
         * @param context
         * @return String
         */
        public String getName(Context context) {
            return context.getResources().getString(mNameRes);
        }
    }

    private	String			mName;
    private String			mTitle;
    private String			mCompany;
    private String			mEmail;
    private String			mPhone;
    private String			mLocation;
    private String          mImageUrl;
    private String          mCoverImageUrl;
    /**
     * Created lazily by addSkill, so it stays null until the first addSkill call; getPersonSkills
     * treats null as an empty string.
     */
    private List<String>	mSkills;
    /**
     * Ordered list created lazily by addTrack or addTracks; index 0 is the track returned by
     * getDefaultTrack.
     */
    private List<PersonTrack> mTracks;

    /**
     * Constructor
     * @param card
     * @throws Exception
     */
    public Person(Card card) throws Exception {
        this(card, (JSONObject) null);
    }

    /**
     * Constructor
     * @param card
     * @param personJsonStr
     * @throws Exception
     */
    public Person(Card card, String personJsonStr) throws Exception {
        // A null string becomes a null JSON object, so no field is parsed; malformed text makes
        // the JSONObject constructor throw.
        this(card, (personJsonStr != null) ? new JSONObject(personJsonStr) : (JSONObject) null);
    }

    /**
     * Constructor
     * @param personJson
     * @throws Exception
     */
    public Person(Card card, JSONObject personJson) throws Exception {
        super(card, personJson);

        if (personJson != null) {
            // Each key is read only when it is present and non-null, since isNull is true both for
            // a missing key and for JSON null; absent fields keep their defaults.
            if (!personJson.isNull("personName")) {
                // The name has its whitespace normalized and is then fully capitalized with space
                // and apostrophe as word breaks, so "AB C'D" becomes "Ab C'D".
                this.setName(WordUtils.capitalizeFully(TextUtils.normalizeWhitespace(personJson.getString("personName")), ' ', '\''));
            }
            if (!personJson.isNull("personTitle")) {
                this.setTitle(TextUtils.normalizeWhitespace(personJson.getString("personTitle")));
            }
            if (!personJson.isNull("companyName")) {
                this.setCompany(TextUtils.normalizeWhitespace(personJson.getString("companyName")));
            }
            if (!personJson.isNull("personCoverImageUrl")) {
                this.setCoverImageUrl(personJson.getString("personCoverImageUrl"));
            }
            if (!personJson.isNull("personImageUrl")) {
                this.setImageUrl(personJson.getString("personImageUrl"));
            }
            if (!personJson.isNull("email")) {
                this.setEmail(personJson.getString("email"));
            }
            if (!personJson.isNull("phone")) {
                this.setPhone(personJson.getString("phone"));
            }
            // Read after "phone", so when both keys are present the mobile number overwrites the
            // other in the single phone field.
            if (!personJson.isNull("mobilePhone")) {
                this.setPhone(personJson.getString("mobilePhone"));
            }
            if (!personJson.isNull("skills")) {
                JSONArray skillsJson = personJson.getJSONArray("skills");
                for (int i = 0; i < skillsJson.length(); i++) {
                    this.addSkill(skillsJson.getString(i));
                }
            }
            // Tags are mapped to tracks by display name; a tag that matches no track yields null
            // and is skipped by addTrack.
            if (!personJson.isNull("tags")) {
                JSONArray tagsJson = personJson.getJSONArray("tags");
                for (int i = 0; i < tagsJson.length(); i++) {
                    this.addTrack(Person.PersonTrack.getTrackByName(tagsJson.getString(i)));
                }
            }
        }
    }

    /**
     * @param personJson
     * @return {@link Person}
     * @throws Exception
     */
    public Person parsePersonFromCoCastWS(JSONObject personJson) throws Exception {
        // Email and displayName are required: getString throws JSONException if either is missing,
        // while the optString fields fall back to an empty string. This name is stored as given,
        // without the normalization and capitalization the constructor applies.
        this.setEmail(personJson.getString("email"));
        this.setName(personJson.getString("displayName"));
        this.setTitle(personJson.optString("position"));
        this.setImageUrl(personJson.optString("imageURL"));
        this.setCoverImageUrl(personJson.optString("backgroundImageURL"));
        this.setCompany(personJson.optString("companyName"));

        // The first tag is the track, the remaining ones are skills
        JSONArray tagsJson = personJson.getJSONArray("tags");
        for (int i = 0; i < tagsJson.length(); i++) {
            if (!tagsJson.isNull(i)) {
                if (i == 0) {
                    this.addTrack(Person.PersonTrack.getTrackByName(tagsJson.getString(i)));
                } else {
                    this.addSkill(tagsJson.getString(i));
                }
            }
        }
        // Returns this same instance so the call can be chained after construction.
        return this;
    }

    /**
     * @param size
     * @return String
     */
    @Override
    public String getPersonPhotoUrl(int size) {
        // Returns null when no image URL is set. Otherwise it adds a size option through
        // ImagesLoaderHelper; for example, size 96 adds "sz=96" to the stored URL.
        return (StringUtils.isBlank(mImageUrl) ?
                null : ImagesLoaderHelper.addUrlOptions(mImageUrl, String.format("sz=%d", size)));
    }

    /**
     * @return String
     */
    @Override
    public String getPersonCoverUrl() {
        // Unlike the photo URL, a missing cover yields an empty string rather than null. Otherwise
        // the options "k" and a width from the current screen are added, for example "w1080" on a
        // screen 1080 pixels wide.
        return (StringUtils.isBlank(mCoverImageUrl) ?
                "" : ImagesLoaderHelper.addUrlOptions(mCoverImageUrl, "k",
                String.format("w%d", WindowUtils.getCurrent().getScreenWidth())));
    }

    /**
     * @return String
     */
    @Override
    public String getPersonName() {
        return mName;
    }

    /**
     * @param separator
     * @return String
     */
    @Override
    public String getPersonTitleAndCompany(String separator) {
        // Blank means null, empty or whitespace only. If both are blank the result is null, and if
        // one is blank the other is returned unchanged. Only when both are present are they joined
        // with the separator and normalized, so "Engineer" and "Lab" with ", " give "Engineer,
        // Lab".
        return (StringUtils.isBlank(mTitle) && StringUtils.isBlank(mCompany) ? null :
                (!StringUtils.isBlank(mTitle) && StringUtils.isBlank(mCompany) ? mTitle :
                        (StringUtils.isBlank(mTitle) && !StringUtils.isBlank(mCompany) ? mCompany :
                                TextUtils.normalizeWhitespace(StringUtils.join(new String[]{mTitle, mCompany}, separator)))));
    }

    /**
     * @return String
     */
    @Override
    public String getPersonPhone() {
        return getPhone();
    }

    /**
     * @return String
     */
    @Override
    public String getPersonEmail() {
        return getEmail();
    }

    /**
     * @return String
     */
    @Override
    public String getPersonLocation() {
        // Neither JSON loader here reads a location, so it is set only through setLocation.
        return getLocation();
    }

    @Override
    public String getPersonSkills() {
        // Joins the skills in insertion order with ", ", so ["Java", "Go"] gives "Java, Go". An
        // unset list and an empty list both give an empty string.
        return (mSkills != null ? StringUtils.join(mSkills, ", ") : "");
    }

    /**
     * @see BlockContent#getContentBlockType()
     */
    @Override
    public BlockContent.BlockContentType getContentBlockType() {
        return BlockContent.BlockContentType.Person;
    }

    /**
     * @see BlockContent#toPostCardJson()
     * @return {@link JSONObject}
     * @throws Exception
     */
    @Override
    public JSONObject toPostCardJson() throws Exception {
        throw new NotImplementedException(String.format("Content Type '%s' Not Supported!",
                getContentBlockType().getId()));
    }

    /**
     * @return the company
     */
    public String getCompany() {
        return mCompany;
    }

    /**
     * @param company
     *            the company to set
     */
    public void setCompany(String company) {
        this.mCompany = company;
    }

    /**
     * @return the coverImageUrl
     */
    public String getCoverImageUrl() {
        return mCoverImageUrl;
    }

    /**
     * @param coverImageUrl
     *            the coverImageUrl to set
     */
    public void setCoverImageUrl(String coverImageUrl) {
        this.mCoverImageUrl = coverImageUrl;
    }

    /**
     * @return the imageUrl
     */
    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * @param imageUrl
     *            the imageUrl to set
     */
    public void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    /**
     * @return the name
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title
     *            the title to set
     */
    public void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * @param email
     *            the email to set
     */
    public void setEmail(String email) {
        this.mEmail = email;
    }

    /**
     * @return the location
     */
    public String getLocation() {
        return mLocation;
    }

    /**
     * @param location
     *            the location to set
     */
    public void setLocation(String location) {
        this.mLocation = location;
    }

    /**
     * @return the phone
     */
    public String getPhone() {
        return mPhone;
    }

    /**
     * @param phone
     *            the phone to set
     */
    public void setPhone(String phone) {
        this.mPhone = phone;
    }

    /**
     * @return the skills
     */
    public List<String> getSkills() {
        return mSkills;
    }

    /**
     * @param skills
     *            the skills to set
     */
    public void setSkills(List<String> skills) {
        this.mSkills = skills;
    }

    /**
     * The list is created on the first call even when skill is null, so from then on getSkills
     * returns an empty list instead of null. Null skills are not stored, and duplicates are kept.
     */
    public void addSkill(String skill) {
        if (mSkills == null) {
            mSkills = new ArrayList<String>();
        }
        if (skill != null) mSkills.add(skill);
    }

    /**
     * @return the tracks
     */
    public List<PersonTrack> getTracks() {
        return mTracks;
    }

    /**
     * @param tracks
     *            the tracks to set
     */
    public void setTracks(List<PersonTrack> tracks) {
        this.mTracks = tracks;
    }

    /**
     * Uses the same lazy creation as addSkill. Null tracks are dropped but duplicates are kept, so
     * one track can appear twice.
     */
    public void addTrack(PersonTrack track) {
        if (mTracks == null) {
            mTracks = new ArrayList<PersonTrack>();
        }
        if (track != null) mTracks.add(track);
    }

    public void removeTrack(PersonTrack track) {
        if (mTracks != null) {
            // List.remove drops only the first occurrence of the track.
            mTracks.remove(track);
        }
    }

    public void addTracks(List<PersonTrack> tracks) {
        if (mTracks == null) {
            mTracks = new ArrayList<PersonTrack>();
        }
        // Appends every element of the given list, including any nulls, whereas addTrack filters
        // nulls out.
        mTracks.addAll(tracks);
    }

    public void removeTracks(List<PersonTrack> tracks) {
        if (mTracks != null) {
            // removeAll removes every occurrence of each given track.
            mTracks.removeAll(tracks);
        }
    }

    public void clearTracks() {
        if (mTracks != null) {
            // Empties the list but leaves it non-null.
            mTracks.clear();
        }
    }

    public PersonTrack getDefaultTrack() {
        // Returns the first track added, or null when there are none.
        if (mTracks != null && !mTracks.isEmpty()) {
            return mTracks.get(0);
        }
        return null;
    }

    /**
     * @return false when there is no name or it matches one of the configured entries
     */
    public boolean isValidName() {
        // Compares the name case-insensitively with every entry of ConstantsHelper.tags. A null
        // name, or one equal to any entry, is invalid; an empty name that is not in the list
        // counts as valid.
        if (mName != null) {
            for (String tag : ConstantsHelper.tags) {
                if (StringUtils.equalsIgnoreCase(mName, tag)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
