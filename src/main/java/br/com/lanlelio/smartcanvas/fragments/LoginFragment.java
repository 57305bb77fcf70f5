/*
 * Runs the login screen's two paths and, once UserManager returns a user, opens CardsListActivity,
 * finishes the current activity, and updates and tracks the user on background threads. The
 * anonymous path shows a terms-of-use dialog and authenticates on Accept. The Google path requests
 * account permissions, connects or reuses GoogleLoginHelper, and authenticates a User built from
 * its GoogleApiClient. The mLoginEnabled flag, which setLoginEnabled may set from any thread,
 * gates both click handlers, while the two processing-state methods swap a button for its spinner
 * and disable both buttons during a request.
 */
package br.com.lanlelio.smartcanvas.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.activities.CardsListActivity;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.GoogleLoginHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Person;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.utils.ClickGuardUtils;
import br.com.lanlelio.smartcanvas.utils.DialogUtils;
import br.com.lanlelio.smartcanvas.utils.NetworkUtils;
import br.com.lanlelio.smartcanvas.utils.PermissionUtils;
import br.com.lanlelio.smartcanvas.utils.TextUtils;

import butterknife.Bind;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class LoginFragment extends BaseFragment implements GoogleLoginHelper.GoogleLoginCallback
{
	// Request codes
	public static final int REQUEST_CODE_RECOVER = 1;

	/**
	 * Request code passed to PermissionUtils for the login permissions; onRequestPermissionsResult
	 * routes only this code to checkLoginPermissions.
	 */
	private static final int LOGIN_PERMISSION_TAG = 100;

	@Bind(R.id.button_anonymous_login)
	protected Button mAnonymousLoginButton;

	@Bind(R.id.button_sign_in_google)
	protected Button mGoogleLoginButton;

	@Bind(R.id.settings_loading_block)
	protected ProgressBar mWaitingLogin;
	@Bind(R.id.anonymous_login_loading)
	protected ProgressBar mLoadingAnonymousLogin;
	@Bind(R.id.sign_in_google_loading)
	protected ProgressBar mLoadingGoogleLogin;

	@Bind(R.id.text_terms_of_use)
	protected TextView mTextTermsOfUse;

	@Bind(R.id.smartcanvas_logo)
	protected ImageView mPoweredBySmartCanvas;

	@Bind(R.id.poweredby_container)
	protected RelativeLayout mPoweredByContainer;

	@Bind(R.id.login_buttons_container)
	protected ViewGroup mLoginContainer;

	@Bind(R.id.anonymous_login_container)
	protected ViewGroup mAnonymousLoginContainer;

	@Bind(R.id.google_login_container)
	protected ViewGroup mGoogleLoginContainer;

	/**
	 * Starts false. While it is false, both click handlers skip their action and
	 * checkLoginPermissions does not continue to sign-in.
	 */
	private boolean mLoginEnabled;
	/**
	 * Taken from GoogleLoginHelper.getInstance in onCreateView and given this fragment as callback
	 * on signIn and signOut; onDestroy calls clearActivityAndCallback on it.
	 */
	private GoogleLoginHelper mGoogleLoginHelper;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = createView(R.layout.fragment_login, inflater, container);

		// mBlankStateContainer is inherited from BaseFragment; here it is pointed at the login
		// actions container.
		mBlankStateContainer = (ViewGroup) view.findViewById(R.id.login_actions_container);
		mGoogleLoginHelper = GoogleLoginHelper.getInstance();

		// configButtons needs the bound views, so it runs only after createView has inflated the
		// layout.
		configButtons();
		configTermsOfUseAndPoweredByLink();

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Each start shows both login options. onStop hides both.
		mAnonymousLoginContainer.setVisibility(View.VISIBLE);
		mGoogleLoginContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		mAnonymousLoginContainer.setVisibility(View.GONE);
		mGoogleLoginContainer.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Releases the activity and callback that signIn and signOut handed to the helper.
		mGoogleLoginHelper.clearActivityAndCallback();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A successful return from the recovery screen started in the Google onError retries the
		// token request without the terms dialog. Every other result, including
		// REQUEST_CODE_RECOVER with a non-OK code, goes to the helper.
		if (requestCode == REQUEST_CODE_RECOVER && resultCode == Activity.RESULT_OK)
		{
			googleSignIn(false);
		}
		else
		{
			mGoogleLoginHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The launching intent can ask for a Google sign-out through the boolean extra "logout".
		// It can also carry a "logout_message", which is shown as a snackbar unless it is blank.
		Intent data = getIntent();
		if (data != null)
		{
			if (data.getBooleanExtra("logout", false))
			{
				// Passing true lets an offline device show the offline snackbar instead of
				// silently skipping the sign-out.
				callGoogleLoginHelperDisconnect(true);
			}

			if (data.hasExtra("logout_message") && !StringUtils.isBlank(data.getStringExtra("logout_message")))
			{
				showSnackbar(data.getStringExtra("logout_message"));
			}
		}
	}

	@Override
	public void onFragmentShow()
	{

	}

	@Override
	public void onFragmentHide()
	{

	}

	@Override
	public void onFragmentRefresh(Boolean reload)
	{
		// Reapplies the current mLoginEnabled to the containers and buttons and reattaches the
		// click listeners.
		configButtons();
	}

	public boolean isLoginEnabled()
	{
		return mLoginEnabled;
	}

	public synchronized void setLoginEnabled(boolean enabled)
	{
		// Uses attempt -1. If the fragment is not yet added, delayed retries run with attempts 0
		// through 4, so at most five retries follow.
		setLoginEnabled(enabled, -1);
	}

	public synchronized void setLoginEnabled(final boolean enabled, final int attempt)
	{
		// The flag is stored before any view work. The retry runnables read the field when they
		// run, so they apply the latest value, not the one passed to the first call.
		mLoginEnabled = enabled;
		// On the main thread, views are updated only while the fragment is added. Off it, the call
		// is reposted to the main thread with the same attempt, so an off-thread call with attempt
		// 4 or more only stores the flag.
		if (AppHelper.isMainThread())
		{
			if (isAdded())
			{
				Log.i(getClass().getSimpleName(), "LOGIN_ENABLED: " + enabled + " -> " + attempt);
				mAnonymousLoginButton.setEnabled(mLoginEnabled);
				mGoogleLoginButton.setEnabled(mLoginEnabled);
				// INVISIBLE keeps the buttons container's space in the layout while the waiting
				// spinner takes its place.
				mLoginContainer.setVisibility((mLoginEnabled ? View.VISIBLE : View.INVISIBLE));
				mWaitingLogin.setVisibility((mLoginEnabled ? View.GONE : View.VISIBLE));
			}
			else
			{
				Log.i(getClass().getSimpleName(), " ** LOGIN_ENABLED ** : " + enabled + " -> " + attempt);
				// Not added yet: retry after 256 ms with attempt raised by one, stopping once
				// attempt reaches 4.
				if (attempt < 4)
				{
					AppHelper.postToMainThreadDelayed(new Runnable() {
						@Override
						public void run() {
							setLoginEnabled(mLoginEnabled, attempt + 1);
						}
					}, 256L);
				}
			}
		}
		else
		{
			Log.i(getClass().getSimpleName(), " ## LOGIN_ENABLED ## : " + enabled + " -> " + attempt);
			if (attempt < 4)
			{
				AppHelper.postToMainThread(new Runnable() {
					@Override
					public void run() {
						setLoginEnabled(mLoginEnabled, attempt);
					}
				});
			}
		}
	}

	private void configButtons()
	{
		// The containers follow mLoginEnabled, but setGoogleLoginProcessingState(false) and the
		// two setEnabled(true) calls at the end leave both buttons enabled. Each click therefore
		// re-checks the flag.
		mGoogleLoginContainer.setVisibility((mLoginEnabled ? View.VISIBLE : View.INVISIBLE));
		mGoogleLoginButton.setEnabled(mLoginEnabled);
		mGoogleLoginButton.setOnClickListener(new ClickGuardUtils.GuardedOnClickListener()
		{
			@Override
			public boolean onClicked()
			{
				if (mLoginEnabled)
				{
					// Already-granted permissions sign in at once. A grant reported later through
					// onRequestPermissionsResult continues in checkLoginPermissions. This path
					// calls googleSignIn(false), so it shows no terms dialog.
					PermissionUtils.requestPermissionsWithCallback(getActivity(), getLoginPermissions(), LOGIN_PERMISSION_TAG,
							new PermissionUtils.PermissionCallback()
					{
						@Override
						public void onPermissionsAlreadyGranted()
						{
							googleSignIn(false);
						}

						@Override
						public void onPermissionRationale()
						{

						}
					});
				}
				return mLoginEnabled;
			}
		});
		setGoogleLoginProcessingState(false);

		mAnonymousLoginContainer.setVisibility((mLoginEnabled ? View.VISIBLE : View.INVISIBLE));
		mAnonymousLoginButton.setEnabled(mLoginEnabled);
		mAnonymousLoginButton.setOnClickListener(new ClickGuardUtils.GuardedOnClickListener()
		{
			@Override
			public boolean onClicked()
			{
				if (mLoginEnabled)
				{
					// Passing true shows the terms dialog first; only Accept goes on to the token
					// request.
					anonymousAccess(true);
				}
				return mLoginEnabled;
			}
		});
		setAnonymousLoginProcessingState(false);

		mAnonymousLoginButton.setEnabled(true);
		mGoogleLoginButton.setEnabled(true);
	}

	private void configTermsOfUseAndPoweredByLink()
	{
		mPoweredByContainer.setVisibility(View.VISIBLE);
		mTextTermsOfUse.setOnClickListener(new ClickGuardUtils.GuardedOnClickListener()
		{
			@Override
			public boolean onClicked()
			{
				termsOfUse();
				return true;
			}
		});
		mPoweredBySmartCanvas.setOnClickListener(new ClickGuardUtils.GuardedOnClickListener()
		{
			@Override
			public boolean onClicked()
			{
				poweredBy();
				return true;
			}
		});
	}

	/**
	 * Each processing state disables both buttons, so a second login cannot start while one
	 * request runs. Passing false re-enables both and brings back the button in place of its
	 * spinner.
	 */
	private void setGoogleLoginProcessingState(final boolean processing)
	{
		Log.i(getClass().getSimpleName(), "GOOGLE_LOGIN_PROCESSING: " + processing);
		mGoogleLoginButton.setVisibility((processing ? View.INVISIBLE : View.VISIBLE));
		mLoadingGoogleLogin.setVisibility((processing ? View.VISIBLE : View.INVISIBLE));
		mGoogleLoginButton.setEnabled(!processing);
		mAnonymousLoginButton.setEnabled(!processing);
	}

	private void setAnonymousLoginProcessingState(final boolean processing)
	{
		Log.i(getClass().getSimpleName(), "ANONYMOUS_LOGIN_PROCESSING: " + processing);
		mAnonymousLoginButton.setVisibility((processing ? View.INVISIBLE : View.VISIBLE));
		mLoadingAnonymousLogin.setVisibility((processing ? View.VISIBLE : View.INVISIBLE));
		mAnonymousLoginButton.setEnabled(!processing);
		mGoogleLoginButton.setEnabled(!processing);
	}

	/**
	 * With true, the terms dialog runs first and Accept re-enters with false. With false, an
	 * already connected helper goes straight to the token request. Otherwise a connection is
	 * requested, and onGoogleConnected leads to the same token request.
	 */
	private void googleSignIn(boolean enforceTermsOfUse)
	{
		if (enforceTermsOfUse)
		{
			enforceTermsOfUse(new Runnable()
			{
				@Override
				public void run()
				{
					googleSignIn(false);
				}
			});
		}
		else
		{
			if (mGoogleLoginHelper.isConnected())
			{
				getGoogleUserToken(mGoogleLoginHelper.getApiClient());
			}
			else
			{
				callGoogleLoginHelperConnect(true);
			}
		}
	}

	private void anonymousAccess(boolean enforceTermsOfUse)
	{
		if (enforceTermsOfUse)
		{
			enforceTermsOfUse(new Runnable()
			{
				@Override
				public void run()
				{
					anonymousAccess(false);
				}
			});
		}
		else
		{
			getAnonymousUserToken();
		}
	}

	private void enforceTermsOfUse(final Runnable runnableAfter)
	{
		// Builds a padded TextView whose web URLs can be tapped, shows it in an accept/decline
		// dialog, and runs runnableAfter only when the pressed button is BUTTON_POSITIVE.
		// Declining or cancelling only dismisses the dialog, so no login starts.
		TextView termsOfUseMessage = new TextView(getBaseActivity());
		termsOfUseMessage.setLinksClickable(true);
		int padding = (int) getResources().getDimension(R.dimen.spacing_large);
		termsOfUseMessage.setPadding(padding, padding, padding, padding);

		// The resource text is turned into styled text first. Linkify then marks plain web URLs in
		// it, and LinkMovementMethod makes those spans respond to taps.
		SpannableString spannableString = new SpannableString(TextUtils.toSpanned(getString(R.string.terms_of_use_enforce_message)));
		termsOfUseMessage.setMovementMethod(LinkMovementMethod.getInstance());
		Linkify.addLinks(spannableString, Linkify.WEB_URLS);
		termsOfUseMessage.setText(spannableString);

		DialogUtils.getInstance(getBaseActivity()).createViewDialog(R.string.terms_of_use_enforce_title,
				termsOfUseMessage,
				R.string.general_accept,
				DialogInterface.BUTTON_POSITIVE,
				R.string.general_decline,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							runnableAfter.run();
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						dialog.dismiss();
					}
				}).show();
	}

	private void termsOfUse()
	{
		// The terms string is used either way: when it is a web URL it is opened with ACTION_VIEW,
		// otherwise its text is shown in a message dialog.
		String termsOfUseMessage = getString(R.string.terms_of_use_text);
		if (TextUtils.isWebUrl(termsOfUseMessage))
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(termsOfUseMessage)));
		}
		else
		{
			DialogUtils.getInstance(getBaseActivity()).createMessageDialog(R.string.terms_of_use,
					getString(R.string.terms_of_use_text), null,
					null).show();
		}
	}

	private void poweredBy()
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(getString(R.string.url_powered_by_smartcanvas)));
		getActivity().startActivity(intent);
	}

	private void callGoogleLoginHelperConnect(boolean print)
	{
		// The print flag only controls the offline snackbar. When online, the spinner is shown and
		// the helper gets the base activity and this fragment as callback.
		if (NetworkUtils.getInstance(getActivity()).isConnected())
		{
			setGoogleLoginProcessingState(true);
			mGoogleLoginHelper.signIn(getBaseActivity(), this);
		}
		else
		{
			setGoogleLoginProcessingState(false);
			if (print)
			{
				showSnackbar(getString(R.string.general_offline_error));
			}
		}
	}

	private void callGoogleLoginHelperDisconnect(boolean print)
	{
		// Same pattern as the connect call, but it signs out; onGoogleDisconnected clears the
		// spinner.
		if (NetworkUtils.getInstance(getActivity()).isConnected())
		{
			setGoogleLoginProcessingState(true);
			mGoogleLoginHelper.signOut(getBaseActivity(), this);
		}
		else
		{
			setGoogleLoginProcessingState(false);
			if (print)
			{
				showSnackbar(getString(R.string.general_offline_error));
			}
		}
	}

	private void getAnonymousUserToken()
	{
		// Online only. The anonymous spinner is shown and UserManager authenticates with no user
		// supplied. Each callback checks isAdded, because the answer may arrive after the fragment
		// has left its activity.
		if (NetworkUtils.getInstance(getActivity()).isConnected())
		{
			setAnonymousLoginProcessingState(true);
			getUserManager().authenticate(new UserManager.UserManagerCallback()
			{
				@Override
				public void onSuccess(User user)
				{
					if (isAdded())
					{
						setAnonymousLoginProcessingState(false);

						// A success with a null user counts as a failure: UserManager.logout is
						// called and a retry message is shown.
						if (user != null)
						{
							startApplication(user);
						}
						else
						{
							getUserManager().logout(null);
							showSnackbar(getString(R.string.general_error_try_again));
						}
					}
				}

				public void onCancel()
				{
					if (isAdded())
					{
						setAnonymousLoginProcessingState(false);
						Log.w(LoginFragment.class.getSimpleName(), "Get User Token Canceled!");
					}
				}

				@Override
				public void onError(Exception error)
				{
					if (isAdded())
					{
						setAnonymousLoginProcessingState(false);
						showSnackbar(getString(R.string.general_error_try_again));
					}
				}

				private void startApplication(final User user)
				{
					// The cards list is started and the login activity finished with a slide
					// transition before the user is handed to the background update and tracking
					// tasks.
					startActivity(new Intent(mBaseActivity, CardsListActivity.class));
					mBaseActivity.finish();
					mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					updateLoggedUser(user);
					trackLoggedUser(user);
				}
			});
		}
		else
		{
			showSnackbar(getString(R.string.general_offline_error));
		}
	}

	private void getGoogleUserToken(GoogleApiClient googleApiClient)
	{
		if (NetworkUtils.getInstance(getActivity()).isConnected())
		{
			setGoogleLoginProcessingState(true);
			// The User is built inside try, so an exception from its constructor or from the
			// authenticate call clears the spinner and shows a retry message instead of
			// propagating.
			try
			{
				User user = new User(googleApiClient);
				getUserManager().authenticate(user, new UserManager.UserManagerCallback()
				{
					@Override
					public void onSuccess(User user)
					{
						if (isAdded())
						{
							setGoogleLoginProcessingState(false);

							if (user != null)
							{
								startApplication(user);
							}
							else
							{
								// Unlike the anonymous path, a null user also signs out of Google,
								// quietly because print is false.
								callGoogleLoginHelperDisconnect(false);
								getUserManager().logout(null);
								showSnackbar(getString(R.string.general_error_try_again));
							}
						}
					}

					public void onCancel()
					{
						if (isAdded())
						{
							setGoogleLoginProcessingState(false);
							callGoogleLoginHelperDisconnect(false);
							Log.w(LoginFragment.class.getSimpleName(), "Get User Token Canceled!");
						}
					}

					@Override
					public void onError(Exception error)
					{
						error.printStackTrace();
						// A recoverable auth error launches the intent it carries under
						// REQUEST_CODE_RECOVER and leaves the spinner on; onActivityResult retries
						// on RESULT_OK.
						if (error instanceof UserRecoverableAuthException)
						{
							Intent intent = ((UserRecoverableAuthException) error).getIntent();
							startActivityForResult(intent, REQUEST_CODE_RECOVER);
						}
						else
						{
							if (isAdded())
							{
								setGoogleLoginProcessingState(false);
								callGoogleLoginHelperDisconnect(false);
								// A UserDomainAuthException gets the unauthorized message; any
								// other error gets the generic retry message.
								if (error instanceof UserManager.UserDomainAuthException)
								{
									showSnackbar(getString(R.string.login_user_unauthorized));
								}
								else
								{
									showSnackbar(getString(R.string.general_error_try_again));
								}
							}
						}
					}

					private void startApplication(final User user)
					{
						startActivity(new Intent(mBaseActivity, CardsListActivity.class));
						mBaseActivity.finish();
						mBaseActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						updateLoggedUser(user);
						trackLoggedUser(user);
					}
				});
			}
			catch (Exception e)
			{
				e.printStackTrace();
				setGoogleLoginProcessingState(false);
				showSnackbar(getString(R.string.general_error_try_again));
			}
		}
		else
		{
			// Offline, the quiet sign-out is offline too, so it only clears the spinner. The
			// offline message is then shown once, here.
			callGoogleLoginHelperDisconnect(false);
			showSnackbar(getString(R.string.general_offline_error));
		}
	}

	@Override
	public void onGoogleConnected(GoogleApiClient googleApiClient)
	{
		getGoogleUserToken(googleApiClient);
	}

	@Override
	public void onGoogleDisconnected(GoogleApiClient googleApiClient)
	{
		setGoogleLoginProcessingState(false);
	}

	@Override
	public void onGoogleError(ConnectionResult result)
	{
		// A connection failure shows a single-button dialog. Closing it by the button or by
		// cancelling clears the spinner and disconnects the helper.
		DialogUtils.getInstance(getBaseActivity()).createSingleButtonDialog(R.string.login_play_services_error_title, R.string.login_close,
				getString(R.string.login_play_services_error), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						setGoogleLoginProcessingState(false);
						mGoogleLoginHelper.disconnect();
						dialog.dismiss();
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						dialog.dismiss();
						setGoogleLoginProcessingState(false);
						mGoogleLoginHelper.disconnect();
					}
				}).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case LOGIN_PERMISSION_TAG:
			checkLoginPermissions(grantResults);
			break;
		default:
			break;
		}
	}

	private void checkLoginPermissions(int[] grantResults)
	{
		// A grant toasts and goes on to Google sign-in only if login is still enabled; a denial
		// only toasts.
		if (PermissionUtils.isPermissionGranted(0, grantResults))
		{
			showToast(R.string.general_permission_granted);
			if (mLoginEnabled)
			{
				googleSignIn(false);
			}
		}
		else
		{
			showToast(R.string.general_permission_denied);
		}
	}

	private String[] getLoginPermissions()
	{
		// grantResults lists results in the same order as this array.
		return new String[] { Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE };
	}

	private void updateLoggedUser(final User user)
	{
		// updateUser runs on a background thread, and its outcomes are only logged, so a failed
		// update does not undo a login that has already moved to the cards list.
		AppHelper.runInBackground(new Runnable()
		{
			@Override
			public void run()
			{
				getUserManager().updateUser(user, new UserManager.UserManagerCallback()
				{
					@Override
					public void onSuccess(User user)
					{
						Log.i(LoginFragment.class.getSimpleName(), "CoCast User Updated!");
					}

					public void onCancel()
					{
						Log.w(LoginFragment.class.getSimpleName(), "CoCast User Update Canceled!");
					}

					@Override
					public void onError(Exception error)
					{
						Log.e(LoginFragment.class.getSimpleName(), "CoCast User Update Error!", error);
					}
				});
			}
		});
	}

	private void trackLoggedUser(final User user)
	{
		AppHelper.runInBackground(new Runnable()
		{
			@Override
			public void run()
			{
				final HashMap<String, String> properties = new HashMap<String, String>();

				// USER
				properties.put("First Name", user.getFirstName());
				properties.put("Last Name", user.getLastName());
				properties.put("Email", user.getEmail());
				properties.put("Gender", user.getGender());
				properties.put("Is Moderator", String.valueOf(user.isModerator()));
				properties.put("Date of Birth", user.getBirthday());
				properties.put("Source", "Teamwork 2016");
				properties.put("Environment", "Production");
				properties.put("Company Domain", StringUtils.substringAfter(user.getEmail(), "@"));

				// CARD INFO
				properties.put("Company Name", StringUtils.substringAfter(user.getEmail(), "@"));
				properties.put("Position", "");

				// When the card loads, its first Person block replaces Company Name if it has a
				// company and sets Position from its skills. identify is sent on load or on error;
				// the empty onCancel sends nothing.
				CardsManager.getInstance().loadCard(user.getMnemonic(), 0, 0, new CardsManager.CardCallback()
				{
					@Override
					public void onCardLoaded(Card card) throws Exception
					{
						Person person = card.getBlock(Person.class, 0);
						if (person != null)
						{
							if (person.getCompany() != null)
							{
								properties.put("Company Name", person.getCompany());
							}
							properties.put("Position", person.getPersonSkills() != null ? person.getPersonSkills() : "");
						}
						Tracker.getInstance().identify(user.getTrackID(), properties);
					}

					@Override
					public void onCancel(HttpHelper.HttpCall call)
					{
					}

					@Override
					public void onError(HttpHelper.HttpCall call, Exception e)
					{
						Tracker.getInstance().identify(user.getTrackID(), properties);
					}
				}, true, null);
			}
		});
	}
}
