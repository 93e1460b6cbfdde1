/*
 * Listener bound to one Audio472230 and one AudioItem; it hands each fetch result, together with
 * that item, to Audio472230.access$3300, and may record a file path.
 */
package com.dev.app.amal.mahire;

final class Audio472230$16
implements AudioItemFetcher.ResultListener
{

	final Audio472230 this$0;
	final AudioItem val$a;

	public void onResult(AudioItemResult result)
	{
		Audio472230.access$3300(this$0, val$a, result);
	}

	public void onFilePath(String s, int extStorageAvailabilityStatus)
	{
		// Only statuses -1 and -3 store the path in filePath; any other status leaves it
		// unchanged.
		switch(extStorageAvailabilityStatus)
		{
		case -1:
		case -3:
			this$0.filePath = s;
			break;
		}
	}

	Audio472230$16(Audio472230 audio472230, AudioItem audioitem)
	{
		this$0 = audio472230;
		val$a = audioitem;
	}
}
