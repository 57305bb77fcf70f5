package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.models.cards.Person;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentPerson;
import br.com.lanlelio.smartcanvas.utils.ClipboardUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

import de.hdodenhof.circleimageview.CircleImageView;

import org.apache.commons.lang3.StringUtils;

/**
 * BlockPersonView custom component. Used as a card block in CardLayout.
 */
public class BlockPersonView extends LinearLayout {

    /**
     * Loaded once when the class is loaded and shared by every instance, so AppHelper resources
     * must be ready by then.
     */
    private static final Drawable PERSON_PLACEHOLDER = AppHelper.getResources().getDrawable(R.drawable.ic_placeholder_person);

    /**
     * Person cover media view
     */
    private MediaView mPersonCover;

    /**
     * Person image view
     */
    private CircleImageView mPersonImage;

    /**
     * Card Track view
     */
    private TextView mCardTrackView;

    /**
     * Person Name view
     */
    private TextView mPersonName;

    /**
     * Person Role and Company view
     */
    private TextView mPersonTitleAndCompany;

    /**
     * Person Skill view
     */
    private TextView mPersonSkills;

    /**
     * Person Email view
     */
    private CompoundButtonView mPersonEmail;

    /**
     * Person Phone view
     */
    private CompoundButtonView mPersonPhone;

    /**
     * Person block content
     */
    private BlockContentPerson mPersonBlock;

    /**
     * People actions listener.
     */
    private OnBlockContentPersonActionsClickListener mPersonActionsClickCallback;

    /**
     * Should show loading when the placeholder or background is shown?
     */
    private boolean mShowLoading;

    /**
     * Flag indicating if the view finished inflating.
     */
    private boolean mViewInflated = false;

    /**
     * Constructor
     *
     * @param context the application context
     */
    public BlockPersonView(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context the application context
     * @param attrs   the xml attributes
     */
    public BlockPersonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param context      the application context
     * @param attrs        the xml attributes
     * @param defStyleAttr the style attributes
     */
    public BlockPersonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
        this.mViewInflated = true;
    }

    /**
     * Initializes the view.
     */
    private void initView() {
        mPersonCover = (MediaView) findViewById(R.id.block_person_cover_view);
        mPersonImage = (CircleImageView) findViewById(R.id.block_person_view);

        mCardTrackView = (TextView) findViewById(R.id.card_track);
        mPersonName = (TextView) findViewById(R.id.block_person_name);
        mPersonTitleAndCompany = (TextView) findViewById(R.id.block_person_title_and_company);
        mPersonSkills = (TextView) findViewById(R.id.block_person_skills);
        mPersonEmail = (CompoundButtonView) findViewById(R.id.block_person_email);
        mPersonPhone = (CompoundButtonView) findViewById(R.id.block_person_phone);

        // The flag is also set here, before onFinishInflate sets it again, so refreshContent can
        // run as soon as the views are bound.
        mViewInflated = true;
    }

    /**
     * Gets the block content person object.
     *
     * @return The BlockContentPerson object.
     * @see BlockContentPerson
     */
    public BlockContentPerson getBlockPerson() {
        return mPersonBlock;
    }

    /**
     * Sets the block content person object.
     *
     * @param blockPerson BlockContentPerson object.
     * @param callback    Callback object to receive the click on the person.
     * @param showLoading Should show a loading view while the cover is not loaded?
     * @see BlockContentPerson
     */
    public void setBlockPerson(BlockContentPerson blockPerson, OnBlockContentPersonActionsClickListener callback, boolean showLoading) {
        // Stored before refreshing, so a refresh deferred until inflation uses the latest block,
        // callback and loading flag.
        this.mPersonActionsClickCallback = callback;
        this.mShowLoading = showLoading;
        this.mPersonBlock = blockPerson;

        refreshContent();
    }

