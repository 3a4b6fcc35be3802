// Stand-in for UMeng push's tag manager: keeps this device's tags in memory and answers on the main thread.
package com.umeng.message.tag;

import android.os.Handler;
import android.os.Looper;

import com.umeng.message.common.inter.ITagManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TagManager {

	public interface TCallBack {
		void onMessage(boolean isSuccess, ITagManager.Result result);
	}

	public interface TagListCallBack {
		void onMessage(boolean isSuccess, List<String> tags);
	}

	private final List<String> tags = new ArrayList<>();

	public void addTags(final TCallBack callBack, String... add) {
		for (String t : add)
			if (!tags.contains(t))
				tags.add(t);
		final ITagManager.Result result = new ITagManager.Result();
		new Handler(Looper.getMainLooper()).post(() -> callBack.onMessage(true, result));
	}

	public void getTags(final TagListCallBack callBack) {
		final List<String> copy = new ArrayList<>(tags);
		new Handler(Looper.getMainLooper()).post(() -> callBack.onMessage(true, copy));
	}

	/** The tags added so far (for tests). */
	public List<String> tags() {
		return Arrays.asList(tags.toArray(new String[0]));
	}
}
