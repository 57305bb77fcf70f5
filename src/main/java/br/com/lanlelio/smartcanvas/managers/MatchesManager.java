package br.com.lanlelio.smartcanvas.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.os.AsyncTaskCompat;
import android.util.Pair;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper.HttpCall;
import br.com.lanlelio.smartcanvas.managers.base.BaseManager;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchCardHelper;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchesCardsHelper;
import br.com.lanlelio.smartcanvas.models.cards.helpers.StackedCardsHelper;

import com.squareup.okhttp.Response;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a Matches Manager responsible to call and process all matches data from <em>matches</em> API.
 */
public class MatchesManager extends BaseManager
{
	// Constants
	private static MatchesManager instance;
	private static final String logTag = MatchesManager.class.getSimpleName();

	//region Getters & Setters

	/**
	 * Singleton constructor to instantiate the MatchesManager instance.
	 *
	 * @param context The context of the application.
	 * @return The MatchesManager object.
	 */
	public static MatchesManager getInstance(Context context)
	{
		if (instance == null) instance = new MatchesManager(context);
		return instance;
	}

	/**
	 * Gets the MatchesManager instance, creating it with the application context if needed.
	 *
	 * @return The MatchesManager object.
	 */
	public static MatchesManager getInstance()
	{
		if (instance == null) instance = MatchesManager.getInstance(AppHelper.getApplication());
		return instance;
	}

	/**
	 * Removes all matches from the disk, including caches.
	 */
	public void removeAllObjectsInPersistentStorage()
	{
		clearCache();
		clearAll();
	}

	/**
	 * Registers a callback to be run when a matches API call request is canceled.
	 *
	 * @param call           The current matches call request.
	 * @param cancelCallback The cancel callback.
	 * @return The same call request.
	 */
	public HttpCall cancelCall(HttpCall call, HttpCall.CancelCallback cancelCallback)
	{
		// A null call is passed back unchanged, so the result of a load method can be handed in
		// directly.
		if (call != null) call.runWhenCanceled(cancelCallback);
		return call;
	}

	/**
	 * Loads the matches (connections).
	 *
	 * @param id       The selected item identification.
	 * @param limit    The selected limit of match cards to be loaded.
	 * @param callback The callback to handle with matches responses.
	 * @return The call request of the task.
	 */
	public HttpCall loadConnections(String id, int limit, final ConnectionsManagerCallback callback)
	{
		// executeParallel runs this task alongside other AsyncTasks instead of queueing it behind
		// them. A fresh helper is built from id, so loading starts from that helper's initial
		// state.
		return ((ConnectionsRequestTask) AsyncTaskCompat.executeParallel(new ConnectionsRequestTask(callback, limit, new StackedCardsHelper(id)))).getCall();
	}

	/**
	 * Loads the next matches (connections) into the given set of cards.
	 *
	 * @param currentMatchesCardsHelper The initial set of cards.
	 * @param limit                     The selected limit of match cards to be loaded.
	 * @param callback                  The callback to handle with matches responses.
	 * @return The call request of the task.
	 */
	public HttpCall loadConnections(StackedCardsHelper currentMatchesCardsHelper, int limit, final ConnectionsManagerCallback callback)
	{
		return ((ConnectionsRequestTask) AsyncTaskCompat.executeParallel(new ConnectionsRequestTask(callback, limit, currentMatchesCardsHelper))).getCall();
	}

	/**
	 * Loads the matches.
	 *
	 * @param callback The callback to handle with matches responses.
	 * @return The call request of the task.
	 */
	public HttpCall loadMatches(final MatchesManagerCallback callback)
	{
		// Starts from a new, empty MatchesCardsHelper.
		return ((MatchesRequestTask) AsyncTaskCompat.executeParallel(new MatchesRequestTask(callback, new MatchesCardsHelper()))).getCall();
	}

	/**
	 * Loads the matches into the given set of cards.
	 *
	 * @param currentMatchesCardsHelper The initial set of cards.
	 * @param callback                  The callback to handle with matches responses.
	 * @return The call request of the task.
	 */
	public HttpCall loadMatches(MatchesCardsHelper currentMatchesCardsHelper, final MatchesManagerCallback callback)
	{
		return ((MatchesRequestTask) AsyncTaskCompat.executeParallel(new MatchesRequestTask(callback, currentMatchesCardsHelper))).getCall();
	}
	//endregion

	//region Preferences

	/**
	 * Checks if connections instructions are already presented.
	 *
	 * @return <b>true</b> if presented, otherwise <b>false</b>.
	 */
	public boolean isConnectionsInstructionsPresented()
	{
		// Reads false until setConnectionsInstructionsPresented stores a value.
		return getObject("connections_instructions_presented", Boolean.class, false);
	}

