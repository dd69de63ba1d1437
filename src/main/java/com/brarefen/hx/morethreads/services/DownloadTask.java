/*
 * Controls one file download: it splits the file_info length into MAX_DOWN_NUM ranges, runs one
 * DownLoadBlock per range on ThreadExecutor, and handles their messages on a main-thread Handler.
 * initTaskInfo and setCallBack must be called before start, because createDown reads fileInfoTable
 * and the handler calls _downCall. Blocks only poll their own status, so pause, cancel and
 * continueDown change the task status and push it into every block. A STATUS_DOWN message writes
 * the summed progress to file_info; a completion message records the url in DownloadedTable,
 * removes the stored rows and reports completion; an error message sets every block to error and
 * reports the error.
 */
package com.brarefen.hx.morethreads.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brarefen.hx.morethreads.db.DownloadedTable;
import com.brarefen.hx.morethreads.db.FileInfoTable;
import com.brarefen.hx.morethreads.tool.MLog;
import com.brarefen.hx.morethreads.tool.ThreadExecutor;
import com.brarefen.hx.morethreads.tool.Utils;

import java.util.ArrayList;
import java.util.List;

public class DownloadTask {
	/**
	 * 下载状态
	 */
	public static int STATUS_DOWN = 0; // 下载
	public static int STATUS_PAUSE = 1; // 暂停
	public static int STATUS_CANCEL = 2; // 取消
	public static int STATUS_COMPELE = 3; // 完成
	public static int STATUS_READY = 4;
	public static int STATUS_ERROR = 5;
	public static int STATUS_WAIT = 6;
	public static int STATUS_ADD = 7;

	/**
	 * 每个下载任务的分块（线程）数量 默认值为3
	 */
	public static int MAX_DOWN_NUM = 3;

	/**
	 * application object
	 */
	private Context mContext = null;

	/**
	 * 下载信息
	 */
	FileInfoTable fileInfoTable = null;

	/**
	 * 下载回调接口
	 */
	IDownCall _downCall;
	/**
	 * 下载状态
	 */
	private int down_status = 0;
	/**
	 * 下载任务队列表
	 */
	private List blockList = new ArrayList();

	/**
	 * 构造函数
	 */
	public DownloadTask(Context mContext) {
		this.mContext = mContext;
		// Utils must hold a context before FileInfoTable can show its empty-url toast.
		Utils.getInstance().setContext(mContext);
		down_status = STATUS_READY;
	}

	/**
	 * 通知下载接口回调，下载失败
	 */
	final void cancelAllBlock() {
		MLog.e("down", "cancel all block");
		// Setting every block to error makes each loop stop at its next status check; the loop
		// assumes blockList holds MAX_DOWN_NUM blocks, i.e. that start has run.
		for (int i = 0; i < MAX_DOWN_NUM; i++) {
			DownLoadBlock block = (DownLoadBlock) blockList.get(i);
			block.setDown_status(DownloadTask.STATUS_ERROR);
		}
		_downCall.downError(fileInfoTable);
	}

	/**
	 * 清除数据库
	 */
	final void clean() {
		// Each block deletes by url, so the first call already removes all thread_info rows and
		// later calls delete nothing more.
		for (int j = 0; j < blockList.size(); j++) {
			DownLoadBlock block = (DownLoadBlock) blockList.get(j);
			block.delete(); // 把下载信息从数据库中删除
		}
		if (fileInfoTable != null) {
			fileInfoTable.delete(); // 把列表信息进行删除
		}
	}

	/**
	 * 创建下载块：每一块的起始位置和结束位置,详细信息存储到创建对象中
	 */
	private void createDown() {

		// Integer division puts the remainder in the last block, e.g. length 10 gives threadLen 3
		// and ranges 0-2, 3-5 and 6-9.
		long threadLen = fileInfoTable.getLength() / MAX_DOWN_NUM; // 分块便于下载对象下载
		// One DataBlock is shared by all blocks of this task so finishes and failures are counted
		// together.
		DataBlock dataBlock = new DataBlock(); // 创建共享数据块

		for (int i = 0; i < MAX_DOWN_NUM; i++) {
			long startPosition = i * threadLen;
			long endPosition = (i + 1) * threadLen - 1;

			if (i == MAX_DOWN_NUM - 1) {
				endPosition = fileInfoTable.getLength() - 1;
			}
			MLog.e("createdown", "start:" + i * threadLen + " end:" + endPosition);
			// The key i is fixed per position, so a rebuilt block finds the row saved by the
			// earlier block at the same index.
			DownLoadBlock task = new DownLoadBlock(i + "", fileInfoTable.getFileName(), fileInfoTable.getUrl(), startPosition, endPosition, handler);
			task.setDataBlock(dataBlock);
			blockList.add(task);
		}
	}

	/**
	 * 启动下载
	 */
	private void launchDown() {
		// The task status is set first because each block copies it, and run requires STATUS_DOWN.
		setDown_status(DownloadTask.STATUS_DOWN);

		for (int i = 0; i < MAX_DOWN_NUM; i++) {
			DownLoadBlock block = (DownLoadBlock) blockList.get(i);
			// 将下载任务赋值给线程池进行下载 转向DownLoadBlock的run方法
			block.setDown_status(down_status);
			ThreadExecutor.getInstance().execute(block);
		}
	}

