package br.com.lanlelio.smartcanvas.models.cards.collections;

import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Comment;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Comments class
 * 
 */
public class Comments extends ArrayList<Comment> implements Serializable
{

    /**
     * Comments belonging to one card, kept in insertion order.
     */
    private static final long serialVersionUID = -6043152983337759191L;

    /**
     * Card object
     */
    private Card mCard;

    public Comments(Card card)
    {
        super();
        mCard = card;
    }

    public Comments(Card card, Comment comment)
    {
        super();
        if (comment != null)
            this.add(comment);
        mCard = card;
    }

    /**
     * Copies the list but shares the Comment objects. Only the collection's owner changes.
     */
    public Comments(Card card, Comments comments)
    {
        super(comments);
        mCard = card;
    }

    public Comments(Card card, String commentsJsonStr) throws Exception
    {
        this(card, new JSONArray(commentsJsonStr));
        mCard = card;
    }

    /**
     * Each comment is parsed with the given card as its owner.
     */
    public Comments(Card card, JSONArray commentsJson) throws Exception
    {
        for (int i = 0; i < commentsJson.length(); i++)
        {
            JSONObject commentJson = commentsJson.getJSONObject(i);
            Comment comment = new Comment(card, commentJson);
            add(comment);
        }
        mCard = card;
    }

    /**
     * Updates this collection.
     * 
     * @param comments Collection to update
     * @return
     */
    public Comments replaceAll(Comments comments)
    {
        // Atualiza apenas se é um objeto diferente do atual
        if (comments != this)
        {
            // Guarded against self, since clearing would empty the source before addAll.
            clear();
            if (comments != null)
                addAll(comments);
        }
        return this;
    }

    /**
     * Retrieves the {@link Card} object that contains this collection.
     * 
     * @return
     */
    public Card getCard()
    {
        return mCard;
    }

    /**
     * Sets and retrieves the {@link Card} object that contains this collection.
     * 
     * @return
     */
    public Comments setCard(Card card)
    {
        mCard = card;
        return this;
    }

    /**
     * Gets the most recent {@link Comment} from this collection.
     * 
     * @return
     */
    public Comment getMostRecent()
    {
        // Assumes the newest comment is the last one added. It does not compare timestamps.
        return (isEmpty()) ? null : get(size() - 1);
    }

    /**
     * Finds a {@link Comment} by the specified key.
     * 
     * @param commentKey The comment key
     * @return
     */
    public Comment findByKey(String commentKey)
    {
        for (Comment comment : this)
        {
            // Only persisted comments are matched. Comments not yet persisted are skipped even if
            // their key is equal.
            if (comment.isPersisted() && comment.getKey().equals(commentKey))
                return comment;
        }
        return null;
    }

    /**
     * Finds a {@link Comment} by the specified local key.
     * 
     * @param localKey The local comment key
     * @return
     */
    public Comment findByLocalKey(String localKey)
    {
        for (Comment comment : this)
        {
            // Only local comments are matched, so once a comment has a server key it is found
            // through findByKey.
            if (comment.isLocal() && comment.getLocalKey().equals(localKey))
                return comment;
        }
        return null;
    }

}
