package br.com.lanlelio.smartcanvas.managers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import br.com.lanlelio.smartcanvas.activities.LoginActivity;
import br.com.lanlelio.smartcanvas.gcpnext.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.GoogleLoginHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper.HttpCall;
import br.com.lanlelio.smartcanvas.managers.base.BaseManager;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.utils.NotificationUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;

import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the session user, including session information and the auth token used on API requests.
 */
public class UserManager extends BaseManager
{
	// Constants
	private static UserManager instance;
	private static final String logTag = UserManager.class.getSimpleName();
	private static final String storedValue = "SECURE_STORAGE_KEY_PLACEHOLDER";

	//region Getters & Setters

	/**
	 * Singleton constructor to instantiate the UserManager instance.
	 *
	 * @param context The context of the application.
	 * @return The UserManager object.
	 */
	public static UserManager getInstance(Context context)
	{
		if (instance == null)
			instance = new UserManager(context);
		return instance;
	}

	/**
	 * Gets the UserManager instance, creating it with the application context if needed.
	 *
	 * @return The UserManager object.
	 */
	public static UserManager getInstance()
	{
		if (instance == null)
			instance = UserManager.getInstance(AppHelper.getApplication());
		return instance;
	}

	/**
	 * Authenticates a new user with the API.
	 *
	 * @param userManagerCallback User callback representation (can be null).
	 */
	public void authenticate(final UserManagerCallback userManagerCallback)
	{
		User user = new User();
		authenticate(user, userManagerCallback);
	}

	/**
	 * Authenticates the given user with the API.
	 *
	 * @param user The internal user representation
	 * @param userManagerCallback User callback representation (can be null).
	 */
	public void authenticate(final User user, final UserManagerCallback userManagerCallback)
	{
		AsyncTask<UserManagerCallback, Void, UserResponse> task = new AsyncTask<UserManagerCallback, Void, UserResponse>()
		{
			private UserManagerCallback[] callbacks;

			@Override
			protected UserResponse doInBackground(UserManagerCallback... callbacks)
			{
				return authenticateInBackground(callbacks);
			}

			protected UserResponse authenticateInBackground(UserManagerCallback... callbacks)
			{
				// callbacks are the task's execution parameters. They are kept here so the notify
				// methods, run later on the UI thread, reach the same callbacks; null entries are
				// skipped.
				this.callbacks = callbacks;
				UserResponse userResponse;
				try
				{
					// Anonymous users request a token directly; other users exchange a Google
					// access token, fetched here on the background thread.
					if (user.isAnonymous())
					{
						HttpCall call = HttpHelper.createTokenCall();
						Response response = HttpHelper.executeCall(call);
						userResponse = new UserResponse(response);
					}
					else
					{
						String accessToken = GoogleLoginHelper.getInstance().getAccessToken(user);
						HttpCall call = HttpHelper.loginWithGoogle(accessToken);
						Response response = HttpHelper.executeCall(call);
						userResponse = new UserResponse(response);
					}
				}
				catch (Exception e)
				{
					userResponse = new UserResponse(e);
				}
				return userResponse;
			}

			@Override
			protected void onPostExecute(UserResponse userResponse)
			{
				deliverAuthResult(userResponse);
			}

			protected void deliverAuthResult(UserResponse userResponse)
			{
				super.onPostExecute(userResponse);

				if (!userResponse.isSuccessful())
				{
					notifyError(userResponse.getError());
					userResponse.closeResponse();
				}
				else
				{
					try
					{
						JSONObject jsonToken = HttpHelper.readJsonObject(userResponse.getResponse());

						User localUser;
						if (user != null)
						{
							localUser = user.updateUserToken(jsonToken);
						}
						else
						{
							localUser = new User(jsonToken);
						}

						// A null result from the token update counts as an unauthorized user: the
						// stored user is removed and a UserDomainAuthException is reported.
						if (localUser != null)
						{
							setUser(localUser);
							notifySuccess(localUser);
						}
						else
						{
							clearUser();
							notifyError(new UserDomainAuthException(context.getString(R.string.login_user_unauthorized)));
						}
					}
					catch (Exception e)
					{
						notifyError(e);
					}
					finally
					{
						// The response is closed whether reading the token succeeded or not.
						userResponse.closeResponse();
					}
				}
			}

			private void notifySuccess(User user)
			{
				if (callbacks != null)
				{
					for (UserManagerCallback callback : callbacks)
					{
						if (callback != null)
						{
							callback.onSuccess(user);
						}
					}
				}
			};

			private void notifyError(Exception error)
			{
				if (callbacks != null)
				{
					for (UserManagerCallback callback : callbacks)
					{
						if (callback != null)
						{
							callback.onError(error);
						}
					}
				}
			};
		};
		AppHelper.executeAsyncTask(task, userManagerCallback);
	}

