package br.com.lanlelio.smartcanvas.models.cards.base;

import br.com.lanlelio.smartcanvas.models.cards.Card;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * BlockContent for company card content blocks.
 * A block content company is a information block with company name and logo
 */
public abstract class BlockContentCompany extends BlockContent implements Serializable {

	private static final long serialVersionUID = 4986231159340674584L;

	/**
	 * Passes the JSON straight up. The subclass must report a BlockContentType whose object class
	 * it extends, or construction throws.
	 */
	public BlockContentCompany(Card card, JSONObject contentPhotoJson) throws Exception {
		super(card, contentPhotoJson);
	}

	/**
	 * The uri for Company logo
	 * @return the company logo uri
	 */
	public abstract String getCompanyLogoUri();

	/**
	 * The company subtitle
	 * @return the company sub-title
	 */
	public abstract String getCompanySubtitle();

	/**
	 * The url for company site
	 * @return the company url site
	 */
	public abstract String getCompanyUrl();

}
