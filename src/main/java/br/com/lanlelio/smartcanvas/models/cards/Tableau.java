/*
 * Represents an attachment block for a Tableau worksheet. JSON supplies the link, the source, the
 * worksheet name and two image URLs, and the overridden getters turn these into the thumbnail,
 * description and link that the attachment base type exposes. A null JSON object leaves every
 * field null.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.helpers.ImagesLoaderHelper;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;
import br.com.lanlelio.smartcanvas.utils.TextUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;

import java.io.Serializable;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Tableau extends BlockContentAttachment implements Serializable {

    private static final long serialVersionUID = -8900707080068354215L;

    private String mTableauUrl;
    private String mTableauSource;
    private String mWorksheetName;
    private String mTableauImageUrl;
    /**
     * Stored and returned by its getter only; none of the overridden methods read it.
     */
    private String mTableauOriginalImageUrl;

    /**
     * Constructor
     *
     * @param card
     * @throws Exception
     */
    public Tableau(Card card) throws Exception {
        this(card, (JSONObject) null);
    }

    /**
     * Constructor
     *
     * @param card
     * @param tableauJsonStr
     * @throws Exception
     */
    public Tableau(Card card, String tableauJsonStr) throws Exception {
        // Null text becomes a null object and nothing is parsed; malformed text throws from the
        // JSONObject constructor.
        this(card, (tableauJsonStr != null) ?
                new JSONObject(tableauJsonStr) : (JSONObject) null);
    }

    /**
     * Constructor
     *
     * @param card
     * @param fileJson
     * @throws Exception
     */
    public Tableau(Card card, JSONObject fileJson) throws Exception {
        super(card, fileJson);

        if (fileJson != null) {
            // Each key is read only when it is present and non-null.
            if (!fileJson.isNull("tableauUrl")) {
                this.setTableauUrl(fileJson.getString("tableauUrl"));
            }
            if (!fileJson.isNull("tableauSource")) {
                this.setTableauSource(fileJson.getString("tableauSource"));
            }
            if (!fileJson.isNull("worksheetName")) {
                // Only the worksheet name gets whitespace normalization; the URLs and the source
                // are stored as read.
                this.setWorksheetName(TextUtils.normalizeWhitespace(fileJson.getString("worksheetName")));
            }
            if (!fileJson.isNull("tableauImageUrl")) {
                this.setTableauImageUrl(fileJson.getString("tableauImageUrl"));
            }
            if (!fileJson.isNull("tableauOriginalImageUrl")) {
                this.setTableauOriginalImageUrl(fileJson.getString("tableauOriginalImageUrl"));
            }
        }
    }

    /**
     * @return String
     */
    @Override
    public String getThumbnailUrl() {
        // Applies the options directly through ImagesLoaderHelper: "k" plus the screen width, for
        // example "w1440" on a 1440-pixel screen. A blank image URL returns the placeholder from
        // ResourceUtils instead.
        return (!StringUtils.isBlank(mTableauImageUrl) ?
                ImagesLoaderHelper.addUrlOptions(mTableauImageUrl, "k",
                        String.format("w%d", WindowUtils.getCurrent().getScreenWidth())) :
                ResourceUtils.getInstance().getPlaceholderUrl(this));
    }

    /**
     * @return String
     * @see BlockContentAttachment#getDescription()
     */
    @Override
    public String getDescription() {
        // Falls back to the source only when the worksheet name is null, so an empty worksheet
        // name is still returned.
        return (this.mWorksheetName != null ? this.mWorksheetName : this.mTableauSource);
    }

    /**
     * @return {@link String}
     */
    @Override
    public String getUrlLink() {
        // Returns the raw Tableau URL, or null when the JSON had none.
        return mTableauUrl;
    }

    /**
     * @see BlockContent#getContentBlockType()
     */
    @Override
    public BlockContentType getContentBlockType() {
        return BlockContent.BlockContentType.Tableau;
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
     * @return the tableauImageUrl
     */
    public String getTableauImageUrl() {
        return mTableauImageUrl;
    }

    /**
     * @param tableauImageUrl the tableauImageUrl to set
     */
    public void setTableauImageUrl(String tableauImageUrl) {
        this.mTableauImageUrl = tableauImageUrl;
    }

    /**
     * @return String
     */
    public String getTableauOriginalImageUrl() {
        return mTableauOriginalImageUrl;
    }

    public void setTableauOriginalImageUrl(String tableauOriginalImageUrl) {
        this.mTableauOriginalImageUrl = tableauOriginalImageUrl;
    }

    /**
     * @return String
     */
    public String getTableauSource() {
        return mTableauSource;
    }

    public void setTableauSource(String tableauSource) {
        this.mTableauSource = tableauSource;
    }

    /**
     * @return String
     */
    public String getTableauUrl() {
        return mTableauUrl;
    }

    public void setTableauUrl(String tableauUrl) {
        this.mTableauUrl = tableauUrl;
    }

    /**
     * @return the worksheetName
     */
    public String getWorksheetName() {
        return mWorksheetName;
    }

    /**
     * @param worksheetName the worksheetName to set
     */
    public void setWorksheetName(String worksheetName) {
        this.mWorksheetName = worksheetName;
    }
}
