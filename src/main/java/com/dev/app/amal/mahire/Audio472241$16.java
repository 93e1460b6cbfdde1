/*
 * Listener that forwards a metadata result for the captured item to Audio472241.showTrackInfo and
 * keeps the faulty HTML for some error codes.
 */
package com.dev.app.amal.mahire;

final class Audio472241$16
	implements MetadataFetchTask.DialogListener {

	final Audio472241 audio;
	final AudioItem item;

	Audio472241$16(final Audio472241 Audio, final AudioItem item) {
		this.audio = Audio;
		this.item = item;
	}

	// Implement MetadataFetchTask$DialogListener methods
	@Override
	public final void onItemResult(ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String badHtml, int badHtmlIssue) {
		// Only codes -3 and -1 record the HTML; any other code leaves lastBadHtml unchanged.
		if (badHtmlIssue == -3 || badHtmlIssue == -1)
			audio.lastBadHtml = badHtml;
	}
}
