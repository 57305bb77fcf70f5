/*
 * Models a card's author info block, parsed from JSON with each field set only when its key is
 * present and non-null. A null JSON object leaves the strings null and the id and publish date at
 * 0. Helper methods choose a name to show (display name, else alias), return the picture URL and
 * format the publish date.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.helpers.DateHelper;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockInfo;
import br.com.lanlelio.smartcanvas.utils.TextUtils;

import java.io.Serializable;
import java.util.TimeZone;

import org.json.JSONObject;

public class Author extends BlockInfo implements Serializable {

	private static final long serialVersionUID = 3236755773654903578L;

	private String mAuthorDisplayName;
	private String mAuthorAlias;
	private String mAuthorImageUrl;
	private String mProviderUserId;
	private long mId;
	private long mPublishDate;


	//region Constructors

	public Author(Card card) throws Exception {
		this(card, (JSONObject) null);
	}

	public Author(Card card, String author) throws Exception {
		this(card, new JSONObject(author));
	}

	public Author(Card card, JSONObject author) throws Exception {
		super(card, author);

		if (author != null) {
			if (!author.isNull("authorDisplayName")) {
				// The display name is escaped at parse time; the alias is stored as given.
				setAuthorDisplayName(TextUtils.escapeMarkup(author.getString("authorDisplayName")));
			}

			if (!author.isNull("authorAlias")) {
				setAuthorAlias(author.getString("authorAlias"));
			}

			if (!author.isNull("authorId")) {
				setId(author.getLong("authorId"));
			}

			if (!author.isNull("authorImageURL")) {
				setAuthorImageUrl(author.getString("authorImageURL"));
			}

			if (!author.isNull("providerUserId")) {
				setProviderUserId(author.getString("providerUserId"));
			}

			if (!author.isNull("publishDate")) {
				setPublishDate(author.getLong("publishDate"));
			}
		}
	}

	//endregion



	//region Infos

	@Override
	public BlockInfoType getInfoBlockType() {
		return BlockInfoType.Author;
	}

	//endregion



	//region Properties

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public String getAuthorDisplayName() {
		return mAuthorDisplayName;
	}

	public void setAuthorDisplayName(String authorDisplayName) {
		mAuthorDisplayName = authorDisplayName;
	}

	public String getAuthorAlias() {
		return mAuthorAlias;
	}

	public void setAuthorAlias(String authorAlias) {
		mAuthorAlias = authorAlias;
	}

	public String getAuthorImageUrl() {
		return mAuthorImageUrl;
	}

	public void setAuthorImageUrl(String authorImageUrl) {
		mAuthorImageUrl = authorImageUrl;
	}

	public String getProviderUserId() {
		return mProviderUserId;
	}

	public void setProviderUserId(String providerUserId) {
		mProviderUserId = providerUserId;
	}

	public long getPublishDate() {
		return mPublishDate;
	}

	public void setPublishDate(long publishDate) {
		mPublishDate = publishDate;
	}

	//endregion



	//region Utils

	public String getFormattedCardDate() {
		String date = null;
		try {
			// Reads the publish date from the card's author through mCard rather than from this
			// object's own field, and formats it with style 1 in the device's default time zone.
			date = DateHelper.formatDate(mCard.getAuthor().getPublishDate(), 1, TimeZone.getDefault());
		} catch (Exception ignored) {
			// Any failure, including a missing card or author, is printed, and the method returns
			// null.
			ignored.printStackTrace();
		}
		return date;
	}

	public String getAuthorName() {
		// The display name wins; if both the display name and the alias are null, the result is
		// null.
		return (getAuthorDisplayName() != null) ? getAuthorDisplayName() : getAuthorAlias();
	}

	public String getAuthorPictureUrl() {
		return getAuthorImageUrl();
	}

	//endregion

}