	/**
	 * Logout current user from the API.
	 *
	 * @param userManagerCallback User callback representation (can be null).
	 */
	public void logout(final UserManagerCallback userManagerCallback)
	{
		// The user is read here, before the task starts, so performLogout can clear the stored
		// user right after and the revoke still gets the previous user.
		final User user = getUser();
		logout(user, userManagerCallback);
	}

	/**
	 * Logout user from the API, revoking its token and clearing the stored user.
	 *
	 * @param user User object.
	 * @param userManagerCallback User callback representation (can be null).
	 */
	public void logout(final User user, final UserManagerCallback userManagerCallback)
	{
		AsyncTask<UserManagerCallback, Void, UserResponse> task = new AsyncTask<UserManagerCallback, Void, UserResponse>()
		{
			private UserManagerCallback[] callbacks;

			@Override
			protected UserResponse doInBackground(UserManagerCallback... callbacks)
			{
				return logoutInBackground(callbacks);
			}

			protected UserResponse logoutInBackground(UserManagerCallback... callbacks)
			{
				this.callbacks = callbacks;
				UserResponse userResponse;
				try
				{
					HttpCall call = HttpHelper.revokeTokenCall(user);
					Response response = HttpHelper.executeCall(call);
					// The stored user is cleared only when the revoke call returns without
					// throwing, whatever its HTTP status.
					clearUser();
					userResponse = new UserResponse(response);
				}
				catch (Exception e)
				{
					userResponse = new UserResponse(e);
				}
				return userResponse;
			}

			@Override
			protected void onPostExecute(UserResponse userResponse)
			{
				deliverLogoutResult(userResponse);
			}

			protected void deliverLogoutResult(UserResponse userResponse)
			{
				super.onPostExecute(userResponse);

				if (userResponse.isSuccessful())
					notifySuccess(user);
				else
					notifyError(userResponse.getError());
				userResponse.closeResponse();
			}

			private void notifySuccess(User user)
			{
				if (callbacks != null)
				{
					for (UserManagerCallback callback : callbacks)
					{
						if (callback != null)
						{
							callback.onSuccess(user);
						}
					}
				}
			}

			private void notifyError(Exception error)
			{
				if (callbacks != null)
				{
					for (UserManagerCallback callback : callbacks)
					{
						if (callback != null)
						{
							callback.onError(error);
						}
					}
				}
			}
		};
		AppHelper.executeAsyncTask(task, userManagerCallback);
	}

	/**
	 * Updates current user data to the API.
	 *
	 * @param user User object.
	 * @param userManagerCallback User callback representation (can be null).
	 */
	public void updateUser(final User user, final UserManagerCallback userManagerCallback)
	{
		AsyncTask<UserManagerCallback, Void, UserResponse> task = new AsyncTask<UserManagerCallback, Void, UserResponse>()
		{
			private UserManagerCallback[] callbacks;

			@Override
			protected UserResponse doInBackground(UserManagerCallback... callbacks)
			{
				return updateInBackground(callbacks);
			}

			protected UserResponse updateInBackground(UserManagerCallback... callbacks)
			{
				this.callbacks = callbacks;
				UserResponse userResponse;
				try
				{
					HttpCall call = HttpHelper.updateUserCall(user);
					Response response = HttpHelper.executeCall(call);
					userResponse = new UserResponse(response);
				}
				catch (Exception e)
				{
					userResponse = new UserResponse(e);
				}
				return userResponse;
			}

			@Override
			protected void onPostExecute(UserResponse userResponse)
			{
				deliverUpdateResult(userResponse);
			}

			protected void deliverUpdateResult(UserResponse userResponse)
			{
				super.onPostExecute(userResponse);

				if (!userResponse.isSuccessful())
				{
					notifyError(userResponse.getError());
					userResponse.closeResponse();
				}
				else
				{
					try
					{
						// Success reports the user that was sent, not data from the response body.
						notifySuccess(user);
					}
					catch (Exception e)
					{
						notifyError(e);
					}
					finally
					{
						userResponse.closeResponse();
					}
				}
			}

			private void notifySuccess(User user)
			{
				if (callbacks != null)
				{
					for (UserManagerCallback callback : callbacks)
					{
						if (callback != null)
						{
							callback.onSuccess(user);
						}
					}
				}
			};

			private void notifyError(Exception error)
			{
				if (callbacks != null)
				{
					for (UserManagerCallback callback : callbacks)
					{
						if (callback != null)
						{
							callback.onError(error);
						}
					}
				}
			};
		};
		AppHelper.executeAsyncTask(task, userManagerCallback);
	}

