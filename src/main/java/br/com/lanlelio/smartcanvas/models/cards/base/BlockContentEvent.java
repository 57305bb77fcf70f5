package br.com.lanlelio.smartcanvas.models.cards.base;

import br.com.lanlelio.smartcanvas.models.cards.Card;

import java.io.Serializable;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * BlockContent for event card content blocks.
 */
public abstract class BlockContentEvent extends BlockContent implements Serializable {

	private static final long serialVersionUID = -3398637214264224976L;

	/**
	 * The inherited checks call getBlockType() and getContentBlockType() during construction, so
	 * overrides must not read fields. The time zone applies to both the start and end dates.
	 */
	public BlockContentEvent(Card card, JSONObject contentEventJson) throws Exception {
		super(card, contentEventJson);
	}

	/**
	 * Gets event start date.
	 *
	 * @return the event start date
	 */
	public abstract Date getEventStartDate();

	/**
	 * Gets event end date.
	 *
	 * @return the event end date
	 */
	public abstract Date getEventEndDate();

	/**
	 * Gets time zone for start and end date.
	 *
	 * @return the event time zone
	 */
	public abstract TimeZone getEventTimeZone();

	/**
	 * Gets event formatted date.
	 * @return the event formatted date
     */
	public abstract String getEventFormattedDate();

	/**
	 * Gets event location.
	 * @return the event location
     */
	public abstract String getEventLocation();

	/**
	 * Gets thumbnail URL.
	 * @return the thumbnail URL
     */
	public abstract String getThumbnailUrl();

	/**
	 * Gets the URL link.
	 * @return the URL link
     */
	public abstract String getUrlLink();

}
