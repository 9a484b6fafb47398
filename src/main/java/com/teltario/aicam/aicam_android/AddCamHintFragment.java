/*
 * Shows a hint screen whose setup button starts the WizardNewAddAiCam wizard. The button is found
 * in onCreateView, and its listener is attached in onActivityCreated, so onActivityCreated relies on
 * onCreateView having run. On a click, getActivity() is registered with ActivityCollector, and only
 * then is the intent for the wizard built and passed to startActivity.
 */
package com.teltario.aicam.aicam_android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltario.aicam.R;

public class AddCamHintFragment extends Fragment {

    private Button setupButton;

    public AddCamHintFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration happens before the wizard's intent is built and passed on.
                ActivityCollector.getInstance().addActivity(getActivity());

                Intent intent = new Intent();
                intent.setClass(getActivity(), WizardNewAddAiCam.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_addcamhint, container, false);

        // The only view kept; onActivityCreated dereferences it, so it must be set here first.
        setupButton = (Button) rootView.findViewById(R.id.btn_setupcam);

        return rootView;
    }

}
