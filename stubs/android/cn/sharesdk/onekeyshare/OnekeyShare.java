/*
 * Stand-in for ShareSDK's one-key share dialog (cn.sharesdk.onekeyshare), which is not rebuilt
 * here: show() hands the title, text, page URL and music URL to Android's ACTION_SEND chooser as
 * plain text. It signs in to no platform, so there is no SSO to disable, and plain text carries no
 * image.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

public class OnekeyShare {
	private String mTitle;
	private String mText;
	private String mUrl;
	private String mMusicUrl;

	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setText(String text) {
		mText = text;
	}

	public void setImagePath(String imagePath) {
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setMusicUrl(String musicUrl) {
		mMusicUrl = musicUrl;
	}

	public void show(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, mTitle);
		send.putExtra(Intent.EXTRA_TEXT, mTitle + " - " + mText + "\n" + mUrl + "\n" + mMusicUrl);
		Intent chooser = Intent.createChooser(send, mTitle);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
