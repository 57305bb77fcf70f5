/*
 * Builds a plain-text ACTION_SEND intent for a card and opens a chooser. The text joins a short
 * line and the card's share URL through a formatted string resource.
 */
package br.com.lanlelio.smartcanvas.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Content;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Share Card Util class
 */
public class ShareUtils {

    public static void shareCard(Context context, Card card) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        try {
            // A null card, or one without a Content block at index 0, causes a
            // NullPointerException that the catch logs, and no chooser opens.
            Content cardContent = (Content) card.getBlockContent(BlockContent.BlockContentType.Content, 0);

            // Takes the first non-null of title, summary and the default message; an empty title
            // is still non-null and wins.
            String shareText = ObjectUtils.firstNonNull(new String[]{
                    cardContent.getTitle(), cardContent.getSummary(),
                    context.getString(R.string.share_default_message)
            });

            // The format string receives the chosen text first and the card's share URL second.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, String.format(
                    context.getString(R.string.share_content),
                    shareText, card.getShareUrl()))
                    .setType("text/plain");

            Log.d(ShareUtils.class.getSimpleName(), "Sharing Card: " + shareText);

            context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.menu_share)));

        } catch (NullPointerException nullException) {
            Log.e(nullException.getMessage(), "Card Content Cannot Be Null!", nullException);
        }
    }

}
