package br.com.lanlelio.smartcanvas.models.cards.base;

import br.com.lanlelio.smartcanvas.models.cards.Card;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * BlockContent for attachment card content blocks.
 * A block content attachment is like a link with a image thumbnail by your/api side
 */
public abstract class BlockContentAttachment extends BlockContent implements Serializable {

	private static final long serialVersionUID = -3293979614044341104L;

	/**
	 * Adds no checks of its own. BlockContent has already rejected a subclass whose content type
	 * does not name its class, before any subclass field is set.
	 */
	public BlockContentAttachment(Card card, JSONObject contentAttachmentJson) throws Exception {
		super(card, contentAttachmentJson);

	}

	/**
	 * The description of the attachment
	 * @return a small string to describe the attachment
     */
	public abstract String getDescription();

	/**
	 * The thumbnail of this content
	 * @return the url to the thumbnail
     */
	public abstract String getThumbnailUrl();

	/**
	 * The url link with original content
	 * @return the url path on the internet of this content attached
     */
	public abstract String getUrlLink();

}
