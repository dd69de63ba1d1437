/*
 * Downloads one file from the URL passed to execute into an apk folder under the cache directory,
 * reports whole-percent progress to an optional ProgressDialog, and then asks the system to
 * install it. doInBackground returns the written File, or null after any IOException, including
 * one thrown while closing the streams. onPostExecute either shows a toast or starts the install
 * with that file.
 */
package com.mivania.mediaclassicbase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadAPK extends AsyncTask<String, Integer, File> {
    private ProgressDialog m_progressDialog = null;
    private Activity       m_activity       = null;

    public DownloadAPK(Activity activity, ProgressDialog progressDialog){

        m_progressDialog = progressDialog;

        m_activity       = activity;

    }



    @Override

    protected File doInBackground(String... strings) {

        URL url = null;

        HttpURLConnection conn = null;

        BufferedInputStream input = null;

        FileOutputStream output = null;

        File file = null;

        try {

            url = new URL(strings[0]);

            conn = (HttpURLConnection)url.openConnection();

            conn.setRequestMethod("GET");

            conn.setConnectTimeout(5000);



            String   filename = "temp.apk";
            // The file name is the part after the last slash; when there is no slash or the only
            // one is at position 0, temp.apk is used.
            int idx = strings[0].lastIndexOf("/");
            if (idx > 0){
                filename = strings[0].substring(idx+1);
            }

            int fileLength = conn.getContentLength();



            input = new BufferedInputStream(conn.getInputStream());

            // The file goes under the cache directory's apk folder, so a later download with the
            // same name writes over the earlier one.
            String fileName = com.mivania.mediaclassicbase.Common.Default.getCacheDirectory() + "/apk/";
            fileName += filename;



            boolean find = new File(fileName).exists();

            // An existing file is truncated to zero length before it is opened again for writing.
            if(find){

                RandomAccessFile f = new RandomAccessFile(fileName, "rw");

                f.setLength(0);

                f.close();

            }

            file = new File(fileName);

            if(!file.exists()){

                // The parent apk folder is created on first use.
                if (!file.getParentFile().exists()) file.getParentFile().mkdirs();



                file.createNewFile();

            }

            output = new FileOutputStream(file);



            // Reads in chunks of up to one MiB.
            byte[] data = new byte[1024 * 1024]; // 1M

            long total = 0;

            int count;

            float prev_progress = 0;
            float curr_progress = 0;
            while((count = input.read(data)) != -1) {

                total += count;

                // publishing the progress....
                curr_progress = (total * 100)/fileLength;
                // The percent comes from whole-number long division, e.g. 1,048,576 bytes of
                // 5,000,000 gives 20, and it is published only after rising by at least one point
                // since the last publish.
                if (curr_progress - prev_progress >= 1) {
                    publishProgress((int) (curr_progress));
                    prev_progress = curr_progress;
                }

                output.write(data, 0, count);

            }

            output.flush();



        } catch (IOException e) {
            e.printStackTrace();
            file = null;

        } finally {

            try {

                if(output!=null)
                    output.close();

            } catch (IOException e) {
                e.printStackTrace();
                file = null;
            }

            try {

                if(input != null)
                    input.close();

            } catch (IOException e) {
                e.printStackTrace();
                file = null;
            }

        }

        return file;

    }



    @Override

    protected void onProgressUpdate(Integer... values) {

        super.onProgressUpdate(values);
        // The dialog is optional; values[0] is the whole percent from doInBackground.
        if(m_progressDialog!=null)
            m_progressDialog.setProgress(values[0]);

    }



    @Override

    protected void onPostExecute(File file) {

        super.onPostExecute(file);

        if(m_progressDialog!=null)
            m_progressDialog.dismiss();

        // A null file means a read, write or close failed, so a long toast is shown instead of
        // installing.
        if(file == null)
            Toast.makeText(m_activity, "下载失败", Toast.LENGTH_LONG).show();

        else

            installAPK(file);

    }



    private void installAPK(File file) {

        if(file != null){

            Intent intent = new Intent();

            intent.setAction(Intent.ACTION_VIEW);

            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");

            m_activity.startActivity(intent);

        }

    }

}
