/*
 * Receives the outcome of a MetadataFetchTask for one AudioItem. A result goes to
 * this$0.showTrackInfo together with that item, and some error texts are kept in
 * this$0.lastBadHtml.
 */
package com.dev.app.amal.mahire;

/**
 * This is the result and error listener for fetching stream metadata for val$item.
 */
final class MetadataFetchTaskCallback implements MetadataFetchTask.DialogListener {
  final Audio472247 this$0;

  final AudioItem val$item;

  MetadataFetchTaskCallback(Audio472247 audio472247, AudioItem audioitem) {
    this.this$0 = audio472247;
		this.val$item = audioitem;
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastinfo) {
    // Each callback reports only for the one item it was constructed with.
    this.this$0.showTrackInfo(this.val$item, shoutcastinfo);
  }

  @Override
  public final void onError(String error, int error2) {
    // Only codes -3 and -1 store the error text in lastBadHtml. All other codes are ignored.
    switch (error2) {
      case -3:
      case -1: {
        this.this$0.lastBadHtml = error;
        break;
			}
		}
	}
}