    /**
     * Refreshes the content of the person view.
     */
    public void refreshContent() {
        // A null block only hides the view; the email and phone listeners set earlier stay
        // registered.
        if (mViewInflated) {
            if (this.mPersonBlock != null) {
                this.setVisibility(View.VISIBLE);
                configContent();
            } else {
                this.setVisibility(View.GONE);
            }
        } else {
            // wait 256ms
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshContent();
                }
            }, 256);
        }
    }

    private void configContent() {
        if (this.mPersonBlock != null) {
            // The photo URL is requested with 128 as its argument.
            String personImageUrl = mPersonBlock != null ? mPersonBlock.getPersonPhotoUrl(128) : null;
            // The photo, track, name, role, skills and cover views are optional in the layout.
            // configEmailAndPhone has no such checks, so the layout must contain the email and
            // phone views.
            if (mPersonImage != null) {
                Glide.with(getContext())
                        .load(personImageUrl)
                        .placeholder(PERSON_PLACEHOLDER)
                        .dontAnimate()
                        .into(mPersonImage);
            }

            // Card track
            Person.PersonTrack track = ((Person) mPersonBlock).getDefaultTrack();
            String trackName = track != null ? track.getName(getContext()) : null;
            int trackColor = track != null ? track.getColor(getContext()) : 0;

            // The track view is always hidden here, whatever the track is.
            if (mCardTrackView != null) {
                mCardTrackView.setVisibility(View.GONE);
            }

            final String personName = mPersonBlock != null ? mPersonBlock.getPersonName() : null;
            if (mPersonName != null) {
                mPersonName.setText(personName);
                mPersonName.setVisibility(!StringUtils.isBlank(personName) ? View.VISIBLE : View.GONE);
            }

            // The title and company are joined with the separator from the string resources.
            String role = mPersonBlock != null ? mPersonBlock.getPersonTitleAndCompany(getResources().getString(R.string.general_person_role_and_company_separator)) : null;
            if (mPersonTitleAndCompany != null) {
                mPersonTitleAndCompany.setText(role);
                mPersonTitleAndCompany.setVisibility(!StringUtils.isBlank(role) ? View.VISIBLE : View.GONE);
            }

            String skills = mPersonBlock != null ? mPersonBlock.getPersonSkills() : null;
            if (mPersonSkills != null) {
                mPersonSkills.setText(skills);
                mPersonSkills.setVisibility(StringUtils.isBlank(skills) ? View.GONE : View.VISIBLE);
            }

            // A failed cover load falls back to the placeholder instead of collapsing the view.
            if (mPersonCover != null) {
                // Show the cover if present
                mPersonCover.setBlock(mPersonBlock, mShowLoading, MediaView.AfterErrorBehavior.Placeholder, Priority.HIGH);
            }

            // mPersonBlock is non-null here, which configEmailAndPhone relies on.
            configEmailAndPhone();
        }
    }

    /**
     * Configures the email and phone actions and their copy to the clipboard on long click
     */
    private void configEmailAndPhone() {
        // Captured as a final local, so the click and the long click use the email that was set
        // here.
        final String email = mPersonBlock.getPersonEmail();
        mPersonEmail.setText(email);
        mPersonEmail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is read when clicked, so a later setBlockPerson call replaces it
                // without registering the listener again.
                if (mPersonActionsClickCallback != null) {
                    mPersonActionsClickCallback.onEmailClicked(BlockPersonView.this, mPersonBlock, email);
                }
            }
        });
        mPersonEmail.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long click, so the normal click callback does not
                // also fire.
                ClipboardUtils.getInstance(getContext()).copyText(email);
                Toast.makeText(getContext(), R.string.general_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        // The email view is hidden whenever StringUtils.b holds for the email.
        mPersonEmail.setVisibility(StringUtils.isBlank(email) ? View.GONE : View.VISIBLE);

        // Captured as a final local, so the click and the long click use the phone that was set
        // here.
        final String phone = mPersonBlock.getPersonPhone();
        mPersonPhone.setText(phone);
        mPersonPhone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPersonActionsClickCallback != null) {
                    mPersonActionsClickCallback.onPhoneClicked(BlockPersonView.this, mPersonBlock, phone);
                }
            }
        });
        mPersonPhone.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long click, so the normal click callback does not
                // also fire.
                ClipboardUtils.getInstance(getContext()).copyText(phone);
                Toast.makeText(getContext(), R.string.general_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        // The phone view is shown only when StringUtils.b does not hold for the phone.
        mPersonPhone.setVisibility(!StringUtils.isBlank(phone) ? View.VISIBLE : View.GONE);
    }

    /**
     * Click callback actions for BlockContentPerson objects.
     */
    public interface OnBlockContentPersonActionsClickListener {

        /**
         * BlockContentPerson email's click callback.
         *
         * @param sender      The sender view.
         * @param personBlock The person block that was clicked.
         * @param email       The person's email.
         */
        void onEmailClicked(BlockPersonView sender, BlockContentPerson personBlock, String email);

        /**
         * BlockContentPerson phone's click callback.
         *
         * @param sender      The sender view.
         * @param personBlock The person block that was clicked.
         * @param phone       The person's phone.
         */
        void onPhoneClicked(BlockPersonView sender, BlockContentPerson personBlock, String phone);

    }
}
