/*
 * Copies a feed item's fields into a new LocalItem subclass that also records whether its row has
 * already faded in.
 */
package com.garvotix.android.activities.live;

import com.garvotix.android.gson.product.LocalItem;

public class LiveUIWrapper extends LocalItem {

  private boolean hasFaded;

  public LiveUIWrapper(LocalItem l) {

    this.setEan(l.getEan());
    this.setName(l.getName());
    this.setLat6(l.getLat6());
    this.setLong6(l.getLong6());
    this.setImgSmallUrl(l.getImgSmallUrl());
    this.setAddress(l.getAddress());

  }

  public void setHasFaded(boolean hasFaded) {
    this.hasFaded = hasFaded;
  }

  public boolean hasFaded() {
    return hasFaded;
  }

}
