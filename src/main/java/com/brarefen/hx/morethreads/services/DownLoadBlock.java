/*
 * Downloads one byte range of a file into a shared local file, resuming from the progress stored
 * in thread_info. run loads or creates the block's row, requests the remaining range with an HTTP
 * Range header, seeks the file to the same offset, and writes chunks until the stream ends or the
 * status changes. DownloadTask sets the status from outside through setDown_status, and the loop
 * polls it between reads. Progress, completion and errors go back as Handler messages whose obj is
 * this block. A DataBlock shared by all blocks of a task counts finished and failed blocks, so
 * only the block that finishes last reports completion and only the first failure reports an
 * error.
 */
package com.brarefen.hx.morethreads.services;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.brarefen.hx.morethreads.db.ThreadInfoTable;
import com.brarefen.hx.morethreads.tool.MLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

class DownLoadBlock implements Runnable {
	/**
	 * Files are written under the .lmsdk folder of external storage; nothing here creates that
	 * folder.
	 */
	public String path = "" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ".lmsdk/";
	// 标记下载状态
	private volatile int down_status;
	// 该线程负责的下载块信息
	private ThreadInfoTable threadInfo = null;
	private volatile DataBlock dataBlock;
	// 下载url
	private String videoUrl = "";
	// 文件保存名字 用来下载存储内容
	private String fileName = "";
	/**
	 * The block index as text; together with the url it finds this block's thread_info row across
	 * restarts.
	 */
	private String key = ""; // 线程id
	private long startPosition = 0;
	private long endPosition = 0;
	/**
	 * Bytes this block has stored, including earlier runs once the saved finish is added;
	 * DownloadTask sums this across blocks for progress.
	 */
	private long finished = 0;
	// 连接类
	private HttpURLConnection connection;
	// 文件下载类
	private RandomAccessFile raf;
	// 输入流读下载数据
	private InputStream is;

	private int repeatCount = 0;
	private Handler handler;

	/**
	 * setDataBlock must be called before run, because run synchronizes on dataBlock.
	 */
	DownLoadBlock(String key, String fileName, String videoUrl, long threadStartPosition, long threadendPosition, Handler handler) {
		this.key = key;
		this.fileName = fileName;

		this.startPosition = threadStartPosition;
		this.endPosition = threadendPosition;

		this.handler = handler;

		this.videoUrl = videoUrl;
	}

