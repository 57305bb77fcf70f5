/*
 * Displays a matched person's photo, name, role, skills and contact buttons over a card, and
 * forwards taps to an OverlayCallback. Child views are bound in onFinishInflate, which also sets
 * mViewInflated; configView fills them from the first Person block of the stored MatchCardHelper
 * and, if called before inflation finished, posts itself again every 256 ms. Content loads only
 * when forceLoad is true or the helper reports a match, and the email and phone buttons are hidden
 * when the person has no value for them.
 */
package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Person;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentPerson;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchCardHelper;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import org.apache.commons.lang3.StringUtils;

public class OverlayMatchView extends FrameLayout implements View.OnClickListener {

    // Fields
    // -----------------------------------------------------------------------------------------------------------------

    private final static Drawable PERSON_PLACEHOLDER = AppHelper.getResources().getDrawable(R.drawable.ic_placeholder_person);
    /**
     * Set only after onFinishInflate has bound the child views; configView waits on it.
     */
    private boolean mViewInflated = false;

    /**
     * Null until setStackedCardHelper; getPersonBlock returns null then.
     */
    private MatchCardHelper mStackedCardHelper;
    private OverlayCallback mOverlayCallback;
    private CircleImageView mCardPersonImageView;
    private TextView mCardPersonName;
    private TextView mCardPersonTitleAndCompany;
    private TextView mCardPersonSkills;
    private ViewGroup mContainer;
    private ImageButton mClose;
    private Button mSendEmail;
    private Button mCallPhone;

    // Overrides
    // -----------------------------------------------------------------------------------------------------------------

    public OverlayMatchView(Context context) {
        // None of the constructors bind children; that happens only in onFinishInflate, after the
        // view is inflated from XML with its children.
        super(context);

    }

    public OverlayMatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayMatchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initView();

        // Set after initView so a pending configView retry finds every field bound.
        mViewInflated = true;
    }

    private void initView() {
        mCardPersonImageView = (CircleImageView) findViewById(R.id.match_person_photo);
        mContainer = (ViewGroup) findViewById(R.id.match_overlay_open);
        mCardPersonName = (TextView) findViewById(R.id.match_person_name);
        mCardPersonTitleAndCompany = (TextView) findViewById(R.id.match_person_title_and_company);
        mCardPersonSkills = (TextView) findViewById(R.id.match_person_skills);
        mClose = (ImageButton) findViewById(R.id.match_overlay_close);
        // bringToFront moves each button to the end of its parent's child order, so it is drawn
        // last and gets touch events first where it overlaps other children.
        mClose.bringToFront();
        mSendEmail = (Button) findViewById(R.id.match_person_action_send_mail);
        mSendEmail.bringToFront();
        mCallPhone = (Button) findViewById(R.id.match_person_action_call_phone);
        mCallPhone.bringToFront();

        // listeners
        mContainer.setOnClickListener(this);
        // All four click targets share onClick, which tells them apart by identity.
        mClose.setOnClickListener(this);
        mSendEmail.setOnClickListener(this);
        mCallPhone.setOnClickListener(this);
    }

    public void setOverlayCallback(OverlayCallback iOverlayCallback) {
        this.mOverlayCallback = iOverlayCallback;
    }

    public MatchCardHelper getStackedCardHelper() {
        return mStackedCardHelper;
    }

    public Card getCard() {
        return mStackedCardHelper.getCard();
    }

    /**
     * Stores the helper and fills the views at once, or later if inflation has not finished.
     */
    public void setStackedCardHelper(MatchCardHelper iStackedCardHelper, boolean forceLoad) {
        this.mStackedCardHelper = iStackedCardHelper;
        configView(forceLoad);
    }

    public BlockContentPerson getPersonBlock() {
        // Takes the Person block at index 0 from the helper's card; Person is used here as a
        // BlockContentPerson.
        return mStackedCardHelper != null ? (Person) mStackedCardHelper.getCard().getBlock(Person.class, 0) : null;
    }

    public void configView(final boolean forceLoad) {
        if (mViewInflated) {
            // forceLoad bypasses the match check; with neither, the views keep whatever they
            // showed before.
            if ((forceLoad) || (mStackedCardHelper != null && mStackedCardHelper.getIsMatch())) {

                BlockContentPerson cardPersonContent = getPersonBlock();

                if (cardPersonContent != null) {
                    // dontAnimate makes Glide set the image without a cross-fade; the placeholder
                    // is one Drawable shared by every instance of this class.
                    Glide.with(getContext())
                            .load(cardPersonContent.getPersonPhotoUrl(256))
                            .placeholder( PERSON_PLACEHOLDER)
                            .dontAnimate()
                            .into(mCardPersonImageView);
                    mCardPersonName.setText(cardPersonContent.getPersonName());
                    mCardPersonTitleAndCompany.setText(cardPersonContent.getPersonTitleAndCompany(getResources().getString(R.string.general_person_role_and_company_separator)));
                    mCardPersonSkills.setText(cardPersonContent.getPersonSkills());

                    // StringUtils.isBlank treats null, empty and whitespace-only values alike,
                    // hiding the button.
                    mSendEmail.setVisibility( StringUtils.isBlank(cardPersonContent.getPersonEmail()) ? View.GONE : View.VISIBLE);
                    mCallPhone.setVisibility( StringUtils.isBlank(cardPersonContent.getPersonPhone()) ? View.GONE : View.VISIBLE);

                }
            }
        } else {
            // not inflated yet, try again later
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Retries with the same forceLoad; the chain of posts ends once
                    // onFinishInflate has set mViewInflated.
                    configView(forceLoad);
                }
            }, 256L);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps are dropped while no callback is set; otherwise each target maps to one callback
        // method, three of which receive the current helper, possibly null.
        if (mOverlayCallback != null) {
            if (v == mClose) {
                mOverlayCallback.closeOverlay();
            }

            if (v == mContainer) {
                mOverlayCallback.openCard(mStackedCardHelper);
            }

            if (v == mSendEmail) {
                mOverlayCallback.sendMail(mStackedCardHelper);
            }

            if (v == mCallPhone) {
                mOverlayCallback.callPhone(mStackedCardHelper);
            }
        }
    }

    // Custom
    // -----------------------------------------------------------------------------------------------------------------

    // Callback used to open and close this match card
    public interface OverlayCallback {
        void closeOverlay();

        void openCard(MatchCardHelper iMatchCardHelper);

        void sendMail(MatchCardHelper iMatchCardHelper);

        void callPhone(MatchCardHelper iMatchCardHelper);
    }
}
