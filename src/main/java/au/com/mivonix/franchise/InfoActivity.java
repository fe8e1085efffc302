/*
 * Fetches content from the web-service call named by the launching Intent's "callId" extra and
 * shows the JSON reply as a scrolling column of text. onCreate sends the request with the app's
 * version name as its one parameter. onBackgroundTaskCompleted parses the reply, takes the object
 * under "d" and hands it to jsonIterate. jsonIterate walks that object recursively and appends one
 * TextView per key or value to a single vertical layout.
 */
package au.com.mivonix.franchise;

import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class InfoActivity extends NoQMenu {

    private final static String TAG = "InfoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String webserviceCall = getIntent().getStringExtra("callId");

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            // The version name is wrapped in double quotes, so 1.2 is sent as "1.2" with the quote
            // marks included. If the package lookup fails, the list stays empty and the request
            // goes out with no parameters.
            params.add(new BasicNameValuePair("version", "\"" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "\""));

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        new AsyncJsonGetTask(this).execute(webserviceCall, params);
    }


    @Override
    public void onBackgroundTaskCompleted(int requestCode, Object response) {


        // A ScrollView holds one direct child, so every text view goes into one vertical
        // LinearLayout inside it; this new tree replaces the current content view.
        ScrollView sv = new ScrollView(this);
        LinearLayout vertical = new LinearLayout(this);
        vertical.setOrientation(LinearLayout.VERTICAL);
        setContentView(sv);
        sv.addView(vertical);

        JsonParser parser = new JsonParser();
        // The reply must be a JSON object whose "d" member is itself an object; any other shape
        // throws here.
        JsonObject content = ((JsonObject) parser.parse((String) response)).get("d").getAsJsonObject();

        jsonIterate(content, vertical);
    }

    /**
     * Arrays are walked element by element. Array and object values recurse; a null value shows as
     * empty text.
     */
    public void jsonIterate(JsonElement jsonObject, LinearLayout view) {

        if (jsonObject.isJsonObject()) {
            JsonObject obj = (JsonObject) jsonObject;

            Set<Map.Entry<String, JsonElement>> entrySet = obj.entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                // Nested objects and arrays get only a bold key label and are then flattened into
                // the same layout, so {"a":{"b":1}} yields the rows "a : ", "b : " and "1" with no
                // indentation.
                if (entry.getValue().isJsonArray() || entry.getValue().isJsonObject()) {
                    TextView textView = new TextView(this);
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setText(entry.getKey() + " : ");
                    view.addView(textView);
                    jsonIterate(entry.getValue(), view);
                } else {
                    TextView textView = new TextView(this);
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setText(entry.getKey() + " : ");
                    view.addView(textView);

                    // value gets its own view below the bold key label
                    textView = new TextView(this);
                    textView.setTypeface(null, Typeface.NORMAL);
                    textView.setText(entry.getValue().isJsonNull() ? "" : entry.getValue().getAsString());
                    view.addView(textView);
                }
            }
        } else if (jsonObject.isJsonArray()) {
            JsonArray array = (JsonArray) jsonObject;

            Iterator it = array.iterator();
            while (it.hasNext()) {
                // A JSON null inside an array matches none of the three branches below, so it adds
                // no view.
                JsonElement element = (JsonElement) it.next();
                jsonIterate(element, view);
            }
        } else if (jsonObject.isJsonPrimitive()) {
            // a plain value within an array
            TextView textView = new TextView(this);
            textView.setText(jsonObject.getAsString());
            view.addView(textView);
        }
    }
}
