/*
 * Listener for one metadata fetch on an audio item. A result goes with that item to the activity's
 * showTrackInfo, and an error keeps the returned HTML in lastBadHtml only for codes -3 and -1.
 */
package com.dev.app.amal.mahire;

final class Audio472227$16
  implements MetadataFetchTask.ResultListener
{
  final Audio472227 activity;
  final AudioItem item;

  Audio472227$16(Audio472227 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(AudioItemResult result)
  {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned text.
    switch (errorCode)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.activity.lastBadHtml = html;
  }
}
