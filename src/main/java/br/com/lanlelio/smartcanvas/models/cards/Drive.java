/*
 * Models a Drive document attachment on a card. The document type arrives as an id string and is
 * mapped to the DocumentType enum. The content URL serves as the block's link. The thumbnail is
 * always a placeholder, and toPostCardJson writes the content URL and the type id back out for
 * posting.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Drive Model Class.
 * <p/>
 */
public class Drive extends BlockContentAttachment implements Serializable {
    private static final long serialVersionUID = -2698516890654854854L;

    /**
     * Each constant carries the lowercase id used in JSON, for example Spreadsheet has the id
     * "spreadsheet".
     */
    public enum DocumentType {
        Document("document"),
        Drawing("drawing"),
        File("file"),
        Form("form"),
        Spreadsheet("spreadsheet"),
        Presentation("presentation"),
        Site("site");

        private final String mId;

        DocumentType(String id) {
            mId = id;
        }

        /**
         * Linear search over all constants by exact, case-sensitive id; an unknown id or null
         * returns null.
         */
        public static DocumentType getDocumentTypeById(String id) {
            for (DocumentType documentType : DocumentType.values()) {
                if (documentType.getId().equals(id)) {
                    return documentType;
                }
            }
            return null;
        }

        public String getId() {
            return mId;
        }
    }

    private String mContentUrl;
    /**
     * Null when the JSON lacked "documentType" or held an id no constant matches.
     */
    private DocumentType mDocumentType;

    public Drive(Card card) throws Exception {
        this(card, (JSONObject) null);
    }

    public Drive(Card card, String driveJsonStr) throws Exception {
        this(card, driveJsonStr != null ? new JSONObject(driveJsonStr) : null);
    }

    public Drive(Card card, JSONObject driveJson) throws Exception {
        super(card, driveJson);

        if (driveJson != null) {
            // JSON Format
            if (!driveJson.isNull("contentUrl")) {
                this.setContentUrl(driveJson.getString("contentUrl"));
            }
            if (!driveJson.isNull("documentType")) {
                this.setDocumentType(driveJson.getString("documentType"));
            }
        }
    }

    @Override
    public String getThumbnailUrl() {
        return ResourceUtils.getInstance().getPlaceholderUrl(this);
    }

    @Override
    public String getDescription() {
        // Returns the constant's name (e.g. "Presentation"), so it requires the document type to
        // be set.
        return this.mDocumentType.toString();
    }

    @Override
    public String getUrlLink() {
        return this.mContentUrl;
    }

    @Override
    public BlockContent.BlockContentType getContentBlockType() {
        return BlockContent.BlockContentType.Drive;
    }

    @Override
    public JSONObject toPostCardJson() throws Exception {
        // The output keys differ from the ones parsed: the URL goes out as "contentURL", and the
        // type is written as its id, which needs a non-null document type.
        final JSONObject object = new JSONObject();

        object.put("type", "drive");
        object.put("contentURL", getContentUrl());
        object.put("documentType", getDocumentType().getId());

        return object;
    }

    public String getContentUrl() {
        return mContentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.mContentUrl = contentUrl;
    }

    public DocumentType getDocumentType() {
        return mDocumentType;
    }

    /**
     * Takes the id string and resolves it through getDocumentTypeById, so an unrecognised id
     * stores null.
     */
    public void setDocumentType(String documentType) {
        this.mDocumentType = DocumentType.getDocumentTypeById(documentType);
    }
}
