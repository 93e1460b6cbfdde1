/*
 * Passes Shoutcast lookup results for one audio item to the outer Audio472253, and records the
 * HTML of field updates with code -3 or -1 as its last bad HTML.
 */
package com.dev.app.amal.mahire;

final class ItemResultCallback implements ShoutcastInfoFetcher.DialogListener
{
	ItemResultCallback(Audio472253 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onItemResult(ShoutcastInfo info)
	{
		outer.updateTrackInfoFromShoutcast(item, info);
	}

	@Override
	public final void onFieldUpdate(String html, int field)
	{
		// Any other field code is ignored.
		switch (field)
		{
			case -3:
			case -1:
				this.outer.lastBadHtml = html;
				break;
		}
	}

	private final Audio472253 outer;
	private final AudioItem item;
}
