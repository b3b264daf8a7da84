/*
 * Holds the parsed live feed, whether it has any items, and the index of the next item to show,
 * along with the timing and size constants Live uses.
 */
package com.garvotix.android.activities.live;

import com.garvotix.android.gson.product.JSONWrapper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class LiveHelper {

  private JSONWrapper productJson;
  private boolean isAvailable;
  public static final int WINDOW_LENGTH = 7;
  public static final int SLEEPTIME = 5000;
  public static final int MAX_PAUSE_TIME = 120000;

  private int index = 0;

  public JSONWrapper getProductJson() {
    return productJson;
  }

  public boolean isAvailable() {
    return isAvailable;
  }

  public void buildProduct(String response) {

    Gson gson = new Gson();

    try {

      productJson = gson.fromJson(response, JSONWrapper.class);
      // Only a parsed feed with at least one item counts as available; malformed JSON is caught
      // below and clears both fields.
      isAvailable = productJson != null && productJson.getNumberLiveItemsReturned() > 0;

    } catch (JsonSyntaxException e) {

      productJson = null;
      isAvailable = false;

    }
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public int getIndex() {
    return index;
  }

}
