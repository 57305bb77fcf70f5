/*
 * Opens the system dialer prefilled with a number, given either directly or taken from the first
 * Person block of a card whose main category is Person; other cards and a null card are ignored.
 */
package br.com.lanlelio.smartcanvas.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Person;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentPerson;

/**
 * Phone Utils class
 */
public class PhoneUtils {

    public static void dialCardPhone(Context context, Card card) {
        if (card != null && card.getMainCategory() == BlockContent.BlockContentCategory.Person) {

            // Only the block at index 0 is used.
            BlockContentPerson person = card.getBlock(Person.class, 0);

            dialPhone(context, person.getPersonPhone());
        }
    }

    public static void dialPhone(Context context, String phoneNumberStr) {
        // ACTION_DIAL only fills in the dialer, and the user still places the call. Uri.fromParts
        // throws NullPointerException for a null number, which the catch logs instead of letting
        // it crash.
        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL,
                    Uri.fromParts("tel", phoneNumberStr, null));

            callIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumberStr);

            context.startActivity(Intent.createChooser(callIntent, context.getString(R.string.menu_phone)));
        } catch (NullPointerException e) {
            Log.e(e.getMessage(), "Card content cannot be null.");
        }
    }

}
