package br.com.lanlelio.smartcanvas.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.managers.base.BaseManager;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.models.themes.collections.Themes;
import br.com.lanlelio.smartcanvas.utils.FileUtils;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the {@link BaseManager} to manipulate application wide themes. It provides getter and setter for the current app themes and also provides the method to valid and update the theme settings.
 */
public class ThemeManager extends BaseManager
{
	// Constants
	private static ThemeManager instance;
	private static final FileUtils.FileName themesFileName = new FileUtils.FileName("settings", "themes", "json");
	private static final String logTag = ThemeManager.class.getSimpleName();

	//region Getters & Setters

	/**
	 * Singleton constructor to instantiate the ThemeManager instance.
	 *
	 * @param applyPendingTheme Defines if the pending theme must be loaded.
	 * @param context           The context of the application.
	 * @return The ThemeManager object.
	 */
	public static ThemeManager getInstance(Context context, boolean applyPendingTheme)
	{
		if (instance == null)
			instance = new ThemeManager(context, applyPendingTheme);
		else if (applyPendingTheme) instance.applyPendingTheme(false, true);
		return instance;
	}

	/**
	 * Gets the ThemeManager instance, creating it with the application context if needed.
	 *
	 * @return The ThemeManager object.
	 */
	public static ThemeManager getInstance()
	{
		if (instance == null)
			instance = ThemeManager.getInstance(AppHelper.getApplication(), false);
		return instance;
	}

	/**
	 * Removes all themes from the disk, including caches.
	 */
	public void removeAllObjectsInPersistentStorage()
	{
		clearCache();
		clearAll();
	}

	/**
	 * Applies the pending theme changes (if necessary).
	 *
	 * @param forceChange Defines if the pending theme must overwrite the current theme independently of dates.
	 * @param clearAfter  Defines if the pending theme must be cleared after the changes.
	 */
	public void applyPendingTheme(boolean forceChange, boolean clearAfter)
	{
		try
		{
			if (containsObject("theme_pending"))
			{
				Theme currentTheme = getTheme();
				Theme pendingTheme = getObject("theme_pending", Theme.class, null);
				// The pending theme wins only when it exists and the current theme is missing or
				// dated earlier; equal dates keep the current one. forceChange skips this test, so
				// the pending value is stored as it is.
				boolean compareResult = (pendingTheme != null && (currentTheme == null || currentTheme.getDate().before(pendingTheme.getDate())));
				if (forceChange || compareResult)
					putObject("theme", pendingTheme);
				// Clearing does not depend on whether the pending theme was applied, so an older
				// pending theme is discarded.
				if (clearAfter)
					removeObject("theme_pending");
			}
		}
		catch (Exception e)
		{
			// Any failure is printed and swallowed; changes stored before it remain.
			e.printStackTrace();
		}
	}

	/**
	 * Indicates if any theme was found in local storage.
	 *
	 * @return <b>true</b> if any theme was found, otherwise <b>false</b>.
	 */
	public boolean hasTheme()
	{
		return containsObject("theme");
	}

	/**
	 * Gets the current application theme, loading and storing it when none is stored.
	 *
	 * @return The Theme object.
	 */
	public Theme getTheme()
	{
		Theme currentTheme = getObject("theme", Theme.class, null);
		if (currentTheme == null)
		{
			ThemeRequestTask task = new ThemeRequestTask(null, currentTheme, true);
			// Runs on the caller's thread with forceUpdate true, so the bundled settings file is
			// read and parsed synchronously. The result is stored even when it is null.
			Pair<Theme, Exception> themeExceptionPair = task.loadTheme();
			currentTheme = themeExceptionPair != null ? themeExceptionPair.first : null;
			putObject("theme", currentTheme);
		}
		return currentTheme;
	}

	/**
	 * Updates asynchronously the current theme settings.
	 *
	 * @param callback      The themes callback to be used with the task.
	 * @param forceUpdate   If <b>true</b> updates the theme by force, without update checking. Otherwise, just update if is out of validation period.
	 * @param updateStorage If <b>true</b> stores the loaded theme as the current theme.
	 */
	public void updateTheme(ThemeManagerCallback callback, boolean forceUpdate, final boolean updateStorage)
	{
		final ThemeManagerCallback currentCallback = callback;
		ThemeRequestTask task = new ThemeRequestTask(new ThemeManagerCallback()
		{
			@Override
			public void onSuccess(Theme currentTheme)
			{
				if (updateStorage) putObject("theme", currentTheme);
				if (currentCallback != null) currentCallback.onSuccess(currentTheme);
			}

			@Override
			public void onError(Exception error)
			{
				if (updateStorage) ;
				if (currentCallback != null) currentCallback.onError(error);
			}
		}, getTheme(), forceUpdate);
		AppHelper.executeAsyncTask(task);
	}

