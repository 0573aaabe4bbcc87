/*
 * Binds every input and display view of a ProfileEditFragment's edit form from its layout, and
 * releases all of them on unbind. The constructor fills 29 fields in one pass, and unbind nulls
 * the same 29 fields after resetting target. Changing the form means editing both lists together
 * so they stay in step.
 */
package com.alsarex.kontakt.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alsarex.kontakt.R;
import com.alsarex.kontakt.ui.view.ToolbarUserView;

public final class ProfileEditFragment_ViewBinding implements Unbinder {
    /**
     * This is non-null only between construction and the single allowed unbind.
     */
    private ProfileEditFragment target;

    /**
     * If a lookup throws, the constructor stops there, so the fields assigned before it stay set
     * and the later ones stay unset. For example, a layout without maiden_name_text fails with a
     * message naming field 'mTextMaidenName', after mEditTextMaidenName was set but before
     * mEditTextScreenName.
     */
    public ProfileEditFragment_ViewBinding(ProfileEditFragment target, View source) {
        this.target = target;
        // The toolbar must inflate as ToolbarUserView, or the type check fails.
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", ToolbarUserView.class);
        target.mSpinnerMarital = Utils.findRequiredViewAsType(source, R.id.spinner_marital_status, "field 'mSpinnerMarital'", Spinner.class);
        // The id here is bdate_visibility_spinner while the field is named mSpinnerBirthdate, so
        // only the id ties the field to its view.
        target.mSpinnerBirthdate = Utils.findRequiredViewAsType(source, R.id.bdate_visibility_spinner, "field 'mSpinnerBirthdate'", Spinner.class);
        target.mButtonMale = Utils.findRequiredViewAsType(source, R.id.buttonMale, "field 'mButtonMale'", Button.class);
        target.mButtonFemale = Utils.findRequiredViewAsType(source, R.id.buttonFemale, "field 'mButtonFemale'", Button.class);
        target.mButtonChoosePartner = Utils.findRequiredViewAsType(source, R.id.choose_partner, "field 'mButtonChoosePartner'", Button.class);
        // The country and city edit texts are each followed by an ImageView with the ids
        // clear_country and clear_city; all four ids must be present.
        target.mEditTextCountry = Utils.findRequiredViewAsType(source, R.id.edittext_country, "field 'mEditTextCountry'", EditText.class);
        target.mEditTextCity = Utils.findRequiredViewAsType(source, R.id.edittext_city, "field 'mEditTextCity'", EditText.class);
        target.mClearCountry = Utils.findRequiredViewAsType(source, R.id.clear_country, "field 'mClearCountry'", ImageView.class);
        target.mClearCity = Utils.findRequiredViewAsType(source, R.id.clear_city, "field 'mClearCity'", ImageView.class);
        target.mEditTextFirstName = Utils.findRequiredViewAsType(source, R.id.name_edit_text, "field 'mEditTextFirstName'", EditText.class);
        target.mEditTextLastName = Utils.findRequiredViewAsType(source, R.id.last_name_edit_text, "field 'mEditTextLastName'", EditText.class);
        target.mEditTextMaidenName = Utils.findRequiredViewAsType(source, R.id.maiden_edit_text, "field 'mEditTextMaidenName'", EditText.class);
        target.mTextMaidenName = Utils.findRequiredViewAsType(source, R.id.maiden_name_text, "field 'mTextMaidenName'", TextView.class);
        target.mEditTextScreenName = Utils.findRequiredViewAsType(source, R.id.screen_name_edit_text, "field 'mEditTextScreenName'", EditText.class);
        target.mEditTextHomeTown = Utils.findRequiredViewAsType(source, R.id.home_town_edit_text, "field 'mEditTextHomeTown'", EditText.class);
        target.mEditTextPhone = Utils.findRequiredViewAsType(source, R.id.phone_edit_text, "field 'mEditTextPhone'", EditText.class);
        target.mEditTextStatus = Utils.findRequiredViewAsType(source, R.id.status_edit_text, "field 'mEditTextStatus'", EditText.class);
        // Note that mClearButton binds the Button with id button_clear, which is separate from the
        // two clear ImageViews above.
        target.mClearButton = Utils.findRequiredViewAsType(source, R.id.button_clear, "field 'mClearButton'", Button.class);
        target.mEditTextBDate = Utils.findRequiredViewAsType(source, R.id.bdate_edit_text, "field 'mEditTextBDate'", EditText.class);
        // The name_request group covers three LinearLayoutCompat containers, three TextViews and a
        // cancel button. All seven ids are required, even in layouts where the group is not meant
        // to be shown.
        target.mNameRequestLayoutView = Utils.findRequiredViewAsType(source, R.id.name_request_layout, "field 'mNameRequestLayoutView'", LinearLayoutCompat.class);
        target.mNameRequestNameLayoutView = Utils.findRequiredViewAsType(source, R.id.name_request_name_layout, "field 'mNameRequestNameLayoutView'", LinearLayoutCompat.class);
        target.mNameRequestLastNameLayoutView = Utils.findRequiredViewAsType(source, R.id.name_request_last_name_layout, "field 'mNameRequestLastNameLayoutView'", LinearLayoutCompat.class);
        target.mNameRequestNameView = Utils.findRequiredViewAsType(source, R.id.name_request_name_value, "field 'mNameRequestNameView'", TextView.class);
        target.mNameRequestLastNameView = Utils.findRequiredViewAsType(source, R.id.name_request_last_name_value, "field 'mNameRequestLastNameView'", TextView.class);
        target.mNameRequestStatusView = Utils.findRequiredViewAsType(source, R.id.name_request_status_value, "field 'mNameRequestStatusView'", TextView.class);
        target.mCancelNameRequestButton = Utils.findRequiredViewAsType(source, R.id.cancel_name_request, "field 'mCancelNameRequestButton'", Button.class);
        // The RecyclerView bound here uses the id relation_requests.
        target.mRequestsRecyclerView = Utils.findRequiredViewAsType(source, R.id.relation_requests, "field 'mRequestsRecyclerView'", RecyclerView.class);
        // The save button uses the id profile_edit_save_changes, which does not follow the field
        // name.
        target.mSaveButton = Utils.findRequiredViewAsType(source, R.id.profile_edit_save_changes, "field 'mSaveButton'", Button.class);
    }

