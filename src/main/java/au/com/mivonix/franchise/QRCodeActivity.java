/*
 * Shows a QR code image. Its URL comes from the intent's "qrCode" extra and is loaded into the
 * view through Universal Image Loader's shared instance; the back button closes the screen.
 */
package au.com.mivonix.franchise;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class QRCodeActivity extends NoQMenu {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_code);

        Button myBackButton = (Button) findViewById(R.id.back);
        myBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        String qrCodeURL = getIntent().getStringExtra("qrCode");
        ImageView qrCode = (ImageView) findViewById(R.id.qr_code);
        // Loads and displays the image asynchronously.
        ImageLoader.getInstance().displayImage(qrCodeURL, qrCode);
    }
}
