package br.com.lanlelio.smartcanvas.models.cards.collections;

import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Person;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.menus.Category;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cards class
 * 
 */
public class Cards extends ArrayList<Card> implements Serializable
{

    private static final long serialVersionUID = 2247276893743800581L;

    /**
     * Bucket object
     */
    protected Bucket mBucket;

    /**
     * The default collection gets a new empty Bucket, not null.
     */
    public Cards()
    {
        this(new Bucket());
    }

    public Cards(Bucket bucket)
    {
        super();
        mBucket = bucket;
    }

    /**
     * Takes the card's own bucket as the collection's bucket. Unlike the two-argument form, a null
     * card throws here.
     */
    public Cards(Card card)
    {
        this(card.getBucket(), card);
    }

    public Cards(Bucket bucket, Card card)
    {
        super();
        if (card != null)
            this.add(card);
        mBucket = bucket;
    }

    public Cards(Cards cards)
    {
        this(cards.getBucket(), cards);
    }

    /**
     * The list is copied, but the Card objects are shared with the source collection.
     */
    public Cards(Bucket bucket, Cards cards)
    {
        super(cards);
        mBucket = bucket;
    }

    public Cards(Bucket bucket, String cardsJsonStr) throws Exception
    {
        this(bucket, new JSONArray(cardsJsonStr));
        mBucket = bucket;
    }

    /**
     * Every parsed card is created with the given bucket as its owner.
     */
    public Cards(Bucket bucket, JSONArray cardsJson) throws Exception
    {
        for (int i = 0; i < cardsJson.length(); i++)
        {
            JSONObject cardJson = cardsJson.getJSONObject(i);
            Card card = new Card(bucket, cardJson);
            add(card);
        }
        mBucket = bucket;
    }

    /**
     * Appends to the current contents rather than replacing them. The new cards have no bucket.
     */
    public Cards parsePersonFromCoCastWS(JSONArray jsonArray, String personTag) throws Exception
    {
        for (int i = 0; i < jsonArray.length(); i++)
        {
            JSONObject jsonObj = jsonArray.getJSONObject(i);
            Card card = new Card((Bucket) null).parsePersonFromCoCastWS(jsonObj, personTag);
            add(card);
        }
        return this;
    }

    /**
     * Retrieves the {@link Bucket} object that contains this collection.
     * 
     * @return
     */
    public Bucket getBucket()
    {
        return mBucket;
    }

    /**
     * Sets and retrieves the {@link Bucket} object that contains this collection.
     * 
     * @return
     */
    public Cards setBucket(Bucket bucket)
    {
        mBucket = bucket;
        return this;
    }

    /**
     * Updates and retrieves this collection.
     * 
     * @param cards Collection to update
     * @return
     * @throws Exception
     */
    public Cards updatedCards(Cards cards) throws Exception
    {
        // Atualiza apenas se é um objeto diferente do atual
        if (cards != this)
        {
            // Skipped for the same object, because clearing first would empty the source before
            // addAll.
            clear();
            if (cards != null)
                addAll(cards);
        }
        return this;
    }

    /**
     * Updates this collection.
     * 
     * @param cards Collection to update
     * @return
     */
    public Cards replaceAll(Cards cards)
    {
        // Atualiza apenas se é um objeto diferente do atual
        if (cards != this)
        {
            clear();
            if (cards != null)
                addAll(cards);
        }
        return this;
    }

    /**
     * Finds a card by id.
     * 
     * @param id The card id
     * @return
     */
    public Card findById(long id)
    {
        // Linear scan that returns the first card with a matching ID.
        for (Card card : this)
        {
            if (card.getId() == id)
                return card;
        }
        return null;
    }

    /**
     * Filter and formats the cards for the current category.
     * 
     * @param category Category of the screen
     * @return
     */
    public Cards filterAndFormatCards(final Category category) throws RuntimeException
    {
        // Obtém o tipo de lista da tela de categoria
        Category.ScreenType screenType = (category != null) ? category.getScreenType() : null;
        return filterAndFormatCards(category, screenType);
    }

    /**
     * Filter and formats the cards for the current category.
     * 
     * @param category Category of the screen
     * @return
     */
    public Cards filterAndFormatCards(final Category category, Category.ScreenType screenType) throws RuntimeException
    {
        try
        {
            // Organiza os cards pelo tipo de apresentação
            if (category == Category.ATTENDEES)
            {
                // Ordena os cards pelo nome da pessoa principal
                sortCards(new Comparator<Card>()
                {
                    @Override
                    public int compare(Card card1, Card card2)
                    {
                        BlockContent block1 = card1.getMainBlockContent();
                        BlockContent block2 = card2.getMainBlockContent();
                        if (block1.getContentBlockType() == BlockContent.BlockContentType.Person &&
                                block2.getContentBlockType() == BlockContent.BlockContentType.Person)
                            return ((Person) block1).getPersonName().compareTo(((Person) block2).getPersonName());
                        else if (block1.getContentBlockType() == BlockContent.BlockContentType.Person)
                            return -1;
                        else if (block2.getContentBlockType() == BlockContent.BlockContentType.Person)
                            return 1;
                        else
                            return 0;
                    }
                });
            }

            // Percorre a lista de cards para validar e formatar os cards de acordo com a tela
            ListIterator<Card> cardIt = listIterator();
            while (cardIt.hasNext())
            {
                // Próximo card
                Card card = cardIt.next();
                // Card deletado ou inválido?
                if (card.isDeleted() ||
                        !card.isValid() ||
                        (screenType == Category.ScreenType.CALENDAR_EVENTS && card.getMainCategory() != BlockContent.BlockContentCategory.Event) ||
                        (screenType == Category.ScreenType.PINNED_CARDS_LIST && !card.getUserActivity().isPin()) ||
                        (screenType == Category.ScreenType.CARDS_SWIPE && card.getMainCategory() != BlockContent.BlockContentCategory.Person))
                {
                    cardIt.remove();
                }
                else
                {
                    // Carrega e formata o card
                    card.filterAndFormatCard(category, screenType);
                }
            }
            return this;
        }
        catch (Exception e)
        {
            // Checked exceptions from card formatting surface as unchecked ones.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Sorts the cards by the specified order.
     * 
     * @param cardComparator
     * @see Collections
     * @return
     */
    public Cards sortCards(Comparator<Card> cardComparator)
    {
        Collections.sort(this, cardComparator);
        return this;
    }

    /**
     * The specified index is within the limits of this cards.
     * 
     * @param index The index to check
     * @return
     */
    public boolean isInRange(int index)
    {
        return (index >= 0 && index < size()) ? true : false;
    }

}
