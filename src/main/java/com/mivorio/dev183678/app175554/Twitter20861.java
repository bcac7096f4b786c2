/*
 * Shows a Twitter user timeline in a RecyclerView, fetching pages through a UserTimelineTask and
 * taking the results back through the TimelineCallback methods. A swipe, the refresh menu item and
 * onResume fetch newer tweets with a since-id built from the first tweet in the list. onCreate and
 * scrolling to the end fetch older tweets with a max-id built from the last tweet. The loading
 * flag lets only one fetch start at a time, and onTimelineLoaded and showRateLimitUntil clear it.
 * onPause cancels a running task but leaves the flag set, so onResume can start the fetch again.
 */
package com.mivorio.dev183678.app175554;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

public class Twitter20861 extends MivorioActivity implements TimelineTask.TimelineCallback {

    /**
     * User's screen name
     */
    private static String screenName = "";

    /**
     * List name
     */
    private static String listName = "";

    /**
     * Search string
     */
    private static String searchString = "";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds tweets newest first: index 0 gives the since-id for newer pages and the last index
     * gives the max-id for older pages.
     */
    protected TweetAdapter adapter;

    /**
     * Checks whether the parent activity can be reached
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Null until onCreateOptionsMenu runs, which is why showRefreshing and hideRefreshing check
     * it.
     */
    private MenuItem refreshItem;
    private SwipeRefreshLayout swipeLayout;
    private final int pageOffset = 0;

    /**
     * -1 means the theme has not been read yet; onCreate reads it only while it still holds -1.
     */
    int themeId = -1;

    /**
     * Handed to every task; onTimelineLoaded adds the fields each load returns, keeping the first
     * value stored for any key.
     */
    private final ConcurrentHashMap<String, String> extras = new ConcurrentHashMap<>(20);

    private String consumerKey = "YOUR_CONSUMER_KEY";
    private String consumerSecret = "YOUR_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessSecret = "";

    private Toast lastToast = null;
    private boolean pendingReload = false;
    private boolean hasMoreTweets = false;

    /**
     * Set when a load starts and cleared by onTimelineLoaded or showRateLimitUntil; while set,
     * refreshTweets, loadOlderTweets and the scroll listener start nothing.
     */
    boolean loading = false;
    /**
     * Null when no task runs, once a task has delivered its result, or after hideRefreshing
     * cancels it.
     */
    private TimelineTask loadTask = null;

