/*
 * Bottom-sheet dialog that asks for a chat username and checks it against rules from the current
 * section's video-chat JSON: a minimum length, an optional regular expression and optional help
 * text. A valid name is saved to UserPrefs and passed to the listener, and then the sheet is
 * dismissed. Cancelling the sheet reports onCancelled instead.
 */
package com.calvabex.fragments;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.json.JSONObject;

public class CreateChatUserBottomSheetDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Default minimum length, kept if the section JSON lacks username_min_chars or cannot be read.
     */
    private int minChars = 2;
    private View rootView;
    private TextInputLayout etUserNameLayout;
    private EditText etUserName;
    private OnCreateChatUserDialogListener onCreateChatUserDialogListener;
    /**
     * Regular expression that the whole name must match. Null or empty turns the check off.
     */
    private String allowedCharSet = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.create_chat_user_fragment, container);
        try {
            TextView tvTitle = rootView.findViewById(R.id.tvTitle);
            UIUtils.setAppColor(tvTitle);
            SectionHandler.NewsSection newsSection = ((SectionFrontActivity) getActivity()).getSection();
            String sectionVideoChatInfo = new SectionTable().getVideoChatInfo(newsSection.mSectionId);
            JSONObject videoChatJson = new JSONObject(sectionVideoChatInfo);
            // optString yields an empty string when the key is absent. onClick then skips the
            // charset check.
            allowedCharSet = videoChatJson.optString("username_charset");
            String rules = videoChatJson.optString("username_rules");
            minChars = videoChatJson.optInt("username_min_chars", 2);
            // Sets the limit shown by the field's character counter, with a default of 32.
            int maxChars = videoChatJson.optInt("username_max_chars", 32);
            etUserName = rootView.findViewById(R.id.etUserName);
            etUserNameLayout = rootView.findViewById(R.id.etUserNameLayout);
            etUserNameLayout.setCounterMaxLength(maxChars);
            etUserNameLayout.setCounterTextColor(ColorStateList.valueOf(AppConfig.getAppColorScheme()));
            etUserNameLayout.setDefaultHintTextColor(ColorStateList.valueOf(AppConfig.getAppColorScheme()));
            etUserNameLayout.setBoxStrokeColor(AppConfig.getAppColorScheme());

            // With no rules text, the layout's own text stays in place.
            if (!TextUtils.isEmpty(rules)) {
                TextView chatUserNameRules = rootView.findViewById(R.id.chatUserNameRules);
                chatUserNameRules.setText(rules);
            }
            ImageButton btnSubmit = rootView.findViewById(R.id.btnSubmit);
            // The submit listener is attached only if every earlier step succeeded, so onClick can
            // rely on etUserName and etUserNameLayout being set.
            btnSubmit.setOnClickListener(this);
            UIUtils.setAppColor(btnSubmit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    public void setOnCreateChatUserDialogListener(OnCreateChatUserDialogListener onCreateChatUserDialogListener) {
        this.onCreateChatUserDialogListener = onCreateChatUserDialogListener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSubmit) {
            String userName = etUserName.getText().toString();
            // The name is not trimmed, so spaces count. With minChars 2, "a" is rejected with
            // "Username must be minimum 2 characters long", while "a " passes this check.
            if (userName.length() < minChars) {
                String msg = "Username must be minimum " + minChars + " characters long";
                Toast.makeText(rootView.getContext(), msg, Toast.LENGTH_LONG).show();
            } else {
                // matches needs the entire name to fit the pattern. For example, a charset of
                // [a-z]+ accepts "bob" but rejects "Bob" and "bob1".
                if (TextUtils.isEmpty(allowedCharSet) || userName.matches(allowedCharSet)) {
                    UserPrefs userPrefs = new UserPrefs(getActivity());
                    userPrefs.setChatUserName(userName);
                    // The listener must be set before submit, because unlike onCancel this call
                    // has no null check.
                    onCreateChatUserDialogListener.onUsernameCreated(userName);
                    dismiss();
                } else {
                    ((MFFragmentActivity) getActivity()).showToast(getString(R.string.userNameError));
                    etUserNameLayout.setError(getString(R.string.userNameError));
                    etUserName.selectAll();
                }
            }
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        if (null != onCreateChatUserDialogListener) {
            onCreateChatUserDialogListener.onCancelled();
        }
        super.onCancel(dialog);
    }

    public interface OnCreateChatUserDialogListener {

        void onUsernameCreated(String userName);

        void onCancelled();
    }
}
