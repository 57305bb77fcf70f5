package br.com.lanlelio.smartcanvas.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Person;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentPerson;

/**
 * Email Utils class
 */
public class EmailUtils {

    /**
     * Does nothing unless the card is non-null and its main category is Person. It composes a mail
     * to the first Person block's address.
     */
    public static void sendCardEmail(Context context, Card card) {
        if (card != null && card.getMainCategory() == BlockContent.BlockContentCategory.Person) {
            BlockContentPerson person = card.getBlock(Person.class, 0);

            Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", person.getPersonEmail(), null));
            context.startActivity(Intent.createChooser(mailIntent, context.getString(R.string.menu_mail)));
        }
    }
}
