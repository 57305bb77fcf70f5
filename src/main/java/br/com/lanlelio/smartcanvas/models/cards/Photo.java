/*
 * Holds an image content block. The constructor copies the URL, type, dimensions and original URL
 * from JSON. The URL getters derive a screen-width thumbnail or a full-size variant, falling back
 * to a placeholder, and toPostCardJson writes the image into a new JSON object for posting. Width
 * and height stay 0 unless the JSON supplies them.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentImage;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Photo extends BlockContentImage implements Serializable {

    private static final long serialVersionUID = 3237276773643903578L;

    private String mImageUrl;
    private String mImageType;
    private int mImageHeight;
    private int mImageWidth;
    private String mOriginalImageUrl;

    /**
     * Constructor
     * @param card
     * @throws Exception
     */
    public Photo(Card card) throws Exception {
        this(card, (JSONObject) null);
    }

    /**
     * Constructor
     * @param card
     * @param photoJsonStr
     * @throws Exception
     */
    public Photo(Card card, String photoJsonStr) throws Exception {
        // A null string becomes a null object, so every field keeps its default of null or 0.
        this(card, (photoJsonStr != null) ? new JSONObject(photoJsonStr) : (JSONObject) null);
    }

    /**
     * Constructor
     * @param card
     * @param photoJson
     * @throws Exception
     */
    public Photo(Card card, JSONObject photoJson) throws Exception {
        super(card, photoJson);

        if (photoJson != null) {
            // Each key is read only when it is present and non-null.
            if (!photoJson.isNull("imageURL")) {
                this.setImageUrl(photoJson.getString("imageURL"));
            }
            if (!photoJson.isNull("imageType")) {
                this.setImageType(photoJson.getString("imageType"));
            }
            if (!photoJson.isNull("imageHeight")) {
                // getInt throws JSONException when the value cannot be read as a number.
                this.setImageHeight(photoJson.getInt("imageHeight"));
            }
            if (!photoJson.isNull("imageWidth")) {
                this.setImageWidth(photoJson.getInt("imageWidth"));
            }
            if (!photoJson.isNull("originalImageURL")) {
                this.setOriginalImageUrl(photoJson.getString("originalImageURL"));
            }
        }
    }

    /**
     * @return String
     * @see BlockContentImage#getImageUrl()
     */
    @Override
    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    /**
     * @return String
     */
    @Override
    public String getThumbnailUrl() {
        // A blank URL falls back to the placeholder from ResourceUtils. Otherwise
        // getImageUrlWithOptions applies "k" and the screen width, for example "w720" on a
        // 720-pixel screen.
        return (!StringUtils.isBlank(mImageUrl) ?
                getImageUrlWithOptions("k", String.format("w%d", WindowUtils.getCurrent().getScreenWidth())) :
                ResourceUtils.getInstance().getPlaceholderUrl(this));
    }

    /**
     * @return String
     */
    @Override
    public String getFullImageUrl() {
        // Uses the same fallback as the thumbnail, but the stored URL gets only the "s0" option.
        return (!StringUtils.isBlank(mImageUrl) ? getImageUrlWithOptions("s0") :
                ResourceUtils.getInstance().getPlaceholderUrl(this));
    }

    /**
     * @see BlockContent#getContentBlockType()
     */
    @Override
    public BlockContent.BlockContentType getContentBlockType() {
        return BlockContent.BlockContentType.Photo;
    }

    /**
     * @see BlockContent#toPostCardJson()
     */
    @Override
    public JSONObject toPostCardJson() throws Exception {
        // Built fresh on each call. Its keys differ from those the constructor reads: the type
        // goes under "contentType" and the dimensions under "width" and "height", and unset
        // dimensions are written as 0.
        JSONObject objJson = new JSONObject();
        objJson.put("type", "photo");
        objJson.put("originalImageURL", getImageUrl());
        objJson.put("contentType", getImageTypeStr());
        objJson.put("width", getImageWidth());
        objJson.put("height", getImageHeight());
        return objJson;
    }

    /**
     * @return the imageType
     */
    @Override
    public String getImageTypeStr() {
        return mImageType;
    }

    /**
     * @param imageType
     *            the imageType to set
     */
    public void setImageType(String imageType) {
        this.mImageType = imageType;
    }

    /**
     * @return the imageHeight
     */
    public int getImageHeight() {
        return mImageHeight;
    }

    /**
     * @param imageHeight
     *            the imageHeight to set
     */
    public void setImageHeight(int imageHeight) {
        this.mImageHeight = imageHeight;
    }

    /**
     * @return the imageWidth
     */
    public int getImageWidth() {
        return mImageWidth;
    }

    /**
     * @param imageWidth
     *            the imageWidth to set
     */
    public void setImageWidth(int imageWidth) {
        this.mImageWidth = imageWidth;
    }

    /**
     * @return float
     */
    public float getAspectRatio() {
        // Divides width by height as floats, so 1600 by 900 gives about 1.78. A height of 0 gives
        // Infinity, or NaN when both are 0, rather than an exception.
        return ((float) mImageWidth / (float) mImageHeight);
    }

    /**
     * @return String
     */
    public String getOriginalImageUrl() {
        return mOriginalImageUrl;
    }

    public void setOriginalImageUrl(String originalImageUrl) {
        this.mOriginalImageUrl = originalImageUrl;
    }
}
