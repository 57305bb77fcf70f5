/*
 * Models a calendar event block on a card. Start and end times are epoch milliseconds, and there
 * is an optional time zone. Formatted output uses the event's own zone, or falls back to a shared
 * default zone when none was parsed. The thumbnail comes from the card's first Location block when
 * there is one. toPostCardJson always throws, so events cannot be posted.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.helpers.DateHelper;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentEvent;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Event Model Class.
 * <p/>
 */
public class Event extends BlockContentEvent implements Serializable {
    private static final long serialVersionUID = -3194056576061067543L;

    /**
     * Epoch milliseconds; both times stay 0 when absent from the JSON, which formats as the epoch.
     */
    private long mStartTime;
    private long mEndTime;
    private String mLocation;
    /**
     * Null means getEventTimeZone falls back to the shared default zone.
     */
    private TimeZone mTimeZone;

    public Event(Card card) throws Exception {
        this(card, (JSONObject) null);
    }

    public Event(Card card, String eventJsonStr) throws Exception {
        this(card, eventJsonStr != null ? new JSONObject(eventJsonStr) : null);
    }

    public Event(Card card, JSONObject eventJson) throws Exception {
        super(card, eventJson);

        if (eventJson != null) {
            // JSON Format
            if (!eventJson.isNull("eventStartTime")) {
                this.setStartTime(eventJson.getLong("eventStartTime"));
            }
            if (!eventJson.isNull("eventEndTime")) {
                this.setEndTime(eventJson.getLong("eventEndTime"));
            }
            if (!eventJson.isNull("eventLocation")) {
                this.setLocation(eventJson.getString("eventLocation"));
            }
            if (!eventJson.isNull("eventTimeZone")) {
                // Java's TimeZone.getTimeZone returns GMT for an id it does not recognise, rather
                // than failing.
                this.setTimeZone(TimeZone.getTimeZone(eventJson.getString("eventTimeZone")));
            }
        }
    }

    @Override
    public String getUrlLink() {
        return null;
    }

    @Override
    public String getThumbnailUrl() {
        Location location = null;

        // Looks up the first (index 0) Location block on the owning card and uses its thumbnail,
        // falling back to the placeholder when the card or block is missing.
        if (this.mCard != null) {
            location = this.mCard.getBlock(Location.class, 0);
        }
        return (location != null ? location.getThumbnailUrl() : ResourceUtils.getInstance().getPlaceholderUrl(this));
    }

    @Override
    public String getEventLocation() {
        return this.getLocation();
    }

    @Override
    public Date getEventStartDate() {
        return DateHelper.toDate(Long.valueOf(this.mStartTime));
    }

    @Override
    public Date getEventEndDate() {
        return DateHelper.toDate(Long.valueOf(this.mEndTime));
    }

    @Override
    public String getEventFormattedDate() {
        String str;
        try {
            // The date uses the MEDIUM style and both times the SHORT style, all in the event's
            // effective time zone.
            String newDate = DateHelper.formatDate(mStartTime, DateFormat.MEDIUM,
                    this.getEventTimeZone());
            String newStartTime = DateHelper.formatTime(mStartTime, DateFormat.SHORT,
                    this.getEventTimeZone());
            String newTimeEnd = DateHelper.formatTime(mEndTime, DateFormat.SHORT,
                    this.getEventTimeZone());

            str = String.format("%s   %s - %s", newDate, newStartTime, newTimeEnd);

            // When both times carry the same marker, the first one, which is the start time's, is
            // dropped. For example, "<date>   9:00 AM - 10:00 AM" becomes "<date>   9:00  - 10:00
            // AM", and the emptied marker leaves a double space behind.
            if (StringUtils.countMatches(str, "AM") == 2) {
                str = StringUtils.replaceOnce(str, "AM", "");
            }
            if (StringUtils.countMatches(str, "PM") == 2) {
                str = StringUtils.replaceOnce(str, "PM", "");
            }

            String vtz = "PDT";
            if (!StringUtils.isBlank(vtz)) {
                str = String.format("%s %s", str, vtz);
            }
        } catch (Exception e) {
            e.printStackTrace();
            str = "### NULL ###";
        }
        return str;
    }

    @Override
    public TimeZone getEventTimeZone() {
        // Every formatted value goes through this, so a missing zone never reaches the formatter
        // as null.
        return (this.mTimeZone != null ? this.mTimeZone : ConstantsHelper.timeZone);
    }

    @Override
    public BlockContent.BlockContentType getContentBlockType() {
        return BlockContent.BlockContentType.Event;
    }

    @Override
    public JSONObject toPostCardJson() throws Exception {
        // Always throws NotImplementedException naming the block type id.
        throw new NotImplementedException(String.format("Content Type '%s' Not Supported!",
                this.getContentBlockType().getId()));
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        this.mLocation = location;
    }

    public long getStartTimestamp() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        this.mStartTime = startTime;
    }

    public long getEndTimestamp() {
        return mEndTime;
    }

    public void setEndTime(long endTime) {
        this.mEndTime = endTime;
    }

    public TimeZone getTimeZone() {
        return mTimeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.mTimeZone = timeZone;
    }
}
