/*
 * Lets the user rename the current camera and, on leaving, either sends the new name onward or
 * simply returns to the general settings screen. The stored name comes from the current device's
 * DeviceInfo via getKind, URL-decoded, and is shown in camNameEdit, which a watcher caps at 32
 * bytes. goBack is the single exit, reached from the back key listener, the drawer toggle click
 * and the home menu item. It compares the edit against the stored name and checks the other
 * devices' names in awsFoldernameMap. The views are assigned only in onCreateView, and onActivityCreated dereferences
 * them, so onActivityCreated relies on onCreateView having run first.
 */
package com.teltario.aicam.aicam_android;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.teltario.aicam.R;
import com.teltario.aicam.aicam_android.Entity.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class CustomNameFragment extends Fragment {
    /**
     * Assigned from AiCamManager.getInstance() in onActivityCreated; every name helper reads its awsFoldernameMap,
     * deviceCapabilityMap, currentDeviceKey or lastDeviceName, so those helpers need onActivityCreated to have
     * run.
     */
    private AiCamManager appState = null;
    private LinearLayout containerLayout;
    private EditText camNameEdit;
    private TextInputLayout nameInputLayout;
    /**
     * Created once in onActivityCreated so that showSameNameDialog can call isShowing on its first use; each later
     * dialog replaces this reference.
     */
    protected AlertDialog alertDialog;
    /**
     * Passed as the positive-button listener of the same-name dialog.
     */
    private DialogInterface.OnClickListener dialogOkListener;

    /**
     * True when a device other than the current one already uses _name; values equal to
     * lastDeviceName are skipped so keeping one's own name is not a clash. Example: values
     * {"Door","Yard"}, current "Door": "Door" gives false, "Yard" gives true; matching is exact
     * and case-sensitive.
     */
    private boolean isNameTaken(String _name){
        for(String str:appState.awsFoldernameMap.keySet()){
            //if name is taken
            if(appState.awsFoldernameMap.get(str).equals(appState.lastDeviceName)) //if name is itself
                continue;
            if (appState.awsFoldernameMap.get(str).equals(_name))
                return true;
        }
        return false;
    }

    private String encodeName(String _name) {
        String result = _name;
        try {
            // URLEncoder turns spaces into "+", so "Front door" first becomes "Front+door" and
            // then "Front%20door"; a typed plus is already escaped as %2B, so only spaces are
            // changed here.
            result = URLEncoder.encode(_name, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            // On failure the raw, unencoded name is returned.
            Log.e("AiCam_Debug", "[" + CustomNameFragment.class.getSimpleName() + "] " + e.toString());
        }
        return result;
    }

    /**
     * Produces "deviceName=" plus the encoded edit text, e.g. "deviceName=Front%20door", which
     * goBack hands to AdvSettingGeneralFragment as apiData.
     */
    private String buildDeviceNameQuery(){
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("deviceName=");
            sb.append(encodeName(camNameEdit.getText().toString()));
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + CustomNameFragment.class.getSimpleName() + "] " + e.toString());
        }
        return sb.toString();
    }

    /**
     * Decodes the stored name the same way loadName does, so leaving without edits gives false; if
     * decoding fails, the empty text that loadName showed is compared. Needs a DeviceInfo entry for
     * currentDeviceKey.
     */
    private boolean isNameChanged(){
        boolean isNameChanged = true;//default

        DeviceInfo mainDeviceInfo = appState.deviceCapabilityMap.get(appState.currentDeviceKey);

        String _nameEdit = camNameEdit.getText().toString();
        String _nameStored = mainDeviceInfo.getKind();
        try {
            _nameStored = URLDecoder.decode(_nameStored, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e("AiCam_Debug", "[" + CustomNameFragment.class.getSimpleName() + "] " + e.toString());
            _nameStored = "";
        }

        if (_nameEdit.equals(_nameStored)) {
            isNameChanged = false;
        }
        return isNameChanged;
    }

    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static CustomNameFragment newInstance(int sectionNumber) {
        CustomNameFragment fragment = new CustomNameFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public CustomNameFragment() {
    }

    /**
     * Consumes the back key's ACTION_DOWN and calls goBack on any other action, so one press exits
     * once; other keys return false and pass through.
     */
    private View.OnKeyListener backKeyListener = new View.OnKeyListener(){
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            boolean ret = false;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    ret = true;
                } else {
                    goBack();
                }
            }
            return ret;
        }
    };

    /**
     * Any failure, including a missing DeviceInfo or a malformed escape, leaves the box empty
     * rather than showing raw encoded text. Setting the text fires the byte-limit watcher, so an
     * over-long stored name is trimmed as well.
     */
    private void loadName() {
        String _nameStored = "";
        DeviceInfo mainDeviceInfo;

        mainDeviceInfo = appState.deviceCapabilityMap.get(appState.currentDeviceKey);
        try {
            _nameStored = mainDeviceInfo.getKind();
            _nameStored = URLDecoder.decode(_nameStored, "UTF-8");
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + CustomNameFragment.class.getSimpleName() + "] " + e.toString());
            _nameStored = "";
        }
        camNameEdit.setText(_nameStored);
    }

    private void showSameNameDialog() {
        // Dismisses the old dialog before the reference is replaced, so it is not left on screen
        // with no handle.
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getString(R.string.dialog_w2_samename_title));
        alertDialog.setMessage(getString(R.string.dialog_w2_samename_description));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertdialog_btn_ok), dialogOkListener);
        alertDialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView()!=null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(backKeyListener);
        }

        appState = AiCamManager.getInstance();
        alertDialog = new AlertDialog.Builder(getActivity()).create();

        getActivity().setTitle(getString(R.string.advsetting_customname_actionbar_title));

        camNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Limits the name to 32 bytes, trimming characters before the cursor.
        camNameEdit.addTextChangedListener(new TextWatcher() {
            // cursorPos is the end of the latest change (start + count), so trimming removes the
            // characters just typed or pasted rather than those at the end. Example: pasting "xyz"
            // at index 5 into 30 bytes of ASCII gives 33 bytes and cursorPos 8; one pass deletes
            // "z" and leaves 32 bytes.
            int maxBytes = 32;
            int cursorPos = 0;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                cursorPos = start + count;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The error already shows at exactly 32 bytes, while trimming only starts above
                // 32, so a 32-byte name is kept but flagged. getBytes uses the platform default
                // charset, so a multi-byte character counts more than once.
                if (editable.toString().getBytes().length >= maxBytes) {
                    nameInputLayout.setErrorEnabled(true);
                    nameInputLayout.setError(getString(R.string.newaddcamera_w3_listview_inputlayout_error));
                } else {
                    nameInputLayout.setError(null);
                    nameInputLayout.setErrorEnabled(false);
                }
                // Deletes one character ending at cursorPos per pass until the byte length fits in
                // maxBytes.
                while (editable.toString().getBytes().length > maxBytes) {
                    editable.delete(cursorPos - 1, cursorPos);
                    --cursorPos;
                }
            }
        });

        // Tapping outside the field clears its focus, which fires the focus listener above and
        // hides the keyboard.
        containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                camNameEdit.clearFocus(); // Clear the focus of the EditText.
            }
        });

        // Runs last, so the watcher is attached before the stored name is placed in the box.
        loadName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up only when the static MainActivity.drawerToggle is non-null; its click goes to
        // goBack, the same exit as the back key.
        if (MainActivity.drawerToggle != null) {
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(false);
            MainActivity.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            MainActivity.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }


        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Binds the three views that onActivityCreated and the helpers use; they stay null until this has run.
        View rootView = inflater.inflate(R.layout.fragment_nadvsetting_customname, container, false);
        containerLayout = (LinearLayout)rootView.findViewById(R.id.layout_customname_container);
        camNameEdit = (EditText)rootView.findViewById(R.id.edt_camName);
        nameInputLayout = (TextInputLayout)rootView.findViewById(R.id.input_layout_customizeName);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        com.squareup.leakcanary.RefWatcher refWatcher = MyApplication.componentOf(getActivity());
        // Skipped when componentOf returns null.
        if (refWatcher != null) {
            refWatcher.watch(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item goes through goBack; every other item falls to super.
            case android.R.id.home:
                goBack();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Always returns true. A changed name that is free replaces the container with
     * AdvSettingGeneralFragment for task 2112 carrying the name query. A changed name that is
     * taken opens the dialog and stays here. An unchanged name opens section 1 with no query.
     * Example: stored "Door", edit "Door" goes to section 1.
     */
    public boolean goBack() {
        final FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction;

        if (isNameChanged()) {
            if (isNameTaken(camNameEdit.getText().toString())) {
                showSameNameDialog();
                return true;
            }
            transaction = fragmentManager.beginTransaction();
            String apiData = buildDeviceNameQuery();
            AdvSettingGeneralFragment newFragment = AdvSettingGeneralFragment.newInstanceForTask(
                    2112, apiData);
            // Both branches use the same tag, so a later lookup by tag finds whichever fragment
            // was placed.
            transaction.replace(R.id.container,newFragment,"NightviewAdvSettingGeneralFragment");
            transaction.commitAllowingStateLoss();
        } else {
            transaction = fragmentManager.beginTransaction();
            AdvSettingGeneralFragment newFragment = AdvSettingGeneralFragment.newInstanceForSection(1);
            transaction.replace(R.id.container, newFragment,"NightviewAdvSettingGeneralFragment");
            transaction.commitAllowingStateLoss();
        }
        return true;
    }

    public void hideKeyboard(View view) {
        // Flag 0 hides the soft keyboard for the window that holds view, with no extra conditions.
        InputMethodManager inputMethodManager =(InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