	/**
	 * Sets if connections instructions were already presented.
	 *
	 * @param alreadyPresented Indicates if the instructions were already presented.
	 */
	public void setConnectionsInstructionsPresented(boolean alreadyPresented)
	{
		putObject("connections_instructions_presented", alreadyPresented);
	}

	/**
	 * Checks if a specific match card feedback is already presented.
	 *
	 * @return <b>true</b> if presented, otherwise <b>false</b>.
	 */
	public boolean isMatchFeedbackPresented(MatchCardHelper stackedCardHelper)
	{
		LinkedHashSet<String> notifications = getMatchFeedbackPresented();
		// Presence is keyed by the card mnemonic, so cards sharing a mnemonic share one flag.
		return notifications.contains(stackedCardHelper.getCardMnemonic());
	}

	/**
	 * Gets the already presented set of feedback.
	 *
	 * @return A set with presented mnemonics.
	 */
	public LinkedHashSet<String> getMatchFeedbackPresented()
	{
		// A new empty set is passed as the default, so callers can add and test without a null
		// check.
		return getObject("match_feedback_presented", LinkedHashSet.class, new LinkedHashSet<String>());
	}

	/**
	 * Adds a new match card feedback as presented.
	 */
	public void addMatchFeedbackPresented(MatchCardHelper stackedCardHelper)
	{
		// The whole set is read, changed and stored again. Adding a mnemonic already present
		// leaves the set unchanged.
		LinkedHashSet<String> notifications = getMatchFeedbackPresented();
		notifications.add(stackedCardHelper.getCardMnemonic());
		putObject("match_feedback_presented", notifications);
	}

	/**
	 * Removes a match card feedback from the presented ones.
	 */
	public void removeMatchFeedbackPresented(MatchCardHelper stackedCardHelper)
	{
		LinkedHashSet<String> notifications = getMatchFeedbackPresented();
		// Removing a mnemonic that is not present leaves the set as it was, but it is still
		// written back.
		notifications.remove(stackedCardHelper.getCardMnemonic());
		putObject("match_feedback_presented", notifications);
	}
	//endregion

	//region Private Methods

	/**
	 * Private constructor to single pattern implementation of the {@link MatchesManager} object.
	 *
	 * @param context The application context.
	 */
	private MatchesManager(Context context)
	{
		super(context);
		initCache(32, 8L);
		initPreferences(logTag);
	}
	//endregion

	//region MatchesRequestTask

	/**
	 * Represents a callback to manage matches results, called when the deliver results method is in progress.
	 */
	public interface MatchesManagerCallback
	{
		void onSuccess(MatchesCardsHelper matchesCardsHelper);

		void onError(Exception error);
	}

	/**
	 * Represents a task that handles all matches request, running in background, using a parallel executor service.
	 */
	private class MatchesRequestTask extends AsyncTask<Void, Void, Pair<MatchesCardsHelper, Exception>>
	{
		// Properties
		private final MatchesCardsHelper cardsHelper;
		private final MatchesManagerCallback callback;
		private HttpCall call;

		/**
		 * Default constructor.
		 *
		 * @param callback        The matches manager callback.
		 * @param cardsHelper     The matches cards helper.
		 */
		public MatchesRequestTask(MatchesManagerCallback callback, MatchesCardsHelper cardsHelper)
		{
			this.cardsHelper = cardsHelper;
			this.callback = callback;
		}

		/**
		 * Starts the matches task.
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		/**
		 * Defines the procedures for background execution of the task.
		 *
		 * @param params Parameters for execution of the task.
		 */
		@Override
		protected Pair<MatchesCardsHelper, Exception> doInBackground(Void... params)
		{
			return requestMatches(params);
		}

		/**
		 * Called when the task finishes in background. This method is executed in the UI thread.
		 *
		 * @param response The task result obtained in background.
		 */
		@Override
		protected void onPostExecute(Pair<MatchesCardsHelper, Exception> response)
		{
			deliverResult(response);
		}

		/**
		 * Requests the matches card objects asynchronously.
		 *
		 * @param params Parameters for execution of the task.
		 */
		protected Pair<MatchesCardsHelper, Exception> requestMatches(Void... params)
		{
			MatchesCardsHelper matchesCardsHelper = null;
			try
			{
				call = HttpHelper.getRelatedCall();
				Response cardsResponse = call.execute();
				JSONArray cardsJson = HttpHelper.readJsonArray(cardsResponse);
				// The response is closed once its body has been read as JSON, before the helper is
				// updated.
				HttpHelper.closeResponse(cardsResponse);
				// update fills the given helper from the array, and its return value is what the
				// callback receives.
				matchesCardsHelper = cardsHelper.update(cardsJson);
				return new Pair<>(matchesCardsHelper, null);
			}
			catch (Exception e)
			{
				Pair<MatchesCardsHelper, Exception> matchesCardsHelperExceptionPair = new Pair<>(null, e);
				return matchesCardsHelperExceptionPair;
			}
		}

