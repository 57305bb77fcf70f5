/*
 * Models an article attachment on a card, built from optional JSON fields. Each field is set only
 * when its key is present and non-null, so missing integers stay 0 and missing strings stay null.
 * The model supplies a screen-width thumbnail URL or a placeholder, a description that falls back
 * to the content URL, and a JSON form for posting a card.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.helpers.ImagesLoaderHelper;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;
import br.com.lanlelio.smartcanvas.utils.TextUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Article extends BlockContentAttachment implements Serializable {

	private static final long serialVersionUID = 3136755773654913579L;

	private String mContentUrl;
	private String mDisplayName;
	private String mImageUrl;
	private int mImageHeight;
	private int mImageWidth;


	//region Constructors

	public Article(Card card) throws Exception {
		this(card, (JSONObject) null);
	}

	public Article(Card card, String article) throws Exception {
		// A null string builds an article with no fields set; malformed JSON throws from the
		// JSONObject constructor.
		this(card, article != null ? new JSONObject(article) : (JSONObject) null);
	}

	public Article(Card card, JSONObject article) throws Exception {
		super(card, article);

		if (article != null) {
			if (!article.isNull("contentURL")) {
				setContentUrl(article.getString("contentURL"));
			}

			if (!article.isNull("imageURL")) {
				setImageUrl(article.getString("imageURL"));
			}

			if (!article.isNull("displayName")) {
				// The display name is escaped as it is parsed, so getDescription and
				// toPostCardJson return the escaped text.
				setDisplayName(TextUtils.escapeMarkup(article.getString("displayName")));
			}

			if (!article.isNull("imageHeight")) {
				setImageHeight(article.getInt("imageHeight"));
			}

			if (!article.isNull("imageWidth")) {
				setImageWidth(article.getInt("imageWidth"));
			}
		}
	}

	//endregion



	//region Attachment

	@Override
	public String getThumbnailUrl() {
		// A non-blank image URL gets the "k" option and a width option; a 1080-pixel-wide screen
		// gives "w1080". A blank or null URL falls back to the placeholder URL that ResourceUtils
		// returns for this article.
		return (StringUtils.isBlank(mImageUrl) == false)
		       ? ImagesLoaderHelper.addUrlOptions(mImageUrl, "k", String.format("w%d", WindowUtils.getCurrent().getScreenWidth()))
		       : ResourceUtils.getInstance().getPlaceholderUrl(this);
	}

	@Override
	public String getDescription() {
		// Falls back to the content URL when there is no display name; it returns null only when
		// both are null.
		return (mDisplayName != null) ? mDisplayName : mContentUrl;
	}


	@Override
	public String getUrlLink() {
		return mContentUrl;
	}

	//endregion



	//region Base

	@Override
	public BlockContent.BlockContentType getContentBlockType() {
		return BlockContent.BlockContentType.Article;
	}

	@Override
	public JSONObject toPostCardJson() throws Exception {
		JSONObject json = new JSONObject();
		json.put("type", "article");
		// Because this uses getDescription, an article without a name posts its content URL as
		// displayName.
		json.put("displayName", getDescription());
		// The posting keys ("originalImageURL", "height", "width") differ from the keys the
		// constructor reads ("imageURL", "imageHeight", "imageWidth").
		json.put("originalImageURL", getImageUrl());
		json.put("contentURL", getContentUrl());
		json.put("height", getImageHeight());
		json.put("width", getImageWidth());
		return json;
	}

	//endregion



	//region Properties

	public String getContentUrl() {
		return mContentUrl;
	}

	public void setContentUrl(String contentUrl) {
		mContentUrl = contentUrl;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	public int getImageHeight() {
		return mImageHeight;
	}

	public void setImageHeight(int imageHeight) {
		mImageHeight = imageHeight;
	}

	public int getImageWidth() {
		return mImageWidth;
	}

	public void setImageWidth(int imageWidth) {
		mImageWidth = imageWidth;
	}

	//endregion

}