    private Intent createShareIntent(int pos) {
        if (pos >= 0) {
            if (adapter != null) {
                if (adapter.getItemCount() != 0) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    Tweet tweet = null;
                    // An index past the end leaves tweet null, so the method falls through to
                    // return null.
                    try {
                        tweet = adapter.getTweet(pos);
                    } catch (IndexOutOfBoundsException e) {
                    }
                    if (tweet != null) {
                        String data = "";
                        if (tweet.hasStatus()) {
                            data = tweet.getText() + " -- " + tweet.getUserName() + " (@" + tweet.getScreenName() + ")";
                        }
                        if (data != null && !data.equals("")) {
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, data);
                            return Intent.createChooser(shareIntent, getString(R.string.share_using));
                        }
                    }
                }
            }
        }
        return null;
    }

    private void loadTweets(Paging paging, boolean newerTweets) {
        // The newerTweets flag comes back to onTimelineLoaded, where it decides whether the tweets
        // are put at the top or the end of the list.
        UserTimelineTask task = new UserTimelineTask(extras, this, consumerKey, consumerSecret, accessToken, accessSecret, paging, newerTweets);
        // Kept so that hideRefreshing, which onPause also runs, can cancel it.
        loadTask = task;
        task.execute(screenName);
    }

    private void showRefreshing() {
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(true);
        }
        if (refreshItem != null) {
            MenuItemCompat.startRefreshSpinner(refreshItem);
        }
    }

    private void hideRefreshing() {
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
        }
        if (refreshItem != null) {
            MenuItemCompat.stopRefreshSpinner(refreshItem);
        }
        // Cancels the running task but does not touch loading; onResume depends on that to spot a
        // load that onPause stopped.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Builds a max-id one below the last tweet's status id, so that tweet is not fetched twice: a
     * last id of 1000 gives a max-id of 999. Returns null when the list is empty or the last tweet
     * has no status, and that null goes to the task unchanged.
     */
    private Paging createOlderPaging() {
        Paging paging = null;
        if (adapter != null) {
            int index = adapter.getItemCount() - 1;
            if (index >= 0) {
                try {
                    if (index < adapter.getItemCount()) {
                        Tweet tweet = adapter.getTweet(index);
                        if (tweet != null && tweet.hasStatus()) {
                            paging = new Paging();
                            paging.setMaxId(tweet.getStatusId() - 1);
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        return paging;
    }

    /**
     * Never returns null: the Paging gets a since-id only when the first tweet exists and has a
     * status, and otherwise stays empty.
     */
    private Paging createNewerPaging() {
        Paging paging = new Paging();
        if (adapter != null) {
            try {
                if (adapter.getItemCount() > 0) {
                    Tweet tweet = adapter.getTweet(0);
                    if (tweet != null && tweet.hasStatus()) {
                        paging.setSinceId(tweet.getStatusId());
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return paging;
    }

    /**
     * Both this and loadOlderTweets set loading before the spinner and the task start, so a second
     * call made before the result arrives does nothing.
     */
    final void refreshTweets() {
        if (!loading) {
            loading = true;
            showRefreshing();
            loadTweets(createNewerPaging(), true);
        }
    }

    final void loadOlderTweets() {
        if (!loading) {
            loading = true;
            showRefreshing();
            loadTweets(createOlderPaging(), false);
        }
    }

    /**
     * Reads the retry time saved by saveRetryTime. Returns an empty string when none has been stored.
     */
    @Override
    public final String loadRetryTime() {
        String retryTime = "";
        SharedPreferences prefs = getSharedPreferences(
                "TWITTER_PREFS", Context.MODE_PRIVATE);

        if (prefs != null) {
            retryTime = prefs.getString("RETRY_TIME", "");
        }
        return retryTime;
    }

    @Override
    public final void saveRetryTime(String retryTime) {
        // A null value is ignored; any other value replaces the one stored earlier, and commit
        // writes it before the method returns.
        if (retryTime != null) {
            SharedPreferences prefs = getSharedPreferences(
                    "TWITTER_PREFS", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putString("RETRY_TIME", retryTime);
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public final void showRateLimitUntil(Date dateUntil) {
        String dateStr = dateUntil.toString();
        long curTime = System.currentTimeMillis();
        long timeLimit = dateUntil.getTime();
        long diff = timeLimit - curTime;
        Toast toast = null;

        if (diff != 0) {
            diff = diff / (60 * 1000);
            if (diff <= 0) {
                diff = 1;
            }
            toast = Toast.makeText(this,
                    getString(R.string.twitter_rate_limit_exceeded_minutes, diff),
                    Toast.LENGTH_LONG);
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss aa");
            formatter.setTimeZone(TimeZone.getDefault());
            toast = Toast.makeText(this,
                    getString(R.string.twitter_rate_limit_exceeded_time,
                            formatter.format(dateUntil)),
                    Toast.LENGTH_LONG);
        }
        if (toast != null) {
            toast.show();
        }
        hideRefreshing();
        loading = false;
    }

    @Override
    public final void onTimelineLoaded(List<Tweet> loadedTweets,
            HashMap<String, String> fields, boolean newerTweets, Paging paging) {
        if (adapter != null && loadedTweets != null) {
            if (newerTweets) {
                ListIterator<Tweet> it = loadedTweets.listIterator(loadedTweets.size());
                while (it.hasPrevious()) {
                    Tweet tweet = it.previous();
                    if (tweet != null) {
                        if (tweet != null && tweet.hasStatus()) {
                            // A null tweet, one without a status, or one whose id equals the
                            // since-id is skipped, and nothing is added when paging is null.
                            if (paging != null && tweet.getStatusId() != paging.getSinceId()) {
                                // Add
                                adapter.tweets.add(0, tweet);
                                adapter.notifyItemInserted(0);
                            }
                        }
                    }
                }
            } else {
                // Older tweets are added at the end with no filtering, each one announced at its
                // new last position.
                for (Tweet tweet : loadedTweets) {
                    adapter.tweets.add(tweet);
                    adapter.notifyItemInserted(adapter.getItemCount() - 1);
                }
            }
        }
        if (fields != null) {
            // A key that extras already holds keeps its old value, so only keys not seen before
            // are added.
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                String key = entry.getKey();
                String value = extras.get(key);
                if (value == null) {
                    value = entry.getValue();
                    extras.put(key, value);
                }
            }
        }
        // Cleared before hideRefreshing, so the task that has just finished is not cancelled.
        loadTask = null;
        hideRefreshing();
        loading = false;
    }

    @Override
    public final void showError(String errorString) {
        Toast toast = Toast.makeText(this, errorString, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Twitter20861_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Twitter";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Checks through the shared static ParentChecker, passing this activity and the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        switch (item.getItemId()) {
            case R.id.share:
                if (groupId >= 0) {
                    Intent shareIntent = createShareIntent(groupId);
                    if (shareIntent != null) {
                        try {
                            startActivity(shareIntent);
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                } else {
                    return super.onContextItemSelected(item);
                }
                return true;
            case R.id.follow_user:
                // Passes the position and the value 1 to the adapter without checking the group
                // id.
                adapter.openTweet(this, groupId, 1);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Twitter20861_activity_title);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        if (themeId == -1) {
            themeId = AppHelper.getThemeId(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Resources resources = getApplicationContext().getResources();
        if (resources != null) {
            // Read before the first load at the end of this method, because loadTweets sends
            // screenName to the task.
            screenName = resources.getString(R.string.Twitter20861_screen_name);
            listName = resources.getString(R.string.Twitter20861_list_name);
            searchString = resources.getString(R.string.Twitter20861_search_string);
        }

        adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                if (!loading) {
                    // Fires once the last visible row reaches the end of the list: 10 rows shown
                    // from position 40 of 50 gives 50 >= 50, so an older page loads.
                    if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                        loadOlderTweets();
                    }
                }
            }
        });

        if (swipeLayout != null) {
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    refreshTweets();
                }
            });
        }
        loadOlderTweets();

        findViewById(R.id.contentAdLayout);
        int adMode = AdManager.adMode;
        AdManager.loadContentAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be built after onCreate has already started a load, so the spinner is
        // started here to match.
        if (loading) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        int adMode = AdManager.adMode;
        AdManager.loadContentAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                refreshTweets();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the spinner and cancels the task while leaving loading set, which onResume reads
        // to restart the fetch.
        hideRefreshing();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A load that onPause cancelled starts again, as a refresh: on an empty list that is the
        // first page, and older pages load again on the next scroll to the end.
        if (loading && loadTask == null) {
            loading = false;
            refreshTweets();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout has to contain the swipe_container and recycler views that onCreate looks up.
        setContentView(R.layout.twitter_main);
    }
}
