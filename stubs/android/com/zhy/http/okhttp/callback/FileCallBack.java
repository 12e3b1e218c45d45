/*
 * Part of the okhttputils stand-in (see OkHttpUtils): saves the response body as destFileName in
 * destFileDir, reporting the share saved so far to inProgress on the main looper.
 */
package com.zhy.http.okhttp.callback;

import com.squareup.okhttp.Response;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class FileCallBack extends Callback<File> {
	private final String mDestFileDir;
	private final String mDestFileName;

	public FileCallBack(String destFileDir, String destFileName) {
		mDestFileDir = destFileDir;
		mDestFileName = destFileName;
	}

	public abstract void inProgress(float progress);

	@Override
	public File parseNetworkResponse(Response response) throws IOException {
		return saveFile(response);
	}

	public File saveFile(Response response) throws IOException {
		File dir = new File(mDestFileDir);
		dir.mkdirs();
		File file = new File(dir, mDestFileName);
		long total = response.body().contentLength();
		long sum = 0;
		byte[] buf = new byte[2048];
		try (InputStream is = response.body().byteStream(); FileOutputStream fos = new FileOutputStream(file)) {
			int len;
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
				sum += len;
				float progress = sum * 1.0f / total;
				OkHttpUtils.getInstance().getDelivery().post(() -> inProgress(progress));
			}
		}
		return file;
	}
}
