package br.com.lanlelio.smartcanvas.utils;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.unbescape.html.HtmlEscape;
import org.unbescape.json.JsonEscape;
import org.unbescape.xml.XmlEscape;

public class TextUtils {

    /**
     * Sorted keys let floorEntry pick the largest unit not above the value; every value from 1000
     * up has one, and "E" covers the rest of the long range.
     */
    private static final NavigableMap<Long, String> suffixes = new TreeMap<Long, String>();
    static {
        suffixes.put(1_000L, "k");
        suffixes.put(1_000_000L, "M");
        suffixes.put(1_000_000_000L, "G");
        suffixes.put(1_000_000_000_000L, "T");
        suffixes.put(1_000_000_000_000_000L, "P");
        suffixes.put(1_000_000_000_000_000_000L, "E");
    }

    /**
     * Escapes HTML, JSON and XML markup.
     */
    public static String escapeMarkup(String s) {
        return HtmlEscape.unescapeHtml(XmlEscape.unescapeXml(JsonEscape.unescapeJson(s)));
    }

    /**
     * Creates an HTML spanned object based on the supplied HTML string.
     *
     * @param orig The original string which containing HTML
     * @return Spanned object containing formatted text, or null if orig is null
     */
    public static Spanned toSpanned(String orig) {
        if (orig != null) {
            return Html.fromHtml(orig);

        // invalid spanned object
        } else {
            return null;
        }
    }

    /**
     * Creates an HTML spanned object based on the supplied HTML string.
     *
     * @param orig The original string which containing HTML
     * @param imageGetter the image handler
     * @param tagHandler the tag handler
     * @return Spanned object containing formatted text, or null if orig is null
     */
    public static Spanned toSpanned(String orig, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
        if (orig != null) {
            return Html.fromHtml(orig, imageGetter, tagHandler);

            // invalid spanned object
        } else {
            return null;
        }
    }

    /**
     * Replaces any newline with a space.
     */
    public static String flattenNewlines(String s) {
        return s.replace("\n", " ");
    }

    /**
     * Replaces any newline with a break tag
     */
    public static String newlinesToBr(String s) {
        return s.replace("\n", "<br>");
    }

    /**
     * Collapses any runs of whitespace into a single space and trims the given string
     */
    public static String normalizeWhitespace(String s) {
        return s.trim().replaceAll("\\s+", " ");
    }

    public static String formatCount(long value) {
        //Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
        if (value == Long.MIN_VALUE) return formatCount(Long.MIN_VALUE + 1);
        // Negatives are formatted as their magnitude with a leading minus, e.g. -1500 gives
        // "-1.5k".
        if (value < 0) return "-" + formatCount(-value);
        if (value < 1000) return Long.toString(value); //deal with easy case

        Map.Entry<Long, String> e = suffixes.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        // One decimal digit is kept by dividing by a tenth of the unit: 1234 gives 12, so "1.2k";
        // 2000 gives 20, which has no fraction, so "2k"; 15000 gives 150, which is 100 or more, so
        // "15k" with no decimal.
        long truncated = value / (divideBy / 10); //the number part of the output times 10
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }

    public static String slugify(String s) {
        // Every non-word character and underscore becomes a hyphen, then any run of hyphens
        // collapses to one: "hello  world" becomes "hello-world".
        return StringUtils.isBlank(s) ? null : s.replaceAll("[\\W]|_", "-").replaceAll("-+", "-");
    }

    public static Spanned linkHashtags(Context context, Spanned comment, TextUtils.HashtagInterface callback) {
        ArrayList<int[]> hashtagSpans = TextUtils.findHashtagSpans(comment);
        SpannableString commentsContent = new SpannableString(comment);
        for (int i = 0; i < hashtagSpans.size(); i++) {
            int[] span = hashtagSpans.get(i);
            int hashTagStart = span[0];
            int hashTagEnd = span[1];

            // A separate span per hashtag, so each one keeps its own last-clicked term.
            commentsContent.setSpan(new HashtagSpan(context, callback), hashTagStart, hashTagEnd,
                    0);
        }
        return commentsContent;
    }

    public static List<String> extractHashtags(String comment) {
        List<String> tags = new ArrayList<>();
        if (comment != null) {
            // The group leaves out the '#', and \B means a '#' right after a word character does
            // not start a tag.
            Pattern pattern = Pattern.compile("\\B#([a-zA-Z-_0-9]+)");
            Matcher matcher = pattern.matcher(comment);
            while (matcher.find()) {
                String currentHashTag = matcher.group(1);
                tags.add(currentHashTag);
            }
        }
        return tags;
    }

    public static ArrayList<int[]> findHashtagSpans(Spanned body) {
        ArrayList<int[]> spans = new ArrayList<>();
        // The span covers every leading '#', unlike extractHashtags.
        Pattern pattern = Pattern.compile("[#]+[A-Za-z0-9-_]+\\b");
        Matcher matcher = pattern.matcher(body);

        while (matcher.find()) {
            int[] currentSpan= new int[2];
            currentSpan[0] = matcher.start();
            currentSpan[1] = matcher.end();
            spans.add(currentSpan);
        }
        return spans;
    }


    public static boolean isWebUrl(String source){
        return Patterns.WEB_URL.matcher(source).matches();
    }

    public static class HashtagSpan extends ClickableSpan {
        private String lastSearchTerm = "### NULL ###";

        final private TextUtils.HashtagInterface callback;

        private final Context context;

        public HashtagSpan(Context context, TextUtils.HashtagInterface callback) {
            super();
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onClick(View view) {
            // The clicked view must be a TextView whose text is Spanned.
            TextView textView = (TextView) view;
            Spanned s = (Spanned) textView.getText();
            int start = s.getSpanStart(this);
            int end = s.getSpanEnd(this);

            // Only the first character is skipped, so "##tag" searches for "#tag".
            String searchTerm = s.subSequence(start + 1, end).toString();
            // A second click on the same span with the same term does not call back again.
            if (searchTerm != null && !lastSearchTerm.equals(searchTerm)) {
                lastSearchTerm = searchTerm;

                if (callback != null) {
                    callback.onHashtagClicked(searchTerm);
                }
            }
        }
    }

    /**
     * Class for simple XOR encoding-decoding. Warning: Cannot be used for encoding passwords or production
     * grade algorithms.
     */

    public static class StringXOR {


        public static String xorString(String string, int randomNumber) {
            char[] chars = string.toCharArray();
            for (int j = 0; j < chars.length; j++) {
                // Only the low 16 bits of the number affect each char; applying the same number
                // twice restores the text, e.g. 'A' (65) ^ 1 gives '@' (64).
                chars[j] ^= randomNumber;
            }
            return String.valueOf(chars);
        }

    }

    public interface HashtagInterface {
        void onHashtagClicked(String hashtag);
    }
}
