/*
 * Models an embedded-frame attachment on a card, driven by a single source address read from the
 * JSON "src" key. That address serves as both the block's description and its link. The thumbnail
 * is always a placeholder, and toPostCardJson always throws, so frames cannot be posted.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;

import java.io.Serializable;

import org.apache.commons.lang3.NotImplementedException;
import org.json.JSONObject;

/**
 * Iframe Model Class.
 * <p/>
 */
public class Iframe extends BlockContentAttachment implements Serializable {
    /**
     * Null when the JSON lacked "src", which makes both the description and the link null.
     */
    private String mIframeSrc;

    public Iframe(Card card) throws Exception {
        this(card, (JSONObject) null);
    }

    public Iframe(Card card, String iframeJsonStr) throws Exception {
        this(card, iframeJsonStr != null ? new JSONObject(iframeJsonStr) : null);
    }

    public Iframe(Card card, JSONObject iframeJson) throws Exception {
        super(card, iframeJson);

        if (iframeJson != null) {
            // JSON Format
            if (!iframeJson.isNull("src")) {
                this.setIframeSrc(iframeJson.getString("src"));
            }
        }
    }

    @Override
    public String getThumbnailUrl() {
        // No preview image is derived from the source; the shared placeholder is always used.
        return ResourceUtils.getInstance().getPlaceholderUrl(this);
    }

    @Override
    public String getDescription() {
        return this.mIframeSrc;
    }

    @Override
    public String getUrlLink() {
        return this.mIframeSrc;
    }

    @Override
    public BlockContent.BlockContentType getContentBlockType() {
        return BlockContent.BlockContentType.Iframe;
    }

    @Override
    public JSONObject toPostCardJson() throws Exception {
        // Always throws NotImplementedException naming the block type id.
        throw new NotImplementedException(String.format("Content Type '%s' Not Supported!",
                this.getContentBlockType().getId()));
    }

    public String getIframeSrc() {
        return mIframeSrc;
    }

    public void setIframeSrc(String iframeSrc) {
        this.mIframeSrc = iframeSrc;
    }
}
