package br.com.lanlelio.smartcanvas.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.os.OperationCanceledException;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.util.Pair;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper.HttpCall;
import br.com.lanlelio.smartcanvas.managers.base.BaseManager;
import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Comment;
import br.com.lanlelio.smartcanvas.models.cards.UserActivity;
import br.com.lanlelio.smartcanvas.models.cards.base.BaseCardModel;
import br.com.lanlelio.smartcanvas.models.cards.collections.Buckets;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.models.cards.collections.Comments;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.models.user.AuthUser;
import br.com.lanlelio.smartcanvas.utils.FileUtils;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.NotImplementedException;
import org.json.JSONObject;

/**
 * Singleton to manipulate the business logic of Cards and Buckets in general.
 * <p/>
 * This class is responsible to create calls and manipulate his results generating events that
 * could be retrieved by any class that want to be so.
 * <p/>
 * When the instance is created, the categories from parseCategories() are passed to
 * buildCategoryCalls() to pre-cache their contents.
 */
public class CardsManager extends BaseManager {

  /**
   * Key for Local Contents.
   */
  private static final String LOCAL_CARDS_KEY = String.format("%1$s LOCAL_CARDS %1$s", "###");
  /**
   * Singleton Instance.
   */
  private static CardsManager instance;
  /**
   * Cards Model Repository - Used When Parsing Contents.
   */
  private CardModelsRepository cardModelsRepository;