    @Override
    public void unbind() {
        ProfileEditFragment target = this.target;
        // A repeated unbind throws IllegalStateException rather than nulling fields that are
        // already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is reset before the fields are cleared, so a later call always takes the
        // failing branch above.
        this.target = null;

        // These 29 assignments mirror the constructor; a field added there without a match here
        // keeps its view after unbind.
        target.mToolbar = null;
        target.mSpinnerMarital = null;
        target.mSpinnerBirthdate = null;
        target.mButtonMale = null;
        target.mButtonFemale = null;
        target.mButtonChoosePartner = null;
        target.mEditTextCountry = null;
        target.mEditTextCity = null;
        target.mClearCountry = null;
        target.mClearCity = null;
        target.mEditTextFirstName = null;
        target.mEditTextLastName = null;
        target.mEditTextMaidenName = null;
        target.mTextMaidenName = null;
        target.mEditTextScreenName = null;
        target.mEditTextHomeTown = null;
        target.mEditTextPhone = null;
        target.mEditTextStatus = null;
        target.mClearButton = null;
        target.mEditTextBDate = null;
        target.mNameRequestLayoutView = null;
        target.mNameRequestNameLayoutView = null;
        target.mNameRequestLastNameLayoutView = null;
        target.mNameRequestNameView = null;
        target.mNameRequestLastNameView = null;
        target.mNameRequestStatusView = null;
        target.mCancelNameRequestButton = null;
        target.mRequestsRecyclerView = null;
        target.mSaveButton = null;
    }
}
