/*
 * Models a place attachment on a card: an id, an image URL with its pixel size, and an escaped
 * display name. The thumbnail is the image URL with a width option sized to the current screen, or
 * a placeholder when no image exists. Event blocks reuse this thumbnail when a card holds both.
 * toPostCardJson writes the stored fields under post-format keys that differ from the ones parsed.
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

/**
 * Location Model Class.
 * <p/>
 */
public class Location extends BlockContentAttachment implements Serializable {
    private String mLocationId;
    private String mImageUrl;
    private String mDisplayName;
    /**
     * Both dimensions stay 0 when absent from the JSON, and they are posted as 0.
     */
    private int mImageHeight;
    private int mImageWidth;

    public Location(Card card) throws Exception {
        this(card, (JSONObject) null);
    }

    public Location(Card card, String locationJsonStr) throws Exception {
        this(card, locationJsonStr != null ? new JSONObject(locationJsonStr) : null);
    }

    public Location(Card card, JSONObject locationJson) throws Exception {
        super(card, locationJson);

        if (locationJson != null) {
            // JSON Format
            if (!locationJson.isNull("locationId")) {
                this.setLocationId(locationJson.getString("locationId"));
            }
            if (!locationJson.isNull("imageURL")) {
                this.setImageUrl(locationJson.getString("imageURL"));
            }
            if (!locationJson.isNull("displayName")) {
                // The display name is stored already markup-escaped, so the description and the
                // posted "displayName" carry the escaped form.
                this.setDisplayName(TextUtils.escapeMarkup(locationJson.getString("displayName")));
            }
            if (!locationJson.isNull("imageHeight")) {
                this.setImageHeight(locationJson.getInt("imageHeight"));
            }
            if (!locationJson.isNull("imageWidth")) {
                this.setImageWidth(locationJson.getInt("imageWidth"));
            }
        }
    }

    @Override
    public String getThumbnailUrl() {
        // A non-blank image URL gets the option "k" with a width token built from the screen width
        // (a 1080-pixel screen gives "w1080"). A blank or null URL falls back to the placeholder.
        return (!StringUtils.isBlank(mImageUrl) ?
                ImagesLoaderHelper.addUrlOptions(mImageUrl, "k",
                        String.format("w%d", WindowUtils.getCurrent().getScreenWidth())) : ResourceUtils.getInstance().getPlaceholderUrl(this));
    }

    @Override
    public String getDescription() {
        return this.mDisplayName;
    }

    @Override
    public String getUrlLink() {
        // Locations expose no link.
        return null;
    }

    @Override
    public BlockContent.BlockContentType getContentBlockType() {
        return BlockContent.BlockContentType.Location;
    }

    @Override
    public JSONObject toPostCardJson() throws Exception {
        // The JSON is parsed as "imageURL", "imageHeight" and "imageWidth" but written back as
        // "originalImageURL", "height" and "width".
        final JSONObject object = new JSONObject();

        object.put("type", "location");
        object.put("displayName", getDescription());
        object.put("originalImageURL", getImageUrl());
        object.put("locationId", getLocationId());
        object.put("height", getImageHeight());
        object.put("width", getImageWidth());

        return object;
    }

    public String getLocationId() {
        return mLocationId;
    }

    public void setLocationId(String locationId) {
        this.mLocationId = locationId;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageThumbnailUrl) {
        this.mImageUrl = imageThumbnailUrl;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        this.mDisplayName = displayName;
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
}