	/**
	 * Updates current user authorization token.
	 *
	 * @param jsonRPC The JSONObject.
	 * @throws JSONException If the token cannot be read.
	 */
	public void updateAuthToken(JSONObject jsonRPC) throws JSONException
	{
		String newAuthToken;
		User user = getUser();
		// A missing or JSON-null authToken leaves the stored user unchanged. Otherwise the token
		// is replaced and the user stored again.
		if (!jsonRPC.isNull("authToken"))
		{
			newAuthToken = jsonRPC.getString("authToken");
			user.setAuthToken(newAuthToken);
			setUser(user);
		}
	}

	/**
	 * Checks if current user is logged in.
	 *
	 * @return <b>true</b> if user is logged in, otherwise <b>false</b>.
	 */
	public boolean isLogged()
	{
		// With no stored user, a new User() supplies the answer.
		return getObject("user", User.class, new User()).isLogged();
	}

	/**
	 * Checks if current user is anonymous.
	 *
	 * @return <b>true</b> if user is anonymous, otherwise <b>false</b>.
	 */
	public boolean isAnonymous()
	{
		return getObject("user", User.class, new User()).isAnonymous();
	}

	/**
	 * Gets current user object.
	 *
	 * @return The current user object, if any. Otherwise, null.
	 */
	public User getUser()
	{
		return getObject("user", User.class, null);
	}

	/**
	 * Updates the current user data.
	 *
	 * @param user The current user to be updated.
	 */
	public void setUser(User user)
	{
		putObject("user", user);
	}

	/**
	 * Clear the user data.
	 */
	public void clearUser()
	{
		removeObject("user");
	}

	/**
	 * Clear the local session data.
	 */
	public void clearSession()
	{
		// No revoke call and no tracker reset, but the session data is still cleared and the login
		// screen opens with logout false.
		performLogout(null, false, true);
	}

	/**
	 * Clear the current session data forcing logout.
	 */
	public void forceLogout()
	{
		performLogout(null, true, true);
	}

	/**
	 * Clear the current session data forcing logout, showing a message on the login page.
	 *
	 * @param logoutMessage Indicates the message that must be shown to the user on the login page.
	 */
	public void removeObjectFromCache(String logoutMessage)
	{
		// Same as forceLogout, but the message is passed on to the login screen.
		performLogout(logoutMessage, true, true);
	}

	//region Private Methods

	/**
	 * Private constructor to single pattern implementation of the {@link UserManager} object.
	 *
	 * @param context The application context.
	 */
	private UserManager(Context context)
	{
		super(context);
		initCache(1, Long.MAX_VALUE);
		initSecureStorage(logTag, storedValue);
	}

	/**
	 * Performs the logout from the application.
	 *
	 * @param logoutMessage     Refers to a message that should be displayed on login page.
	 * @param autoLogout        Indicates if an auto logout must be executed.
	 * @param clearApplications Indicates if the caches of the other managers must be cleared.
	 */
	private void performLogout(String logoutMessage, boolean autoLogout, boolean clearApplications)
	{
		if (autoLogout)
		{
			// Revocation runs asynchronously with no callback; the local cleanup below does not
			// wait for it.
			logout((UserManagerCallback) null);
			Tracker.getInstance().reset();
		}

		clearUser();

		clearNotifications();

		clearCache();

		// Each manager is obtained through its no-argument getter, which creates it if needed,
		// and its cache is then cleared.
		if (clearApplications)
		{
			HttpHelper.clearCache();
			SharedMemoryUtils.clearGlobal();

			CardsManager.getInstance().clearCache();
			MatchesManager.getInstance().clearCache();
			JobsManager.getInstance().clearCache();
			ThemeManager.getInstance().clearCache();
		}

		// The redirect comes last so the login screen opens with the session already cleared.
		redirectToLogin(autoLogout, logoutMessage);
	}

