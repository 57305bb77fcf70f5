/*
 * Parses a card's source block from JSON, keeping a community id and a whitespace-normalized
 * display name, and resolves which name to show for the source attached to the owning card.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.models.cards.base.BlockInfo;
import br.com.lanlelio.smartcanvas.utils.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Card SOURCE block information
 * 
 */
public class Source extends BlockInfo implements Serializable {

	private String			mCommunityDisplayName;
	private String			mCommunity;

	/**
	 * Constructor
	 * @param card
	 * @throws Exception
	 */
	public Source(Card card) throws Exception {
		this(card, (JSONObject) null);
	}

	/**
	 * Constructor
	 * @param card
	 * @param sourceJsonStr
	 * @throws Exception
	 */
	public Source(Card card, String sourceJsonStr) throws Exception {
		this(card, new JSONObject(sourceJsonStr));
	}

	/**
	 * Constructor
	 * @param card
	 * @param sourceJson
	 * @throws Exception
	 */
	public Source(Card card, JSONObject sourceJson) throws Exception {
		super(card, sourceJson);

		if (sourceJson != null) {
			// A missing or null key leaves its field null.
			if (!sourceJson.isNull("community")) {
				this.setCommunity(sourceJson.getString("community"));
			}
			if (!sourceJson.isNull("communityDisplayName")) {
				this.setCommunityDisplayName(TextUtils.normalizeWhitespace(sourceJson.getString("communityDisplayName")));
			}
		}
	}

    /**
     * @see BlockInfo#getInfoBlockType()
     */
	@Override
	public BlockInfo.BlockInfoType getInfoBlockType() {
		return BlockInfo.BlockInfoType.Source;
	}

    /**
     * @return String
     */
	public String getCommunityDisplayName() {
		return mCommunityDisplayName;
	}

	public void setCommunityDisplayName(String communityDisplayName) {
		this.mCommunityDisplayName = communityDisplayName;
	}

    /**
     * @return String
     */
	public String getCommunity() {
		return mCommunity;
	}

	public void setCommunity(String community) {
		this.mCommunity = community;
	}

    /**
     * @return String
     */
    public String getCommunitySourceName() {
        // Reads the source attached to the card, not this object's own fields. The display name is
        // returned when non-null, even if empty; otherwise the community is returned. The result
        // is null when the card has no source.
        Source source = mCard.getSource();
        if (source != null) {
            return (source.getCommunityDisplayName() != null ? source.getCommunityDisplayName() : source.getCommunity());
        }
        return null;
    }
}