		/**
		 * Deliver the matches results after processing, or execution exception, if present.
		 *
		 * @param response Response result.
		 */
		protected void deliverResult(Pair<MatchesCardsHelper, Exception> response)
		{
			// The base onPostExecute does nothing; delivery happens only here, on the UI thread.
			super.onPostExecute(response);

			MatchesCardsHelper cardsHelper = response.first;
			Exception error = response.second;

			if (callback != null)
			{
				if (cardsHelper != null)
				{
					callback.onSuccess(cardsHelper);
				}
				else
				{
					// A null result with no caught exception is still reported through onError.
					// With no callback, the result is dropped.
					if (error == null) error = new Exception("Not found!");
					callback.onError(error);
				}
			}
		}

		/**
		 * call is assigned on the background thread when requestMatches starts; until then this
		 * returns null.
		 */
		protected HttpCall getCall()
		{
			return call;
		}
	}
	//endregion

	//region ConnectionsRequestTask

	/**
	 * Represents a callback to manage connections results, called when the deliver results method is in progress.
	 */
	public interface ConnectionsManagerCallback
	{
		void onSuccess(StackedCardsHelper cardsHelper);

		void onError(Exception error);
	}

	/**
	 * Represents a task that handles all connections request, running in background, using a parallel executor service.
	 */
	private class ConnectionsRequestTask extends AsyncTask<Void, Void, Pair<StackedCardsHelper, Exception>>
	{
		// Properties
		private final StackedCardsHelper cardsHelper;
		private final ConnectionsManagerCallback callback;
		private final int limit;
		private HttpCall call;

		/**
		 * Default constructor.
		 *
		 * @param callback    The connections manager callback.
		 * @param limit       The number of cards to be loaded.
		 * @param cardsHelper The connections cards helper.
		 */
		public ConnectionsRequestTask(ConnectionsManagerCallback callback, int limit, StackedCardsHelper cardsHelper)
		{
			this.cardsHelper = cardsHelper;
			this.callback = callback;
			this.limit = limit;
		}

		/**
		 * Starts the connections task.
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Set on the UI thread before the background request starts, so the helper reports
			// loading for the whole request.
			cardsHelper.setIsLoading(true);
		}

		/**
		 * Defines the procedures for background execution of the task.
		 *
		 * @param params Parameters for execution of the task.
		 */
		@Override
		protected Pair<StackedCardsHelper, Exception> doInBackground(Void... params)
		{
			return requestConnections(params);
		}

		/**
		 * Called when the task finishes in background. This method is executed in the UI thread.
		 *
		 * @param response The task result obtained in background.
		 */
		@Override
		protected void onPostExecute(Pair<StackedCardsHelper, Exception> response)
		{
			deliverResult(response);
		}

		/**
		 * Requests the connections card objects asynchronously.
		 *
		 * @param params Parameters for execution of the task.
		 */
		protected Pair<StackedCardsHelper, Exception> requestConnections(Void... params)
		{
			StackedCardsHelper connectionsCardsHelper = null;
			try
			{
				// The offset is read from the helper when the request runs, so each call continues
				// from whatever the helper already holds.
				call = HttpHelper.getMatchesCall(limit, cardsHelper.getCurrentOffset());
				Response cardsResponse = call.execute();
				JSONObject cardsJson = HttpHelper.readJsonObject(cardsResponse);
				HttpHelper.closeResponse(cardsResponse);
				// append adds the page to the helper passed in, and its return value is what the
				// callback receives. Any exception from the call, the parsing or append becomes
				// (null, exception).
				connectionsCardsHelper = cardsHelper.append(cardsJson);
				return new Pair<>(connectionsCardsHelper, null);
			}
			catch (Exception e)
			{
				Pair<StackedCardsHelper, Exception> connectionsCardsHelperExceptionPair = new Pair<>(null, e);
				return connectionsCardsHelperExceptionPair;
			}
		}

		/**
		 * Deliver the connections results after processing, or execution exception, if present.
		 *
		 * @param response Response result.
		 */
		protected void deliverResult(Pair<StackedCardsHelper, Exception> response)
		{
			super.onPostExecute(response);

			// The loading flag is cleared before any callback runs, on failure as well as success,
			// so a callback can start the next page straight away.
			cardsHelper.setIsLoading(false);

			StackedCardsHelper connectionsCardsHelper = response.first;
			Exception error = response.second;

			if (callback != null)
			{
				if (connectionsCardsHelper != null)
				{
					callback.onSuccess(connectionsCardsHelper);
				}
				else
				{
					// Same rule as the matches task: a null helper always ends in onError, with a
					// generic exception when none was caught.
					if (error == null) error = new Exception("Not found!");
					callback.onError(error);
				}
			}
		}

		/**
		 * call is assigned on the background thread when requestConnections starts; until then
		 * this returns null.
		 */
		protected HttpCall getCall()
		{
			return call;
		}
	}
	//endregion
}
