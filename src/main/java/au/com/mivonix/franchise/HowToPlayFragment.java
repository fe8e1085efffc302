package au.com.mivonix.franchise;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page of HowToPlayActivity: shows the image given in the "how_to_play_image" argument.
 */
public class HowToPlayFragment extends Fragment {

    public HowToPlayFragment(){
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_how_to_play, container, false);
        ImageView image = (ImageView) view.findViewById(R.id.image_how_to_play);
        image.setImageResource(getArguments().getInt("how_to_play_image"));
        return view;
    }
}