	/**
	 * Clean up all notifications from the current application.
	 */
	private void clearNotifications()
	{
		final NotificationUtils notificationUtils = NotificationUtils.create(context);
		notificationUtils.cancelAll();
	}

	/**
	 * Redirect current session to the login screen.
	 *
	 * @param autoLogout        Indicates if an auto logout must be executed.
	 * @param logoutMessage     Refers to a message that should be displayed on login page.
	 */
	private void redirectToLogin(boolean autoLogout, String logoutMessage)
	{
		final Intent loginIntent = new Intent(context, LoginActivity.class);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. Together
		// with FLAG_ACTIVITY_CLEAR_TASK the existing task is emptied, so Back does not return to
		// signed-in screens.
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		loginIntent.putExtra("logout", autoLogout);
		// Null when the session is cleared without a message.
		loginIntent.putExtra("logout_message", logoutMessage);
		context.startActivity(loginIntent);
	}
	//endregion

	//region UserResponse

	/**
	 * Represents a custom user response that contains a response object if successful, otherwise, contains the error object.
	 */
	private class UserResponse
	{
		// Properties
		private Response response;
		private Exception error;

		/**
		 * Default constructor.
		 *
		 * @param response The response object.
		 */
		public UserResponse(Response response)
		{
			this.response = response;
			this.error = null;
		}

		/**
		 * Default constructor.
		 *
		 * @param error The error object.
		 */
		public UserResponse(Exception error)
		{
			this.response = null;
			this.error = error;
		}

		/**
		 * Gets the internal response object.
		 *
		 * @return The Response object.
		 */
		public Response getResponse()
		{
			return response;
		}

		/**
		 * Gets the internal error object, verifing if response is not successful before create an exception with parsed value.
		 *
		 * @return The Exception object.
		 */
		public Exception getError()
		{
			Exception exception = null;
			// An exception caught during the request takes precedence over anything in the
			// response.
			if (error != null)
			{
				exception = error;
			}
			else if (response != null)
			{
				if (!response.isSuccessful())
				{
					String error = response.message();

					if (error.isEmpty())
					{
						try
						{
							error = response.body().string();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}

					// For example, code 403 with message "Forbidden" becomes "403 (Forbidden)". An
					// empty message is first replaced by the response body.
					error = String.format("%d (%s)", response.code(), error);

					// Only this text in the formatted message turns the error into a
					// UserDomainAuthException.
					if (error.contains("not an allowed domain"))
					{
						exception = new UserDomainAuthException(error);
					}
					else
					{
						exception = new Exception(error);
					}
				}
			}
			else
			{
				// With neither a response nor an exception, a generic localized error is returned.
				exception = new Exception(context.getString(R.string.general_error_try_again));
			}
			// Null when the response succeeded; callers ask only after isSuccessful() returned
			// false.
			return exception;
		}

		/**
		 * Indicates if the UserResponse is successful.
		 *
		 * @return <b>true</b> if the response is successful, otherwise <b>false</b>.
		 */
		public boolean isSuccessful()
		{
			// Requires a response, no caught exception and an HTTP success status.
			return response != null && error == null && response.isSuccessful();
		}

		/**
		 * Closes the current UserResponse.
		 */
		public void closeResponse()
		{
			HttpHelper.closeResponse(response);
		}
	}
	//endregion

	//region UserManagerCallback

	/**
	 * Represents a callback to manage the user auth/logout process.
	 */
	public interface UserManagerCallback
	{
		void onSuccess(User user);

		void onError(Exception error);
	}
	//endregion

	//region CustomExceptions

	/**
	 * Represents an exception when user are not from allowed domains.
	 */
	public class UserDomainAuthException extends Exception
	{
		/**
		 * Default constructor.
		 */
		public UserDomainAuthException(String detailMessage)
		{
			super(detailMessage);
		}
	}
	//endregion
}
