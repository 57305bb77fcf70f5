package br.com.lanlelio.smartcanvas.models.cards.base;

import br.com.lanlelio.smartcanvas.models.cards.Card;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * BlockContent for person card content blocks.
 */
public abstract class BlockContentPerson extends BlockContent implements Serializable {

	private static final long serialVersionUID = 7079310872147307199L;

	/**
	 * The inherited checks call getContentBlockType() before this subclass's fields are set, so it
	 * must return a constant. It must also name a class this subclass extends, or the constructor
	 * throws.
	 */
	public BlockContentPerson(Card card, JSONObject contentPersonJson) throws Exception {
		super(card, contentPersonJson);
	}

	/**
	 * The person name
	 * @return the person name
	 */
	public abstract String getPersonName();

	/**
	 * The person cover and profile photo
	 * @param size the size of the photo
	 * @return the person photo url path on the internet
     */
	public abstract String getPersonPhotoUrl(int size);

	/**
	 * The person cover photo
	 * @return the cover photo url path on the internet
     */
	public abstract String getPersonCoverUrl();

	/**
	 * The person e-mail
	 * @return the person e-mail on the internet
     */
	public abstract String getPersonEmail();

	/**
	 * The person phone
	 * @return the person phone on the internet
     */
	public abstract String getPersonPhone();

	/**
	 * The person job title concatenate it with the company name
	 * @param header a string used as header or separator
	 * @return the person sub-title and company
     */
	public abstract String getPersonTitleAndCompany(String header);

	/**
	 * The person skills
	 * @return the person skills
     */
	public abstract String getPersonSkills();

	/**
	 * The person location
	 * @return the person location
     */
	public abstract String getPersonLocation();

}
