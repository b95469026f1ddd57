/*
 * Lets the user choose and reorder home sections in a RecyclerView dialog, then save or discard
 * the result. MyHomeEditPageAdapter holds the working selection. ItemTouchHelper, driven by
 * SectionReorderCallback on the same adapter, moves the items, and drags start through
 * onStartDrag, which the adapter can call because it gets this fragment. Both the system back key
 * and the back button go through cancelDialog, which compares the adapter's selection with
 * MyHomeSectionModel's stored list. With unsaved changes, the first back shows a Save snackbar and
 * a second back within 3 seconds discards them. The listener gets true only after a changed,
 * non-empty selection is saved.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.calvabex.adapter.MyHomeEditPageAdapter;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.myhome_section.OnStartDragListener;
import com.calvabex.myhome_section.SectionReorderCallback;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;

public class MyHomeEditPageFragment extends DialogFragment implements OnStartDragListener {

    private View rootView;
    private RecyclerView recyclerView = null;
    private MyHomeEditPageAdapter editPageAdapter;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Set by askToSaveChanges and cleared 3000 ms later. While it is true, the next cancel
     * discards the changes.
     */
    private boolean isCancelPressedOnce = false;
    private MyHomeOnSectionChangedListener onHomeSectionChangedListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An anonymous Dialog subclass routes the system back key to cancelDialog instead of
        // dismissing directly.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                cancelDialog();
            }
        };

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Phones use a transparent window background; other devices use the rounded inset
        // drawable.
        if (MFApp.isPhone()) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_rounded_corners_inset);
        }
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Outside taps are ignored so the dialog cannot close around the unsaved-changes check.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only logs. The listener is notified by cancelDialog and saveChanges before they call
        // dismiss().
        Log.d("MF", "onDismiss called");
    }

    /**
     * With no changes it notifies false and closes. With changes, the first call only asks to
     * save. A call made while that prompt's flag is still set notifies false and discards.
     */
    private void cancelDialog() {
        if (isSelectionChanged()) {
            if (isCancelPressedOnce) {
                if (onHomeSectionChangedListener != null) {
                    onHomeSectionChangedListener.onMyHomeSectionsChanged(false);
                }
                dismiss();
            } else {
                askToSaveChanges();
            }
        } else {
            if (onHomeSectionChangedListener != null) {
                onHomeSectionChangedListener.onMyHomeSectionsChanged(false);
            }
            dismiss();
        }
    }

    private void askToSaveChanges() {
        isCancelPressedOnce = true;
        Snackbar snackbar = Snackbar.make(rootView, getString(R.string.myhome_edit_save_changes), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Save", v -> {
            saveChanges();
        });
        // Alpha 204 of 255 makes the tint about 80% opaque.
        snackbar.setBackgroundTint(Color.argb(204, 170, 00, 00));
        snackbar.setTextColor(Color.WHITE);
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.show();
        // After 3000 ms the prompt is removed and the flag reset, so a later back press asks again
        // instead of discarding.
        snackbar.getView().postDelayed(() -> {
            snackbar.dismiss();
            isCancelPressedOnce = false;
        }, 3000);
    }

    /**
     * A changed, non-empty selection is saved and reported as true. A changed but empty selection
     * shows a warning and keeps the dialog open. An unchanged selection reports false. Both
     * non-empty paths then dismiss.
     */
    private void saveChanges() {
        if (isSelectionChanged()) {
            ArrayList<SectionHandler.NewsSection> arrSelectedSections = editPageAdapter.getSelectedSections();
            if (arrSelectedSections == null || arrSelectedSections.size() == 0) {
                askToSaveMinimumOneSection();
                return;
            }
            MyHomeSectionModel.getInstance().saveUserHomeSections(getContext(), arrSelectedSections);
            if (onHomeSectionChangedListener != null) {
                onHomeSectionChangedListener.onMyHomeSectionsChanged(true);
            }
        } else if (onHomeSectionChangedListener != null) {
            onHomeSectionChangedListener.onMyHomeSectionsChanged(false);
        }
        dismiss();
    }

    private void askToSaveMinimumOneSection() {
        Snackbar snackbar = Snackbar.make(rootView, getString(R.string.myhome_edit_err_no_sections_selected), Snackbar.LENGTH_LONG);
        snackbar.setBackgroundTint(Color.argb(204, 170, 00, 00));
        snackbar.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Compares the two lists by size, then by mSectionId position by position, skipping any
     * position where either entry is null. For example, stored [3,5] against selected [5,3]
     * differs at index 0, and [3,5] against [3] differs in size. Two empty lists count as
     * unchanged.
     */
    boolean isSelectionChanged() {
        boolean isSelectionChanged = false;
        ArrayList<SectionHandler.NewsSection> arrSections = MyHomeSectionModel.getInstance().getSectionList();
        ArrayList<SectionHandler.NewsSection> arrSelectedSections = editPageAdapter.getSelectedSections();
        if (arrSections == null || arrSections.size() == 0) {
            if (arrSelectedSections != null && arrSelectedSections.size() > 0) {
                isSelectionChanged = true;
            }
        } else if (arrSelectedSections == null || arrSelectedSections.size() != arrSections.size()) {
            isSelectionChanged = true;
        } else {
            int sectionListSize = arrSections.size();
            for (int index = 0; index < sectionListSize; index++) {
                if (arrSections.get(index) != null && arrSelectedSections.get(index) != null) {
                    if (arrSections.get(index).mSectionId != arrSelectedSections.get(index).mSectionId) {
                        isSelectionChanged = true;
                        break;
                    }
                }
            }
        }
        return isSelectionChanged;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.myhome_edit_page_fragment, container, false);
        AppCompatImageButton imgBtnBack = rootView.findViewById(R.id.btnBack);
        UIUtils.setAppColor(imgBtnBack);
        imgBtnBack.setOnClickListener(v -> cancelDialog());

        AppCompatImageButton imgBtnSubmit = rootView.findViewById(R.id.btnSubmit);
        UIUtils.setAppColor(imgBtnSubmit);
        imgBtnSubmit.setOnClickListener(v -> saveChanges());

        // The header text is "Customize " followed by the label of the section that SectionHandler
        // finds for this type id.
        final int sId = 17;
        SectionHandler.NewsSection section = SectionHandler.findSectionByType(sId);
        AppCompatTextView tvSectionName = rootView.findViewById(R.id.tvSectionName);
        tvSectionName.setText("Customize " + section.mLabel);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setHasFixedSize(true);
        // The adapter receives this fragment as its OnStartDragListener. The touch helper's
        // callback wraps the same adapter, so the drag moves and the selection stay in one list.
        editPageAdapter = new MyHomeEditPageAdapter(this);
        recyclerView.setAdapter(editPageAdapter);
        itemTouchHelper = new ItemTouchHelper(new SectionReorderCallback(editPageAdapter));
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Both analytics events are logged every time the view is created.
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("MyHome").add("item_name", "Edit").build());
        WhizGoogleAnalytics.logEvent("MyHome", "Edit", null);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on resume because the dialog window only exists once the dialog is shown.
        setPageSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setPageSize();
    }

    private void setPageSize() {
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        if (!MFApp.isPhone()) {
            width = getResources().getDimensionPixelSize(R.dimen.dialogWidth);
            height = getResources().getDimensionPixelSize(R.dimen.dialogHeight);
        }
        // Phones fill the screen; other devices use the dialogWidth and dialogHeight resources.
        getDialog().getWindow().setLayout(width, height);
    }

    public void setOnSectionChangedListener(MyHomeOnSectionChangedListener listener) {
        this.onHomeSectionChangedListener = listener;
    }

    /**
     * Receives true only after a changed selection has been saved, and false on every other close.
     */
    public interface MyHomeOnSectionChangedListener {
        void onMyHomeSectionsChanged(boolean isSectionChanged);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // itemTouchHelper is created in onCreateView, so this must not be reached before the view
        // exists.
        itemTouchHelper.startDrag(viewHolder);
    }
}
