/*
 * Shows a live feed of items fetched once from the web service, then replayed one by one in a
 * short scrolling list. init requests the feed and parses it through LiveHelper. When items exist,
 * the ListScroller background task publishes one item every SLEEPTIME milliseconds and loops back
 * to the first item after the last. Each published item is pushed onto the front of window, the
 * list backing the adapter, which is trimmed to WINDOW_LENGTH rows; tapping a row opens the
 * dashboard for its EAN. Pausing stops the task and schedules finish after MAX_PAUSE_TIME, and
 * resuming cancels that and restarts the task at the saved index.
 */
package com.garvotix.android.activities.live;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.garvotix.android.R;
import com.garvotix.android.activities.product.Dashboard;
import com.garvotix.android.activities.product.DashboardHelper;
import com.garvotix.android.gson.product.LocalItem;
import com.garvotix.android.http.GarvotixWebService;
import com.garvotix.android.misc.MyConstants;
import com.garvotix.android.misc.MyPackage;
import com.garvotix.android.side.SideMenuActivity;

import java.util.LinkedList;

public class Live extends SideMenuActivity {

  private AQuery aquery;
  private LiveHelper helper;
  /**
   * Rows on screen, newest first; the adapter wraps this same list, so it is changed only on the
   * UI thread and each change is followed by notifyDataSetChanged.
   */
  private LinkedList<LiveUIWrapper> window = new LinkedList<LiveUIWrapper>();
  private Adapter adapter;
  /**
   * Stays null until the feed has loaded with items; onResume uses that to tell whether there is
   * anything to restart.
   */
  private ListScroller listScroller;
  /**
   * Replaced in each onPause so that onResume can remove the pending finish.
   */
  private Handler delayedClose;
  private RunnableFinisher finisher;
  /**
   * Target width handed to AQuery when loading row previews.
   */
  private static final int IMAGE_SIZE = 70;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    aquery = new AQuery(this);
    helper = new LiveHelper();
    initSideMenu(R.layout.live, getPackageName() + ".activities.live.Live");
    init();

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    AQUtility.cleanCacheAsync(this);
  };

  @Override
  protected void onResume() {
    super.onResume();
    // A new task is made because an AsyncTask can run only once; it resumes from the index the
    // helper saved.
    if (listScroller != null) {
      listScroller = new ListScroller();
      listScroller.execute();
    }
    // Cancels the finish scheduled by onPause, so a pause shorter than MAX_PAUSE_TIME keeps the
    // screen open.
    if (delayedClose != null && finisher != null) {
      delayedClose.removeCallbacks(finisher);
    }
  };

  @Override
  protected void onPause() {
    super.onPause();

    if (listScroller != null
        && listScroller.getStatus() == AsyncTask.Status.RUNNING) {
      // cancel(true) interrupts the sleep, and the loop then moves to the next index, sees the
      // cancel and returns. For example, a cancel while item 3 is showing leaves the index at 4,
      // so resuming starts with item 4.
      listScroller.cancel(true);
    }

    delayedClose = new Handler();
    finisher = new RunnableFinisher();
    // After 120000 ms, two minutes, in the background the activity finishes itself.
    delayedClose.postDelayed(finisher, LiveHelper.MAX_PAUSE_TIME);

  }

  void init() {

    MyPackage.showHelpDialogOnFirstLaunch(
        MyConstants.KEY_IS_SHOWN_FIRST_HELP_LIVE_MODE, this);

    adapter = new Adapter();
    aquery.id(R.id.live_row).adapter(adapter)
        .itemClicked(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
              long arg3) {
            Intent intent = new Intent(Live.this, Dashboard.class);
            // Row positions match window indexes because the adapter is backed by window.
            intent.putExtra(DashboardHelper.EAN_INPUT_ID, window.get(pos).getEan());
            startActivity(intent);
          }
        });

    aquery.id(R.id.live_throbber).image(R.drawable.frame3);
    AnimationDrawable animDraw = (AnimationDrawable) aquery
        .id(R.id.live_throbber).image(R.drawable.frame3).getImageView()
        .getDrawable();

    // start is posted so it runs once the view is attached after onCreate.
    aquery.id(R.id.live_throbber).getImageView()
        .post(new Starter(animDraw));

    String url = GarvotixWebService.getGarvotixLive(150);

    aquery.ajax(url, String.class, new AjaxCallback<String>() {

      @Override
      public void callback(String url,
          final String response, AjaxStatus status) {

        aquery.id(R.id.live_throbber).gone().getImageView()
            .clearAnimation();

        // A null or unparsable response leaves isAvailable false, which shows the not-available
        // text instead of a list.
        helper.buildProduct(response);

        if (helper.isAvailable()) {

          aquery.id(R.id.live_throbber_screen).gone();

          listScroller = new ListScroller();
          listScroller.execute();

        } else {
          aquery.id(R.id.live_na)
              .text(getString(R.string.livemode_na)).visible();
        }
      }
    });
  }

  class Adapter extends ArrayAdapter<LiveUIWrapper> {

    public Adapter() {
      // Passes window itself as the backing list, so changes to window show after
      // notifyDataSetChanged.
      super(Live.this, R.layout.live_row, Live.this.window);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      View row = convertView;
      LiveModeParsedDataHolder holder = null;

      // A row and its holder are inflated only when no recycled row is given; recycled rows reuse
      // the holder stored in their tag.
      if (row == null) {

        row = getLayoutInflater().inflate(R.layout.live_row, parent, false);
        holder = new LiveModeParsedDataHolder(row);
        row.setTag(holder);

      } else {

        holder = (LiveModeParsedDataHolder) row.getTag();

      }

      holder.populateFrom(window.get(position));

      return (row);

    }
  }

  class ListScroller extends AsyncTask<Void, LiveUIWrapper, Void> {

    @Override
    protected Void doInBackground(Void... params) {

      // Starts at the saved index, so a restarted task continues where the cancelled one stopped.
      int start = helper.getIndex();

      while (true) {

        for (int i = start; i < helper.getProductJson()
            .getNumberLiveItemsReturned(); i++) {
          // Records the index before the cancel check, so that index is where a restart begins.
          helper.setIndex(i);

          if (isCancelled()) {
            return (null);
          }

          publishProgress(new LiveUIWrapper(helper.getProductJson().getLive()
              .get(i)));

          try {
            Thread.sleep(LiveHelper.SLEEPTIME);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        // After the last item the feed starts again from 0; the loop ends only through
        // cancellation.
        start = 0;
      }
    }

    @Override
    protected void onProgressUpdate(LiveUIWrapper... progress) {
      super.onProgressUpdate();

      // the window behind the adapter changes on the UI thread alone
      window.addFirst(progress[0]);
      // Keeps at most WINDOW_LENGTH rows: with 7 rows shown, an eighth pushes the oldest off the
      // end.
      if (window.size() > LiveHelper.WINDOW_LENGTH) {
        window.removeLast();
      }
      adapter.notifyDataSetChanged();

      // smoothScrollToPosition exists from API 8 on; jumping to row 1 and then scrolling to 0
      // makes the new top row slide into view.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

        aquery.id(R.id.live_row).getListView().setSelection(1);
        aquery.id(R.id.live_row).getListView()
            .smoothScrollToPosition(0);

      }
    }
  }

  class LiveModeParsedDataHolder {

    private View view;
    private TextView name;
    private ImageView preview;

    public LiveModeParsedDataHolder(View view) {
      this.view = view;
    }

    void populateFrom(LiveUIWrapper pd) {
      TVName().setText(pd.getName());

      // Loads the small image with memory and file caching at width IMAGE_SIZE.
      aquery.id(IVPreview()).image(pd.getImgSmallUrl(), true, true,
          IMAGE_SIZE, 0);

      // The fade runs once per item because the flag lives on the wrapper, so binding the same
      // item again on a recycled row does not fade it again.
      if (!pd.hasFaded()) {
        aquery.id(IVPreview()).animate(R.anim.fadein);
        pd.setHasFaded(true);
      }

    }

    /**
     * Looks the view up on first use and caches it for later binds.
     */
    TextView TVName() {
      if (name == null) {
        name = (TextView) view.findViewById(R.id.live_name);

      }

      return (name);
    }

    ImageView IVPreview() {
      if (preview == null) {
        preview = (ImageView) view.findViewById(R.id.live_preview);
      }
      return (preview);
    }
  }

  class Starter implements Runnable {

    AnimationDrawable animDraw;

    public Starter(AnimationDrawable animDraw) {
      this.animDraw = animDraw;
    }

    @Override
    public void run() {

      animDraw.start();

    }

  }

  /**
   * Finishes the activity; onPause posts it with the pause delay.
   */
  class RunnableFinisher implements Runnable {

    public RunnableFinisher() {
    }

    @Override
    public void run() {

      finish();
    }

  }

}
