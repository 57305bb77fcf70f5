/*
 * Builds the string properties sent with a card tracking event: the card id, title, author name
 * and category names joined with a comma and space. Empty strings stand in when the author or
 * categories are absent.
 */
package br.com.lanlelio.smartcanvas.helpers;

import android.text.TextUtils;

import br.com.lanlelio.smartcanvas.models.cards.Card;

import java.util.HashMap;

public class TrackerHelper {

    public static HashMap<String, String> getTrackingProperties(Card card) {
        HashMap<String, String> properties =  new HashMap<>();
        properties.put("Id", String.valueOf(card.getId()));
        properties.put("Title", card.getTitle());
        properties.put("Author", card.getAuthor() != null ? card.getAuthor().getAuthorName() : "");
        properties.put("Card Tags", card.hasCategoryNames() ? TextUtils.join(", ", card.getCategoryNames()) : "");
        return properties;
    }

}
