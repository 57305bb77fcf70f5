/*
 * Holds an ordered list of buckets of cards, plus the time of the last update and a lazily built
 * flat list of every card. Instances are built empty, from one bucket, by copying another
 * collection's bucket references, or by parsing a JSON array into Bucket objects. getCard,
 * getAllCards and getAllCardsCount treat the buckets as one concatenated card sequence, and the
 * flat list is rebuilt only on first use or when reset is requested. filterAndFormatBuckets drops
 * deleted, empty or invalid buckets and has each remaining bucket format itself. For the calendar
 * events screen it first regroups all event cards into one bucket per day, ordered by day and then
 * by event start.
 */
package br.com.lanlelio.smartcanvas.models.cards.collections;

import android.util.Pair;

import br.com.lanlelio.smartcanvas.helpers.DateHelper;
import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Event;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.menus.Category;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Buckets extends ArrayList<Bucket> implements Serializable
{

    private static final long serialVersionUID = 4447276893743800581L;

    /**
     * Set to the current time by every constructor, and changed afterwards only through setDate.
     */
    private Date mDate;

    /**
     * Null until getAllCards first runs; adding or removing buckets does not refresh it, so
     * callers must pass reset true after such changes.
     */
    private Cards mAllCards;

    public Buckets()
    {
        mDate = new Date();
    }

    public Buckets(Bucket bucket)
    {
        super();
        if (bucket != null)
            this.add(bucket);
        mDate = new Date();
    }

    public Buckets(Buckets bucketsCopy)
    {
        super(bucketsCopy);
        // The date is copied into a new Date so that later changes to one collection's date object
        // do not reach the other.
        mDate = new Date(bucketsCopy.getDate().getTime());
    }

    public Buckets(String bucketsJsonStr) throws Exception
    {
        this(new JSONArray(bucketsJsonStr));
        mDate = new Date();
    }

    /**
     * Any element that is not a JSON object, or that Bucket rejects, aborts construction with that
     * exception.
     */
    public Buckets(JSONArray bucketsJson) throws Exception
    {
        for (int i = 0; i < bucketsJson.length(); i++)
        {
            JSONObject bucketJson = bucketsJson.getJSONObject(i);
            Bucket bucket = new Bucket(bucketJson);
            add(bucket);
        }
        mDate = new Date();
    }

    public Buckets updateBuckets(Buckets buckets) throws Exception
    {
        // The identity check matters: clearing this list and then calling addAll(this) would leave
        // it empty.
        if (buckets != this)
        {
            clear();
            if (buckets != null)
                addAll(buckets);
        }
        return this;
    }

    public Buckets replaceAll(Bucket bucket)
    {
        clear();
        if (bucket != null)
            add(bucket);
        return this;
    }

    public Buckets replaceAll(Buckets bucketsCopy)
    {
        if (bucketsCopy != this)
        {
            clear();
            if (bucketsCopy != null)
                addAll(bucketsCopy);
        }
        return this;
    }

    public Bucket findById(String bucketId)
    {
        if (bucketId != null)
        {
            for (Bucket bucket : this)
            {
                if (bucketId.equals(bucket.getId()))
                    return bucket;
            }
        }
        return null;
    }

    public Date getDate()
    {
        return mDate;
    }

    /**
     * Only this collection's own date falls back to the current time; when updateAllbuckets is
     * true, each bucket receives the argument exactly as passed, null included.
     */
    public void setDate(Date date, boolean updateAllbuckets)
    {
        // Timestamp of last update
        mDate = (date != null) ? date : new Date();

        if (updateAllbuckets)
        {
            // Updates all buckets
            for (Bucket bucket : this)
                bucket.setDate(date);
        }
    }

    public Buckets updateDate(Pair<Date, Date> dateRange)
    {
        // Timestamp of last update
        Date date = (dateRange != null) ? dateRange.second : null;
        setDate(date, true);
        return this;
    }

    /**
     * The index counts across all buckets in order. With buckets of 3 and 2 cards, index 4 skips
     * the first bucket (4 - 3 = 1) and returns card 1 of the second; index 5 or any negative index
     * returns null.
     */
    public Card getCard(int cardIndex)
    {
        if (cardIndex >= 0)
        {
            for (Bucket bucket : this)
            {
                if (cardIndex < bucket.getCardsCount())
                {
                    return bucket.getCard(cardIndex);
                }
                cardIndex -= bucket.getCardsCount();
            }
        }
        return null;
    }

    public Cards getAllCards(boolean reset)
    {
        // The same Cards instance is cleared and refilled, so references already handed out see
        // the rebuilt contents.
        if (reset || mAllCards == null)
        {
            // First initialization of collection
            if (mAllCards == null)
                mAllCards = new Cards();
            // Limpa conteúdo do vetor
            else
                mAllCards.clear();
            // Concatena todos os cards
            for (Bucket bucket : this)
            {
                Cards auxCards = bucket.getCards();
                if (auxCards != null)
                {
                    mAllCards.addAll(auxCards);
                }
            }
        }
        return mAllCards;
    }

    /**
     * With reset or no cache, the counts are summed from the buckets without building the cache;
     * otherwise the cached size is returned, which can be stale.
     */
    public int getAllCardsCount(boolean reset)
    {
        int count = 0;
        if (reset || mAllCards == null)
            for (Bucket bucket : this)
                count += bucket.getCardsCount();
        else
            count = mAllCards.size();
        return count;
    }

    public Buckets filterAndFormatBuckets(Category category) throws RuntimeException
    {
        // A null category yields a null screen type, so no screen-specific filtering happens.
        Category.ScreenType screenType = (category != null) ? category.getScreenType() : null;
        return filterAndFormatBuckets(category, screenType);
    }

    public Buckets filterAndFormatBuckets(Category category, Category.ScreenType screenType) throws RuntimeException
    {
        try
        {
            // Tela de calendário de eventos
            if (screenType == Category.ScreenType.CALENDAR_EVENTS)
            {
                // Agrupamento dos cards por dia do evento
                Cards auxCards = getAllCards(true);
                // filterAndFormatCards removes cards in place, so this filters the cached flat
                // list itself and leaves only valid Event cards for the screen.
                ListIterator<Card> cardIt = auxCards.filterAndFormatCards(category, screenType).listIterator();
                Buckets auxBuckets = new Buckets();

                // Percorre a lista de cards
                while (cardIt.hasNext())
                {
                    // Card auxiliar
                    Card card = cardIt.next();

                    // Card válido e do tipo Event ?
                    if (card.isValid() && card.getMainCategory() == BlockContent.BlockContentCategory.Event)
                    {
                        Event event = card.getBlock(Event.class, 0);
                        Date eventDate = event.getEventStartDate();
                        // A null key means the date could not be formatted, and such a card is
                        // left out of every bucket.
                        String key = createIdFromDate(eventDate, event.getEventTimeZone());
                        if (key != null)
                        {
                            // Tenta encontar um bucket existente ou cria um novo
                            Bucket bucket = auxBuckets.findById(key);
                            if (bucket == null)
                            {
                                // The bucket name is a display form of the event's date in its own
                                // time zone, while the id is the sortable day key.
                                String dateStr = DateHelper.formatDate(eventDate, 2, event.getEventTimeZone());
                                bucket = new Bucket();
                                bucket.setId(key);
                                bucket.setName(dateStr);
                                auxBuckets.add(bucket);
                            }
                            bucket.addCard(card);
                        }
                    }
                }

                // Ordena os buckets pelos ID(data em formato YYYYMMDD do evento)
                auxBuckets = auxBuckets.sortBuckets(new Comparator<Bucket>()
                {
                    @Override
                    public int compare(Bucket bucket1, Bucket bucket2)
                    {
                        // Each id is a YYYYMMDD digit string with fixed-width parts, so comparing
                        // the parsed numbers gives chronological order; wrapping them in Date does
                        // not change that order.
                        Date bucket1Date = new Date(Long.valueOf(bucket1.getId()));
                        Date bucket2Date = new Date(Long.valueOf(bucket2.getId()));
                        return bucket1Date.compareTo(bucket2Date);
                    }
                });

                // Substitui os buckets existentes pela coleção filtrada
                replaceAll(auxBuckets);

                // Percorre a lista de buckets para ordenar os cards de cada bucket pela data de início do evento
                ListIterator<Bucket> bucketIt = listIterator();
                while (bucketIt.hasNext())
                {
                    Bucket bucket = bucketIt.next();
                    // Bucket deletado, inválido ou vazio?
                    if (bucket.isDeleted() || bucket.isEmpty() || !bucket.isValid())
                        bucketIt.remove();
                    // Organiza os cards pela data de início do evento
                    else
                    {
                        // Each card here was added only after passing the Event check, so
                        // getBlock(Event.class, 0) is expected to find a block in both cards.
                        bucket.setCards(bucket.getCards().sortCards(new Comparator<Card>()
                        {
                            @Override
                            public int compare(Card card1, Card card2)
                            {
                                Event event1 = card1.getBlock(Event.class, 0);
                                Event event2 = card2.getBlock(Event.class, 0);
                                return event1.getEventStartDate().compareTo(event2.getEventStartDate());
                            }
                        }));
                    }
                }
            }

            // Percorre a lista de buckets para validar e formatar os cards
            ListIterator<Bucket> bucketIt = listIterator();
            // Runs for every screen type, including after calendar regrouping, so each surviving
            // bucket is also formatted by the bucket itself.
            while (bucketIt.hasNext())
            {
                Bucket bucket = bucketIt.next();
                // Remove bucket deletado, inválido ou vazio
                if (bucket.isDeleted() || bucket.isEmpty() || !bucket.isValid())
                {
                    bucketIt.remove();
                }
                else
                {
                    bucket.filterAndFormatBucket(category, screenType);
                }
            }
            return this;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The trace is printed and the exception rethrown unchecked; buckets already removed
            // or regrouped before the failure stay that way.
            throw new RuntimeException(e);
        }
    }

    public Buckets sortBuckets(Comparator<Bucket> bucketComparator)
    {
        Collections.sort(this, bucketComparator);
        return this;
    }

    public boolean isInRange(int position)
    {
        return (position >= 0 && position < size()) ? true : false;
    }

    public boolean isVoid()
    {
        // Reset is forced so the card count comes from the buckets rather than from a possibly
        // stale cache.
        return (isEmpty() || getAllCardsCount(true) == 0) ? true : false;
    }

    // Cria o ID do bucket a partir da data do evento
    private String createIdFromDate(Date date, TimeZone timeZone)
    {
        String result = null;
        try
        {
            // Data no formato curto, dia/mês/ano seja qual for o idioma do aparelho
            DateFormat shortDate = DateFormat.getDateInstance(DateFormat.SHORT, Locale.UK);
            shortDate.setTimeZone(timeZone);
            String dateStr = shortDate.format(date);
            // Data dividida
            String dateRegex = "([0-9]+)/([0-9]+)/([0-9]+)";
            Pattern pattern = Pattern.compile(dateRegex);
            Matcher matcher = pattern.matcher(dateStr);
            if (matcher.find())
            {
                // Data em formato YYYYMMDD
                result = matcher.group(3);
                result += StringUtils.leftPad(matcher.group(2), 2, "0");
                result += StringUtils.leftPad(matcher.group(1), 2, "0");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

}