	/**
	 * 下载的回调类
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DownLoadBlock downBlock = (DownLoadBlock) msg.obj;
			// 如果下载状态为完成
			if (msg.what == DownloadTask.STATUS_COMPELE) {

				// Progress is set to the full length, since summed block counts are not used on
				// completion.
				fileInfoTable.setFinish(fileInfoTable.getLength());
				saveDownInfo();
				clean();
				_downCall.downComplete(fileInfoTable);
			} else if (msg.what == DownloadTask.STATUS_ERROR) {
				cancelAllBlock();
			} else if (msg.what == DownloadTask.STATUS_DOWN) {
				// 进度消息循环
				fileInfoTable.setFinish(getFinished());
				fileInfoTable.update();

				// 更新进度条
				_downCall.downProcess(fileInfoTable);
			}
			MLog.e("下载控制", "文件名=" + fileInfoTable.getFileName() + "  下载地址=" + fileInfoTable.getUrl() + "\n" + "  状态=" + msg.what + "  进度="
					+ fileInfoTable.getFinish() / 1024 / 1024 + "MB | " + fileInfoTable.getLength() / 1024 / 1024 + "MB");
		}
	};

	/**
	 * 保存下载信息
	 */
	final void saveDownInfo() {
		if (!DownloadedTable.dao.isStoreByUrl(fileInfoTable.getUrl())) {
			DownloadedTable downloadedTable = new DownloadedTable();
			downloadedTable.setUrl(fileInfoTable.getUrl());
			downloadedTable.save();
		}
	}

	/**
	 * 取消下载
	 */
	public void cancel() {
		// Blocks stop at their next status check; clean then removes the thread_info and file_info
		// rows, so a later start begins from zero.
		setDown_status(DownloadTask.STATUS_CANCEL);
		for (int i = 0; i < blockList.size(); i++) {
			DownLoadBlock block = (DownLoadBlock) blockList.get(i);
			block.setDown_status(DownloadTask.STATUS_CANCEL);
		}
		clean();
		MLog.e("my_cancel", fileInfoTable.getUrl() + "取消");
		_downCall.downCancel(fileInfoTable);
	}

	/**
	 * 继续下载
	 */
	public void continueDown() {
		MLog.e("down", "继续下载-------> ");
		setDown_status(DownloadTask.STATUS_DOWN);
		for (int i = 0; i < blockList.size(); i++) {
			DownLoadBlock block = (DownLoadBlock) blockList.get(i);
			// Old blocks are marked cancelled so any still running stop without reporting an
			// error; new blocks then resume from the progress stored under the same url and keys.
			block.setDown_status(DownloadTask.STATUS_CANCEL);
		}
		blockList.clear();
		start();
	}

	/**
	 * 获取下载的状态
	 */
	public int getDown_status() {
		return down_status;
	}

	/**
	 * 获取已下载的长度
	 */
	public long getFinished() {
		long f = 0;
		for (int i = 0; i < blockList.size(); i++) {
			DownLoadBlock task = (DownLoadBlock) blockList.get(i);
			f += task.getFinished();
		}

		return f;
	}

	/**
	 * 获取文件下载信息表
	 */
	public FileInfoTable getmFileInfoTable() {

		return fileInfoTable;
	}

	/**
	 * 初始化下载任务信息
	 */
	public void initTaskInfo(FileInfoTable fileInfoTable) {
		this.fileInfoTable = fileInfoTable;
	}

	/**
	 * 是否暂停
	 */
	public boolean isPause() {
		boolean isPause = false;

		int i = 0;
		// True only when all of the first MAX_DOWN_NUM blocks report STATUS_PAUSE; a block that
		// finished or failed makes this false.
		for (i = 0; i < MAX_DOWN_NUM; i++) {
			DownLoadBlock task = (DownLoadBlock) blockList.get(i);
			if (task.getDown_status() != DownloadTask.STATUS_PAUSE) {
				break;
			}
		}
		if (i == (MAX_DOWN_NUM )) {
			isPause = true;
		}

		return isPause;
	}

	/**
	 * 暂停下载
	 */
	public void pause() {
		// Blocks stop at their next status check and keep their thread_info rows, so continueDown
		// can resume them.
		setDown_status(DownloadTask.STATUS_PAUSE);
		for (int i=0;i<blockList.size();i++)
		{
			DownLoadBlock block = (DownLoadBlock) blockList.get(i);
			block.setDown_status(down_status);
		}
		_downCall.downPause(fileInfoTable);
	}

	/**
	 * 设置下载回调接口
	 */
	public DownloadTask setCallBack(IDownCall down_call) {
		this._downCall = down_call;
		return this;
	}

	/**
	 * 根据状态设置
	 */
	public void setDown_status(int down_status) {

		this.down_status = down_status;
	}

	/**
	 * 开始下载
	 */
	public void start() {
		// 创建下载列表
		createDown();
		// 启动下载
		launchDown();
	}

	/**
	 * The handler calls downProcess, downComplete and downError on the main thread; cancel and
	 * pause call downCancel and downPause on the caller's thread.
	 */
	public interface IDownCall {

		/**
		 * 下载进度百分比与数值
		 */
		public void downProcess(FileInfoTable table);
		/**
		 * 下载完成
		 */
		public void downComplete(FileInfoTable table);
		/**
		 * 下载错误
		 */
		public void downError(FileInfoTable table);
		
		public void downCancel(FileInfoTable table);
		
		public void downPause(FileInfoTable table);
		
	}
}