  /**
   * Cache starts with capacity 64; the second bound is Integer.MAX_VALUE.
   */
  private CardsManager(Context context) {
    super(context);

    // Cache with 64 as initial capacity
    initCache(64, Integer.MAX_VALUE);
    // Build the Model Repository
    cardModelsRepository = new CardModelsRepository();

    // A failure while building startup calls is only printed. The singleton is still created.
    try {
      // Makes the category calls so their results are pre-cached
      buildCategoryCalls(ConstantsHelper.parseCategories(), false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Checks if is a Predefined Key for Local Files (ONLY FOR CARDS/BUCKETS).
   *
   * @param key qualquer chave de acesso.
   * @return se é ou não uma chave para arquivos locais.
   */
  public static boolean isLocalKey(String key) {
    // The key must both start and end with "###". A null key is never local.
    return key != null && key.startsWith("###") && key.endsWith("###");
  }

  /**
   * Singleton Instance Getter.
   * <p/>
   * On creation the Application Extra Categories are parsed and their first calls are made.
   */
  public static CardsManager getInstance(Context context) {
    // The context of the first call is kept. Later contexts are ignored once the instance exists.
    if (instance == null) {
      instance = new CardsManager(context);
    }
    return instance;
  }

  /**
   * Singleton Instance Getter.
   *
   * @return the default Instance of {@link br.com.lanlelio.smartcanvas.managers.CardsManager}
   */
  public static CardsManager getInstance() {
    if (instance == null) {
      // Falls back to the application context from AppHelper.
      instance = getInstance(AppHelper.getApplication());
    }
    return instance;
  }


  /**
   * Build an Call For Every Data in the List
   *
   * @param collection the collection of categories that will be used to create the calls, also cached.
   * @param async      if the cached response is skipped and the network is requested.
   * @return the List of Calls that will be made.
   * @throws Exception when a call could not be built.
   */
  public List<HttpCall> buildCategoryCalls(List<Category> collection, final boolean async) throws Exception {

    List<HttpCall> calls = new ArrayList<>(collection != null ? collection.size() : 0);

    if (collection != null) {
      for (Category category : collection) {
        // The Href Type should be Query!!!
        if (category != null && category.getHrefType() == Category.HrefType.QUERY) {
          // Only QUERY categories produce calls. A null subcategory list returned by
          // buildSubCategoryCalls is skipped.
          List<HttpCall> subCalls = buildSubCategoryCalls(category, category.getSubCategories(), async);
          if (subCalls != null) calls.addAll(subCalls);
        }
      }
    }

    return calls;
  }

  /**
   * Build An Call for Every Data in the List.
   *
   * @param collection the collection of subcategories that will be used to create the calls, also cached.
   * @param async      if the cached response is skipped and the network is requested.
   * @return the List of Calls that will be made.
   * @throws Exception when a call could not be built.
   */
  public List<HttpCall> buildSubCategoryCalls(Category category,
                                              List<Category.SubCategory> collection,
                                              final boolean async) throws Exception {
    List<HttpCall> calls = new ArrayList<>(collection != null ? collection.size() : 0);

    // QUERY categories without subcategories still get one call, built with a null subcategory.
    if (category != null && category.getHrefType() == Category.HrefType.QUERY) {

      if (collection != null && !collection.isEmpty()) {
        for (Category.SubCategory sub : collection) {
          HttpCall subCall = buildCategoryCall(category, sub, async);
          if (subCall != null) {
            calls.add(subCall);
          }
        }
      } else {
        // The explicit cast picks the SubCategory overload for the null argument.
        HttpCall subCall = buildCategoryCall(category, (Category.SubCategory) null, async);
        if (subCall != null) {
          calls.add(subCall);
        }
      }
    }

    return calls;
  }

  /**
   * @param category the category to retrieve
   * @param async    if the cached response is skipped and the network is requested.
   * @return the Call to load the referenced category.
   * @throws Exception
   */
  public HttpCall buildCategoryCall(Category category,
                                    Category.SubCategory subCategory,
                                    final boolean async) throws Exception {
    HttpCall call = null;

    // Verify if is valid
    if (category != null && category.getHrefType() == Category.HrefType.QUERY) {

      // Parse the Query String
      AuthUser authUser = UserManager.getInstance(context).getUser().getAuthUser();
      // Requires a logged-in user. getUser() and getAuthUser() are dereferenced without checks,
      // and any exception propagates to the caller.
      String query = category.getParametrizedQuery(context, authUser, subCategory);
      // Load The Buckets
      call = loadBuckets(query, 2048, null, async, null);
    }

    return call;
  }

  /**
   * Null-safe. It returns the same call so it can be chained after a load method.
   */
  public HttpCall setCancelCallback(HttpCall call, HttpCall.CancelCallback callback) {
    if (call != null) {
      // Run when canceled
      call.runWhenCanceled(callback);
    }
    // returns the same call
    return call;
  }

  /**
   * Load Buckets from the server, or from a local cache based in the search query.
   * <p/>
   * This Method return an Http Call Reference for future cancellation, you should save in a Map
   * and remove/cancel it when the Fragment or Activity is being Paused/Killed.
   *
   * @param query    the search expression, or a predefined key in CardsManager.isLocalKey("key"),
   *                 that will be loaded from a local file.
   * @param limit    the limit of cards to query.
   * @param callback to be notified of the Retrieving Process.
   * @param async    skips the cached response and requests the network.
   * @param executor for process the model contents when retrieving.
   * @return the Call Reference, for cancellation.
   */
  public HttpCall loadBuckets(final String query,
                              int limit,
                              final BucketsListCallback callback,
                              final boolean async,
                              final BackgroundExecutor<Buckets> executor) {
    if (query != null) {
      // Result Processor
      final BackgroundExecutor<Buckets> bucketsExecutor = new BackgroundExecutor<Buckets>() {
        @Override
        public Buckets processResult(Buckets buckets) {

          // Filter Deleted Cards
          buckets = BaseCardModel.filterDeletedModels(buckets);

          // Apply the caller's executor
          if (executor != null) {
            buckets = executor.processResult(buckets);
          }

          // Return the Buckets
          return buckets;
        }
      };

      // Callback to process the result!
      CardsAsyncExecutor<Buckets> retrieveBucketsExecutor = new CardsAsyncExecutor<Buckets>(
          this,
          cardModelsRepository,
          context,
          query
      ) {
        @Override
        public boolean handleResult(Buckets result) throws Exception {
          // Also used for cached data, so the listener can be called on the caller's thread as
          // well as on the main thread.
          return notifyBuckets(result);
        }

        @Override
        public Buckets parseJson(JSONObject json, Pair<Date, Date> times) throws Exception {
          return parseBuckets(json, times);
        }


        /**
         * Parse the JSONObject to the Buckets List Object.
         *
         * @param bucketsJson The main JSONObject with the buckets Array.
         * @return Processed Buckets.
         * @throws Exception
         */
        public Buckets parseBuckets(JSONObject bucketsJson, Pair<Date, Date> times) throws Exception {

          // first of all, Parse as TArray<Bucket>
          Buckets buckets = new Buckets(bucketsJson.getJSONArray("buckets")).updateDate(times);

          // So, process
          return bucketsExecutor.processResult(buckets);
        }

        /**
         * Notifies the listener about the new Buckets.
         *
         * @param buckets Data
         * @return whether a listener was notified.
         * @throws Exception when some invalid data or failure occurs.
         */
        public boolean notifyBuckets(Buckets buckets) throws Exception {

          // Notify the Listener
          if (callback != null) {
            callback.onBucketsRetrieved(query, buckets);
          }

          // Check Result
          return (callback != null);
        }

        /**
         * Canceled.
         */
        @Override
        public void onCancel(HttpCall call) {

          // Check for Listener
          if (callback != null) {
            callback.onCancel(call);
          }
        }

        /**
         * On Error.
         */
        @Override
        public void onError(HttpCall call, Exception ex) {

          // Check for Listener
          if (callback != null) {
            callback.onError(call, ex);
          }
        }
      };

      // Local keys are loaded from a file
      if (isLocalKey(query)) {

        // A local key such as "###news###" becomes the file name "news" in "contents" with
        // extension "json". Every "###" in the key is removed, not only the ends.
        loadFromFile(new FileUtils.FileName("contents", query.replaceAll("###", ""), "json"),
            retrieveBucketsExecutor);

      } else {

        try {
          // Create the URL
          HttpUrl httpUrl = HttpHelper.buildSearchCardsUrl(query, limit);

          // query the buckets cache
          Buckets buckets = getObject(httpUrl.toString(), Buckets.class, null);

          // Forcing the network removes the cached entry first. Until the new response is stored,
          // the cache holds nothing for this URL.
          if (async || buckets == null) {
            // Remove
            removeObject(httpUrl.toString());

            // Create Call
            Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NETWORK_RESPONSE!");
            HttpCall call = HttpHelper.searchCardsCall(query, limit, async);
            // Async Execution
            retrieveBucketsExecutor.execute(call);

            // Return The Call
            return call;
          }

          // Re-Load From Cache
          Log.i(CardsManager.class.getSimpleName(), "RETURNING_CACHED_RESPONSE!");
          // The cached path notifies synchronously on the caller's thread. It returns null, so
          // only the network path hands back a call.
          retrieveBucketsExecutor.handleResult(bucketsExecutor.processResult(buckets));

          // Requests new data when the cached data is stale
          if (isStale(buckets.getDate())) {

            // Important, invoked directly in the Caller Thread!
            Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NEW_DATA!");
            // The refresh runs with a null callback and forced network. Its result reaches callers
            // only through the cache and the DataUpdated event.
            loadBuckets(query, limit, null, true, executor);

          } else {

            Log.i(CardsManager.class.getSimpleName(), "SKIP_REQUESTING_NEW_DATA!");

          }

        } catch (Exception ex) {
          // Return Exception
          if (callback != null) {
            callback.onError(null, ex);
          }
        }
      }

    } else {
      // Query == null
      if (callback != null) {
        callback.onError(null, new Exception("QUERY == NULL"));
      }
    }

    return null;
  }

  /**
   * Injects a result into the caller's buckets, on the handler thread, and gives them back.
   */
  private static Buckets injectBuckets(Buckets currentBuckets, Buckets result) {
    if (result != currentBuckets) {
      currentBuckets.replaceAll(result);
      currentBuckets.setDate(result.getDate(), true);
    }
    return currentBuckets;
  }

  /**
   * Update of Buckets from Network, a snipet of loadBuckets.
   * Always requests the network, without checking the cache.
   *
   * @param query the Search Query To query the resources.
   * @param limit the limit of Cards to retrieve
   * @param currentBuckets the Buckets to be updated.
   * @param listener The Responsible to be notified about buckets.
   * @param executor The modifier for notified data.
   * @return the reference to the HttpCall requested.
   */
  public HttpCall updateBuckets(final String query,
                                int limit,
                                final Buckets currentBuckets,
                                final BucketsListCallback listener,
                                final BackgroundExecutor<Buckets> executor) {
    // Needs both a query and buckets to update. It never reads the cache, but the response is
    // still stored by the executor.
    if (query != null && currentBuckets != null) {
      // Result Processor
      final BackgroundExecutor<Buckets> bucketsExecutor = new BackgroundExecutor<Buckets>() {
        @Override
        public Buckets processResult(Buckets buckets) {

          // Filter Deleted Cards
          buckets = BaseCardModel.filterDeletedModels(buckets);

          // Apply the caller's executor
          if (executor != null) {
            buckets = executor.processResult(buckets);
          }

          // Return the Buckets
          return buckets;
        }
      };

      // Callback to process the result!
      CardsAsyncExecutor<Buckets> updateBucketsExecutor = new CardsAsyncExecutor<Buckets>(
          this,
          cardModelsRepository,
          context,
          query
      ) {
        @Override
        public boolean handleResult(Buckets result) throws Exception {
          return notifyBuckets(injectBuckets(currentBuckets, result));
        }

        @Override
        public Buckets parseJson(JSONObject json, Pair<Date, Date> times) throws Exception {
          return parseBuckets(json, times);
        }


        /**
         * Parse the JSONObject to the Buckets List Object.
         *
         * @param bucketsJson The main JSONObject with the buckets Array.
         * @return Processed Buckets.
         * @throws Exception
         */
        public Buckets parseBuckets(JSONObject bucketsJson, Pair<Date, Date> times) throws Exception {

          // first of all, Parse as TArray<Bucket>
          Buckets tempBuckets = new Buckets(bucketsJson.getJSONArray("buckets"))
              .updateDate(times);

          // So, process. currentBuckets is updated later in handleResult.
          return bucketsExecutor.processResult(tempBuckets);
        }

        /**
         * Notifies the listener about the new Buckets.
         *
         * @param buckets Data
         * @return whether a listener was notified.
         * @throws Exception when some invalid data or failure occurs.
         */
        public boolean notifyBuckets(Buckets buckets) throws Exception {

          // Notify the Listener
          if (listener != null) {
            listener.onBucketsRetrieved(query, buckets);
          }

          // Check Result
          return (listener != null);
        }

        /**
         * Canceled.
         */
        @Override
        public void onCancel(HttpCall call) {

          // Check for Listener
          if (listener != null) {
            listener.onCancel(call);
          }
        }

        /**
         * On Error.
         */
        @Override
        public void onError(HttpCall call, Exception ex) {

          // Check for Listener
          if (listener != null) {
            listener.onError(call, ex);
          }
        }
      };

      // Check the Instance Query Key
      if (isLocalKey(query)) {

        loadFromFile(new FileUtils.FileName("contents", query.replaceAll("###", ""), "json"), updateBucketsExecutor);

      } else {

        try {
          // Return The Call
          Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NETWORK_RESPONSE!");
          // Always forces the network, like async = true in loadBuckets.
          HttpCall call = HttpHelper.searchCardsCall(query, limit, true);
          // Async Execution
          updateBucketsExecutor.execute(call);

          // Returns the Call Reference
          return call;

        } catch (Exception ex) {
          // Return Exception
          if (listener != null) {
            listener.onError(null, ex);
          }
        }
      }

    } else {
      // Query == null
      if (listener != null) {
        listener.onError(null, new Exception("QUERY == NULL || CURRENT_BUCKETS == null"));
      }
    }

    return null;
  }

  /**
   * Load Pinned Cards Bucket
   *
   * @param callback Status Callback.
   * @param mode skips the cached response and requests the network.
   * @param executor The Buckets Updater.
   * @return A Call to monitor the status of retrieving data.
   */
  public HttpCall loadPinnedCardsBuckets(final PinnedCardsBucketsListCallback callback,
                                                  final boolean mode,
                                                  final BackgroundExecutor<Buckets> executor) {

    HttpCall call = null;

    // Result Processor
    final BackgroundExecutor<Buckets> pinnedCardsExecutor = new BackgroundExecutor<Buckets>() {
      @Override
      public Buckets processResult(Buckets buckets) {

        // Filter deleted models, add the pinned cards and apply the caller's executor
        buckets = addPinnedCards(BaseCardModel.filterDeletedModels(buckets));
        if (executor != null) {
          buckets = executor.processResult(buckets);
        }

        // Return the Buckets
        return buckets;
      }
    };

    // Callback to process the result!
    CardsAsyncExecutor<Buckets> retrievePinnedCardsBucketExecutor = new CardsAsyncExecutor<Buckets>(
        this,
        cardModelsRepository,
        context,
        null
    ) {
      @Override
      public boolean handleResult(Buckets result) throws Exception {
        return notifyBuckets(result);
      }

      @Override
      public Buckets parseJson(JSONObject json, Pair<Date, Date> times) throws Exception {
        return parseBuckets(json, times);
      }


      /**
       * Parse the JSONObject to the Buckets List Object.
       *
       * @param bucketsJson The main JSONObject with the buckets Array.
       * @return Processed Buckets.
       * @throws Exception
       */
      public Buckets parseBuckets(JSONObject bucketsJson, Pair<Date, Date> times) throws Exception {

        // first of all, Parse as TArray<Bucket>
        Buckets buckets = new Buckets(bucketsJson.getJSONArray("buckets")).updateDate(times);

        // So, process
        return pinnedCardsExecutor.processResult(buckets);
      }

      /**
       * Notifies the listener about the new Buckets.
       *
       * @param buckets Data
       * @return whether a listener was notified.
       * @throws Exception when some invalid data or failure occurs.
       */
      public boolean notifyBuckets(Buckets buckets) throws Exception {

        // Notify the Listener
        if (callback != null) {
          callback.onBucketsRetrieved(buckets);
        }

        // Check Result
        return (callback != null);
      }

      /**
       * Canceled.
       */
      @Override
      public void onCancel(HttpCall call) {

        // Check for Listener
        if (callback != null) {
          callback.onCancel(call);
        }
      }

      /**
       * On Error.
       */
      @Override
      public void onError(HttpCall call, Exception ex) {

        // Check for Listener
        if (callback != null) {
          callback.onError(call, ex);
        }
      }
    };

    try {
      // Create the URL
      HttpUrl httpUrl = HttpHelper.buildUserPinsUrl();

      // query the buckets cache
      Buckets cache = getObject(httpUrl.toString(), Buckets.class, null);

      // mode plays the same role as async in loadBuckets: it skips the cache and requests the
      // network.
      if (mode || cache == null) {

        // Return The Call
        Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NETWORK_RESPONSE!");
        HttpCall pinsCall = HttpHelper.getPinsCall(mode);

        // Async Execution
        retrievePinnedCardsBucketExecutor.execute(pinsCall);
        call = pinsCall;

      } else {

        // Re-Load From Cache
        Log.i(CardsManager.class.getSimpleName(), "RETURNING_CACHED_RESPONSE!");
        // The cached path notifies synchronously, and call stays null.
        retrievePinnedCardsBucketExecutor.handleResult(pinnedCardsExecutor.processResult(cache));

        // Requests new data when the cached data is stale
        if (isStale(cache.getDate())) {

          // Important, invoked directly in the Caller Thread!
          Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NEW_DATA!");
          // The refresh uses a null callback; fresh data arrives only through the cache and the
          // DataUpdated event.
          loadPinnedCardsBuckets(null, true, executor);

        } else {

          Log.i(CardsManager.class.getSimpleName(), "SKIP_REQUESTING_NEW_DATA!");

        }
      }


    } catch (Exception ex) {
      // Return Exception
      if (callback != null) {
        callback.onError(null, ex);
      }
    }

    return call;
  }

  /**
   * Update Pinned CardsBucket.
   *
   * @param currentBuckets The Buckets to be updated.
   * @param callback Listener Status.
   * @param executor The Data Modifier.
   */
  public HttpCall updatePinnedCardsBuckets(final Buckets currentBuckets,
                                           final PinnedCardsBucketsListCallback callback,
                                           final BackgroundExecutor<Buckets> executor) {

    HttpCall call = null;

    if (currentBuckets != null) {

      // Result Processor
      final BackgroundExecutor<Buckets> pinnedCardsExecutor = new BackgroundExecutor<Buckets>() {
        @Override
        public Buckets processResult(Buckets buckets) {

          // Filter deleted models, add the pinned cards and apply the caller's executor
          buckets = addPinnedCards(BaseCardModel.filterDeletedModels(buckets));
          if (executor != null) {
            buckets = executor.processResult(buckets);
          }

          // Return the Buckets
          return buckets;
        }
      };

      // Callback to process the result!
      CardsAsyncExecutor<Buckets> updateBucketsExecutor = new CardsAsyncExecutor<Buckets>(
          this,
          cardModelsRepository,
          context,
          null
      ) {
        @Override
        public boolean handleResult(Buckets result) throws Exception {
          return notifyBuckets(injectBuckets(currentBuckets, result));
        }

        @Override
        public Buckets parseJson(JSONObject json, Pair<Date, Date> times) throws Exception {
          return parseBuckets(json, times);
        }

        /**
         * Parse the JSONObject to the Buckets List Object.
         *
         * @param bucketsJson The main JSONObject with the buckets Array.
         * @return Processed Buckets.
         * @throws Exception
         */
        public Buckets parseBuckets(JSONObject bucketsJson, Pair<Date, Date> times) throws Exception {

          // first of all, Parse as TArray<Bucket>
          Buckets tempBuckets = new Buckets(bucketsJson.getJSONArray("buckets"))
              .updateDate(times);

          // So, process. currentBuckets is updated later in handleResult.
          return pinnedCardsExecutor.processResult(tempBuckets);
        }

        /**
         * Notifies the listener about the new Buckets.
         *
         * @param buckets Data
         * @return whether a listener was notified.
         * @throws Exception when some invalid data or failure occurs.
         */
        public boolean notifyBuckets(Buckets buckets) throws Exception {

          // Notify the Listener
          if (callback != null) {
            callback.onBucketsRetrieved(buckets);
          }

          // Check Result
          return (callback != null);
        }

        /**
         * Canceled.
         */
        @Override
        public void onCancel(HttpCall call) {

          // Check for Listener
          if (callback != null) {
            callback.onCancel(call);
          }
        }

        /**
         * On Error.
         */
        @Override
        public void onError(HttpCall call, Exception ex) {

          // Check for Listener
          if (callback != null) {
            callback.onError(call, ex);
          }
        }
      };


      try {
        // Return The Call
        Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NETWORK_RESPONSE!");
        // Always forces the network and never reads the cache.
        HttpCall pinsCall = HttpHelper.getPinsCall(true);

        // Async Execution
        updateBucketsExecutor.execute(pinsCall);
        call = pinsCall;

      } catch (Exception ex) {
        // Return Exception
        if (callback != null) {
          callback.onError(null, ex);
        }
      }

    } else {
      // Buckets == null
      if (callback != null) {
        callback.onError(null, new Exception("QUERY == NULL || CURRENT_BUCKETS == null"));
      }
    }

    // Returns the HttpCall
    return call;
  }

  /**
   * Load A Single Card, if it is not loaded the callback receives an error.
   *
   * @param mnemonic the unique mnemonic string.
   * @param relatedCardsLimit the Related cards to be retrieved.
   * @param commentsLimit the comments of the card to be retrieved.
   * @param callback the Listener status.
   * @param mode skips the cached response and requests the network.
   * @param executor The Data Modifier.
   * @return the reference for the Call and for Cancelation.
   */
  public HttpCall loadCard(final String mnemonic,
                                    final int relatedCardsLimit,
                                    final int commentsLimit,
                                    final CardCallback callback,
                                    final boolean mode,
                                    final BackgroundExecutor<Card> executor) {


    if (mnemonic != null) {

      // Card Processor
      final BackgroundExecutor<Card> cardExecutor = new BackgroundExecutor<Card>() {
        @Override
        public Card processResult(Card card) {

          // A deleted card becomes null before the caller's executor runs, so that executor
          // receives null for deleted cards.
          card = card.isDeleted() ? null : card;

          // Apply the caller's executor
          if (executor != null) {
            card = executor.processResult(card);
          }

          // Return the Card
          return card;
        }
      };

      // Callback to process the result!
      CardsAsyncExecutor<Card> loadCardExecutor = new CardsAsyncExecutor<Card>(
          this,
          cardModelsRepository,
          context,
          mnemonic
      ) {
        @Override
        public boolean handleResult(Card result) throws Exception {
          return notifyCardLoaded(result);
        }

        @Override
        public Card parseJson(JSONObject json, Pair<Date, Date> times) throws Exception {
          return parseCard(json, times);
        }


        /**
         * Parse the JSONObject to the Card Object.
         *
         * @param bucketsJson The main JSONObject with the buckets Array.
         * @return Processed Card.
         * @throws Exception
         */
        public Card parseCard(JSONObject bucketsJson, Pair<Date, Date> times) throws Exception {

          Card parsedCard = null;

          // first of all, Parse as TArray<Bucket>
          Buckets tempBuckets = new Buckets(bucketsJson.getJSONArray("buckets"))
              .updateDate(times);

          // Finds the Open Card Bucket
          for (Bucket tempBucket : tempBuckets) {

            // Response buckets are told apart by id: "opencard" holds the card and "related" holds
            // its related cards.
            if (tempBucket.getId().equals("opencard")) {

              // Finds the valid card with the requested mnemonic
              Cards cards = tempBucket.getCards();

              for (Card card : cards) {

                // Every valid card with the requested mnemonic is checked, and the last match
                // wins.
                if (card.isValid() && card.getMnemonic().equals(mnemonic)) {
                  parsedCard = card;
                }
              }
            }

            if (tempBucket.getId().equals("related")) {
              // The related bucket is attached to the card found so far, so the "opencard" bucket
              // must come before "related" in the response.
              parsedCard.setRelatedCards(tempBucket);
            }
          }

          // Fills the missing related cards and comments
          if (parsedCard.getRelatedCards() == null) {
            // Missing related cards and comments are filled with empty containers, so listeners
            // can read them without null checks.
            parsedCard.setRelatedCards(new Bucket());
          }
          if (parsedCard.getComments() == null) {
            parsedCard.setComments(new Comments(parsedCard), true);
          }

          // So, process
          return cardExecutor.processResult(parsedCard);
        }

        /**
         * Notifies the listener about the loaded Card.
         *
         * @param card Data
         * @return whether a listener was notified.
         * @throws Exception when some invalid data or failure occurs.
         */
        public boolean notifyCardLoaded(Card card) throws Exception {

          // Notify the Listener
          if (callback != null) {
            // A card that is not loaded is reported as an error, not passed to onCardLoaded.
            if (card.isLoaded()) {
              callback.onCardLoaded(card);
            } else {
              callback.onError(null, new Exception("INVALID CARD!"));
            }
          }

          // Check Result
          return (callback != null);
        }

        /**
         * Canceled.
         */
        @Override
        public void onCancel(HttpCall call) {

          // Check for Listener
          if (callback != null) {
            callback.onCancel(call);
          }
        }

        /**
         * On Error.
         */
        @Override
        public void onError(HttpCall call, Exception ex) {

          // Check for Listener
          if (callback != null) {
            callback.onError(call, ex);
          }
        }
      };

      // Local keys are loaded from a file
      if (isLocalKey(mnemonic)) {

        loadFromFile(new FileUtils.FileName("contents", mnemonic.replaceAll("###", ""), "json"),
            loadCardExecutor);

      } else {

        try {
          // Create Request URL
          HttpUrl httpUrl = HttpHelper.buildCardUrl(mnemonic, relatedCardsLimit, commentsLimit);

          // query the card cache
          Card card = getObject(httpUrl.toString(), Card.class, null);

          if (mode || card == null) {

            // Return The Call
            Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NETWORK_RESPONSE!");
            // mode is passed on to the call, as with the other loaders.
            HttpCall call = HttpHelper.getCardCall(mnemonic, relatedCardsLimit, commentsLimit, mode);
            // Async Execution
            loadCardExecutor.execute(call);

            // Return Call Reference
            return call;

          } else {

            // Re-Load From Cache
            Log.i(CardsManager.class.getSimpleName(), "RETURNING_CACHED_RESPONSE!");
            loadCardExecutor.handleResult(cardExecutor.processResult(card));

            // Requests new data when the cached data is stale
            if (isStale(card.getBucket().getDate())) {

              // Important, invoked directly in the Caller Thread!
              Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NEW_DATA!");
              loadCard(mnemonic, relatedCardsLimit, commentsLimit, null, true, executor);

            } else {

              Log.i(CardsManager.class.getSimpleName(), "SKIP_REQUESTING_NEW_DATA!");

            }
          }

        } catch (Exception ex) {
          // Return Exception
          if (callback != null) {
            callback.onError(null, ex);
          }
        }
      }

    } else {
      // Mnemonic == null
      if (callback != null) {
        callback.onError(null, new Exception("CURRENT_CARD == NULL"));
      }
    }

    return null;
  }

  /**
   * Update a single card with data from server.
   * <p/>
   * Whenever updated, will process the data through the executor and/or through the callback.
   *
   * @param currentCard the card to be updated.
   * @param relatedCardsLimit the related cards to be retrieved.
   * @param commentsLimit the comments from this card.
   * @param callback from status request.
   * @param mode skips the cached response and requests the network.
   * @param executor The Data Modifier.
   */
  public HttpCall updateCard(final Card currentCard,
                                      final int relatedCardsLimit,
                                      final int commentsLimit,
                                      final CardCallback callback,
                                      final boolean mode,
                                      final BackgroundExecutor<Card> executor) {

    if (currentCard != null) {

      // Card Processor
      final BackgroundExecutor<Card> cardExecutor = new BackgroundExecutor<Card>() {
        @Override
        public Card processResult(Card card) {

          card = card.isDeleted() ? null : card;

          // Apply the caller's executor
          if (executor != null) {
            card = executor.processResult(card);
          }

          // Return the Card
          return card;
        }
      };

      // Callback to process the result!
      CardsAsyncExecutor<Card> loadCardExecutor = new CardsAsyncExecutor<Card>(
          this,
          cardModelsRepository,
          context,
          currentCard.getMnemonic()
      ) {
        @Override
        public boolean handleResult(Card result) throws Exception {
          return notifyCardUpdated(result);
        }

        @Override
        public Card parseJson(JSONObject json, Pair<Date, Date> times) throws Exception {
          return parseCard(json, times);
        }


        /**
         * Parse the JSONObject into the current Card.
         *
         * @param bucketsJson The main JSONObject with the buckets Array.
         * @return Processed Card.
         * @throws Exception
         */
        public Card parseCard(JSONObject bucketsJson, Pair<Date, Date> times) throws Exception {

          // first of all, Parse as TArray<Bucket>
          Buckets tempBuckets = new Buckets(bucketsJson.getJSONArray("buckets"))
              .updateDate(times);

          // Finds the Open Card Bucket
          for (Bucket tempBucket : tempBuckets) {

            if (tempBucket.getId().equals("opencard")) {

              // Updates the current card with the opened cards
              Cards cards = tempBucket.getCards();

              for (Card card : cards) {
                // Every card in "opencard" is merged into currentCard, without checking its
                // mnemonic.
                currentCard.updateCard(card, true);
              }
            }

            if (tempBucket.getId().equals("related")) {
              currentCard.setRelatedCards(tempBucket);
            }
          }

          // Fills the missing related cards and comments
          if (currentCard.getRelatedCards() == null) {
            currentCard.setRelatedCards(new Bucket());
          }
          if (currentCard.getComments() == null) {
            currentCard.setComments(new Comments(currentCard), true);
          }

          // So, process
          return cardExecutor.processResult(currentCard);
        }

        /**
         * Notifies the listener about the updated Card.
         *
         * @param card Data
         * @return whether a listener was notified.
         * @throws Exception when some invalid data or failure occurs.
         */
        public boolean notifyCardUpdated(Card card) throws Exception {

          // Notify the Listener
          if (callback != null) {
            // A cached card is a repository instance, not currentCard. It is merged into
            // currentCard, and the listener receives the merge result.
            if (card != currentCard) {
              card = currentCard.updateCard(card, true);
            }

            // Validates It
            if (card.isLoaded()) {
              callback.onCardLoaded(card);
            } else {
              callback.onError(null, new Exception("INVALID CARD!"));
            }
          }

          // Check Result
          return (callback != null);
        }

        /**
         * Canceled.
         */
        @Override
        public void onCancel(HttpCall call) {

          // Check for Listener
          if (callback != null) {
            callback.onCancel(call);
          }
        }

        /**
         * On Error.
         */
        @Override
        public void onError(HttpCall call, Exception ex) {

          // Check for Listener
          if (callback != null) {
            callback.onError(call, ex);
          }
        }
      };

      // Local keys are loaded from a file
      if (isLocalKey(currentCard.getMnemonic())) {

        loadFromFile(new FileUtils.FileName("contents", currentCard.getMnemonic().replaceAll("###", ""), "json"),
            loadCardExecutor);

      } else {

        try {
          // Create Request URL
          HttpUrl httpUrl = HttpHelper.buildCardUrl(currentCard.getMnemonic(), relatedCardsLimit, commentsLimit);

          // query the card cache
          Card cache = getObject(httpUrl.toString(), Card.class, null);

          // A cached card that is not loaded also forces the network.
          if (mode || cache == null || !cache.isLoaded()) {

            // Return The Call
            Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NETWORK_RESPONSE!");
            HttpCall call = HttpHelper.getCardCall(currentCard.getMnemonic(), relatedCardsLimit, commentsLimit, mode);
            // Async Execution
            loadCardExecutor.execute(call);

            // Return Call Reference
            return call;

          } else {

            // Re-Load From Cache
            Log.i(CardsManager.class.getSimpleName(), "RETURNING_CACHED_RESPONSE!");
            loadCardExecutor.handleResult(cardExecutor.processResult(cache));

            // Requests new data when the cached data is stale
            if (isStale(cache.getBucket().getDate())) {

              // Important, invoked directly in the Caller Thread!
              Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NEW_DATA!");
              // Refreshes the same currentCard in place, with a null callback.
              updateCard(currentCard, relatedCardsLimit, commentsLimit, null, true, executor);

            } else {

              Log.i(CardsManager.class.getSimpleName(), "SKIP_REQUESTING_NEW_DATA!");

            }
          }

        } catch (Exception ex) {
          // Return Exception
          if (callback != null) {
            callback.onError(null, ex);
          }
        }
      }

    } else {
      // Card == null
      if (callback != null) {
        callback.onError(null, new Exception("CURRENT_CARD == NULL"));
      }
    }

    return null;
  }

  /**
   * Loads the comments of a card from the cache or from the network.
   *
   * @param card the card whose comments are loaded.
   * @param limit the limit of Comments to retrieve
   * @param listener The Responsible to be notified about comments.
   * @param mode skips the cached response and requests the network.
   * @param executor The modifier for notified data.
   * @return the reference to the HttpCall requested.
   */
  public HttpCall loadComments(final Card card,
                               final int limit,
                               final CommentsCallback listener,
                               final boolean mode,
                               final BackgroundExecutor<Comments> executor) {
    if (card != null) {

      // Result Processor
      final BackgroundExecutor<Comments> commentsExecutor = new BackgroundExecutor<Comments>() {
        @Override
        public Comments processResult(Comments comments) {

          // Filter Deleted Comments
          comments = BaseCardModel.filterDeletedModels(comments);

          // Apply the caller's executor
          if (executor != null) {
            comments = executor.processResult(comments);
          }

          // Return the Comments
          return comments;
        }
      };

      // Callback to process the result!
      CardsAsyncExecutor<Comments> loadCommentExecutor = new CardsAsyncExecutor<Comments>(
          this,
          cardModelsRepository,
          context,
          card.getMnemonic()
      ) {
        @Override
        public boolean handleResult(Comments result) throws Exception {
          return notifyComments(result);
        }

        @Override
        public Comments parseJson(JSONObject json, Pair<Date, Date> times) throws Exception {
          return parseComments(json, times);
        }


        /**
         * Parse the JSONObject to the Comments List Object.
         *
         * @param json The main JSONObject with the comments Array.
         * @return Processed Comments.
         * @throws Exception
         */
        public Comments parseComments(JSONObject json, Pair<Date, Date> times) throws Exception {

          // Parses the comments when the response has that type
          Comments comments = null;
          // Comments are built only when the response type is "comments". Otherwise null is passed
          // to the executor.
          if (json.getString("type").equals("comments")) {
            comments = new Comments(card, json.getJSONArray("comments"));
          }

          // So, process
          return commentsExecutor.processResult(comments);
        }

        /**
         * Updates the card and notifies the listener about the Comments.
         *
         * @param comments Data
         * @return whether a listener was notified.
         * @throws Exception when some invalid data or failure occurs.
         */
        public boolean notifyComments(final Comments comments) throws Exception {

          // The card is updated before the listener is checked, so it changes even when no
          // listener is set.
          card.updateComments(comments, true);

          // Notify the Listener
          if (listener != null) {
            listener.onCommentsLoaded(comments.getCard(), comments);
          }

          // Check Result
          return (listener != null);
        }

        /**
         * Canceled.
         */
        @Override
        public void onCancel(HttpCall call) {

          // Check for Listener
          if (listener != null) {
            listener.onCancel(call);
          }
        }

        /**
         * On Error.
         */
        @Override
        public void onError(HttpCall call, Exception ex) {

          // Check for Listener
          if (listener != null) {
            listener.onError(call, ex);
          }
        }
      };

      // Check the Instance Query Key
      if (isLocalKey(card.getMnemonic())) {

        loadFromFile(new FileUtils.FileName("contents", card.getMnemonic().replaceAll("###", ""), "json"),
            loadCommentExecutor);

      } else {

        try {
          // Create Request URL
          HttpUrl httpUrl = HttpHelper.buildCardCommentsUrl(String.valueOf(card.getId()), limit);

          // query the comments cache
          Comments cache = getObject(httpUrl.toString(), Comments.class, null);

          if (mode || cache == null) {

            // Return The Call
            Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NETWORK_RESPONSE!");
            HttpCall call = HttpHelper.getCardCommentsCall(String.valueOf(card.getId()), limit, mode);
            // Async Execution
            loadCommentExecutor.execute(call);

            // Returns the Call Reference
            return call;

          } else {

            // Re-Load From Cache
            Log.i(CardsManager.class.getSimpleName(), "RETURNING_CACHED_RESPONSE!");
            loadCommentExecutor.handleResult(commentsExecutor.processResult(cache));

            // Requests new data when the cached data is stale
            if (isStale(cache.getCard().getBucket().getDate())) {

              // Important, invoked directly in the Caller Thread!
              Log.i(CardsManager.class.getSimpleName(), "REQUESTING_NEW_DATA!");
              // Refreshes with a null listener; the card is updated through notifyComments.
              loadComments(card, limit, null, true, executor);

            } else {

              Log.i(CardsManager.class.getSimpleName(), "SKIP_REQUESTING_NEW_DATA!");

            }
          }

        } catch (Exception ex) {
          // Return Exception
          if (listener != null) {
            listener.onError(null, ex);
          }
        }
      }

    } else {
      // Card == null
      if (listener != null) {
        listener.onError(null, new Exception("CURRENT_CARD == NULL"));
      }
    }

    return null;
  }

  /**
   * Adds the cached pinned cards that are missing from the default bucket.
   *
   * @param buckets the Buckets that will be found for pinned Cards.
   */
  public Buckets addPinnedCards(final Buckets buckets) {

    if (cardModelsRepository != null && buckets != null) {

      // the cards Cached Models
      LongSparseArray<BaseCardModel> cachedPinnedCards = cardModelsRepository.getCache();
      // Obtains the bucket with pinned cards
      Bucket pinsBucket = getPinnedCardsBucket(buckets);
      // With no cards list on the default bucket, nothing is added and buckets are returned as
      // they were.
      Cards pins = pinsBucket != null ? pinsBucket.getCards() : null;

      // Checks for the Cards Instance
      if (pins != null) {
        // Creates a new Organized Card List
        Cards fixedPins = new Cards(pinsBucket);
        // Scans every card held in the repository, not only cards from this response.
        synchronized (cachedPinnedCards) {
          int size = cachedPinnedCards.size();

          // Does the Searching for it's cached Cards
          for (int i = 0; i < size; i++) {

            BaseCardModel object = cachedPinnedCards.valueAt(i);
            if (object instanceof Card) {
              Card card = (Card) object;

              // Check if is already pinned
              UserActivity userActivity = (card != null && !card.isDeleted() ? card.getUserActivity() : null);

              // When the card is pinned, and it's not found in the pinCards List, adds it
              if (userActivity != null && userActivity.isPin() && !pins.contains(card)) {
                // Adds pinned, non-deleted cards that are not already in the default bucket. They
                // are collected in repository order.
                fixedPins.add(card);
              }
            }
          }
        }

        // Adds the Extra cards
        pins.addAll(0, fixedPins);
      }
    }

    return buckets;
  }

  private Bucket getPinnedCardsBucket(Buckets buckets) {
    Bucket bucket = null;

    if (buckets != null) {
      bucket = buckets.findById("default");
    }

    if (buckets != null && bucket == null) {
      // When no "default" bucket exists, an empty one is appended to the caller's Buckets. The
      // passed list is modified.
      buckets.add(bucket = new Bucket("default", null));
    }
    return bucket;
  }

  /**
   * Load a File Asynchronously.
   *
   * @param name     the File Name.
   * @param listener the Callback Lifecycle Listener.
   */
  private void loadFromFile(final FileUtils.FileName name, final CardsAsyncExecutor listener) {
    // The file is read and parsed off the main thread. Results and errors are posted to the
    // executor's handler. Unlike network responses, local data skips the repository, the manager
    // cache and the DataUpdated event.
    AppHelper.runInBackground(new Runnable() {
      @Override
      public void run() {
        try {

          // Reads the Assets File
          String result = ResourceUtils.getInstance().readAsset(name.getPath());

          // Parse the Bucket List
          final Serializable data = parseString(result, listener);

          // Run in the executor's handler thread
          postToExecutor(new Runnable() {
            @Override
            public void run() {
              try {
                // handleResult failures are reported through onError on the same handler thread.
                listener.handleResult(data);
              } catch (Exception ex) {
                listener.onError(null, ex);
              }
            }
          });

        } catch (Exception ex) {
          postToExecutor(new Runnable() {
            @Override
            public void run() {
              listener.onError(null, ex);
            }
          });
        }
      }


      /**
       * Posts the Runnable to the executor's handler.
       * @param r the Runnable
       */
      private void postToExecutor(Runnable r) {
        listener.post(r);
      }

      private Serializable parseString(String httpResult, CardsAsyncExecutor<?> executor)
          throws Exception {
        JSONObject json = new JSONObject(httpResult);
        // Both times are set to now, so local data gets a fresh date.
        Date date = new Date();
        return executor.parseJson(json, Pair.create(date, date));
      }
    });
  }

  @Override
  public void clearCache() {
    super.clearCache();
    // The repository is cleared together with the manager cache, so later lookups start from an
    // empty repository.
    cardModelsRepository.clear();
  }

  /**
   * A null date never counts as stale. Anything 8 minutes old or older does: a date exactly 480000
   * ms old is stale, because the test is >=.
   */
  private boolean isStale(Date date) {
    // Stale after 8 minutes
    return date != null && (System.currentTimeMillis() - date.getTime()) >=
        TimeUnit.MINUTES.toMillis(8);
  }

  /**
   * Load Data with the cache key of the update.
   */
  public <T extends Serializable> T loadData(DataUpdated dataUpdated, Class<T> cls) {
    // Reads only from the manager cache; it never starts a request.
    return getObject(dataUpdated.getCacheKey(), cls, null);
  }

  /**
   * Base Callback for requests, use to notify user observers about the lifecycle actions
   * of requests.
   */
  public static interface CardsManagerCallback {
    /**
     * Called when call was Canceled
     *
     * @param call the HttpHelper.HttpCall
     */
    void onCancel(HttpHelper.HttpCall call);

    /**
     * call is null when the failure happened before any call was created, for example a null query
     * or a URL build error.
     */
    void onError(HttpHelper.HttpCall call, Exception ex);
  }

  /**
   * Callback for Processing Data.
   */
  public interface BackgroundExecutor<T extends Serializable> {
    /**
     * Called when there are data to be processed, and them can be processed in background.
     *
     * @param data the raw data.
     * @return the processed data.
     */
    T processResult(T data);
  }

  /**
   * Callback For Bucket Listing Requests, use to notify user observers about the lifecycle actions
   * of requests.
   */
  public static interface BucketsListCallback extends CardsManagerCallback {
    /**
     * Called when there are the Bucket Parsed.
     *
     * @param query   the search query passed as arguments.
     * @param buckets the result of the search query.
     */
    void onBucketsRetrieved(String query, Buckets buckets) throws Exception;
  }

  /**
   * Callback for Pinned CardsBuckets Requests, use to notify user observers about the lifecycle
   * actions of requests for buckets that only returns Pinned Cards.
   */
  public static interface PinnedCardsBucketsListCallback extends CardsManagerCallback {
    /**
     * OnRetreived Bucket
     *
     * @param buckets with pinned cards bucket setted
     */
    void onBucketsRetrieved(Buckets buckets) throws Exception;
  }


  /**
   * Callback For Card Retrievers, use to notify user observers about the lifecycle of card.
   */
  public static interface CardCallback extends CardsManagerCallback {
    /**
     * Called when the Card Sucessfully Loaded
     *
     * @param card the Retrieved Card.
     */
    void onCardLoaded(Card card) throws Exception;
  }

  /**
   * Called When Comments Were Loaded.
   */
  public interface CommentsCallback extends CardsManagerCallback {
    /**
     * Called when Comment Loaded.
     *
     * @param card     the comments belongs to the card.
     * @param comments the comments UserBased Loaded.
     */
    void onCommentsLoaded(Card card, Comments comments) throws Exception;
  }

  /**
   * Keeps one shared instance per card id.
   */
  private static class CardModelsRepository {
    /**
     * Keyed by card id. Only Card instances are ever put here, through cacheCard.
     */
    private final LongSparseArray<BaseCardModel> cache = new LongSparseArray<>();

    private final int recursionLimit;


    public CardModelsRepository() {
      // Default nesting depth for caching related cards.
      this(4);
    }

    public CardModelsRepository(int recursionLimit) {
      this.recursionLimit = recursionLimit;
    }

    /**
     * Caches the given model or the models of the given List.
     *
     * @param serial
     * @param <T>
     * @return
     */
    public <T extends Serializable> T cacheModel(T serial) {

      if (serial instanceof List) {
        // The unchecked cast assumes list elements are BaseCardModel. Other Serializable values
        // pass through unchanged.
        serial = cacheList((List<BaseCardModel>) serial, 0);
      } else if (serial instanceof BaseCardModel) {
        serial = cacheSingle((BaseCardModel) serial, 0);
      }

      return serial;
    }

    public LongSparseArray<BaseCardModel> getCache() {
      return cache;
    }

    public void clear() {
      synchronized (cache) {
        cache.clear();
      }
    }

    private <T extends Serializable> T cacheSingle(BaseCardModel data, int difficulty) {

      // Returns the original model on failure
      try {
        // On any failure the original model is returned unchanged, so a caching problem never
        // blocks delivery.
        return (T) cacheBaseModel(data, difficulty + 1);
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      return (T) data;
    }

    private <T extends Serializable> T cacheList(List<BaseCardModel> data, int difficulty) {
      // Returns the list as is on failure
      try {
        ListIterator<BaseCardModel> iterator = data.listIterator();

        // Iterates The List
        while (iterator.hasNext()) {
          BaseCardModel object = iterator.next();
          // If one element throws, the elements already replaced keep their shared instances. The
          // rest of the list stays as it was, and the list is still returned.
          iterator.set(cacheBaseModel(object, difficulty + 1));
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      return (T) data;
    }

    private BaseCardModel cacheBaseModel(BaseCardModel data, int difficulty) throws Exception {

      BaseCardModel object = data;
      // Caches Bucket
      if (data instanceof Bucket) {
        Bucket bucket = (Bucket) data;
        Bucket cachedBucket = cacheBucket(bucket);
        object = cachedBucket;

        // Depth grows by one per call level. Starting from a Buckets list, buckets run at depth 1
        // and their cards at 3. Those cards' related cards run at 5, which is not below the
        // default limit of 4, so they are cached but their own related cards are not visited.
        if (difficulty < recursionLimit) {
          // Cards from Bucket
          Cards cards = cachedBucket.getCards();
          cacheModels(cards, difficulty + 1);
        }

      } else if (data instanceof Card) {// Caches Card
        Card card = (Card) data;
        Card cachedCard = cacheCard(card);

        // Related cards are cached only while the depth is under recursionLimit. Deeper cards keep
        // whatever related instances they arrived with.
        if (difficulty < recursionLimit) {
          // Related Cards from Card
          Bucket related = cachedCard.getRelatedCards();
          cacheBaseModel(related, difficulty + 1);
        }
        object = cachedCard;

      } else if (data instanceof Comment) {// Caches Comment
        Comment comment = (Comment) data;
        object = cacheComment(comment);
      }

      return object;
    }

    private List<? extends BaseCardModel> cacheModels(List<? extends BaseCardModel> data, int difficulty)
        throws Exception {

      List<? extends BaseCardModel> list = data;
      // Caches Buckets
      if (data instanceof Buckets) {
        Buckets buckets = (Buckets) data;

        // Iterates Buckets Items
        ListIterator<Bucket> iterator = buckets.listIterator();
        while (iterator.hasNext()) {
          Bucket bucket = iterator.next();
          bucket = (Bucket) cacheBaseModel(bucket, difficulty + 1);
          iterator.set(bucket);
        }

        list = buckets;

      } else if (data instanceof Cards) {
        Cards cards = (Cards) data;

        // Iterates Cards Items
        ListIterator<Card> iterator = cards.listIterator();
        while (iterator.hasNext()) {
          Card card = iterator.next();
          card = (Card) cacheBaseModel(card, difficulty + 1);
          iterator.set(card);
        }

        list = cards;

      } else if (data instanceof Comments) {
        Comments comments = (Comments) data;

        // Iterates Comments Items
        ListIterator<Comment> iterator = comments.listIterator();
        while (iterator.hasNext()) {
          Comment comment = iterator.next();
          comment = (Comment) cacheBaseModel(comment, difficulty + 1);
          iterator.set(comment);
        }

        list = comments;
      }

      // A list that is not Buckets, Cards or Comments comes back untouched. A null list comes back
      // as null.
      return list;
    }

    private long getBucketId(Bucket bucket) {
      return -1;
    }

    private Bucket cacheBucket(Bucket bucket) throws Exception {
      // getBucketId always returns -1, so buckets are always returned as given and never stored.
      long id = getBucketId(bucket);
      if (id > 0) {
        throw new NotImplementedException(String.format("This Repository Not Work With %s",
                                                          Bucket.class.getSimpleName()));
      }

      return bucket;
    }

    private long getCardId(Card card) {
      return card.getId();
    }

    private Card cacheCard(Card card) throws Exception {
      long id = getCardId(card);


      if (id > 0) {

        // get(id, card) returns the incoming card when the id is absent. On first sight the
        // incoming card is stored. On later sights it is merged into the existing instance, and
        // that instance is returned, so every reference to one id shares a single object.
        synchronized (cache) {
          BaseCardModel object = cache.get(id, card);

          // Caches or Checks if the object instance is the same.
          if (object != card && object instanceof Card) {
            ((Card) object).updateCard(card, true);
          } else {
            cache.put(id, (Card) object);
          }

          return (Card) object;
        }

      } else {
        // Ids of zero or below are rejected with an exception. cacheSingle and cacheList catch it
        // and print it.
        throw new NotImplementedException(String.format("ID %d Not Valid For %s", id, Bucket.class.getSimpleName()));
      }

    }

    private long getCommentId(Comment comment) {
      return -1;
    }

    private Comment cacheComment(Comment comment) throws Exception {
      // getCommentId always returns -1, so comments are always returned as given and never stored.
      long id = getCommentId(comment);
      if (id > 0) {
        throw new NotImplementedException(String.format("This Repository Not Work With %s",
                                                          Comment.class.getSimpleName()));
      }

      return comment;
    }
  }

  /**
   * Abstract Callback Processor For Processing HTTP Contents. Is binded To CardsManager
   * repositories.
   *
   * @param <T> The Bucket/Buckets typing.
   */
  private abstract static class CardsAsyncExecutor<T extends Serializable> implements CardsManagerCallback, Callback {
    private final BaseManager manager;
    private final CardModelsRepository repository;
    private final Handler handler;
    private Serializable tag;
    private String requestUrl;
    private HttpCall call;


    /**
     * The handler uses the main looper, so failure, cancel and local-file results are delivered on
     * the main thread.
     */
    public CardsAsyncExecutor(BaseManager manager, CardModelsRepository repository, Context context, Serializable tag) {
      this(manager, repository, context.getMainLooper(), tag);
    }

    public CardsAsyncExecutor(BaseManager manager, CardModelsRepository repository, Looper looper, Serializable tag) {
      this.manager = manager;
      this.repository = repository;
      this.handler = new Handler(looper);
      this.tag = tag;
    }

    /**
     * The call is kept so retry and onCancel can refer to it later.
     */
    public void execute(HttpCall call) {
      // Save Reference
      this.call = call;
      this.call.enqueue(this);
    }

    @Override
    public void onResponse(final Response response) throws IOException {
      Log.i(CardsManager.class.getSimpleName(), "RESPONSE_TYPE: " + HttpHelper.ResponseType.fromResponse(response));
      // Parse the Response.
      parseResponse(response);
    }

    @Override
    public void onFailure(Request request, IOException e) {
      e.printStackTrace();
      // Handle Failure
      handleFailure(request, e);
    }

    public void parseResponse(final Response response) {
      // Parse Update
      AsyncTask<Void, Void, Pair<T, Exception>> listAsyncTask = new AsyncTask<Void, Void, Pair<T, Exception>>() {
        @Override
        protected Pair<T, Exception> doInBackground(Void... params) {
          Exception exception = null;
          T data = null;
          try {
            // Parsing runs on the AsyncTask background thread. The response is closed in the
            // finally block, so it is released whether parsing succeeds or throws.
            data = parseJson(HttpHelper.readJsonObject(response), HttpHelper.getResponseTimes(response));
          } catch (Exception ex) {
            exception = ex;
          } finally {
            // Close the Response
            HttpHelper.closeResponse(response);
          }

          // Return Result
          return Pair.create(cacheModels(data), exception);
        }

        @Override
        protected void onPostExecute(Pair<T, Exception> result) {
          deliverResult(result);
        }

        @Override
        protected void onPreExecute() {
          // onPreExecute runs on the thread that starts the task, before doInBackground.
          // requestUrl is therefore set before deliverResult uses it as the cache key.
          super.onPreExecute();

          // Stores the Request
          requestUrl = response.request().httpUrl().toString();
        }


        // Called from onPostExecute on the main thread. Null data without an exception becomes
        // IOException("NULL"). Exceptions thrown by handleResult are also routed through
        // onFailure, wrapped in an IOException.
        protected void deliverResult(Pair<T, Exception> result) {
          super.onPostExecute(result);

          // Notify
          T data = result.first;
          Exception exception = result.second;

          try {

            // Valid Data
            if (exception == null && data != null) {

              // Store it In Cache
              manager.putObject(requestUrl, data);
              // The data is stored under requestUrl before the event is posted, so DataUpdated
              // subscribers can read it by key. The event's managed flag is handleResult's return
              // value: true only when a listener was notified.
              postDataUpdated(handleResult(data), tag);

            } else {
              // Dispatch the Exception
              onFailure(response != null ? response.request() : null,
                        exception != null
                            ? new IOException(exception.getMessage() != null ? exception.getMessage() : "NULL",
                                              exception)
                            : new IOException("NULL"));
            }

          } catch (Exception ex) {
            // Dispatch the Exception
            onFailure(response != null ? response.request() : null, new IOException(ex));
          }
        }
      };

      // Execute it
      AppHelper.executeAsyncTask(listAsyncTask);
    }

    public void handleFailure(
        final Request request,
        final Exception exception) {

      // Processed in the handler's thread.
      post(new Runnable() {
        @Override
        public void run() {

          // Cancellation
          if (exception instanceof OperationCanceledException || "Canceled".equals(exception.getMessage())
              || "stream was reset: CANCEL".equals(exception.getMessage())) {
            try {
              onCancel(call);
            } catch (Exception ex) {
              onError(call, ex);
            }
          } else {

            // Checks if the request has any cached data
            if (request != null && !request.cacheControl().noCache()) {
              // Only requests that allow caching fall back to the object stored under the request URL.
              // If one is found, it is delivered with handleResult, as if it came from the
              // network.
              try {

                // Retrieve The Data From Local Cache
                T data = (T) manager.getObject(requestUrl != null ? requestUrl : request.httpUrl().toString(),
                                               Serializable.class, null);

                // Retrieve the Data!
                if (data != null) {
                  handleResult(data);
                } else {// no cached obj

                  // Retries a limited number of times
                  if (call.getAsyncCount() <= 2) {
                    // With no cached object, the call is retried while its async count is at most
                    // 2. After that the original exception goes to onError.
                    retry(request);
                  } else {
                    onError(call, exception);
                  }
                }

              } catch (Exception ex) {
                // Retries a limited number of times
                if (call.getAsyncCount() <= 2) {
                  // A failed cache read gets the same limited retry as a cache miss. Past the
                  // limit, the read failure is reported instead of the network failure.
                  retry(request);
                } else {
                  onError(call, ex);
                }
              }
            } else {

              // Handle this error!
              onError(call, exception != null ? exception : new Exception("REQUEST == NULL"));
            }
          }
        }
      });
    }

    public void retry(Request request) {
      // Retry the Request.
      call.retry();
    }

    public void postDataUpdated(boolean quick, Serializable tag) {
      // The tag is the query or mnemonic the executor was created with, or null for pinned cards.
      EventBus.getDefault().post(new DataUpdated<>(requestUrl, quick, tag));
    }

    private void post(Runnable r) {
      handler.post(r);
    }

    /**
     * Without a repository, data is delivered without instance sharing.
     */
    private T cacheModels(T data) {
      return repository != null ? repository.cacheModel(data) : data;
    }


    public abstract boolean handleResult(T data) throws Exception;

    public abstract T parseJson(JSONObject json, Pair<Date, Date> times) throws Exception;
  }

  /**
   * Event posted on the default EventBus after network data is stored. It carries the cache key
   * needed to read that data back.
   */
  public static class DataUpdated<T extends Serializable> implements Serializable {
    private final String cacheKey;
    private final Boolean managed;
    private final Serializable extra;

    public DataUpdated(String cacheKey, Boolean managed, Serializable extra) {
      this.cacheKey = cacheKey;
      this.managed = managed;
      this.extra = extra;
    }

    public String getCacheKey() {
      return cacheKey;
    }

    public Boolean isManaged() {
      return managed;
    }

    public Serializable getExtra() {
      return extra;
    }

    /**
     * Reads from the singleton cache on every call. getCachedClass can read it twice.
     */
    public T getCachedData() {
      return readCachedData(CardsManager.getInstance());
    }

    public boolean hasCachedData() {
      return getCachedData() != null;
    }

    public Class<? extends Serializable> getCachedClass() {
      return hasCachedData() ? getCachedData().getClass() : null;
    }

    public T readCachedData(CardsManager manager) {
      return (T) manager.loadData(this, Serializable.class);
    }

  }
}