	/**
	 * Fetch asynchronously the next theme settings.
	 *
	 * @param callback    The themes callback to be used with the task.
	 * @param forceUpdate If <b>true</b> updates the theme by force, without update checking. Otherwise, just update if is out of validation period.
	 */
	public void fetchPendingTheme(ThemeManagerCallback callback, boolean forceUpdate)
	{
		final ThemeManagerCallback currentCallback = callback;
		ThemeRequestTask task = new ThemeRequestTask(new ThemeManagerCallback()
		{
			@Override
			public void onSuccess(Theme pendingTheme)
			{
				putObject("theme_pending", pendingTheme);
				if (currentCallback != null) currentCallback.onSuccess(pendingTheme);
			}

			@Override
			public void onError(Exception error)
			{
				if (currentCallback != null) currentCallback.onError(error);
			}
		}, getObject("theme_pending", Theme.class, null), forceUpdate);
		AppHelper.executeAsyncTask(task);
	}

	/**
	 * Parses the theme from a <em>json</em> response.
	 *
	 * @param jsonData The json response.
	 * @return The {@link Theme} object parsed.
	 * @throws JSONException If the json data cannot be parsed.
	 */
	private Theme parseTheme(JSONObject jsonData) throws JSONException
	{
		Themes themes = new Themes(jsonData.getJSONArray("data"));
		// Only the default theme of the "data" array is kept.
		Theme currentTheme = themes.getDefaultTheme();
		return currentTheme;
	}

	/**
	 * Private constructor to single pattern implementation of the {@link ThemeManager} object.
	 *
	 * @param context           The application context.
	 * @param applyPendingTheme Defines if the pending theme must be loaded.
	 */
	private ThemeManager(Context context, boolean applyPendingTheme)
	{
		super(context);
		initCache(2, 64L);
		initPreferences(logTag);
		if (applyPendingTheme) applyPendingTheme(false, true);
	}
	//endregion

	//region ThemeRequestTask

	/**
	 * Defines a set of useful callback actions to manage the theme artifact.
	 */
	public interface ThemeManagerCallback
	{
		void onSuccess(Theme currentTheme);

		void onError(Exception error);
	}

	/**
	 * Represents a task that handles all theme request, running in background, using a parallel executor service.
	 */
	private class ThemeRequestTask extends AsyncTask<Void, Void, Pair<Theme, Exception>>
	{
		// Properties
		private final Theme currentTheme;
		private final boolean forceUpdate;
		private final ThemeManagerCallback callback;

		/**
		 * Default constructor.
		 *
		 * @param callback     The theme manager callback.
		 * @param currentTheme The theme to be used with the task.
		 * @param forceUpdate  If <b>true</b> updates the theme by force, without update checking. Otherwise, just update if is out of validation period.
		 */
		public ThemeRequestTask(ThemeManagerCallback callback, Theme currentTheme, boolean forceUpdate)
		{
			this.currentTheme = currentTheme;
			this.forceUpdate = forceUpdate;
			this.callback = callback;
		}

		/**
		 * Defines the procedures for background execution of the task.
		 *
		 * @param params Parameters for execution of the task.
		 */
		@Override
		protected Pair<Theme, Exception> doInBackground(Void... params)
		{
			return loadTheme(params);
		}

		/**
		 * Called when the task finishes in background. This method is executed in the UI thread.
		 *
		 * @param response The task result obtained in background.
		 */
		@Override
		protected void onPostExecute(Pair<Theme, Exception> response)
		{
			deliverResult(response);
		}

		/**
		 * Returns the given theme if it is up to date, otherwise loads the theme from the bundled settings file.
		 *
		 * @param params Parameters for execution of the task.
		 * @return The Theme object.
		 */
		protected Pair<Theme, Exception> loadTheme(Void... params)
		{
			Theme currentTheme = null;
			Exception error = null;
			// The given theme is kept only when not forced, present and reporting isUpdated();
			// otherwise the bundled file is parsed.
			if (!forceUpdate && this.currentTheme != null && this.currentTheme.isUpdated())
			{
				currentTheme = this.currentTheme;
			}
			else
			{
				try
				{
					String themeStr = ResourceUtils.getInstance().readAsset(themesFileName.getPath());
					JSONObject responseObj = new JSONObject(themeStr);
					currentTheme = parseTheme(responseObj);
				}
				catch (Exception e)
				{
					// A failed read or parse gives (null, exception), which deliverResult reports
					// through onError.
					currentTheme = null;
					error = e;
				}
			}
			return new Pair<>(currentTheme, error);
		}

		/**
		 * Deliver the theme results after processing, or execution exception, if present.
		 *
		 * @param response Response result.
		 */
		protected void deliverResult(Pair<Theme, Exception> response)
		{
			super.onPostExecute(response);

			Theme currentTheme = response.first;
			Exception error = response.second;

			if (callback != null)
			{
				if (currentTheme != null)
				{
					callback.onSuccess(currentTheme);
				}
				else
				{
					// A null theme with no caught exception is still reported as an error.
					if (error == null) error = new Exception("Not found!");
					callback.onError(error);
				}
			}
		}
	}
	//endregion
}
