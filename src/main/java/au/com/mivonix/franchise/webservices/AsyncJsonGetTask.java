/*
 * Runs a web-service GET in the background behind a progress dialog and reports the outcome to the
 * activity. A failure, including a null result, comes back from doInBackground as an IOException
 * value, and onPostExecute picks the activity callback by the value's type.
 */
package au.com.mivonix.franchise.webservices;

import android.app.Dialog;
import android.os.AsyncTask;

import au.com.mivonix.franchise.NoQMenu;
import au.com.mivonix.franchise.NoQProgressDialog;
import au.com.mivonix.franchise.R;

import java.io.IOException;

public class AsyncJsonGetTask extends AsyncTask<Object, Void, Object> {
        static final String TAG = "AsyncJsonGetTask";
        private Dialog dialog;
        private NoQMenu activity;
        /**
         * Stays 0 when the one-argument constructor is used; it is handed back so the activity can
         * tell results apart.
         */
        private int requestCode = 0;

        public AsyncJsonGetTask(NoQMenu activity) {
                this.activity = activity;
        }

        public AsyncJsonGetTask(NoQMenu activity, int requestCode) {
                this.activity = activity;
                this.requestCode = requestCode;
        }

        /**
         * Runs on the UI thread before doInBackground, so dialog is set before onPostExecute
         * dismisses it.
         */
        protected void onPreExecute() {
                dialog = new NoQProgressDialog(activity, R.drawable.loading_logo);
                dialog.show();
        }

        protected Object doInBackground(Object... params) {
                try {
                        // params are handed unchanged to the varargs httpGet.
                        Object output = WebServices.httpGet(params);
                        if (output != null) {
                                return output;
                        } else {
                                // A null result becomes an exception, so the success callback
                                // never receives null.
                                return new IOException("Webservice returned null");
                        }
                } catch (IOException e) {
                        return e;
                }
        }

        protected void onPostExecute(final Object output) {
                dialog.dismiss();
                // Any IOException value goes to onExceptionResponse; every other result goes to
                // onBackgroundTaskCompleted along with requestCode.
                if (IOException.class.isInstance(output)) {
                        activity.onExceptionResponse((IOException) output);
                } else {
                        activity.onBackgroundTaskCompleted(requestCode, output);
                }
        }
}