	/**
	 * Each resource is closed in its own step, and IOExceptions are ignored so a failure in one
	 * does not stop the others.
	 */
	private void close() {

		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e1) {
			}
		}
		// 断开连接
		if (connection != null) {
			connection.disconnect();
		}

		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}

		raf = null;
	}

	/**
	 * 把当前下载状态通知给下载任务
	 */
	private void notifyNotification() {
		// what carries the current status and obj this block, which is the form DownloadTask's
		// handler reads.
		Message msg = Message.obtain();
		msg.obj = this;
		msg.what = down_status;
		handler.sendMessage(msg);
	}

	/**
	 * 删除下载信息
	 */
	public void delete() {

		// ThreadInfoTable.delete matches by url only, so this removes the rows of every block of
		// the download.
		if (threadInfo != null) {
			threadInfo.delete();
			threadInfo = null;
		} else {
			MLog.e("downloadblock", "deleteThreadInfo error !" + videoUrl);
		}

	}

	public DataBlock getDataBlock() {
		return dataBlock;
	}

	int getDown_status() {
		return down_status;
	}

	long getFinished() {
		return finished;
	}

	@Override
	public void run() {

		// 查询数据库是否下载
		threadInfo = ThreadInfoTable.dao.findThreadInfo(key, videoUrl);

		if (threadInfo == null) {
			threadInfo = new ThreadInfoTable(videoUrl, startPosition, endPosition, 0, key);
			threadInfo.save();
		}

		// Status must be STATUS_DOWN before the block is executed, as launchDown sets it;
		// otherwise run stops before any network work.
		if (down_status != DownloadTask.STATUS_DOWN) {
			MLog.e("down", "down load error ,the down status is not down !");
			return;
		}
		try {
			// 暂停前已下载完的块不再请求(否则Range的起点大于终点)，直接计为完成
			if (threadInfo.getStart() + threadInfo.getFinish() > threadInfo.getEnd()) {
				finished = threadInfo.getFinish();
				// Locking the shared DataBlock makes the increment and the isOver check one step
				// across blocks, so exactly one block sees the count reach MAX_DOWN_NUM.
				synchronized (dataBlock) {
					dataBlock.addCount();
					if (dataBlock.isOver()) {
						// Thrown to reach the DownEvent catch below, which sets the status and
						// posts the completion message.
						throw new DownEvent("下载完成", DownloadTask.STATUS_COMPELE);
					}
				}
				return;
			}
			// 开始下载
			URL url = new URL(threadInfo.getUrl());
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setRequestMethod("GET");
			// 请求剩余部分，从start+finish开始到end的位置
			long start = threadInfo.getStart() + threadInfo.getFinish();
			// E.g. start 1000, finish 200, end 1999 asks for "bytes=1200-1999", both ends
			// inclusive.
			connection.setRequestProperty("Range", "bytes=" + start + "-" + threadInfo.getEnd());
			connection.connect();

			MLog.e("down", "connection code is :" + connection.getResponseCode());

			// Only 206 Partial Content is accepted; any other code, including a plain 200, goes to
			// the else branch and counts as an error.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
				File file = new File(path, fileName);
				raf = new RandomAccessFile(file, "rwd"); // 内容同步写入文件
				// 重要 ,先定位
				raf.seek(start);
				MLog.e("start---", "(start+finish)" + start + "  end:----" + threadInfo.getEnd() + " code:" + connection.getResponseCode());
				// 本地长度由于已经存储了就需要加上
				finished += threadInfo.getFinish();
				MLog.e("getContentLength==", connection.getContentLength() + "");
				is = connection.getInputStream();
				byte[] bytes = new byte[1024 * 4];
				long time = 0;
				long whileTime = 0;
				// On pause the loop ends without a final update, so the stored finish may lag the
				// written bytes by up to a second; on resume those bytes are requested and written
				// again at the same offsets.
				while (down_status != DownloadTask.STATUS_PAUSE) {
					if (down_status == DownloadTask.STATUS_CANCEL) {
						MLog.e("down_cancel", "下载块取消");
						return;
					}

					if (down_status == DownloadTask.STATUS_ERROR) {
						return;
					}

					// read blocks until data arrives, so a status change takes effect only after
					// the current read returns.
					int len = is.read(bytes);
					if (len == -1) {
						// 下载完成数据库修改下载信息
						MLog.e("down_complete", "gameID:" + videoUrl);
						// At end of stream the final count is saved before this block is counted
						// as finished.
						threadInfo.setFinish(finished);
						MLog.e("downID", threadInfo.getUrl() + "");
						threadInfo.update();
						// 只在下载完毕修改。加快速度
						// 就是为了找到下载量,方便改变下载状态
						// 此时一个线程下载完毕
						synchronized (dataBlock) {
							dataBlock.addCount();
							if (dataBlock.isOver()) {
								throw new DownEvent("下载完成", DownloadTask.STATUS_COMPELE);
							}
						}
						return;
					}

					raf.write(bytes, 0, len);
					finished += len;

					// threadInfo becomes null once delete has run, for example during
					// DownloadTask.clean, and then the block stops.
					if (threadInfo == null) {
						return;
					}
					// 一秒修改一次信息
					if (System.currentTimeMillis() - time > 1000) {

						time = System.currentTimeMillis();
						// 没缓冲到的部分信息
						threadInfo.setFinish(finished);
						threadInfo.update();
					}

					// 更新下载进度
					if (System.currentTimeMillis() - whileTime > 300) {
						whileTime = System.currentTimeMillis();

						notifyNotification();
					}
				}
			} else {
				MLog.e("down", "连接错误:" + connection.getResponseCode());
				throw new Exception("连接错误");
			}

		} catch (DownEvent event) {

			// The event's status, here completion, becomes the block status and is posted to the
			// task.
			down_status = event.down_status;
			notifyNotification();

		} catch (Exception e) {
			e.printStackTrace();
			MLog.e("down", "downLoadBlock:-->下载 " + videoUrl + " ==>>" + e.getMessage() + "线程id：" + Thread.currentThread().getId());
			// A cancelled block reports no error, since cancelling can itself make reads fail.
			if (down_status != DownloadTask.STATUS_CANCEL) {
				down_status = DownloadTask.STATUS_ERROR;
				// Only the first block to fail posts a message, so the error callback runs once.
				int i = this.dataBlock.addErrorCount();
				if (i == 1) {// 只在第一个线程进行报错的提示
					MLog.e("down", "通知下载" + videoUrl + "错误,线程id:" + Thread.currentThread().getId());
					notifyNotification();
				}

			}

		} finally {
			// Runs on every path, including the early returns inside the try.
			close();
		}
	}

	void setDataBlock(DataBlock dataBlock) {
		this.dataBlock = dataBlock;
	}

	void setDown_status(int down_status) {
		this.down_status = down_status;
	}

	public void setFinished(long finished) {
		this.finished = finished;
	}
}
