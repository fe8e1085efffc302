/*
 * Runs a web-service POST in the background behind a progress dialog. It hands the result, or an
 * IOException standing for failure, to the activity, routing them the same way the GET task does.
 */
package au.com.mivonix.franchise.webservices;

import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;

import au.com.mivonix.franchise.NoQMenu;
import au.com.mivonix.franchise.NoQProgressDialog;
import au.com.mivonix.franchise.R;

import java.io.IOException;

public class AsyncJsonPostTask extends AsyncTask<Object, Void, Object> {
        static final String TAG = "AsyncJsonPostTask";
        private Dialog dialog;
        private NoQMenu activity;
        /**
         * Stays 0 with the one-argument constructor and is passed back with a successful result.
         */
        private int requestCode = 0;

        public AsyncJsonPostTask(NoQMenu activity) {
            this.activity = activity;
        }

        public AsyncJsonPostTask(NoQMenu activity, int requestCode) {
            this.activity = activity;
            this.requestCode = requestCode;
        }

        protected void onPreExecute() {
            dialog = new NoQProgressDialog(activity, R.drawable.loading_logo);
            dialog.show();
        }

        protected Object doInBackground(Object... params) {
            try {
                // params go unchanged to the varargs httpPost.
                Object output = WebServices.httpPost(params);
                if (output != null) {
                    return output;
                } else {
                    // A null result is not logged, unlike a thrown IOException below, but still
                    // reaches onExceptionResponse.
                    return new IOException("Webservice returned null");
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                return e;
            }
        }

        protected void onPostExecute(final Object output) {
            // The dialog shown in onPreExecute is closed first, whichever callback runs next.
            dialog.dismiss();
            if (IOException.class.isInstance(output)) {
                activity.onExceptionResponse((IOException) output);
            } else {
                activity.onBackgroundTaskCompleted(requestCode, output);
            }
        }
}
