package br.com.lanlelio.smartcanvas.models.cards.base;

import br.com.lanlelio.smartcanvas.models.cards.Card;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * BlockContent for text card content blocks.
 */
public abstract class BlockContentText extends BlockContent implements Serializable {

	private static final long serialVersionUID = -3293979614044341104L;

	public BlockContentText(Card card, JSONObject contentPhotoJson) throws Exception {
		super(card, contentPhotoJson);

	}

	/**
	 * True only when StringUtils.b holds for the title, the summary and the text alike.
	 */
	public boolean isBlank() {
		return StringUtils.isBlank(getContentTitle()) && StringUtils.isBlank(getContentSummary()) && StringUtils.isBlank(getContentText());
	}

	/**
	 * The content title
	 * @return the title of this content text
     */
	public abstract String getContentTitle();

	/**
	 * The content summary
	 * @return the sub-title of this content text
     */
	public abstract String getContentSummary();

	/**
	 * The content text
	 * @return the body text of this content text
     */
	public abstract String getContentText();

}
