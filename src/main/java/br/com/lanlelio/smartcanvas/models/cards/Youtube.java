/*
 * Represents a YouTube video attached to a card as a content block. Parsing fills only the fields
 * whose keys are present and non-null, so the rest keep Java defaults. The display name is passed
 * through TextUtils.escapeMarkup on the way in. The description, thumbnail and link accessors each
 * fall back when their field is empty, and toPostCardJson emits a video object built from the
 * stored fields.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ImagesLoaderHelper;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;
import br.com.lanlelio.smartcanvas.utils.TextUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * The type Youtube.
 */
public class Youtube extends BlockContentAttachment implements Serializable {

	private static final long serialVersionUID = 3137276883743901581L;

	private String mEmbedType;
	private String mEmbedUrl;
	private String mUrl;
	private String mImageType;
	private int mImageHeight;
	private int mImageWidth;
	private String mImageUrl;
	private String mDisplayName;

	/**
	 * Leaves every field at its default; getDescription then returns the description_video_youtube
	 * resource string and getThumbnailUrl returns the placeholder URL.
	 */
	public Youtube(Card card) throws Exception {
		this(card, (JSONObject) null);
	}

	/**
	 * Only a non-null string is parsed; parse errors propagate as exceptions from new JSONObject.
	 */
	public Youtube(Card card, String youtubeJsonStr) throws Exception {
		this(card, youtubeJsonStr != null ? new JSONObject(youtubeJsonStr) : null);
	}

	public Youtube(Card card, JSONObject youtubeJson) throws Exception {
		// The inherited constructors reject this instance unless the object class of
		// BlockContentType.Youtube is assignable from its runtime class.
		super(card, youtubeJson);
		if (youtubeJson != null) {
			if (!youtubeJson.isNull("embedType")) {
				setEmbedType(youtubeJson.getString("embedType"));
			}
			if (!youtubeJson.isNull("embedURL")) {
				setEmbedUrl(youtubeJson.getString("embedURL"));
			}
			if (!youtubeJson.isNull("url")) {
				setUrl(youtubeJson.getString("url"));
			}
			if (!youtubeJson.isNull("imageType")) {
				setImageType(youtubeJson.getString("imageType"));
			}
			// A size that is present but cannot be read as a number makes getInt throw, so the
			// block is never built.
			if (!youtubeJson.isNull("imageHeight")) {
				setImageHeight(youtubeJson.getInt("imageHeight"));
			}
			if (!youtubeJson.isNull("imageWidth")) {
				setImageWidth(youtubeJson.getInt("imageWidth"));
			}
			if (!youtubeJson.isNull("imageUrl")) {
				setImageUrl(youtubeJson.getString("imageUrl"));
			}
			if (!youtubeJson.isNull("displayName")) {
				setDisplayName(TextUtils.escapeMarkup(youtubeJson.getString("displayName")));
			}
		}
	}

	@Override
	public String getThumbnailUrl() {
		// When StringUtils.isBlank(mImageUrl) is false, the image URL gets option "k" set to "w" plus
		// the screen width, e.g. "w720" on a 720-pixel-wide screen. Otherwise the placeholder URL
		// for this block is used.
		return !StringUtils.isBlank(mImageUrl) ? ImagesLoaderHelper.addUrlOptions(mImageUrl, "k", String.format("w%d", WindowUtils
				.getCurrent().getScreenWidth())) : ResourceUtils.getInstance().getPlaceholderUrl(this);
	}

	@Override
	public String getDescription() {
		// A stored name, even an empty one, wins over the resource text, because only null
		// triggers the fallback.
		return mDisplayName != null ? mDisplayName : AppHelper.getResources().getString(R.string.description_video_youtube);
	}

	@Override
	public String getUrlLink() {
		// The page URL takes precedence over the embed URL; the result is null only when neither
		// was set.
		return mUrl != null ? mUrl : mEmbedUrl;
	}

	@Override
	public BlockContent.BlockContentType getContentBlockType() {
		return BlockContent.BlockContentType.Youtube;
	}

	@Override
	public JSONObject toPostCardJson() throws Exception {
		JSONObject youtubeJson = new JSONObject();

		// type is fixed to video here, just as in Vimeo.
		youtubeJson.put("type", "video");
		youtubeJson.put("displayName", getDescription());
		youtubeJson.put("embedURL", getEmbedUrl());
		youtubeJson.put("embedType", getEmbedType());
		// Output keys are not the parse keys (originalImageURL, contentType, height, width), so
		// passing this JSON back to the constructor would leave the image fields unset. Null
		// strings are dropped by put, and unset sizes appear as 0.
		youtubeJson.put("originalImageURL", getImageUrl());
		youtubeJson.put("contentType", getImageType());
		youtubeJson.put("height", getImageHeight());
		youtubeJson.put("width", getImageWidth());

		return youtubeJson;
	}

	public String getEmbedType() {
		return mEmbedType;
	}

	public void setEmbedType(String embedType) {
		this.mEmbedType = embedType;
	}

	public String getEmbedUrl() {
		return mEmbedUrl;
	}

	public void setEmbedUrl(String embedUrl) {
		this.mEmbedUrl = embedUrl;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getImageType() {
		return mImageType;
	}

	public void setImageType(String imageType) {
		this.mImageType = imageType;
	}

	public int getImageHeight() {
		return mImageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.mImageHeight = imageHeight;
	}

	public int getImageWidth() {
		return mImageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.mImageWidth = imageWidth;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.mImageUrl = imageUrl;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * Stores the value unescaped, unlike the JSON constructor.
	 */
	public void setDisplayName(String displayName) {
		this.mDisplayName = displayName;
	}

}
