/*
 * Tracks the current user's like, dislike and pin flags on a card, the card's like, dislike, pin
 * and comment counters, and the ids of the user's activity records. The constructor copies
 * whichever keys the JSON has, and missing keys leave false, 0 or null. Each add or remove method
 * changes one flag and its counter together by one, and leaves the activity ids untouched.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.models.cards.base.BlockInfo;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Card user activity information
 * 
 */
public class UserActivity extends BlockInfo implements Serializable {

	private static final long serialVersionUID = 3137276783743903572L;

	private boolean				mLike;
	private boolean				mDislike;
	private boolean				mPin;

	private int				mLikeCounter;
	private int				mDislikeCounter;
	private int				mPinCounter;
	private int				mCommentsCounter;

	private String          mLikeActivityId;	// ID of the 'like' activity instance
	private String          mDislikeActivityId; // ID of the 'dislike' activity instance
	private String          mPinActivityId;		// ID of the 'pin' activity instance

	/**
	 * Constructor
	 * @param card
	 * @throws Exception
	 */
	public UserActivity(Card card) throws Exception {
		this(card, (JSONObject) null);
	}

	/**
	 * Constructor
	 * @param card
	 * @param userActivityJsonStr
	 * @throws Exception
	 */
	public UserActivity(Card card, String userActivityJsonStr) throws Exception {
		this(card, (userActivityJsonStr != null) ? new JSONObject(userActivityJsonStr) : (JSONObject) null);
	}

	/**
	 * Constructor
	 * @param card
	 * @param userActivityJson
	 * @throws Exception
	 */
	public UserActivity(Card card, JSONObject userActivityJson) throws Exception {
		super(card, userActivityJson);

		if (userActivityJson != null) {
			// Each key is read only when it is present and non-null; getBoolean and getInt throw
			// JSONException when a value cannot be converted.
			if (!userActivityJson.isNull("like")) {
				this.setLike(userActivityJson.getBoolean("like"));
			}
			if (!userActivityJson.isNull("dislike")) {
				this.setDislike(userActivityJson.getBoolean("dislike"));
			}
			if (!userActivityJson.isNull("pin")) {
				this.setPin(userActivityJson.getBoolean("pin"));
			}
			if (!userActivityJson.isNull("likeCounter")) {
				this.setLikeCounter(userActivityJson.getInt("likeCounter"));
			}
			if (!userActivityJson.isNull("dislikeCounter")) {
				this.setDislikeCounter(userActivityJson.getInt("dislikeCounter"));
			}
			if (!userActivityJson.isNull("pinCounter")) {
				this.setPinCounter(userActivityJson.getInt("pinCounter"));
			}
			// The JSON key is "commentCounter", while the field and its accessors use "Comments".
			if (!userActivityJson.isNull("commentCounter")) {
				this.setCommentsCounter(userActivityJson.getInt("commentCounter"));
			}
			// The activity ids are set only here or through their setters; the add and remove
			// methods below never change them.
			if (!userActivityJson.isNull("likeActivityId")) {
				this.setLikeActivityId(userActivityJson.getString("likeActivityId"));
			}
			if (!userActivityJson.isNull("dislikeActivityId")) {
				this.setDislikeActivityId(userActivityJson.getString("dislikeActivityId"));
			}
			if (!userActivityJson.isNull("pinActivityId")) {
				this.setPinActivityId(userActivityJson.getString("pinActivityId"));
			}
		}
	}

    /**
     * @see BlockInfo#getInfoBlockType()
     */
	@Override
	public BlockInfoType getInfoBlockType() {
		return BlockInfoType.UserActivity;
	}

    /**
     * @return boolean
     */
	public boolean isLike() {
		return mLike;
	}

	public void setLike(boolean like) {
		this.mLike = like;
	}

    /**
     * @return boolean
     */
	public boolean isDislike() {
		return mDislike;
	}

	public void setDislike(boolean dislike) {
		this.mDislike = dislike;
	}

    /**
     * @return boolean
     */
	public boolean isPin() {
		return mPin;
	}

	public void setPin(boolean pin) {
		this.mPin = pin;
	}

    /**
     * @return int
     */
	public int getLikeCounter() {
		return mLikeCounter;
	}

	public void setLikeCounter(int likeCounter) {
		this.mLikeCounter = likeCounter;
	}

    /**
     * @return int
     */
	public int getDislikeCounter() {
		return mDislikeCounter;
	}

	public void setDislikeCounter(int dislikeCounter) {
		this.mDislikeCounter = dislikeCounter;
	}

    /**
     * @return int
     */
	public int getPinCounter() {
		return mPinCounter;
	}

	public void setPinCounter(int pinCounter) {
		this.mPinCounter = pinCounter;
	}

    /**
     * @return int
     */
	public int getCommentsCounter() {
		return mCommentsCounter;
	}

	public void setCommentsCounter(int commentsCounter) {
		this.mCommentsCounter = commentsCounter;
	}

    /**
     * @return String
     */
	public String getLikeActivityId() {
		return mLikeActivityId;
	}

	public void setLikeActivityId(String likeActivityId) {
		this.mLikeActivityId = likeActivityId;
	}

    /**
     * @return String
     */
	public String getDislikeActivityId() {
		return mDislikeActivityId;
	}

	public void setDislikeActivityId(String dislikeActivityId) {
		this.mDislikeActivityId = dislikeActivityId;
	}

    /**
     * @return String
     */
	public String getPinActivityId() {
		return mPinActivityId;
	}

	public void setPinActivityId(String pinActivityId) {
		this.mPinActivityId = pinActivityId;
	}

	/**
	 * Sets the flag and adds one without checking whether it was already set, so each call counts
	 * once. The dislike flag is left alone, so like and dislike can both be true.
	 */
	public void addLike() {
		this.setLike(true);
		this.setLikeCounter(this.getLikeCounter() + 1);
	}

	/**
	 * Clears the flag and subtracts one with no lower bound, whatever the current flag: a counter
	 * at 0 becomes -1.
	 */
	public void removeLike() {
		this.setLike(false);
		this.setLikeCounter(this.getLikeCounter() - 1);
	}

	/**
	 * Follows the same pattern as addLike on the dislike flag and counter, leaving the like state
	 * alone.
	 */
	public void addDislike() {
		this.setDislike(true);
		this.setDislikeCounter(this.getDislikeCounter() + 1);
	}

	public void removeDislike() {
		this.setDislike(false);
		this.setDislikeCounter(this.getDislikeCounter() - 1);
	}

	/**
	 * Pin and unpin follow the same flag-plus-counter pattern, changing the count by one on each
	 * call.
	 */
	public void pin() {
		this.setPin(true);
		this.setPinCounter(this.getPinCounter() + 1);
	}

	public void unpin() {
		this.setPin(false);
		this.setPinCounter(this.getPinCounter() - 1);
	}

	/**
	 * Only the counter changes, since there is no per-user comment flag; removeComment likewise
	 * subtracts one with no lower bound.
	 */
	public void addComment() {
		this.setCommentsCounter(this.getCommentsCounter() + 1);
	}

	public void removeComment() {
		this.setCommentsCounter(this.getCommentsCounter() - 1);
	}

}
