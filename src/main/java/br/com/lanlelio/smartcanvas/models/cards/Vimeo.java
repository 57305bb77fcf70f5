/*
 * Holds a Vimeo video attached to a card as a content block. The JSON constructor copies each
 * optional key into a field and leaves defaults (null or 0) for keys that are absent or JSON null.
 * The overrides read those fields for display, with fallbacks. toPostCardJson writes the fields
 * back under other key names for posting.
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
 * The type Vimeo.
 */
public class Vimeo extends BlockContentAttachment implements Serializable {

	private static final long serialVersionUID = 3137276883743901582L;

	private String mEmbedType;
	private String mEmbedUrl;
	private String mUrl;
	private String mImageType;
	private int mImageHeight;
	private int mImageWidth;
	private String mImageUrl;
	private String mDisplayName;

	/**
	 * With no JSON, every string field stays null and both sizes stay 0, so the getters fall back
	 * to the resource description and the placeholder thumbnail.
	 */
	public Vimeo(Card card) throws Exception {
		this(card, (JSONObject) null);
	}

	/**
	 * A null string skips parsing and acts like the card-only constructor; malformed text makes
	 * new JSONObject throw before any field is set.
	 */
	public Vimeo(Card card, String vimeoJsonStr) throws Exception {
		this(card, vimeoJsonStr != null ? new JSONObject(vimeoJsonStr) : null);
	}

	public Vimeo(Card card, JSONObject vimeoJson) throws Exception {
		// The superclass constructors throw unless the object class of the type returned by
		// getContentBlockType, here Vimeo.class, is assignable from this class.
		super(card, vimeoJson);
		if (vimeoJson != null) {
			// isNull is true both for a missing key and for an explicit JSON null, so either case
			// leaves the field untouched.
			if (!vimeoJson.isNull("embedType")) {
				setEmbedType(vimeoJson.getString("embedType"));
			}
			if (!vimeoJson.isNull("embedURL")) {
				setEmbedUrl(vimeoJson.getString("embedURL"));
			}
			if (!vimeoJson.isNull("url")) {
				setUrl(vimeoJson.getString("url"));
			}
			if (!vimeoJson.isNull("imageType")) {
				setImageType(vimeoJson.getString("imageType"));
			}
			if (!vimeoJson.isNull("imageHeight")) {
				// getInt throws if the value cannot be read as a number, which aborts
				// construction.
				setImageHeight(vimeoJson.getInt("imageHeight"));
			}
			if (!vimeoJson.isNull("imageWidth")) {
				setImageWidth(vimeoJson.getInt("imageWidth"));
			}
			if (!vimeoJson.isNull("imageUrl")) {
				setImageUrl(vimeoJson.getString("imageUrl"));
			}
			if (!vimeoJson.isNull("displayName")) {
				// Only this path escapes the name; setDisplayName stores its argument as given.
				setDisplayName(TextUtils.escapeMarkup(vimeoJson.getString("displayName")));
			}
		}
	}

	@Override
	public String getThumbnailUrl() {
		// When StringUtils.isBlank(mImageUrl) is false, the image URL gets option "k" set to "w" plus
		// the current screen width, e.g. "w1080" on a 1080-pixel-wide screen. Otherwise a
		// placeholder URL is returned for this block.
		return !StringUtils.isBlank(mImageUrl) ? ImagesLoaderHelper.addUrlOptions(mImageUrl, "k", String.format("w%d", WindowUtils
				.getCurrent().getScreenWidth())) : ResourceUtils.getInstance().getPlaceholderUrl(this);
	}

	@Override
	public String getDescription() {
		return mDisplayName != null ? mDisplayName : AppHelper.getResources().getString(R.string.description_video_vimeo);
	}

	@Override
	public String getUrlLink() {
		// Prefers the page URL, falls back to the embed URL, and gives null when both are absent.
		return mUrl != null ? mUrl : mEmbedUrl;
	}

	@Override
	public BlockContent.BlockContentType getContentBlockType() {
		return BlockContent.BlockContentType.Vimeo;
	}

	@Override
	public JSONObject toPostCardJson() throws Exception {
		JSONObject vimeoJson = new JSONObject();

		vimeoJson.put("type", "video");
		vimeoJson.put("displayName", getDescription());
		vimeoJson.put("embedURL", getEmbedUrl());
		vimeoJson.put("embedType", getEmbedType());
		// Keys differ from those read in the constructor: imageUrl goes out as originalImageURL,
		// imageType as contentType, and the sizes as height and width, while url is not written.
		// put with a null value drops the key, and unset sizes go out as 0.
		vimeoJson.put("originalImageURL", getImageUrl());
		vimeoJson.put("contentType", getImageType());
		vimeoJson.put("height", getImageHeight());
		vimeoJson.put("width", getImageWidth());

		return vimeoJson;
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

	public void setDisplayName(String displayName) {
		this.mDisplayName = displayName;
	}

}
