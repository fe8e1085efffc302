/*
 * Inflates the title layout and wires auth_button to whichever game activity hosts the fragment:
 * GameActivity runs launchGameFlow, and any other host is treated as OldGameActivity and runs
 * checkInToPlay.
 */
package au.com.mivonix.franchise;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The game's title screen. Its auth_button starts the check-in flow of the hosting activity.
 */
public class GameTitleFragment extends Fragment {

    public GameTitleFragment(){
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_game_title, container, false);
        view.findViewById(R.id.auth_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is checked when the button is clicked, so one fragment class serves
                // both activities. A host other than GameActivity must be an OldGameActivity, or
                // the cast throws.
                if (getActivity() instanceof GameActivity) {
                    ((GameActivity) getActivity()).launchGameFlow();
                }
                else {
                    ((OldGameActivity) getActivity()).checkInToPlay();
                }
            }
        });
        return view;
    }
}
