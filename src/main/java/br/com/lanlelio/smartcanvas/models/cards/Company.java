/*
 * Models a company content block on a card: the base class reads the shared fields from the JSON,
 * and this class adds a logo, a subtitle and a URL. The company accessor overrides expose the same
 * three fields as the plain getters. A logo value naming a drawable is turned into a resource URI
 * when it is stored. Company blocks cannot be serialised for posting, because toPostCardJson
 * always throws.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentCompany;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;

import java.io.Serializable;

import org.apache.commons.lang3.NotImplementedException;
import org.json.JSONObject;

/**
 * Company Model Class.
 * <p/>
 */
public class Company extends BlockContentCompany implements Serializable {
    private static final long serialVersionUID = 7258830114924666067L;

    private String mLogoUri;
    private String mSubtitle;
    private String mUrl;

    public Company(Card card) throws Exception {
        this(card, (JSONObject) null);
    }

    public Company(Card card, String personJsonStr) throws Exception {
        // A null string becomes null JSON, so only the base class initialisation runs.
        this(card, personJsonStr != null ? new JSONObject(personJsonStr) : null);
    }

    public Company(Card card, JSONObject personJson) throws Exception {
        super(card, personJson);

        // Keys that are absent or JSON null leave the fields null.
        if (personJson != null) {
            // JSON Format
            if (!personJson.isNull("logo")) {
                this.setLogoUri(personJson.getString("logo"));
            }
            if (!personJson.isNull("subtitle")) {
                this.setSubtitle(personJson.getString("subtitle"));
            }
            if (!personJson.isNull("url")) {
                this.setUrl(personJson.getString("url"));
            }
        }
    }

    @Override
    public BlockContent.BlockContentType getContentBlockType() {
        return BlockContent.BlockContentType.Company;
    }

    @Override
    public JSONObject toPostCardJson() throws Exception {
        // Always throws NotImplementedException, with the block type id in the message.
        throw new NotImplementedException(String.format("Content Type '%s' Not Supported!",
                this.getContentBlockType().getId()));
    }

    @Override
    public String getCompanyLogoUri() {
        return mLogoUri;
    }

    @Override
    public String getCompanySubtitle() {
        return mSubtitle;
    }

    @Override
    public String getCompanyUrl() {
        return mUrl;
    }

    public String getLogoUri() {
        return mLogoUri;
    }

    public void setLogoUri(String logoUri) {
        // A value starting with "logo" is treated as a drawable resource name and stored as that
        // resource's URI string. For example, "logo_acme" becomes a resource URI, while any other
        // value, such as a web address, is kept as is. Null stays null.
        this.mLogoUri = ((logoUri != null) && logoUri.startsWith("logo") ?
                ResourceUtils.getInstance().getResourceUri(logoUri, "drawable").toString() : logoUri);
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        this.mSubtitle = subtitle;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }
}
